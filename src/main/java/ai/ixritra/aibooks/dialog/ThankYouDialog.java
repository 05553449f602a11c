/*
 * Builds a one-button notice on the simple alert layout whose button only closes it; the dialog
 * offers no listener of its own.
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
 * Thanks the user for the feedback sent. OK dismisses.
 */
public class ThankYouDialog extends Dialog {

    /**
     * Used only to resolve the transparent color.
     */
    private final Context context;

    public ThankYouDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, after which Android rejects window feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent background so only the layout's shape shows; skipped if there is no window.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_aibooks_simple_alert);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.txt_thank_you);
        ((TextView) findViewById(R.id.txt_message)).setText(R.string.txt_thank_you_for_your_feedback);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(R.string.txt_big_okay);
        // The only click handler set; Back also closes the dialog while it is cancelable.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
