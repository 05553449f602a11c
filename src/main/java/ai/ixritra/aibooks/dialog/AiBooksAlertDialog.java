/*
 * Shows a two-button alert whose title, message and button labels are given at construction and
 * placed into the dialog_aibooks_alert layout in onCreate. Each tap is passed to a DialogListener.
 * The cancel button always closes the dialog, while the OK button closes it only when
 * dismissOnClick is true.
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

public class AiBooksAlertDialog extends Dialog {

    public Context context;
    public Dialog d;

    private String title, message, okMessage, cancelMessage;
    private DialogListener listener;
    /**
     * Defaults to true, so only the seven-argument constructor can keep the dialog open after OK;
     * it has no effect on the cancel button.
     */
    private boolean dismissOnClick = true;

    public AiBooksAlertDialog(Context context, String title, String message, String okMessage, String cancelMessage, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okMessage = okMessage;
        this.cancelMessage = cancelMessage;
    }

    public AiBooksAlertDialog(Context context, String title, String message, String okMessage, String cancelMessage, DialogListener listener, boolean dismissOnClick) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okMessage = okMessage;
        this.cancelMessage = cancelMessage;
        this.dismissOnClick = dismissOnClick;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window feature requests
        // once content is set; it removes the default title bar so only the layout's own title
        // shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shapes and margins form the
        // visible card instead of the default dialog frame.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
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
                // The listener is called without a null check, so the constructor must receive
                // one; it runs before any dismiss.
                listener.onOkClicked();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setText(cancelMessage);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelClicked();
                dismiss();
            }
        });
    }

    public interface DialogListener {
        void onOkClicked();
        void onCancelClicked();
    }
}
