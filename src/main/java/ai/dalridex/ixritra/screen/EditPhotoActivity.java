/*
 * Lets the user adjust one book page or cover photo: crop region, flip, rotation, an auto-correct
 * filter, or replacing the photo. On a recreated instance, onCreate first rebuilds the engine's
 * book or collection and the application's current edit page from the saved bundle. Then startUI
 * wires the buttons and prepare loads that page into the EditPhotoView. The current edit page held
 * by StoryApplication is the shared state: prepare reads it, onBackPressed writes the edited
 * bounds back through updatePageElement, and a replacement photo writes a new page row. onDestroy
 * sends a crop analytics event only if the view reports a change made after setup.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoView;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.layout.DpiUtils;

import java.lang.ref.WeakReference;

/**
 * Needs a current edit page on the application before startUI runs, because prepare calls methods
 * on it with no null check.
 */
public class EditPhotoActivity extends AppCompatActivity {

    /**
     * Written as false to the default shared preferences when the user closes the tips overlay.
     */
    public static final String KEY_SHOW_GUIDE_EDIT_PHOTO = "show_guide_edit_photo";
    private static final String TAG = "EditPhotoActivity";

    /**
     * Seeded in startUI from whether the engine reports the AUTO filter for the current page, then
     * toggled by the filter button; the button's selected state is kept equal to it.
     */
    private boolean enableAutoCorrect;
    /**
     * Replaced with a new adapter each time the help button is tapped.
     */
    private PagerAdapter mTipsPagerAdapter;
    /**
     * Each view getter below finds its view lazily and finds it again when the reference is null
     * or has been cleared, so callers always get the current layout's view or null.
     */
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<EditPhotoView> ivEditPhoto;
    private WeakReference<ImageView> ivSourceRect;
    private WeakReference<ImageView> ivCrop;
    private WeakReference<ImageView> ivFlip;
    private WeakReference<ImageView> ivReplace;
    private WeakReference<ImageView> ivRotate;
    private WeakReference<ImageView> ivFilter;
    private WeakReference<ConstraintLayout> rootView;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogOkay;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    /**
     * Assigned near the end of startUI; it is only read by the close-tips listener, which cannot
     * fire until startUI has returned.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        // Only a recreated instance restores state here, from the keys written in
        // onSaveInstanceState; on a fresh start the engine and the current edit page are used as
        // the caller left them.
        if (savedInstanceState != null) {
            try {
                // Products are loaded from cache only when the in-memory map is empty, so an
                // instance recreated in a live process keeps the existing map.
                if (ProductUtils.getProductMap().isEmpty()) {
                    ProductUtils.loadProductsFromCache(this);
                }

                String p = savedInstanceState.getString("ixritraId");
                Log.i(TAG, "onCreate: ixritraId: " + p);
                CollectionMediaDescriptorDatabase.IxriTra photob = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, savedInstanceState.getString("ixritraId"));
                // The collection lookup is skipped, leaving null, when the saved book id no longer
                // resolves to a book.
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra c = photob != null ? CollectionMediaDescriptorDatabase.Collections.query(this, photob.getSourceCollectionId(), true) : null;
                // The hide_book_category extra chooses the restore path: true restores only the
                // book when it was found; false restores the collection, passing it even when it
                // is null.
                boolean hideBookCategory = getIntent().getBooleanExtra("hide_book_category", false);
                if (hideBookCategory) {
                    if (photob != null) {
                        Log.i(TAG, "onCreate: setIxriTra");
                        IxriTraUiEngine.getInstance().setIxriTra(photob);
                    } else {
                        Log.i(TAG, "onCreate: ixritra is null!");
                    }
                } else {
                    Log.i(TAG, "onCreate: setCurrentCollection");
                    IxriTraUiEngine.getInstance().setCurrentCollection(this, c, false);
                }

                // These engine settings and the cover template load run on every restore,
                // whichever branch ran above.
                IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
                CoverLayoutEngine.setLocalTargetFromJSON(true);
                IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);
                TemplateUtil.loadCoverTemplates(this, getStoryApplication().getSelectedProduct());
                IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);
                // The edit type picks the cover index: "front_cover" asks the engine for cover
                // page 0 and "back_cover" for cover page -1.
                if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("front_cover")) {
                    CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, 0);
                    getStoryApplication().setCurrentEditPage(coverPage);
                }
                if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("back_cover")) {
                    CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, -1);
                    getStoryApplication().setCurrentEditPage(coverPage);
                } else {
                    int startPage = savedInstanceState.getInt("startPage");
                    String pageFilePath = savedInstanceState.getString("pageFilePath");
                    // No saved path means no page was stored, and the application's current edit
                    // page is left unchanged.
                    if (pageFilePath != null) {
                        // Pages are queried by the single saved index and matched by file path; if
                        // several rows match, the last one becomes the current edit page.
                        CollectionMediaDescriptorDatabase.Page[] pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), new int[]{startPage}).toArray(new CollectionMediaDescriptorDatabase.Page[0]);
                        for (CollectionMediaDescriptorDatabase.Page page : pages) {
                            if (pageFilePath.equals(page.getFilePath())) {
                                getStoryApplication().setCurrentEditPage(page);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        startUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys are written in order; if a getter throws, the later keys are missing. For example,
        // with no current edit page only ixritraId is saved, and onCreate then skips the page
        // lookup because pageFilePath is null.
        super.onSaveInstanceState(outState);
        try {
            Log.i(TAG, "onSaveInstanceState: ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            outState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            outState.putInt("startPage", getStoryApplication().getCurrentEditPage().getPageIndex().intValue());
            outState.putString("pageFilePath", getStoryApplication().getCurrentEditPage().getFilePath());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current page's flip, rotation, target bounds, source bounds and minimum source
     * size into the editor view, then loads the photo with the page's stored filter.
     */
    private void prepare() {
        Log.i(TAG, "prepare: ");
        EditPhotoView editPhotoView = getImageViewEditPhotoV2();
        String isFlip = getStoryApplication().getCurrentEditPage().getFlip();
        // Flip is stored as a string, and only the exact value "true" turns it on; null or any
        // other text leaves the image unflipped.
        editPhotoView.setFlip(isFlip != null && isFlip.equals("true"));

        String userRotation = getStoryApplication().getCurrentEditPage().getRotate();

        RectF layoutRect = getLayoutRect();

        // Only the horizontal edges are scaled, by the cover or page aspect ratio times 2; top and
        // bottom stay as stored. For example, with ratio 0.75, left 0.1 and right 0.5 become 0.15
        // and 0.75. If the engine lookup throws, the rect stays unscaled.
        try {
            if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("front_cover")) {
                layoutRect.left = layoutRect.left * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2;
                layoutRect.right = layoutRect.right * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2;
            } else if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("back_cover")) {
                layoutRect.left = layoutRect.left * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2;
                layoutRect.right = layoutRect.right * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio() * 2;
            } else {
                layoutRect.left = layoutRect.left * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio() * 2;
                layoutRect.right = layoutRect.right * IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio() * 2;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Rotation is stored as text and parsed with Float.valueOf; a non-numeric value throws
        // NumberFormatException out of prepare, which has no catch around this call.
        if (userRotation != null) {
            editPhotoView.setUserRotation(Float.valueOf(userRotation));
        }


        // Source bounds fall back in order: the page's preferred rect, then its stored source
        // rect, then a computed cover rect, then the full unit rect.
        RectF preferRect = getPreferRect();
        RectF sourceRect = preferRect;
        if (null == sourceRect) {
            sourceRect = getSourceRect();
        }


        editPhotoView.setSourceBounds(sourceRect);
        editPhotoView.setTargetBounds(layoutRect);

        // When a preferred rect exists, this log is the first call to getSourceRect, so it can
        // still compute a source rect and store it on the page.
        Log.i(TAG, "prepare: preferRect: " + preferRect + ", getSourceRect(): " + getSourceRect() + ", layoutRect: " + layoutRect);

        editPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
        // The smallest allowed source region comes from the image file and the scaled layout rect;
        // zooming past it triggers onDpiLimitReached below.
        editPhotoView.setMinSourceRect(DpiUtils.minSourceRectLimitForSmallSize(this, getStoryApplication().getCurrentEditPage().getFilePath(), layoutRect));
        editPhotoView.setCallback(new EditPhotoView.Callback() {
            @Override
            public void onDpiLimitReached() {
                Log.d(TAG, "onDpiLimitReached: ");
                // The notice is shown and its listeners set only while it is hidden, so repeated
                // limit hits while it is visible do nothing. Its touch listener consumes every
                // touch so the editor underneath cannot be dragged until Okay hides it.
                if (getFrmNoticeDialog().getVisibility() == View.GONE) {
                    getFrmNoticeDialog().setVisibility(View.VISIBLE);
                    getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getTvNoticeDialogOkay().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmNoticeDialog().setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // Loads the page photo into the editor at size argument 512 with the page's filter, so the
        // restored filter matches what was saved.
        ImageViewUtils.setImage(editPhotoView, getStoryApplication().getCurrentEditPage().getFilePath(), 512, getStoryApplication().getCurrentEditPage().getFilter(), true);
    }

    /**
     * Uses the page's stored source rect, or computes one from the cover control and stores it on
     * the page so later calls reuse it. If both are unavailable it returns the full unit rect.
     * Page.Rect holds doubles, which are narrowed to float.
     */
    private RectF getSourceRect() {
        CollectionMediaDescriptorDatabase.Page.Rect curSourceRect = getStoryApplication().getCurrentEditPage().getSourceRect();
        if (curSourceRect == null) {
            try {
                curSourceRect = CoverControlBuilder.updateCoverRect(this);
                getStoryApplication().getCurrentEditPage().setSourceRect(curSourceRect);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (curSourceRect == null) {
            return new RectF(0, 0, 1, 1);
        }
        return new RectF(
                Double.valueOf(curSourceRect.left).floatValue(),
                Double.valueOf(curSourceRect.top).floatValue(),
                Double.valueOf(curSourceRect.right).floatValue(),
                Double.valueOf(curSourceRect.bottom).floatValue());
    }

    /**
     * Any exception, such as a missing current edit page, is printed and yields the unit rect
     * 0,0,1,1 in place of a stored layout.
     */
    private RectF getLayoutRect() {
        try {
            CollectionMediaDescriptorDatabase.Page.Rect c = getStoryApplication().getCurrentEditPage().getLayoutRect();
            if (c != null) {
                return new RectF(
                        Double.valueOf(c.left).floatValue(),
                        Double.valueOf(c.top).floatValue(),
                        Double.valueOf(c.right).floatValue(),
                        Double.valueOf(c.bottom).floatValue());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new RectF(0, 0, 1, 1);
    }

    /**
     * Returns null when the page has no preferred rect, which tells prepare to use getSourceRect.
     */
    private RectF getPreferRect() {
        CollectionMediaDescriptorDatabase.Page.Rect curPreferRect = getStoryApplication().getCurrentEditPage().getPreferRect();
        if (curPreferRect != null) {
            return new RectF(
                    Double.valueOf(curPreferRect.left).floatValue(),
                    Double.valueOf(curPreferRect.top).floatValue(),
                    Double.valueOf(curPreferRect.right).floatValue(),
                    Double.valueOf(curPreferRect.bottom).floatValue());
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            EditPhotoView editPhotoView = getImageViewEditPhotoV2();
            CollectionMediaDescriptorDatabase.Page.Rect sourceRect = new CollectionMediaDescriptorDatabase.Page.Rect();
            RectF rect = editPhotoView.getSourceBounds();
            sourceRect.left = Math.max(0, rect.left);
            sourceRect.top = Math.max(0, rect.top);
            sourceRect.right = Math.min(1, rect.right);
            sourceRect.bottom = Math.min(1, rect.bottom);

            IxriTraUiEngine.getInstance().updatePageElement(EditPhotoActivity.this,
                    getStoryApplication().getCurrentEditPage(),
                    editPhotoView.isFlip(),
                    editPhotoView.getUserRotation(),
                    getStoryApplication().getCurrentEditPage().getFilter(), sourceRect);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Engine state is validated on every resume, including the first, before the permission
        // check; the launch activity is named by its class name string.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Check the required permissions.
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity",
                Constants.PERMISSIONS);
    }

    @Override
    protected void onDestroy() {
        // Sends one crop event chosen by edit type: front_cover gives action_crop_front_cover,
        // back_cover gives action_crop_back_cover, anything else action_crop. It fires only when
        // the view reports isUpdated, a flag startUI clears after its own setup clicks.
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        try {
            Log.i(TAG, "onDestroy: getIntent().getAction(): " + getIntent().getAction());
            if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("front_cover")) {
                if (getImageViewEditPhotoV2() != null && getImageViewEditPhotoV2().isUpdated()) {
                    UserDataAnalyticsUtils.logEvent("action_crop_front_cover");
                    AppsFlyerUtils.trackEvent(this, "action_crop_front_cover");
                }
            } else if (getIntent() != null && getIntent().getStringExtra("edit_photo_type") != null && getIntent().getStringExtra("edit_photo_type").equals("back_cover")) {
                if (getImageViewEditPhotoV2() != null && getImageViewEditPhotoV2().isUpdated()) {
                    UserDataAnalyticsUtils.logEvent("action_crop_back_cover");
                    AppsFlyerUtils.trackEvent(this, "action_crop_back_cover");
                }
            } else {
                if (getImageViewEditPhotoV2() != null && getImageViewEditPhotoV2().isUpdated()) {
                    UserDataAnalyticsUtils.logEvent("action_crop");
                    AppsFlyerUtils.trackEvent(this, "action_crop");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ImageView getActionBarBack() {
        if (ivActionbarBack == null || ivActionbarBack.get() == null) {
            ivActionbarBack = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }

    public TextView getActionBarTitle() {
        if (tvActionbarTitle == null || tvActionbarTitle.get() == null) {
            tvActionbarTitle = new WeakReference<>((TextView) findViewById(R.id.tvActionbarTitle));
        }
        return tvActionbarTitle.get();
    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    /**
     * The editor view is read through this getter by prepare, the button listeners, onBackPressed
     * and onDestroy, so each of them sees the view again after its reference is cleared.
     */
    public EditPhotoView getImageViewEditPhotoV2() {
        if (ivEditPhoto == null || ivEditPhoto.get() == null) {
            ivEditPhoto = new WeakReference<>((EditPhotoView) findViewById(R.id.ivEditPhoto));
        }
        return ivEditPhoto.get();
    }

    public ImageView getImageViewSourceRect() {
        if (ivSourceRect == null || ivSourceRect.get() == null) {
            ivSourceRect = new WeakReference<>((ImageView) findViewById(R.id.ivSourceRect));
        }
        return ivSourceRect.get();
    }

    public ImageView getButtonCrop() {
        if (ivCrop == null || ivCrop.get() == null) {
            ivCrop = new WeakReference<>((ImageView) findViewById(R.id.ivCrop));
        }
        return ivCrop.get();
    }

    public ImageView getButtonFlip() {
        if (ivFlip == null || ivFlip.get() == null) {
            ivFlip = new WeakReference<>((ImageView) findViewById(R.id.ivFlip));
        }
        return ivFlip.get();
    }

    public ImageView getButtonReplace() {
        if (ivReplace == null || ivReplace.get() == null) {
            ivReplace = new WeakReference<>((ImageView) findViewById(R.id.ivReplace));
        }
        return ivReplace.get();
    }

    public ImageView getButtonRotate() {
        if (ivRotate == null || ivRotate.get() == null) {
            ivRotate = new WeakReference<>((ImageView) findViewById(R.id.ivRotate));
        }
        return ivRotate.get();
    }

    public ImageView getButtonFilter() {
        if (ivFilter == null || ivFilter.get() == null) {
            ivFilter = new WeakReference<>((ImageView) findViewById(R.id.ivFilter));
        }
        return ivFilter.get();
    }

    public ConstraintLayout getRootView() {
        if (rootView == null || rootView.get() == null) {
            rootView = new WeakReference<>((ConstraintLayout) findViewById(R.id.rootView));
        }
        return rootView.get();
    }

    /**
     * Overlay shown by the DPI limit callback; it stays hidden until that callback fires.
     */
    public RelativeLayout getFrmNoticeDialog() {
        if (frmNoticeDialog == null || frmNoticeDialog.get() == null) {
            frmNoticeDialog = new WeakReference<>((RelativeLayout) findViewById(R.id.frmNoticeDialog));
        }
        return frmNoticeDialog.get();
    }

    public TextView getTvNoticeDialogOkay() {
        if (tvNoticeDialogOkay == null || tvNoticeDialogOkay.get() == null) {
            tvNoticeDialogOkay = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogOkay));
        }
        return tvNoticeDialogOkay.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<>((RelativeLayout) findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<>((ViewPager) findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() == null) {
            tvCloseTips = new WeakReference<>((TextView) findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    /**
     * Order matters here: the filter flag is computed before prepare, prepare configures the view
     * before any listener can touch it, and the updated flag is cleared last so that setup does
     * not count as a user edit.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");

        enableAutoCorrect = IxriTraUiEngine.getInstance().getFilter(this, getStoryApplication().getCurrentEditPage()) == CollectionMediaDescriptorDatabase.Filter.AUTO;

        prepare();

        if (enableAutoCorrect) {
            getButtonFilter().setSelected(true);
        } else {
            getButtonFilter().setSelected(false);
        }

        getButtonCrop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getButtonCrop().setSelected(!getButtonCrop().isSelected());
                getImageViewEditPhotoV2().setEnableCropping(getButtonCrop().isSelected());
            }
        });

        // Runs the listener just set: it inverts the crop button's selection and sets cropping to
        // match. From an unselected start this turns cropping on when the screen opens.
        getButtonCrop().performClick();

        // Flip and rotate transform the view, then show the crop button as deselected while
        // leaving cropping enabled in the view.
        getButtonFlip().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPhotoView editPhotoView = getImageViewEditPhotoV2();
                editPhotoView.flip();
                getButtonCrop().setSelected(false);
                editPhotoView.setEnableCropping(true);
            }
        });

        getButtonReplace().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The replacement targets the current page's index; the chosen photo comes back
                // through onActivityResult with the same request code.
                int currentPageIndex = getStoryApplication().getCurrentEditPage().getPageIndex().intValue();
                Log.i(TAG, "onClick: currentPageIndex: " + currentPageIndex);
                // 10012: request code for picking the replacement photo
                IxriTraUiEngine.getInstance().replacePage(EditPhotoActivity.this, currentPageIndex, IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS);
            }
        });

        getButtonRotate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPhotoView editPhotoView = getImageViewEditPhotoV2();
                editPhotoView.rotate();
                getButtonCrop().setSelected(false);
                editPhotoView.setEnableCropping(true);
            }
        });

        getButtonFilter().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true inverts the flag. The image is reloaded with this boolean rather
                // than the page's stored filter, and the button selection is kept equal to the
                // flag.
                enableAutoCorrect ^= true;
                EditPhotoView editPhotoView = getImageViewEditPhotoV2();
                ImageViewUtils.setImage(editPhotoView, getStoryApplication().getCurrentEditPage().getFilePath(), 512, enableAutoCorrect);
                if (enableAutoCorrect) {
                    getButtonFilter().setSelected(true);
                } else {
                    getButtonFilter().setSelected(false);
                }
                getButtonCrop().setSelected(false);
                editPhotoView.setEnableCropping(true);
            }
        });

        if (getActionBarBack() != null) {
            getActionBarBack().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new single-slide adapter is attached on every tap, and the dot tabs are
                    // bound to the pager with auto-refresh enabled.
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    // The overlay consumes every touch so nothing behind it reacts while the tips
                    // are open; only the close button dismisses it and records the guide key as
                    // false.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setVisibility(View.GONE);
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_EDIT_PHOTO, false).apply();
                        }
                    });
                }
            });
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Clears any change flag set during setup, such as by the crop performClick, so
            // onDestroy counts only user edits.
            if (getImageViewEditPhotoV2() != null) {
                getImageViewEditPhotoV2().setUpdated(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Reports one slide, so only position 0 is ever requested and given to
     * TipsSlideFragmentEditPhoto as its page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {
        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentEditPhoto currentFragment = new TipsSlideFragmentEditPhoto();
            currentFragment.setPageNumber(position);
            return currentFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * The cast succeeds only when the app's application class is StoryApplication; otherwise it
     * throws ClassCastException.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS) {
            if (data != null) {
                String[] paths = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
                if (paths != null && paths.length > 0) {
                    onReplacePhoto(getStoryApplication().getCurrentEditPage(), paths[0]);
                }
            }
        }
        IxriTraUiEngine.OnActivityResultCallback onActivityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
        if (onActivityResultCallback != null) {
            onActivityResultCallback.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Ignores a null page or path. Otherwise it writes a new page row carrying only the old id,
     * the new path and the current time, makes it the current edit page, and finishes. Because
     * onBackPressed is not called, crop, flip or rotate changes made before replacing are not
     * committed.
     */
    private void onReplacePhoto(CollectionMediaDescriptorDatabase.Page page, String path) {
        Log.d(TAG, "onReplacePhoto: newFilePath: " + path + ", oldPage: " + page);
        if (page == null || path == null) {
            return;
        }
        CollectionMediaDescriptorDatabase.Page p = new CollectionMediaDescriptorDatabase.Page();
        p.setId(page.getId());
        p.setFilePath(path);
        p.setLastUpdate(System.currentTimeMillis());
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, p);
        getStoryApplication().setCurrentEditPage(p);
        finish();
    }


}
