/*
 * Builds a one-button notice on the simple alert layout; onCreate prepares the window, fills
 * title, message and the button label, and wires the button to the listener.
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
 * Tells the user that collections were made from the photos. The button calls the listener, then dismisses.
 */
public class CreatedCollectionsDialog extends Dialog {

    /**
     * Used only to resolve the transparent window color.
     */
    private final Context context;
    private final ClickListener listener;

    public CreatedCollectionsDialog(Context context, ClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView; Android rejects feature requests after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
        // The layout must provide txt_title, txt_message and btn_ok, else the lookups below fail.
        setContentView(R.layout.dialog_aibooks_simple_alert);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.txt_created_collections_title);
        ((TextView) findViewById(R.id.txt_message)).setText(R.string.txt_created_collections_message);
        TextView btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(R.string.txt_check_them_out);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before dismiss, so the listener sees the dialog still showing; Back or an
                // outside tap, while the dialog is cancelable, closes it without this call.
                listener.onClickCheckThemOut();
                dismiss();
            }
        });
    }

    public interface ClickListener {

        void onClickCheckThemOut();
    }
}
