/*
 * Shows one face from the application's current-face slot as a debug screen. The face's image is
 * loaded, rotated, outlined with a green box around the face bounds and displayed, and then the
 * face-quality score and four attribute scores are written into five text views. The outlined
 * bitmap is pushed into the shared image cache, so reopening the same face reuses it instead of
 * decoding again. With no current face the activity finishes at once. Views are reached through
 * lazy getters that hold weak references and look a view up again whenever the reference is unset
 * or cleared.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facescore.FaceScoreEngine;

import java.lang.ref.WeakReference;

public final class FaceScoreDetailViewActivity extends AppCompatActivity {

    /**
     * Serves as the log tag and also as the prefix of the image cache key built in onCreate.
     */
    private static final String TAG = FaceScoreDetailViewActivity.class.getSimpleName();

    private Face currentFace;
    private WeakReference<ImageView> imageView;
    /**
     * Green stroke paint, 7 pixels wide, set up in onCreate and used only to outline the face
     * rectangle.
     */
    private Paint paint;

    private WeakReference<TextView> txtFaceQuality;
    private WeakReference<TextView> txtFrontalScore;
    private WeakReference<TextView> txtSmileScore;
    private WeakReference<TextView> txtEyesOpenScore;
    private WeakReference<TextView> txtEyesGazeScore;

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing the activity's previous state, if that state was captured. Always followed
     * by onStart().
     *
     * @param savedInstanceState
     *            previously saved state
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_facescore_detailview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);

        // The face is read from the application, not from the intent, so it must be set there
        // before this activity starts; otherwise the else branch finishes the activity.
        currentFace = ((StoryApplication) getApplication()).getCurrentFace();
        if (currentFace != null) {
            // Use cache!
            String cacheKey = TAG + currentFace.getImagePath() + currentFace.getLeft();
            // The screen width in pixels is the size passed to the lookup, and the same value is
            // passed to push after generating, which keeps lookup and store parameters matched.
            int maxSize = Resources.getSystem().getDisplayMetrics().widthPixels;
            Bitmap cachedBitmap = ImageViewUtils.getImageCache(this).getSync(cacheKey, maxSize);

            if (cachedBitmap != null) {
                Log.i(TAG, "onCreate: bitmap already cached");
                getImageView().setImageBitmap(cachedBitmap);
            } else {
                Log.i(TAG, "onCreate: need to generate bitmap for " + currentFace.getImagePath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, and the face coordinates are divided by
                // this same value below so they line up with the smaller bitmap.
                options.inSampleSize = 2;
                Log.i(TAG, "onCreate: options.inSampleSize: " + options.inSampleSize);
                Bitmap bitmap = BitmapFactory.decodeFile(currentFace.getImagePath(), options);

                // A file that cannot be decoded leaves the image view empty, but the score texts
                // are still filled in below.
                if (bitmap == null) {
                    Log.w(TAG, "onCreate: could not decode " + currentFace.getImagePath());
                } else {
                    float rotationAngle = ImageViewUtils.getRotationAngle(this, currentFace.getImagePath());
                    Log.i(TAG, "onCreate: rotationAngle: " + rotationAngle);
                    // Rotation is applied before the rectangle is drawn, so the box is placed in
                    // the rotated bitmap's coordinate space.
                    if (rotationAngle != 0) {
                        bitmap = ImageViewUtils.rotateImage(bitmap, rotationAngle);
                    }

                    // decodeFile returns an immutable bitmap by default and a Canvas needs a
                    // mutable one, so the drawing is done on a mutable ARGB_8888 copy.
                    Bitmap myBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(myBitmap);
                    // Each bound is integer-divided by the sample size. For example, left 401, top
                    // 300, right 801 and bottom 700 with size 2 give the rectangle 200, 150, 400,
                    // 350.
                    Rect rectangle = new Rect(currentFace.getLeft() / options.inSampleSize, currentFace.getTop() / options.inSampleSize, currentFace.getRight() / options.inSampleSize, currentFace.getBottom() / options.inSampleSize);
                    canvas.drawRect(rectangle, paint);

                    getImageView().setImageBitmap(myBitmap);
                    // Only the outlined copy is cached, so a later cache hit shows the box without
                    // redrawing it.
                    ImageViewUtils.getImageCache(this).push(cacheKey, Resources.getSystem().getDisplayMetrics().widthPixels, myBitmap);
                }
            }

            // Face quality comes from the engine, while the other four scores are read straight
            // from the Face object.
            FaceScoreEngine engine = FaceScoreEngine.getInstance(this);
            getTextFaceQuality().setText(String.format("Face Quality: %d", engine.getFaceQuality(currentFace)));
            getTextFrontalScore().setText(String.format("Frontal Score: %d", currentFace.getFrontalScore()));
            getTextSmileScore().setText(String.format("Smile Score: %d", currentFace.getSmileScore()));
            getTextEyesOpenScore().setText(String.format("Eyes Open Score: %d", currentFace.getEyesOpenScore()));
            getTextEyesGazeScore().setText(String.format("Eyes Gaze Score: %d", currentFace.getEyesGazeScore()));
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the face reference when the activity is destroyed.
        currentFace = null;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Looks the view up again when no reference exists or the referenced view has been collected,
     * and each text view getter below follows the same pattern. It returns null if the layout
     * lacks the id.
     */
    public ImageView getImageView() {
        if (imageView == null || imageView.get() == null) {
            imageView = new WeakReference<>((ImageView) findViewById(R.id.imageView));
        }
        return imageView.get();
    }

    public TextView getTextFaceQuality() {
        if (txtFaceQuality == null || txtFaceQuality.get() == null) {
            txtFaceQuality = new WeakReference<>((TextView) findViewById(R.id.txtFaceQuality));
        }
        return txtFaceQuality.get();
    }

    public TextView getTextFrontalScore() {
        if (txtFrontalScore == null || txtFrontalScore.get() == null) {
            txtFrontalScore = new WeakReference<>((TextView) findViewById(R.id.txtFrontalScore));
        }
        return txtFrontalScore.get();
    }

    public TextView getTextSmileScore() {
        if (txtSmileScore == null || txtSmileScore.get() == null) {
            txtSmileScore = new WeakReference<>((TextView) findViewById(R.id.txtSmileScore));
        }
        return txtSmileScore.get();
    }

    public TextView getTextEyesOpenScore() {
        if (txtEyesOpenScore == null || txtEyesOpenScore.get() == null) {
            txtEyesOpenScore = new WeakReference<>((TextView) findViewById(R.id.txtEyesOpenScore));
        }
        return txtEyesOpenScore.get();
    }

    public TextView getTextEyesGazeScore() {
        if (txtEyesGazeScore == null || txtEyesGazeScore.get() == null) {
            txtEyesGazeScore = new WeakReference<>((TextView) findViewById(R.id.txtEyesGazeScore));
        }
        return txtEyesGazeScore.get();
    }
}
