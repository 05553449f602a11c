/*
 * Debug screen for one selected media item, showing its image as the background plus text lines
 * for accepted state, path, quality, memo-pic state, similarity scores and rejection reason. The
 * item comes from the application's selected debug media, which the grid adapters set before
 * launching this screen. A presenter is created in onCreate, and on each onStart it pushes the
 * image path and the details back through the two public show methods. onStop calls unsubscribe.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.debug.view.StringUtils;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.Locale;
import java.util.Map;

public class ImageViewerActivity extends AppCompatActivity {

    private static final String TAG = ImageViewerActivity.class.getSimpleName();
    private ImageViewerPresenter presenter;
    private ImageView ivBackground;
    private TextView tvIsAccepted, tvPath, tvQuality, tvIsText, tvSimilarity, tvRejectedReason;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_image_viewer);

        ivBackground = (ImageView) findViewById(R.id.img_bg);
        tvIsAccepted = (TextView) findViewById(R.id.textViewIsAccepted);
        tvPath = (TextView) findViewById(R.id.textViewPath);
        tvQuality = (TextView) findViewById(R.id.textViewQuality);
        tvIsText = (TextView) findViewById(R.id.textViewIsText);
        tvSimilarity = (TextView) findViewById(R.id.textViewSimilarity);
        tvRejectedReason = (TextView) findViewById(R.id.textViewRejectedReason);

        // The selected media must already be stored in the application, because the presenter
        // dereferences it in subscribe.
        presenter = new ImageViewerPresenter(this, ((StoryApplication) this.getApplication())
                .getSelectedMediaDebug());
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the view is refilled after returning
        // from the background.
        presenter.subscribe();
    }

    @Override protected void onStop() {
        presenter.unsubscribe();
        super.onStop();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showBackgroundImage(String path) {
        ImageViewUtils.setImage(ivBackground, path, false);
    }

    public void showMediaDetails(final CheckedMedia media) {
        // The literal "null" is shown when the score map is null or empty, or when formatting it
        // fails.
        String similarity = "null";
        try {
            if (media.getSimilarityScore() != null && !media.getSimilarityScore().isEmpty()) {
                similarity = "";
                for (Map.Entry<String, Double> entry : media.getSimilarityScore().entrySet()) {
                    // Each entry adds a line with the file name of the compared path and its score
                    // to three decimals in the default locale; for example, a score of 0.12345
                    // shows as 0.123.
                    similarity += String.format(Locale.getDefault(), "\n- %s -  %.3f", StringUtils
                            .getFileNameFromPath(entry.getKey()), entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            similarity = "null";
        }
        tvIsAccepted.setText(getString(R.string.content_desc_is_accepted, media.isChecked()));
        tvPath.setText(getString(R.string.content_desc_path, media.getFilePath()));
        tvQuality.setText(getString(R.string.content_desc_quality, media.getQuality()));
        // Shown as true only when the memo-pic state equals exactly 1.
        tvIsText.setText(getString(R.string.content_desc_is_memopix, media.getMemoPicState() == 1));
        tvSimilarity.setText(getString(R.string.content_desc_Similarity, similarity));
        try {
            // The rejected detail is split on '|' and its second field is shown, so "A|too dark"
            // yields "too dark". A null detail, or one without '|', throws and falls to the catch,
            // which shows "null".
            final String[] rejectedDetail = media.getMedia().getVideoStoryRejectedDetail().split("\\|");
            tvRejectedReason.setText(getString(R.string.txt_rejected_reason_) + " " + rejectedDetail[1]);
        } catch (Exception e) {
            e.printStackTrace();
            tvRejectedReason.setText(getString(R.string.txt_rejected_reason_) + " "
                    + "null");
        }
    }
}
