/*
 * Shows a dialog offering upgrades for a product: a message, a vertical RecyclerView of upgrade
 * rows, and two buttons. Taps on rows only store the tapped position in the selected field. The
 * upgrade button sends that stored position to the DialogListener, the other button reports a
 * refusal, and both buttons then dismiss the dialog.
 */
package ai.ixritra.aibooks.checkout.dialog;

import ai.ixritra.aibooks.products.UpgradesListAdapter;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrades;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

public class UpgradesDialog extends Dialog {

    private static final String TAG = UpgradesDialog.class.getSimpleName();
    public Context context;
    public Dialog d;
    private Upgrades upgrades;
    private Product product;
    private DialogListener listener;
    /**
     * Index of the last tapped row. As an int field it starts at 0, so pressing upgrade without
     * tapping a row reports position 0.
     */
    private int selected;

    public UpgradesDialog(Context context, Product product, Upgrades upgrades, final DialogListener listener) {
        super(context);
        this.context = context;
        this.upgrades = upgrades;
        this.product = product;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as the framework requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent))
            );
        }
        setContentView(R.layout.dialog_upgrades);

        TextView btnUpgrade = findViewById(R.id.btn_upgrade);
        TextView btnNo = findViewById(R.id.btn_no);

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads selected at click time, so it passes whatever position the row listener
                // stored last.
                listener.onUpgradeClicked(selected);
                dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNoClicked();
                dismiss();
            }
        });

        TextView txtMessage = findViewById(R.id.txt_message_1);
        // upgrades must be non-null, since both its message and its list are read here without a
        // check.
        txtMessage.setText(upgrades.getMessage());

        UpgradesListAdapter adapter = new UpgradesListAdapter(context, product, upgrades.getUpgrades());
        adapter.setOnItemClickListener(new UpgradesListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                Log.i(TAG, "onItemClicked: position = " + position);
                // Only records the position; choosing an upgrade takes effect when the upgrade
                // button is pressed.
                selected = position;
            }
        });

        RecyclerView rvUpgrades = findViewById(R.id.rv_upgrades);
        rvUpgrades.setAdapter(adapter);
        // The false argument keeps rows stacked top to bottom instead of reversed.
        rvUpgrades.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    public interface DialogListener {
        void onUpgradeClicked(int position);

        void onNoClicked();
    }
}
