/*
 * Shows an untitled dialog with a transparent window and two text buttons, and forwards each tap
 * to the DialogListener given at construction. Neither button closes the dialog, so the code
 * holding it decides when to dismiss.
 */
package ai.ixritra.aibooks.checkout.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.puppibook.app.R;

public class BookUpgradeDialog extends Dialog {

    public Context context;
    public Dialog d;
    private TextView btnSnapItUp;
    private TextView btnIllLetItGo;
    /**
     * Must not be null, because both click handlers call it without a check.
     */
    private DialogListener listener;

    public BookUpgradeDialog(Context context, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; calling it after content has been
        // set throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            // The transparent background removes the default dialog frame, so only the layout's
            // own shape is visible.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent))
            );
        }
        setContentView(R.layout.dialog_book_upgrade);

        btnSnapItUp = findViewById(R.id.btn_snap_it_up);
        btnIllLetItGo = findViewById(R.id.btn_ill_let_it_go);

        btnSnapItUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the listener; the dialog stays showing.
                listener.onSnapItUpClicked();
            }
        });

        btnIllLetItGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
            }
        });
    }

    public interface DialogListener {
        void onSnapItUpClicked();

        void onCancelClicked();
    }
}
