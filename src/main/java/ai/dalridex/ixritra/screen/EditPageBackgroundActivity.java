/*
 * Shows a page spread on which a page background is edited. onCreate inflates the layout and calls
 * startUI. startUI reads the start page from the launching intent, builds a PageViewBuilder over
 * the spread frame, and asks the shared IxriTraUiEngine singleton for the page colour and the page
 * rectangles. When the rectangles arrive, a PageControllerBuilder is created on the main thread
 * and places the returned pages. View lookups are cached in weak references and repeated once a
 * reference is cleared. onActivityResult handles photo replacement and then forwards every result
 * to the engine's registered callback.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class EditPageBackgroundActivity extends AppCompatActivity {

    private static final String TAG = EditPageBackgroundActivity.class.getSimpleName();

    /**
     * View fields are WeakReferences, so each getter below can call findViewById again when a
     * field is still null or its referent has been cleared.
     */
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private WeakReference<ConstraintLayout> frame_page_spread;
    private WeakReference<ImageView> ivActionbarBack, ivActionbarHelp;
    private WeakReference<ImageView> ivAdd, ivReplace, ivRemove;

    private SharedPreferences preferences;
    public static final String KEY_SHOW_GUIDE_EDIT_PAGE_BACKGROUND = "show_guide_edit_page_background";

    private PagerAdapter mTipsPagerAdapter;

    private PageViewBuilder pageViewBuilder;
    private PageControllerBuilder pageControllerBuilder;
    /**
     * Taken from the "currentStartPageNumber" intent extra in startUI, and 0 when the extra is
     * absent. It feeds the view builder, the colour lookup and the rectangle request.
     */
    private int currentStartPageNumber;

    /**
     * Request code that onActivityResult treats as a replacement photo pick; any other code skips
     * straight to the engine callback.
     */
    public static final int REQUEST_REPLACE_PHOTO = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_page_background);
        startUI();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so both the system back key and the action-bar back icon wired in
        // startUI close the screen the same way.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so collection validation and the permission
        // check repeat whenever the screen returns to the foreground; the check receives the
        // launch activity's class name and Constants.PERMISSIONS.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);
    }

    public ImageView getActionBarBack() {
        // Lookup pattern shared by every getter here: find the view on first use or after the weak
        // reference is cleared, then return the referent, which is null if the layout has no view
        // with that id.
        if (ivActionbarBack==null || ivActionbarBack.get()==null) {
            ivActionbarBack=new WeakReference<ImageView>((ImageView)findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp==null || ivActionbarHelp.get()==null) {
            ivActionbarHelp=new WeakReference<ImageView>((ImageView)findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    public ConstraintLayout getFrmPageSpread() {
        if (frame_page_spread==null || frame_page_spread.get()==null) {
            frame_page_spread=new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frame_page_spread));
        }
        return frame_page_spread.get();
    }

    public ImageView getButtonAdd() {
        if (ivAdd==null || ivAdd.get()==null) {
            ivAdd=new WeakReference<ImageView>((ImageView)findViewById(R.id.ivAdd));
        }
        return ivAdd.get();
    }

    public ImageView getButtonReplace() {
        if (ivReplace==null || ivReplace.get()==null) {
            ivReplace=new WeakReference<ImageView>((ImageView)findViewById(R.id.ivReplace));
        }
        return ivReplace.get();
    }

    public ImageView getButtonRemove() {
        if (ivRemove==null || ivRemove.get()==null) {
            ivRemove=new WeakReference<ImageView>((ImageView)findViewById(R.id.ivRemove));
        }
        return ivRemove.get();
    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager==null || frmTipsPager.get()==null) {
            frmTipsPager=new WeakReference<RelativeLayout>((RelativeLayout)findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager==null || tipsPager.get()==null) {
            tipsPager=new WeakReference<ViewPager>((ViewPager)findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots==null || tabDots.get()==null) {
            tabDots=new WeakReference<TabLayout>((TabLayout)findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (tvCloseTips==null || tvCloseTips.get()==null) {
            tvCloseTips=new WeakReference<TextView>((TextView)findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    private void setPageControllerBuilderCallback() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        if (requestCode == REQUEST_REPLACE_PHOTO) {
            if (data != null) {
                // The engine adapter turns the result intent into file paths; startUI installs a
                // MediaPicker-backed adapter when none is set.
                String[] pathList = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
                if (pathList != null && pathList.length > 0) {
                    // Only the first returned path is used, and the page being replaced comes from
                    // the application's current edit page, not from the result. A null intent or
                    // an empty or null path list skips this call.
                    onReplacePhoto(getStoryApplication().getCurrentEditPage(), pathList[0]);
                }

            }
        }

        // Forwarded for every request code, including REQUEST_REPLACE_PHOTO after the branch
        // above, and before the superclass handler runs.
        IxriTraUiEngine.OnActivityResultCallback callback=IxriTraUiEngine.getInstance().getOnActivityResultCallback();
        if (callback!=null)	{
            callback.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onReplacePhoto(final CollectionMediaDescriptorDatabase.Page oldPage, String newFilePath) {
        Log.d(TAG, "onReplacePhoto: newFilePath: " + newFilePath + ", oldPage: " + oldPage);
    }

    private void updateButtonStatus() {
    }

    private void startUI() {
        if (getIntent() != null) {
            currentStartPageNumber = getIntent().getIntExtra("currentStartPageNumber", 0);
            Log.i(TAG, "startUI: currentStartPageNumber: " + currentStartPageNumber);
        }
        try {
            Log.i(TAG, "startUI: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // The Runnable is built and run() is called at once, so its body runs synchronously inside
        // onCreate. pageViewBuilder therefore exists before any callback below can use it.
        new Runnable() {
            public void run() {
                pageViewBuilder = new PageViewBuilder(getFrmPageSpread());
                pageViewBuilder.setStartPage(currentStartPageNumber);

                // The engine returns a colour to use now and may later call onReady with another.
                // onReady applies that colour only while startPosition still equals the builder's
                // start page. For example, with start page 4, a callback for position 4 recolours
                // the spread and one for position 6 is dropped.
                pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getBackgroundColor(EditPageBackgroundActivity.this, currentStartPageNumber,
                        new FunkyColorUtils.Callback() {

                            @Override
                            public void onReady(int startPosition, int newPageColor) {
                                Log.d(TAG, "onReady: "+pageViewBuilder.getStartPage()+" "+startPosition);
                                if(pageViewBuilder.getStartPage()==startPosition) {
                                    pageViewBuilder.setBackgroundColor(newPageColor);
                                }
                            }
                        }
                ));

                pageViewBuilder.setPageSide(3);
                // The page index passed is always odd: an even number n becomes n - 1 and an odd
                // number is kept. So 4 becomes 3, 5 stays 5, and the default 0 becomes -1.
                IxriTraUiEngine.getInstance().createPageRectList(EditPageBackgroundActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                        currentStartPageNumber % 2 == 0 ? currentStartPageNumber - 1 : currentStartPageNumber,
                        new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                            @Override
                            public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                                // This code does not fix which thread delivers the callback, so
                                // building the controller and adding images is posted to the main
                                // looper, where view changes must run.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The controller reuses the pageViewBuilder created above
                                        // and receives the engine's page aspect ratio together
                                        // with the unadjusted start page number.
                                        pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                                IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(),
                                                currentStartPageNumber, pageViewBuilder);
                                        // The spread is shown without long-click image actions and
                                        // without the add-photo button, and the pages are handed
                                        // in through addImages with false as the second argument.
                                        pageControllerBuilder.setEnableLongClickImageAction(false);
                                        pageControllerBuilder.setHideAddPhotoButton(true);
                                        pageControllerBuilder.addImages(pageList, false);
                                    }
                                });

                            }
                        });
            }
        }.run();

        getButtonAdd().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: click add");
            }
        });

        getButtonReplace().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: click replace");
            }
        });

        getButtonRemove().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: click remove");
            }
        });

        // Unlike the three buttons above, the back icon is checked for null. It routes to
        // onBackPressed, which finishes the activity.
        if (getActionBarBack() != null) {
            getActionBarBack().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        try{
            // If the engine has no adapter, one is installed that delegates path extraction and
            // single-item picker launch to MediaPicker. Any exception here is printed and startUI
            // ends normally.
            if(IxriTraUiEngine.getInstance().getAdapter()==null) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int maxItems,int maxSelectableItems, String from) {
                        MediaPicker.startPickerBySingle(context, requestCode, maxItems, maxSelectableItems, from);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pager of tip slides with a fixed count of five; each getItem call creates a new
     * TipsSlideFragmentEditPage whose page number is its position, 0 to 4.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter{

        TipsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            Log.i(TAG, "getItem: position: " + i);
            TipsSlideFragmentEditPage fragment = new TipsSlideFragmentEditPage();
            fragment.setPageNumber(i);
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Casts the Application object, so the app must be declared with StoryApplication as its
     * application class; otherwise this throws ClassCastException.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }


}
