/*
 * Builds a two-choice warning on the alert layout: btn_ok carries the confirm label and btn_cancel
 * the check-the-photos label, and onClick turns each tap into the matching ClickListener call.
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
 * Warns that some photos are too small to print well. Either button calls the listener, then dismisses.
 */
public class LowResolutionDialog extends Dialog implements View.OnClickListener {

    /**
     * Only used to look up the transparent color.
     */
    private final Context context;
    private final ClickListener listener;

    public LowResolutionDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed before setContentView because Android refuses feature requests once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing; the null check
        // skips this when there is no window.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        setContentView(R.layout.dialog_aibooks_alert);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.txt_low_resolution_title);
        ((TextView) findViewById(R.id.txt_message)).setText(R.string.txt_low_resolution_message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(R.string.txt_confirm);
        btnOk.setOnClickListener(this);
        // The cancel-position button does not cancel: it carries the check-the-photos choice and
        // reports through onClickCheckThePhotos.
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setText(R.string.txt_check_the_photos);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            listener.onClickConfirm();
        } else {
            listener.onClickCheckThePhotos();
        }
        // Dismisses after the listener returns, whichever button was tapped.
        dismiss();
    }

    public interface ClickListener {

        void onClickConfirm();

        void onClickCheckThePhotos();
    }
}
