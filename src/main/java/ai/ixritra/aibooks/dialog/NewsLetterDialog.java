/*
 * Asks a yes-or-no newsletter question using the dialog_news_letter layout and passes the answer
 * to DialogListener. Each button calls its listener method before dismissing, so the listener runs
 * while the dialog is still showing.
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

public class NewsLetterDialog extends Dialog {

    public Context context;
    public Dialog d;

    private DialogListener listener;

    public NewsLetterDialog(Context context, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The null guard means a missing window only skips the transparent background; the layout
        // is still set.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_news_letter);
        TextView btnOk = findViewById(R.id.btn_ok);
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listener is required, because both buttons call it without checking for null.
                listener.onYesClicked();
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining is reported as well, so callers can tell a no apart from backing out
                // of the dialog, which calls neither method.
                listener.onNoClicked();
                dismiss();
            }
        });
    }

    public interface DialogListener {
        void onYesClicked();
        void onNoClicked();
    }
}
