/*
 * Shows an untitled dialog with a transparent window that offers pickup or delivery. The tapped
 * choice goes to the DialogListener supplied in the constructor, and the dialog then dismisses
 * itself, so each showing reports at most one button choice.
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

public class PickupDeliveryDialog extends Dialog {

    public Context context;
    public Dialog d;
    /**
     * Both click handlers call it without checking, so a null listener throws on the first tap.
     */
    private DialogListener listener;

    public PickupDeliveryDialog(Context context, DialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            // The default dialog frame is replaced by a transparent one so only the layout's own
            // background is drawn.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent))
            );
        }
        setContentView(R.layout.dialog_pickup_delivery);

        TextView btnPickupInStore = findViewById(R.id.btn_pickup_in_store);
        TextView btnDeliver = findViewById(R.id.btn_deliver);

        btnPickupInStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before dismiss runs, while the dialog is still showing.
                listener.onPickupInStoreClicked();
                dismiss();
            }
        });

        btnDeliver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeliverClicked();
                dismiss();
            }
        });
    }

    public interface DialogListener {
        void onPickupInStoreClicked();

        void onDeliverClicked();
    }
}
