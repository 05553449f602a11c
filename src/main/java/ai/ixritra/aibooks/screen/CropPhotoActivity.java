/*
 * Shows one image in an EditPhotoView for cropping. It starts from the path, crop rectangle, flip
 * and rotation passed in the launching intent. Done returns the view's current source bounds under
 * "crop.bounds" with RESULT_OK. Back leaves without setting a result, which an Activity reports as
 * RESULT_CANCELED. The three getters find their views lazily and look them up again once a weak
 * reference is empty or cleared.
 */
package ai.ixritra.aibooks.screen;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoView;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import com.puppibook.app.R;

import java.lang.ref.WeakReference;

public class CropPhotoActivity extends AppCompatActivity {
    private final static String TAG = "CropPhotoActivity";
    private WeakReference<ImageView> ivBack;
    private WeakReference<ImageView> ivDone;
    private WeakReference<EditPhotoView> ivEditPhoto;
    private EditPhotoView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);

        if (getIntent() != null) {
            String imagePath = getIntent().getStringExtra("image.path");
            RectF crop = getIntent().getParcelableExtra("image.crop");
            boolean flip = getIntent().getBooleanExtra("image.flip", false);
            float rotation = getIntent().getFloatExtra("image.rotation", 0);
            imageView = getImageViewEditPhotoV2();

            ImageViewUtils.setImage(imageView, imagePath, 512, false);
            // Source bounds start at the crop passed in, and the target is fixed to the unit
            // rectangle from 0,0 to 1,1.
            imageView.setSourceBounds(crop);
            RectF bounds = new RectF(0, 0, 1, 1);
            imageView.setTargetBounds(bounds);

            imageView.setFlip(flip);
            imageView.setUserRotation(rotation);
            // MATRIX leaves placement to the image matrix instead of a built-in fit mode.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);

            // DpiUtils computes this rectangle from the image file and the target bounds, and the
            // view takes it as the smallest source rectangle it allows.
            RectF areaToCrop = DpiUtils.minSourceRectLimitForSmallSize(this, imagePath, bounds);
            imageView.setMinSourceRect(areaToCrop);
            imageView.setEnableCropping(true);
            imageView.setCallback(new EditPhotoView.Callback() {
                @Override
                public void onDpiLimitReached() {
                    Log.d(TAG, "onDpiLimitReached: ");
                }
            });
        }

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getButtonDone().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounds are read at tap time, so they include the user's edits rather than only
                // the incoming crop.
                Log.i(TAG, "onClick: bounds = " + imageView.getSourceBounds());
                Intent intent = new Intent();
                intent.putExtra("crop.bounds", imageView.getSourceBounds());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Returns the cached view while the weak reference still holds it; otherwise it looks the view
     * up again with findViewById.
     */
    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<>(findViewById(R.id.ivBack));
        }

        return ivBack.get();
    }

    public ImageView getButtonDone() {
        if (ivDone == null || ivDone.get() == null) {
            ivDone = new WeakReference<>(findViewById(R.id.ivDone));
        }

        return ivDone.get();
    }

    public EditPhotoView getImageViewEditPhotoV2() {
        if (ivEditPhoto == null || ivEditPhoto.get() == null) {
            ivEditPhoto = new WeakReference<>(findViewById(R.id.ivEditPhoto));
        }

        return ivEditPhoto.get();
    }
}
