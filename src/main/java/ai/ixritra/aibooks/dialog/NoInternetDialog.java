/*
 * Tells the user there is no internet connection by reusing the two-button dialog_aibooks_alert
 * layout, with all four texts taken from string resources in the constructor. Retry closes the
 * dialog and then notifies DialogListener; cancel only closes it and reports nothing.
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

public class NoInternetDialog extends Dialog {

    public Dialog d;
    private DialogListener listener;
    public Context context;

    private String title, message, okMessage, cancelMessage;

    public NoInternetDialog(Context context, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // The strings are resolved at construction, so the context must be able to load resources
        // here, not only when the dialog is shown.
        title = context.getString(R.string.txt_no_internet_title);
        message = context.getString(R.string.txt_no_internet_message);
        okMessage = context.getString(R.string.txt_retry);
        cancelMessage = context.getString(R.string.txt_cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        }
        setContentView(R.layout.dialog_aibooks_alert);
        TextView tvTitle = findViewById(R.id.txt_title);
        tvTitle.setText(title);
        TextView tvMessage = findViewById(R.id.txt_message);
        tvMessage.setText(message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(okMessage);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other alerts, this one is dismissed before the listener is called, so
                // the listener runs with the dialog already closed.
                NoInternetDialog.this.dismiss();
                // The listener must be non-null, because it is invoked without a check.
                listener.onOkClicked();
            }
        });
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setText(cancelMessage);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoInternetDialog.this.dismiss();
            }
        });
    }

    public interface DialogListener {
        void onOkClicked();
    }
}
