/*
 * Shows upload progress as a circular bar and a percentage after payment. CheckoutActivity drives
 * the screen by calling onProgressUpdate and onUploadCompleted. onResume re-reads the activity's
 * state so that progress reported while the fragment was paused is not lost, and it moves straight
 * to OrderConfirmationFragmentV2 once every upload has finished.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.view.CircularProgressBar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import java.util.Locale;

/**
 * Shown once the order is paid, while the order's photos are still uploading. CheckoutActivity
 * reports the progress here; when every upload is done the order confirmation follows.
 */
public class UploadProgressFragment extends Fragment {
    private static final String TAG = "UploadProgressFragment";

    private CheckoutActivity checkoutActivity;
    private CircularProgressBar progressBar;
    private TextView txtProgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_progress, container, false);
        progressBar = view.findViewById(R.id.progress_upload_circular);
        txtProgress = view.findViewById(R.id.txt_upload_percent);
        checkoutActivity = (CheckoutActivity) getActivity();
        // Hides the activity's upload panel, bottom panel, back button and progress panel, so this
        // screen is the only progress display left.
        if (checkoutActivity != null) {
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PAYMENT);
            checkoutActivity.getUploadProgressPanel().setVisibility(View.GONE);
            checkoutActivity.getBottomPanel().setVisibility(View.GONE);
            checkoutActivity.getBtnBack().setVisibility(View.GONE);
            checkoutActivity.getProgressBarPanel().setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkoutActivity == null) {
            return;
        }
        // Catches uploads that finished while the fragment was not resumed.
        if (checkoutActivity.allUploadsCompleted()) {
            onUploadCompleted();
        } else {
            float progress = checkoutActivity.getUploadProgress();
            // No file registered yet gives 0 / 0.
            onProgressUpdate(Float.isNaN(progress) ? 0 : progress);
        }
    }

    /**
     * progress is a fraction; the text shows it as a whole percent, so 0.456 becomes
     * Math.round(45.6) = 46, shown as 46%.
     */
    public void onProgressUpdate(float progress) {
        Log.i(TAG, "onProgressUpdate: progress = " + progress);
        progressBar.setProgress(progress);
        // invalidate makes the custom bar redraw with the new value.
        progressBar.invalidate();
        txtProgress.setText(String.format(Locale.getDefault(), "%d%%", Math.round(progress * 100)));
    }

    public void onUploadCompleted() {
        Log.i(TAG, "onUploadCompleted+");
        // Replaces this screen with the order confirmation; onResume also calls this when the
        // uploads ended in the meantime.
        checkoutActivity.replaceFragmentAllowStateLoss(new OrderConfirmationFragmentV2());
    }
}
