/*
 * Lets the user adjust the cover photo at the engine's selected cover index, and keeps the preview
 * and analytics in step with the activity lifecycle. startUI first sizes the cover container, then
 * registers view ids with IxriTraUiEngine's resource store, makes sure the engine has a picker
 * adapter, and only then builds the preview and wires the buttons. The replace and edit-title
 * buttons get no listeners here; only their ids are handed to the engine. Results come back
 * through onActivityResult. Crop results redraw the cover, and add/replace picker results are
 * forwarded to ixriTraCoverView.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.IxriTraCoverView;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.lang.ref.WeakReference;

/**
 * Cover photo editing screen. Flip and rotate write the change through IxriTraUiEngine, then
 * rebuild the cover preview with ixriTraCoverView.onCreate() so it shows the stored state. Crop
 * hands off to EditPhotoActivity.
 */
public class CoverPhotoEditActivity extends AppCompatActivity {
    private static final String TAG = "EditCoverActivity";
    /**
     * Each view is held weakly and looked up again by its getter whenever the reference is unset
     * or cleared, so code should go through the getters rather than these fields.
     */
    private WeakReference<ImageView> ivBack;
    private WeakReference<ConstraintLayout> ivIxriTra;
    private WeakReference<ImageView> ivReplace;
    private WeakReference<ImageView> ivRotate;
    private WeakReference<ImageView> ivFlip;
    private WeakReference<ImageView> ivEditTitle;
    private WeakReference<ImageView> ivCrop;
    /**
     * Built at field initialization with the activity as context, before onCreate runs. The same
     * instance lives for the whole activity, and its onCreate() is called again after each edit.
     */
    private IxriTraCoverView ixriTraCoverView = new IxriTraCoverView(this);
    /**
     * onActivityResult checks this code first, before the engine's add and replace picker codes.
     */
    public static final int REQUEST_CODE_EDIT_FRONT_PHOTO = 5001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before startUI, because every view getter relies on findViewById.
        setContentView(R.layout.activity_cover_photo_edit);
        startUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            String version = "v3.7.45";
            Log.i(TAG, "onResume: app version: " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every resume, not just the first, with the launch activity's class name and the
        // required permission list, so the check repeats each time the screen comes back to the
        // foreground.
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);


        // The screen name and resume event are reported on every resume, including returns from
        // the crop editor.
        UserDataAnalyticsUtils.setScreenName(this, "CoverPhotoEditActivity", "screen_cover_photo_edit");
        UserDataAnalyticsUtils.logEvent("resume_screen_cover_photo_edit");
        AppsFlyerUtils.trackEvent(this, "resume_screen_cover_photo_edit");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: >> updateTitle");
        // Runs at every pause, including when EditPhotoActivity is started on top of this screen.
        ixriTraCoverView.updateTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already run. The Throwable catch keeps a failure in the cover view's
        // teardown from escaping onDestroy.
        try {
            Log.i(TAG, "onDestroy: ");
            if (ixriTraCoverView != null) {
                ixriTraCoverView.onDestroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the crop editor only redraws the cover from stored state, whatever
        // resultCode is.
        if (requestCode == REQUEST_CODE_EDIT_FRONT_PHOTO) {
            ixriTraCoverView.onCreate();
        } else if ((requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) || (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS)) {
            // results of the single/multi file pickers
            ixriTraCoverView.onActivityResult(requestCode, resultCode, data);
        }
        // super is called last for every request code, so the base class still sees each result
        // after the cover view has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than calling super.onBackPressed. The layout's back button is
        // routed here as well.
        this.finish();
    }

    public ImageView getButtonBack() {
        // Returns null if the layout has no view with this id, since findViewById does. The other
        // view getters below follow the same pattern.
        if (this.ivBack == null || this.ivBack.get() == null) {
            this.ivBack = new WeakReference((ImageView)this.findViewById(R.id.ivBack));
        }

        return this.ivBack.get();
    }

    /**
     * startUI assumes a non-null result here when it resizes the cover container.
     */
    public ConstraintLayout getIvIxriTra() {
        if (this.ivIxriTra == null || this.ivIxriTra.get() == null) {
            this.ivIxriTra = new WeakReference((ConstraintLayout)this.findViewById(R.id.ivIxriTra));
        }

        return this.ivIxriTra.get();
    }

    public ImageView getButtonReplace() {
        if (this.ivReplace == null || this.ivReplace.get() == null) {
            this.ivReplace = new WeakReference((ImageView)this.findViewById(R.id.ivReplace));
        }

        return this.ivReplace.get();
    }

    public ImageView getButtonRotate() {
        if (this.ivRotate == null || this.ivRotate.get() == null) {
            this.ivRotate = new WeakReference((ImageView)this.findViewById(R.id.ivRotate));
        }

        return this.ivRotate.get();
    }

    public ImageView getButtonFlip() {
        if (this.ivFlip == null || this.ivFlip.get() == null) {
            this.ivFlip = new WeakReference((ImageView)this.findViewById(R.id.ivFlip));
        }

        return this.ivFlip.get();
    }

    public ImageView getButtonEditTitle() {
        if (this.ivEditTitle == null || this.ivEditTitle.get() == null) {
            this.ivEditTitle = new WeakReference((ImageView)this.findViewById(R.id.ivEditTitle));
        }

        return this.ivEditTitle.get();
    }

    public ImageView getButtonCrop() {
        if (this.ivCrop == null || this.ivCrop.get() == null) {
            this.ivCrop = new WeakReference((ImageView)this.findViewById(R.id.ivCrop));
        }

        return this.ivCrop.get();
    }

    private void startUI() {
        // Only the back button is null-checked. The layout must contain ivIxriTra, ivFlip,
        // ivRotate and ivCrop.
        if (getButtonBack() != null) {
            getButtonBack().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CoverPhotoEditActivity.this.onBackPressed();
                }
            });
        }

        // The cover container's width becomes 84% of the screen width in pixels. For example, 1080
        // px gives 907, because the cast truncates 907.2. The height is left as the layout defines
        // it.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = getIvIxriTra().getLayoutParams();
        params.width = (int) (metrics.widthPixels * 0.84f);

        // These ids are registered before ixriTraCoverView.onCreate() below, so they are in
        // place when the cover is first built.
        IxriTraUiEngine.getInstance().getResourceStore()
                .setIdImageIxriTraCover(R.id.ivIxriTra)
                .setIdButtonEditTitle(R.id.ivEditTitle)
                .setIdButtonOpenGallery(R.id.ivReplace);
        // Set before the first onCreate, so the very first build already sees this setting.
        ixriTraCoverView.setFillBgColor(false);
        ixriTraCoverView.onCreate();

        try {
            // The engine's adapter supplies picked paths and launches the single picker. A missing
            // adapter is replaced by one that delegates to MediaPicker, so picker calls made
            // through the engine have a target. Any failure here is only logged.
            if (IxriTraUiEngine.getInstance().getAdapter() == null) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int x, int y, String path) {
                        MediaPicker.startPickerBySingle(context, requestCode, x, y, path);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getButtonFlip().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The stored page is read again on each click, so repeated flips build on the last
                // saved state rather than on a cached copy.
                final CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(
                    CoverPhotoEditActivity.this,
                    IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                // Rotation is stored as a string. A missing or unparseable value falls back to 0
                // degrees.
                float originRotate = 0;
                if (coverPage.getRotate() != null) {
                    try {
                        originRotate = Float.valueOf(coverPage.getRotate());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                boolean originIsHorizontalFlip = false;
                if (coverPage.getFlip() != null) {
                    // Flip is stored either as "horizontal|vertical" or as one boolean string. For
                    // example, "true|false" gives horizontal true, "true" gives true, and "false"
                    // or anything else gives false. Only the horizontal part is passed on.
                    final String[] flipSplit = coverPage.getFlip().split("\\|");
                    if (flipSplit.length >= 2) {
                        originIsHorizontalFlip = flipSplit[0].equals("true");
                        boolean originIsVerticalFlip = flipSplit[1].equals("true");
                    } else {
                        originIsHorizontalFlip = coverPage.getFlip().equals("true");
                    }
                }
                // Only the horizontal flip is inverted. Rotation, filter and preferred rect are
                // written back exactly as they were read.
                IxriTraUiEngine.getInstance().updateCoverPageElement(
                    CoverPhotoEditActivity.this,
                    !originIsHorizontalFlip,
                    originRotate,
                    coverPage.getFilter(),
                    coverPage.getPreferRect(),
                    IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());

                ixriTraCoverView.onCreate();

                UserDataAnalyticsUtils.logEvent("action_flip_front_cover");
                AppsFlyerUtils.trackEvent(CoverPhotoEditActivity.this,"action_flip_front_cover");
            }
        });
        getButtonRotate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same read of the stored cover page, rotation and flip as in the flip handler.
                final CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(
                    CoverPhotoEditActivity.this,
                    IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                float originRotate = 0;
                if (coverPage.getRotate() != null) {
                    try {
                        originRotate = Float.valueOf(coverPage.getRotate());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                boolean originIsHorizontalFlip = false;
                if (coverPage.getFlip() != null) {
                    final String[] flipSplit = coverPage.getFlip().split("\\|");
                    if (flipSplit.length >= 2) {
                        originIsHorizontalFlip = flipSplit[0].equals("true");
                        boolean originIsVerticalFlip = flipSplit[1].equals("true");
                    } else {
                        originIsHorizontalFlip = coverPage.getFlip().equals("true");
                    }
                }
                // Each click subtracts 90 degrees, and only negative results are wrapped. For
                // example, 0 becomes 270, 90 becomes 0, and a stored 450 becomes 360.
                originRotate = originRotate - 90.0f;
                if (originRotate < 0) {
                    originRotate += 360.0f;
                }
                // The flip is written back unchanged; only the rotation differs from the stored
                // page.
                IxriTraUiEngine.getInstance().updateCoverPageElement(
                    CoverPhotoEditActivity.this,
                    originIsHorizontalFlip,
                    originRotate,
                    coverPage.getFilter(),
                    coverPage.getPreferRect(),
                    IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                ixriTraCoverView.onCreate();

                UserDataAnalyticsUtils.logEvent("action_rotate_front_cover");
                AppsFlyerUtils.trackEvent(CoverPhotoEditActivity.this,"action_rotate_front_cover");


            }
        });
        getButtonCrop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is handed to the editor through StoryApplication, not the intent. Only
                // the edit type travels as an extra.
                CollectionMediaDescriptorDatabase.Page currentEditPage = IxriTraUiEngine.getInstance().getCoverPage(
                    CoverPhotoEditActivity.this,
                    IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                getStoryApplication().setCurrentEditPage(currentEditPage);
                Intent intent = new Intent(CoverPhotoEditActivity.this, EditPhotoActivity.class);
                intent.putExtra("edit_photo_type", "front_cover");
                // The editor's result arrives with REQUEST_CODE_EDIT_FRONT_PHOTO, and
                // onActivityResult answers it by redrawing the cover.
                startActivityForResult(intent, REQUEST_CODE_EDIT_FRONT_PHOTO);
            }
        });
    }

    private StoryApplication getStoryApplication() {
        // The cast throws ClassCastException if the application object is not a StoryApplication.
        return (StoryApplication) CoverPhotoEditActivity.this.getApplication();
    }
}
