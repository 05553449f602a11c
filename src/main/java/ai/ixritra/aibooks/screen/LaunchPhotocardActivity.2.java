package ai.ixritra.aibooks.screen;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.TipsSlideFragmentFirstLaunch;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.service.CompleteIxriTraJobService;
import ai.dalridex.ixritra.utils.service.PowerConnectionJobService;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.collection.CollectionEngine;
import com.puppibook.app.R;

import java.io.File;
import java.util.List;

/**
 * Startup screen that configures the photo book engines, wires the home buttons and shows a
 * five-page first-launch tips overlay.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG;

    private PagerAdapter mTipsPagerAdapter;

    private boolean isStartedUI = false;
    private boolean isRTL = false; // determine right to left language

    private SharedPreferences preferences;


    private void startUI() {
        Log.i(TAG, "startUI: ");
        CoverLayoutEngine.setLocalTargetFromJSON(true);
        IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);
        CollectionEngine.setEnableAutoTitle(true);

        getFrmPermissionBg().setVisibility(View.GONE);

        IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

        try {
            // A notification can carry a book id. If that book and its source collection are both
            // found, the editor opens on top of this screen; any failure is only logged so startup
            // goes on.
            if (getIntent() != null) {
                String fromNotificationBookId = getIntent().getStringExtra("from_notification_book_id");
                Log.i(TAG, "startUI: fromNotificationBookId: " + fromNotificationBookId);
                if (fromNotificationBookId != null) {

                    final CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(getApplicationContext(), fromNotificationBookId);
                    if (ixriTra != null) {
                        final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                        if (collectionWithIxriTra != null) {
                            IxriTraUiEngine.getInstance().setCurrentCollection(LaunchPhotocardActivity.this, collectionWithIxriTra, false);
                            startActivity(new Intent(LaunchPhotocardActivity.this, BookEditActivity.class));
                        }
                    }

                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        MediaPickerActivity.supportTapGroupSelection(true);

        // Set before the collection scan starts, so the flag is already true while the callbacks
        // run.
        isStartedUI = true;

        IxriTraUiEngine.getInstance().prepareCollections(this, true, new MvCollectionEngine.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(List<MvCollection> collectionList) {
                try {
                    // A null or empty result only writes a log line.
                    if (collectionList != null && collectionList.size() > 0) {
                        Log.i(TAG, "prepareCollections: onComplete: collectionList.size(): " + collectionList.size());

                        for (MvCollection collection : collectionList) {
                            // Each collection has its own try so that one failing story update
                            // does not skip the ones after it.
                            try {
                                Log.i(TAG, "prepareCollections: onComplete: collection.getCollectionId(): " + collection.getCollectionId());
                                IMPUtils.updateStory(LaunchPhotocardActivity.this, collection.getCollectionId());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.i(TAG, "prepareCollections: onComplete: there is no collections!");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onProgressUpdate(float progress) {
            }
        });

        MediaPicker.INSTANCE.syncWithMediaStore(this);

        // Gives the engine its path extraction and single picker launch through MediaPicker, so
        // the engine code does not call the picker directly.
        IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
            @Override
            public String[] getPathList(Intent result) {
                return MediaPicker.getPathList(result);
            }

            @Override
            public void startPickerBySingle(Activity context, int resultCode, int minCount, int maxCount, String filterMode) {
                MediaPicker.startPickerBySingle(context, resultCode, minCount, maxCount, filterMode);
            }
        });

        getButtonMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonMenu");
                getDrawerMenu().openDrawer(Gravity.START);
            }
        });
        getButtonDrafts().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonDrafts");
                goBookListActivity();
                UserDataAnalyticsUtils.logEvent("tap_saved_books");
                AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, "tap_saved_books");
            }
        });

        try {
            IxriTraUiEngine.getInstance().setUserDataAnalyticsAdapter(new IxriTraUiEngine.UserDataAnalyticsAdapter() {
                @Override
                public void logEvent(String eventName) {
                    // Every engine event goes to both analytics utilities under the same name.
                    // Content selections are sent to the second one as "select_contents".
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: " + eventName);
                    UserDataAnalyticsUtils.logEvent(eventName);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, eventName);
                }

                @Override
                public void logEvent(String eventName, String key, String value) {
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: " + eventName + ", key: " + key + ", value: " + value);
                    UserDataAnalyticsUtils.logEvent(eventName, key, value);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, eventName, key, value);
                }

                @Override
                public void logEventSelectContent(String key, String value) {
                    Log.i(TAG, "logEventSelectContent: from IxriTraUiEngine: eventName: " + key + ", itemName: " + value);
                    UserDataAnalyticsUtils.logEventSelectContent(key, value);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, "select_contents", key, value);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The power-connection job is scheduled only on API 26 (O) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerConnectionJobService.scheduleJob(LaunchPhotocardActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Kept in its own try so a failure in the power job does not stop this one from being
        // scheduled.
        try {
            CompleteIxriTraJobService.scheduleJob(LaunchPhotocardActivity.this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        UserDataAnalyticsUtils.getInstance(this);
        UserDataAnalyticsUtilsV2.getInstance(this);

        Log.i(TAG, "startUI: FLAVOR = production");
        try {
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Loaded lazily here because the ratio check, the guide flag and the tips button listeners
        // below all read it.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(LaunchPhotocardActivity.this);
        try {
            // The check runs unless the preference has been set to false; it defaults to true.
            if (preferences.getBoolean("validate_product_ratio", true)) {
                validateProductRatio();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        clearShoppingCart();
        checkInternetAndInitApp();
        showRatingDialog();
        // The guide defaults to shown, so a fresh install sees it until it is closed or finished.
        boolean showGuide = preferences.getBoolean("show_guide_first_launch", true);
        Log.i(TAG, "closeAnimation: showGuide: " + showGuide);

        mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
        getTipsPager().setAdapter(mTipsPagerAdapter);

        if (isRTL) {
            // A negative X scale mirrors the tab dots so they line up with the reversed page
            // order.
            getTabLayout().setScaleX(-1);
            // In RTL the pager opens on the highest index (4 for five pages), so swiping follows
            // the reading direction.
            getTipsPager().setCurrentItem(mTipsPagerAdapter.getCount() - 1);
        } else {
            getTabLayout().setScaleX(1);
            getTipsPager().setCurrentItem(0);
        }

        // This runs after setAdapter so the tabs exist for the icon loop below.
        getTabLayout().setupWithViewPager(getTipsPager(), true);
        getTipsPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page that counts as last is index 4 left to right and index 0 right to left,
                // so 4 has to stay equal to getCount() - 1 of TipsPagerAdapter.
                if (position == (isRTL ? 0 : 4)) {
                    getButtonStartTips().setText(getString(R.string.txt_start));
                    getButtonCloseTips().setVisibility(View.INVISIBLE);
                } else {
                    getButtonStartTips().setText(getString(R.string.txt_next));
                    getButtonCloseTips().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the screen underneath gets no input
                // while the guide is up; closing the guide removes this listener.
                return true;
            }
        });
        getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing undoes the overlay setup: input goes back to the screen beneath, the
                // pager is reset to its first page, fullscreen is dropped, and the flag is saved
                // so later launches skip the guide.
                getFrmTipsPager().setOnTouchListener(null);
                getFrmTipsPager().setVisibility(View.GONE);
                getTipsPager().setCurrentItem(isRTL ? mTipsPagerAdapter.getCount() - 1 : 0);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                preferences.edit().putBoolean("show_guide_first_launch", false).apply();
            }
        });
        getButtonStartTips().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "onClick: getTipsPager().getCurrentItem(): " + getTipsPager().getCurrentItem());

                // Same last-page test as onPageSelected: on the final page this button finishes
                // the guide, on any other page it advances.
                if (getTipsPager().getCurrentItem() == (isRTL ? 0 : 4)) {
                    getFrmTipsPager().setOnTouchListener(null);
                    getFrmTipsPager().setVisibility(View.GONE);
                    getTipsPager().setCurrentItem(isRTL ? mTipsPagerAdapter.getCount() - 1 : 0);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    preferences.edit().putBoolean("show_guide_first_launch", false).apply();
                    // The follow-up screen starts only when categories are loaded, and only for
                    // the "horizontal" or "vertical" style; any other style leaves the home screen
                    // as it is.
                    if (ProductUtils.getCategories() != null) {
                        if (ProductUtils.getHomePageDisplayStyle().equals("horizontal")) {
                            startHelpLaunch();
                        } else if (ProductUtils.getHomePageDisplayStyle().equals("vertical")) {
                            updateVerticalLayout();
                        }
                    }
                } else {
                    // Advancing steps the index down in RTL because the pages start at the highest
                    // index there and run back to 0.
                    getTipsPager().setCurrentItem(isRTL ? getTipsPager().getCurrentItem() - 1 : getTipsPager().getCurrentItem() + 1, true);
                }
            }
        });

        Log.v("TabLayout", String.valueOf(getTabLayout().getTabCount()));
        // Each tab is styled inside its own try, so one tab that fails does not stop the rest.
        for (int i = 0; i < getTabLayout().getTabCount(); ++i) {
            try {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (showGuide) {
            getFrmTipsPager().setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getFrmTipsPager().setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


          // Copies the bundled "covers" assets into files/templates on a worker thread, keeping
          // the file I/O off the main thread.
          ThreadFactory.post("COPY_ASSETS", new Runnable() {
                @Override
                public void run() {
                    File coverPath = new File(getFilesDir(), "templates");
                    TemplateUtil.copyAssetsDirToTargetDir(LaunchPhotocardActivity.this, "covers", coverPath.getAbsolutePath());

                }
            });

    }

    /**
     * Creates a new slide fragment for each position and passes in the RTL setting and the page
     * number, so each slide can lay itself out for its position.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentFirstLaunch tipsSlideFragment = new TipsSlideFragmentFirstLaunch();
            tipsSlideFragment.setRTL(isRTL);
            tipsSlideFragment.setPageNumber(position);
            return tipsSlideFragment;
        }

        @Override
        public int getCount() {
            // Fixed at five pages. The last-page tests above use index 4, so both need to change
            // together.
            return 5;
        }
    }
}
