/*
 * Asks the user to confirm account deletion with the dialog_delete_account layout and reports the
 * choice through DialogListener. Each button calls its listener method first and then dismisses,
 * so the dialog never stays open after a tap.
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

public class DeleteAccountDialog extends Dialog {

    public Context context;
    public Dialog d;

    private DialogListener listener;

    public DeleteAccountDialog(Context context, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the window background is guarded against a null window; the title feature request
        // comes first because it must precede setContentView.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_delete_account);
        TextView btnDeleteAccount = findViewById(R.id.btn_delete_account);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so the listener passed to the constructor must not
                // be null; any deletion work is left to that listener.
                listener.onDeleteAccountClicked();
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelClicked();
                dismiss();
            }
        });
    }

    public interface DialogListener {
        void onDeleteAccountClicked();
        void onCancelClicked();
    }
}
