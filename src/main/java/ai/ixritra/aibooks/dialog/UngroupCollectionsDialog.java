/*
 * Builds a yes/no prompt on the alert layout; onCreate prepares the window and texts, and onClick
 * forwards the tap to onClickYes for btn_ok or to onClickNo otherwise, then closes.
 */
package ai.ixritra.aibooks.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.puppibook.app.R;

/**
 * Asks whether to split the grouped collections again. Either button calls the listener, then dismisses.
 */
public class UngroupCollectionsDialog extends Dialog implements View.OnClickListener {

    /**
     * Needed only for resolving the transparent color.
     */
    private final Context context;
    /**
     * Must be non-null; no check guards the calls in onClick.
     */
    private final ClickListener listener;

    public UngroupCollectionsDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which locks the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent so the layout alone defines the look; skipped
        // when there is no window.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        // The layout must supply txt_title, txt_message, btn_ok and btn_cancel, or the lookups
        // below return null and the calls on them fail.
        setContentView(R.layout.dialog_aibooks_alert);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.txt_ungroup_collections_title);
        ((TextView) findViewById(R.id.txt_message)).setText(R.string.txt_ungroup_collections_message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(R.string.txt_yes);
        btnOk.setOnClickListener(this);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setText(R.string.txt_no);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            listener.onClickYes();
        } else {
            listener.onClickNo();
        }
        dismiss();
    }

    public interface ClickListener {

        void onClickYes();

        void onClickNo();
    }
}
