/*
 * A one-button version of the alert. The title, message and OK label come from the constructor and
 * are placed into dialog_aibooks_simple_alert when the dialog is created. The OK tap goes to
 * DialogListener.onOkClicked and then closes the dialog, unless dismissOnClick was set to false.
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

public class AiBooksSimpleAlertDialog extends Dialog {

    public Context context;
    public Dialog d;

    private String title, message, okMessage;
    private DialogListener listener;
    /**
     * When false, OK leaves the dialog open and the caller has to dismiss it itself.
     */
    private boolean dismissOnClick = true;

    public AiBooksSimpleAlertDialog(Context context, String title, String message, String okMessage, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okMessage = okMessage;
    }

    public AiBooksSimpleAlertDialog(Context context, String title, String message, String okMessage, DialogListener listener, boolean dismissOnClick) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.okMessage = okMessage;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView; it drops the platform title bar so the layout's
        // txt_title is the only heading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_aibooks_simple_alert);
        TextView tvTitle = findViewById(R.id.txt_title);
        tvTitle.setText(title);
        TextView tvMessage = findViewById(R.id.txt_message);
        tvMessage.setText(message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(okMessage);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called before dismiss and without a null check, so a listener is required even
                // when the caller ignores the tap.
                listener.onOkClicked();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
    }

    public interface DialogListener {
        void onOkClicked();
    }
}
