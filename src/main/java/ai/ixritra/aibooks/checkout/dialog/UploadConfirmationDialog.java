package ai.ixritra.aibooks.checkout.dialog;

import android.content.Context;

/**
 * Asks whether to upload an order's remaining photos now. It is the failed-uploads dialog for
 * callers that only act on "upload now"; cancel just closes it.
 */
public class UploadConfirmationDialog extends FailedUploadDialog {

    public UploadConfirmationDialog(Context context, final DialogListener listener) {
        super(context, new FailedUploadDialog.DialogListener() {
            @Override
            public void onUploadNowClicked() {
                listener.onUploadNowClicked();
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    public interface DialogListener {
        void onUploadNowClicked();
    }
}
