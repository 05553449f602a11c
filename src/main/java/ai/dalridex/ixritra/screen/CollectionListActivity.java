/*
 * Shows the user's photo collections on one screen and lets the user open, hide, unhide, group and
 * ungroup them. onCreate inflates the layout and calls startUI, which wires the buttons, starts
 * the generation progress animation, builds the recent and hidden collection adapters and sets up
 * the drawer. onResume then reloads both adapters and registers the list callbacks with the UI
 * engine singleton. Grouping state is split: the engine singleton holds the group-mode flag and
 * the checked collection ids, while groupButtonMode here records what the bottom group button
 * currently offers. Default shared preferences carry a tap counter, the guide flag and a stored
 * slide position between calls.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.mvp.BaseView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.adapter.HiddenCollectionsAdapter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Serves as the click and long-click listener of the recent collection adapter; adapter position 0
 * is the add tile, so collection rows are read at position minus one.
 */
public class CollectionListActivity extends AppCompatActivity implements BaseView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = CollectionListActivity.class.getSimpleName();

    /**
     * Upper bound on how long the generation animation stays up: startUI posts closeAnimation
     * after this delay whatever the progress is.
     */
    public static final long STOP_ANIMATION_TIME_MS = 60 * 1000; // 1 minute
    /**
     * Intent extra read by startUI as a boolean, default false, and handed to the recent
     * collection adapter.
     */
    public static final String KEY_YEAR_BOOK = "key.year.book";
    String KEY_PATH_LIST = "key.path.list";

    @Override
    public Context getContext() {
        return null;
    }

    public static final int REQUEST_CODE_MEDIA_PICKER = 2001;
    public static final boolean ENABLE_MULTIPLE_BOOKS = true;
    public static final Class<?> NEXT_IF_NEW_BOOK = BookEditActivity.class;
    public static final Class<?> NEXT_IF_SAVED_BOOK = BookEditActivity.class;

    /**
     * Rebuilt on every help tap, so the tips pager always starts from a fresh adapter.
     */
    private PagerAdapter mTipsPagerAdapter;
    private RecentCollectionAdapter recentCollectionAdapter;
    private HiddenCollectionsAdapter hiddenCollectionsAdapter;
    private SharedPreferences preferences;

    /**
     * What the bottom group button offers right now. It is reset to HIDE in onResume, on start and
     * stop of group mode, and after a group or ungroup is applied; onItemClick opens collections
     * only while it is HIDE.
     */
    private GroupButtonMode groupButtonMode;

    // Screen
    private WeakReference<TextView> tvNoCollection;
    private WeakReference<TextView> tvGroupCollections;
    private WeakReference<TextView> tvDone;
    private WeakReference<ImageView> ivAddCollection;
    private WeakReference<ImageView> ivBack;
    private WeakReference<ImageView> ivMoreOptions;
    private WeakReference<RecyclerView> rVRecentEvents;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private WeakReference<DrawerLayout> drawer_layout;
    private WeakReference<RecyclerView> rvHiddenCollections;
    private WeakReference<LinearLayout> frmEmptyHiddenCollections;
    private WeakReference<RelativeLayout> frmNoticeDialog;
    private WeakReference<TextView> tvNoticeDialogYes;
    private WeakReference<TextView> tvNoticeDialogNo;


    /**
     * Once the recent adapter reports this many items (5), updateView closes the animation on its
     * next call even if generation has not reached its end.
     */
    public static final int STOP_ANIMATION_COLLECTION_SIZE = 5;
    /**
     * Latched to true by closeAnimation and never set back to false here, so once closed every
     * later updateView call only logs and returns.
     */
    private boolean animationClosed = false;

    /**
     * startProgress and startTime stay at -1 until the first update with progress above zero; that
     * update becomes the baseline for the time estimate.
     */
    private int startProgress = -1;
    private long startTime = -1;
    /**
     * Estimated milliseconds for a full 0 to 100 run, derived in updateView; it stays 0 until a
     * second, higher progress value arrives.
     */
    private long estimation = 0;
    /**
     * Written as false when the tips overlay is closed through its close button.
     */
    public static final String KEY_SHOW_GUIDE_COLLECTIONS = "show_guide_collections";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_list);
        startUI();
    }

    /**
     * Hides the animation and its text and latches animationClosed. It can be reached from the
     * progress updates, the collection-size check and the one-minute timeout, and repeated calls
     * only set the same state again.
     */
    private void closeAnimation(ImageView imgAnimation, TextSwitcher txtProgress) {
        Log.d(TAG, "closeAnimation: " + Thread.currentThread().getStackTrace()[3]);
        imgAnimation.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
        animationClosed = true;

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
    }

    /**
     * Back closes the innermost open layer first: group mode, then the tips overlay, then the
     * notice dialog; only when none of them is open does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
            stopGroupCollectionMode();
            return;
        }
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            // performClick runs the close listener that the help handler attaches when it shows
            // the overlay, so the overlay's touch blocker is removed and the guide flag is stored
            // as well.
            getButtonCloseTips().performClick();
            return;
        }
        if (getFrmNoticeDialog().getVisibility() == View.VISIBLE) {
            getFrmNoticeDialog().setVisibility(View.GONE);
            return;
        }
        finish();
    }

    /**
     * Called once from startUI with the initial progress and then from each progress callback on
     * the UI thread; it keeps the time estimate and picks a message by progress band.
     */
    private void updateView(ImageView imgAnimation, TextSwitcher txtProgress, int progress) {
        Log.i(TAG, "updateView: progress: " + progress + ", animationClosed: " + animationClosed);

        // Placed before the animationClosed return so that a list which already holds enough
        // collections closes the animation on the next update.
        if (recentCollectionAdapter != null && recentCollectionAdapter.getItemCount() >= STOP_ANIMATION_COLLECTION_SIZE) {
            closeAnimation(imgAnimation, txtProgress);
        }

        if (animationClosed) {
            return;
        }

        // estimate the time needed for 100 percent from the progress made since the first update
        if (progress > 0) {
            if (startTime < 0) {
                startTime = System.currentTimeMillis();
                startProgress = progress;
            } else if (progress > startProgress) {
                // Worked example: a first update at progress 10 and a later one 20 s after at
                // progress 30 give 20000 * 100 / 20 = 100000 ms. The progress > startProgress
                // guard keeps the divisor above zero when the same value arrives twice.
                estimation = (System.currentTimeMillis() - startTime) * 100 / (progress - startProgress);
            }
        }

        // Only a progress of exactly 101 closes the animation here; every other value, including
        // 100, keeps the image and the text shown.
        if (progress != 101) {
            imgAnimation.setVisibility(View.VISIBLE);
            txtProgress.setVisibility(View.VISIBLE);
        } else {
            closeAnimation(imgAnimation, txtProgress);
        }

        String msg;
        // Bands of 20: below 20, 20 to 39, 40 to 59, 60 to 79, and 80 or more. In the 20 to 39
        // band the minutes come from the estimate: with 100000 ms at progress 30, 70 * 100000 /
        // 100 = 70000 ms, which is 70 s, 1.17 minutes, rounded up to 2; with no estimate yet the
        // count is 0.
        if (progress < 20) {
            msg = getString(R.string.txt_generating_collections___);
        } else if (progress < 40) {
            msg = getString(R.string.txt_you_have_many_photos__we_need__d_minutes___, (int) Math.ceil(((100 - progress) * 1.0f * estimation / 100 / 1000f / 60f)));
        } else if (progress < 60) {
            msg = getString(R.string.txt_don_t_worry__this_only_happens_once___);
        } else if (progress < 80) {
            msg = getString(R.string.txt_we_are_getting_to_know_you___);
        } else {
            msg = getString(R.string.txt_almost_there__collating_stories___);
        }

        // Compares with the text currently shown so the switcher only animates when the message
        // actually changes.
        if (!msg.equals(((TextView) txtProgress.getCurrentView()).getText())) {
            txtProgress.setText(msg);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home button behaves exactly like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemClick: position: " + position);
        // Position 0 is the add tile and forwards to the add button's listener; collection rows
        // are handled only while the group button mode is HIDE.
        if (position == 0) {
            getButtonAddCollection().performClick();
        } else {
            if (groupButtonMode == GroupButtonMode.HIDE) {
                // Adapter position 3, for example, reads collection index 2, because the add tile
                // occupies position 0.
                final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = recentCollectionAdapter.get(position - 1);
                if (collection != null) {
                    try {
                        Log.i(TAG, "onItemClick: getCurrentStatus = " + collection.getCurrentStatus());
                        // A COMPLETED collection without a saved book opens the editor at once
                        // with the flag true; with a saved book the notice overlay asks first.
                        // Collections in any other status open at once with the flag false.
                        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            Log.i(TAG, "onItemClick: collection.getSavedIxriTra(): " + collection.getSavedIxriTra());

                            if (collection.getSavedIxriTra() == null) {
                                IxriTraUiEngine.getInstance().setCurrentCollection(this, collection, true);
                                startActivity(new Intent(CollectionListActivity.this, NEXT_IF_NEW_BOOK));
                            } else {
                                getFrmNoticeDialog().setVisibility(View.VISIBLE);
                                // Returning true makes the overlay swallow every touch, so rows
                                // beneath it cannot be tapped while it is shown.
                                getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });

                                // Yes and No differ only in the flag passed to
                                // setCurrentCollection: Yes passes false, No passes true. Both
                                // listeners are replaced on each tap, so they capture this tap's
                                // collection; both hide the overlay before opening the editor.
                                getTvNoticeDialogYes().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getFrmNoticeDialog().setVisibility(View.GONE);
                                        IxriTraUiEngine.getInstance().setCurrentCollection(CollectionListActivity.this, collection, false);
                                        Intent intent = new Intent(CollectionListActivity.this, NEXT_IF_NEW_BOOK);
                                        startActivity(intent);
                                    }
                                });

                                getTvNoticeDialogNo().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getFrmNoticeDialog().setVisibility(View.GONE);
                                        IxriTraUiEngine.getInstance().setCurrentCollection(CollectionListActivity.this, collection, true);
                                        Intent intent = new Intent(CollectionListActivity.this, NEXT_IF_NEW_BOOK);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } else {
                            IxriTraUiEngine.getInstance().setCurrentCollection(this, collection, false);
                            startActivity(new Intent(CollectionListActivity.this, NEXT_IF_NEW_BOOK));
                        }

                        // Runs right after the branch above on every path, including the one where
                        // only the notice overlay was shown and no editor was started yet.
                        onActionCheckAndCloseSlide();

                        // The counter wraps so it stays within 1 to 1000: a stored 1000 becomes
                        // 1001 here and is saved as 1.
                        int numberOfPressingCollection = preferences.getInt("num_of_pressing_collection", 0) + 1;
                        if (numberOfPressingCollection == 1001) {
                            numberOfPressingCollection = 1;
                        }
                        Log.i(TAG, "onItemClick: numberOfPressingCollection: " + numberOfPressingCollection);

                        preferences.edit().putInt("num_of_pressing_collection", numberOfPressingCollection).apply();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                if (collection != null) {
                    try {
                        Log.i(TAG, "onItemClick: collection getEventType: " + collection.getEventType() + ", getAnalysisType: " + collection.getAnalysisType());

                        // Only collections whose event type is neither of the two manual types
                        // count as proposed taps; the photo count is sent as a range string with
                        // the "auto" label to both analytics helpers.
                        if (!collection.getEventType().equals("MANUAL_SELECT_ALL") && !collection.getEventType().equals("FAST_MANUAL")) {
                            //Analytics
                            UserDataAnalyticsUtils.logEvent("tap_proposed_collection",
                                    "num_photos_auto",
                                    UserDataAnalyticsUtils.getStringNumberRange(collection.getNumberOfPhotos().intValue(),
                                            "auto"));

                            //AppsFlyer
                            AppsFlyerUtils.trackEvent(this, "tap_proposed_collection",
                                    "num_photos_auto",
                                    UserDataAnalyticsUtils.getStringNumberRange(collection.getNumberOfPhotos().intValue(),
                                            "auto"));
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemLongClick: position: " + position);
        startGroupCollectionMode();
        updateGroupButton(position, String.valueOf(id));
        return true;
    }

    /**
     * Wires the screen in a fixed order: preferences are loaded before any listener that writes
     * them can run, and the recent adapter is created before group mode or onResume use it.
     */
    private void startUI() {
        // Done ends group mode and restores the normal buttons.
        if (gettvDone() != null) {
            gettvDone().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopGroupCollectionMode();
                }
            });
        }

        // Starts the event engine in its album-events-only form with the extra parameters from
        // EngineUtils and the named trigger, before the lists are built.
        EventEngine.startAlbumEngineEventsOnly(this, EngineUtils.getSpecialCaseProcessorSaveExParams(this), "ALBUM_STORY_DEMO_TRIGGER");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each help tap builds a new tips adapter and binds the dot tabs to the pager
                    // so they follow page changes.
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);

                    // The overlay swallows all touches while shown; the close listener below
                    // removes this blocker again.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setOnTouchListener(null);
                            getFrmTipsPager().setVisibility(View.GONE);
                            preferences.edit().putBoolean(KEY_SHOW_GUIDE_COLLECTIONS, false).apply();
                        }
                    });
                }
            });
        }


        final boolean isYear = getIntent().getBooleanExtra(KEY_YEAR_BOOK, false);

        final TextSwitcher txtProgress = (TextSwitcher) findViewById(R.id.text_progress);
        final ImageView imgAnimation = (ImageView) findViewById(R.id.image_animation);
        // A clickable view with an empty listener consumes taps, so touches on the animation do
        // not reach the list beneath it.
        imgAnimation.setClickable(true);
        imgAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable anim = (AnimationDrawable) imgAnimation.getDrawable();
        anim.start();

        // The engine returns the current progress now and takes a callback. The callback asks
        // again and passes itself, so the engine can call it for the next change, and it moves to
        // the UI thread through runOnUiThread because updateView changes views.
        int initProgress = IxriTraUiEngine.getInstance().getPrepareCollectionsProgress(this, new Runnable() {
            @Override
            public void run() {
                final int progress = IxriTraUiEngine.getInstance().getPrepareCollectionsProgress(CollectionListActivity.this, this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView(imgAnimation, txtProgress, progress);
                    }
                });
            }
        });
        // Shows the initial state at once instead of waiting for the first callback.
        updateView(imgAnimation, txtProgress, initProgress);

        getButtonActionbarHelp().setVisibility(View.VISIBLE);

        // Group mode lives in the engine singleton, so it is switched off here and every new
        // screen starts in normal mode.
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(false);

        recentCollectionAdapter = new RecentCollectionAdapter(this, isYear);
        recentCollectionAdapter.setOnItemClickListener(this);
        recentCollectionAdapter.setOnItemLongClickListener(this);
        getRvRecentEvents().setHasFixedSize(true);
        // A single-column grid; onActionCloseSlide later casts this manager to
        // LinearLayoutManager, which works because GridLayoutManager extends it.
        getRvRecentEvents().setLayoutManager(new GridLayoutManager(this, 1));
        getRvRecentEvents().setAdapter(recentCollectionAdapter);

        createHiddenCollectionsDrawer();

        // The layout listener is added inside a post, so it is registered once the view is
        // attached. After every global layout it shows the empty-list text while the list has no
        // child views.
        getButtonBack().post(new Runnable() {
            @Override
            public void run() {
                getRvRecentEvents().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.i(TAG, "onGlobalLayout: recyclerView: " + getRvRecentEvents().getChildCount());
                        if (getRvRecentEvents().getChildCount() <= 0) {
                            getTvNoCollection().setVisibility(View.VISIBLE);
                        } else {
                            getTvNoCollection().setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getButtonAddCollection().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker in single mode with tap-group selection enabled; the result
                // returns through onActivityResult under REQUEST_CODE_MEDIA_PICKER.
                MediaPickerActivity.supportTapGroupSelection(true);
                MediaPicker.startPickerBySingle(CollectionListActivity.this, REQUEST_CODE_MEDIA_PICKER);

                onActionCheckAndCloseSlide();

                //Analytics
                UserDataAnalyticsUtils.logEvent("tap_create_your_book");

                //AppsFlyer
                AppsFlyerUtils.trackEvent(CollectionListActivity.this, "tap_create_your_book");
            }
        });

        // Timeout path: closes the animation after STOP_ANIMATION_TIME_MS even if no progress
        // update ever closed it.
        getRvRecentEvents().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeAnimation(imgAnimation, txtProgress);
            }
        }, STOP_ANIMATION_TIME_MS);

        getButtonMoreOptions().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hidden collections drawer opens from the end edge.
                getDrawerLayoutHiddenCollections().openDrawer(Gravity.END);
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the list callbacks are registered again and both
        // adapters reloaded, which picks up changes made in the editor.
        super.onResume();
        try {
            // A failure to lock portrait orientation is only logged and does not stop the resume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset on every resume, so collection taps in onItemClick work again after returning from
        // another screen.
        groupButtonMode = GroupButtonMode.HIDE;
        // Passed the launch activity's class name as a string and the permission list from
        // Constants.
        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);
        IxriTraUiEngine.getInstance().setListClickAdapter(new IxriTraUiEngine.ListClickAdapter() {
            @Override
            public void onCheckedChanged(int position, String collectionId) {
                Log.i(TAG, "changedCheckedCollectionIdList: size: " + IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size());
                updateGroupButton(position, collectionId);
            }

            @Override
            public void onClickUngroup(int position, String collectionId) {
                Log.i(TAG, "onClickGroupedCollection: position: " + position + ", collectionId: " + collectionId);
                showConfirmUnGroupDialog(collectionId);
            }

            @Override
            public void onClickDelete(View view, final int position) {
                Log.i(TAG, "onClickDelete: position: " + position);
                // hide the collection instead of deleting it
                getButtonGroupCollections().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // position - 1 skips the add tile. The hide runs in a post on the
                            // group button, and open slides are closed 100 ms after the hide call;
                            // any failure is only logged.
                            IxriTraUiEngine.getInstance().hideCollection(CollectionListActivity.this, recentCollectionAdapter.get(position - 1).getCollection());
                            getButtonGroupCollections().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onActionCloseSlide();
                                }
                            }, 100);

                            //Analytics
                            UserDataAnalyticsUtils.logEvent("tap_hide_collection");

                            //AppsFlyer
                            AppsFlyerUtils.trackEvent(CollectionListActivity.this, "tap_hide_collection");
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onCloseSlide(int position) {
                //just close slide
                Log.i(TAG, "onCloseAllSlide: position: " + position);
                onActionCloseSlide();
            }

            @Override
            public void onTouchDownRearrangeHandle(int position) {
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + position);
            }

            @Override
            public void onTouchUpRearrangeHandle(int position) {
                Log.i(TAG, "onTouchUpRearrangeHandle: position: " + position);
            }
        });

        if (recentCollectionAdapter != null) {
            // The recent adapter reloads with the flag false; the hidden adapter reloads its own
            // list.
            recentCollectionAdapter.onResume(this, false);
        }
        if (hiddenCollectionsAdapter != null) {
            hiddenCollectionsAdapter.onResume(this);
        }

        //Analytics
        UserDataAnalyticsUtils.setScreenName(this, CollectionListActivity.TAG, "screen_collection_list");
        UserDataAnalyticsUtils.logEvent("resume_screen_collections");

        //AppsFlyer
        AppsFlyerUtils.trackEvent(this, "resume_screen_collections");
    }

    @Override
    protected void onPause() {
        // The recent adapter is paused before the activity's own onPause runs.
        recentCollectionAdapter.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful picker result with at least one path starts a build; cancelled or
        // empty results go straight to super.
        if (requestCode == REQUEST_CODE_MEDIA_PICKER && resultCode == RESULT_OK) {
            String[] fileList = MediaPicker.getPathList(intent);
            if (fileList != null && fileList.length > 0) {
                // The engine's current collection is cleared before the build; the callback then
                // reads whatever collection the engine holds after onManualCollection and opens
                // the editor with it.
                IxriTraUiEngine.getInstance().setCollection(getApplicationContext(), null);
                startFastManualAlbumStory(fileList, new Runnable() {
                    @Override
                    public void run() {
                        IxriTraUiEngine.getInstance().setCurrentCollection(CollectionListActivity.this, IxriTraUiEngine.getInstance().getCollectionWithIxriTra(), false);
                        startActivity(new Intent(CollectionListActivity.this, NEXT_IF_NEW_BOOK));
                        onActionCheckAndCloseSlide();
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Public entry that builds the manual collection with no callback, so nothing is opened
     * afterwards.
     */
    public void startFastManualAlbumStory(final String[] fileList) {
        startFastManualAlbumStory(fileList, null);
    }

    /**
     * Runs onManualCollection on the named background thread, posts onBuilt to the UI thread when
     * it is non-null, and then quits that named thread once the work is done.
     */
    private void startFastManualAlbumStory(final String[] fileList, final Runnable onBuilt) {
        final String thread = "START_MANUAL_AS";
        ThreadFactory.post(thread, new Runnable() {
            @Override
            public void run() {
                IxriTraUiEngine.getInstance().onManualCollection(getApplicationContext(),
                        fileList, CollectionMediaDescriptorDatabase.Type.FAST_MANUAL);
                if (onBuilt != null) {
                    runOnUiThread(onBuilt);
                }
                ThreadFactory.quit(thread);
            }
        });
    }


    // Cached view lookups, re-resolved when the weak reference was cleared
    public ImageView getButtonAddCollection() {
        // findViewById returns null when the id is absent from the layout, so these getters can
        // return null; startUI checks only the Done and help getters for null before use.
        if (ivAddCollection == null || ivAddCollection.get() == null) {
            ivAddCollection = new WeakReference<>((ImageView) findViewById(R.id.ivAddCollection));
        }
        return ivAddCollection.get();
    }

    public TextView getButtonGroupCollections() {
        if (tvGroupCollections == null || tvGroupCollections.get() == null) {
            tvGroupCollections = new WeakReference<>((TextView) findViewById(R.id.tvGroupCollections));
        }
        return tvGroupCollections.get();
    }

    public TextView getTvNoCollection() {
        if (tvNoCollection == null || tvNoCollection.get() == null) {
            tvNoCollection = new WeakReference<>((TextView) findViewById(R.id.tvNoCollection));
        }
        return tvNoCollection.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<>((ImageView) findViewById(R.id.ivBack));
        }
        return ivBack.get();

    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();

    }

    public ImageView getButtonMoreOptions() {
        if (ivMoreOptions == null || ivMoreOptions.get() == null) {
            ivMoreOptions = new WeakReference<>((ImageView) findViewById(R.id.ivMoreOptions));
        }
        return ivMoreOptions.get();

    }

    public RecyclerView getRvRecentEvents() {
        if (rVRecentEvents == null || rVRecentEvents.get() == null) {
            rVRecentEvents = new WeakReference<>((RecyclerView) findViewById(R.id.rVRecentEvents));
        }
        return rVRecentEvents.get();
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

    public DrawerLayout getDrawerLayoutHiddenCollections() {
        if (drawer_layout == null || drawer_layout.get() == null) {
            drawer_layout = new WeakReference<>((DrawerLayout) findViewById(R.id.drawer_layout));
        }
        return drawer_layout.get();
    }

    public RecyclerView getRvHiddenCollections() {
        if (rvHiddenCollections == null || rvHiddenCollections.get() == null) {
            rvHiddenCollections = new WeakReference<>((RecyclerView) findViewById(R.id.rvHiddenCollections));
        }
        return rvHiddenCollections.get();
    }

    public LinearLayout getFrmEmptyHiddenCollections() {
        if (frmEmptyHiddenCollections == null || frmEmptyHiddenCollections.get() == null) {
            frmEmptyHiddenCollections = new WeakReference<>((LinearLayout) findViewById(R.id.frmEmptyHiddenCollections));
        }
        return frmEmptyHiddenCollections.get();
    }

    public RelativeLayout getFrmNoticeDialog() {
        if (frmNoticeDialog == null || frmNoticeDialog.get() == null) {
            frmNoticeDialog = new WeakReference<>((RelativeLayout) findViewById(R.id.frmNoticeDialog));
        }
        return frmNoticeDialog.get();
    }

    public TextView getTvNoticeDialogYes() {
        if (tvNoticeDialogYes == null || tvNoticeDialogYes.get() == null) {
            tvNoticeDialogYes = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogYes));
        }
        return tvNoticeDialogYes.get();
    }

    public TextView getTvNoticeDialogNo() {
        if (tvNoticeDialogNo == null || tvNoticeDialogNo.get() == null) {
            tvNoticeDialogNo = new WeakReference<>((TextView) findViewById(R.id.tvNoticeDialogNo));
        }
        return tvNoticeDialogNo.get();
    }

    public TextView gettvDone() {
        if (tvDone == null || tvDone.get() == null) {
            tvDone = new WeakReference<>((TextView) findViewById(R.id.tvDone));
        }
        return tvDone.get();
    }


    /**
     * The positive button ungroups the given id, clears the checks, hides the group button and
     * resets the mode; the negative button has a null listener, so it only dismisses.
     */
    private void showConfirmUnGroupDialog(final String collectionId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ASxDialogTheme);
        builder.setMessage(getResources().getString(R.string.txt_do_you_want_to_ungroup_the_collection_));
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IxriTraUiEngine.getInstance().unGroupCollection(CollectionListActivity.this, collectionId);
                IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
                getButtonGroupCollections().setVisibility(View.GONE);
                groupButtonMode = GroupButtonMode.HIDE;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posted so it runs after the current UI work. For each adapter position with a laid-out row
     * it scrolls that row's horizontal scroll view back to 0, closing any swiped-open actions;
     * off-screen positions return null and are skipped, and any failure is only logged.
     */
    private void onActionCloseSlide() {
        Log.i(TAG, "onActionCloseSlide: ");
        getButtonAddCollection().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (recentCollectionAdapter != null && getRvRecentEvents() != null) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getRvRecentEvents().getLayoutManager();

                        for (int i = 0; i < recentCollectionAdapter.getItemCount(); i++) {
                            if (linearLayoutManager.findViewByPosition(i) != null) {
                                Log.i(TAG, "onActionCloseSlide: i: " + i + " - close");
                                HorizontalScrollView horizontalScrollView = ((HorizontalScrollView) linearLayoutManager.findViewByPosition(i).findViewById(R.id.scrHorizontal));
                                horizontalScrollView.scrollTo(0, 0);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the stored position as a string, default "-1", and closes slides only when it is 0 or
     * more, then resets it with commit, which writes synchronously. A non-numeric stored value
     * throws NumberFormatException, which is caught and logged.
     */
    private void onActionCheckAndCloseSlide() {
        Log.i(TAG, "onActionCheckAndCloseSlide: ");
        try {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            String previousPositionTxt = preferences.getString("collection.previous.position", "-1");
            int previousPosition = Integer.valueOf(previousPositionTxt);
            Log.i(TAG, "onActionCheckAndCloseSlide: previousPosition: " + previousPosition);
            if (previousPosition > -1) {
                onActionCloseSlide();
                preferences.edit().putString("collection.previous.position", "-1").commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The checks are cleared and the mode flag set before notifyDataSetChanged, so rows redraw in
     * group mode with nothing checked; the help button stays hidden until stopGroupCollectionMode.
     */
    private void startGroupCollectionMode() {
        Log.i(TAG, "startGroupCollectionMode: ");
        getButtonActionbarHelp().setVisibility(View.GONE);
        IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(true);
        recentCollectionAdapter.notifyDataSetChanged();
        groupButtonMode = GroupButtonMode.HIDE;
    }

    /**
     * Reverses startGroupCollectionMode: hides the group and Done buttons, restores the top
     * buttons and the add tile, turns the engine flag off and redraws the rows.
     */
    private void stopGroupCollectionMode() {
        Log.i(TAG, "stopGroupCollectionMode: ");
        getButtonGroupCollections().setVisibility(View.GONE);
        setButtonDoneVisibility(View.GONE);
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(false);
        groupButtonMode = GroupButtonMode.HIDE;
        recentCollectionAdapter.notifyDataSetChanged();
    }

    // the top buttons and the add button are hidden/disabled while the done button is shown
    private void setButtonDoneVisibility(int visible) {
        // Passing VISIBLE hides more options and help and disables the add tile; any other value,
        // such as GONE, shows both buttons and enables the add tile again.
        int visibility = (visible == View.VISIBLE) ? View.GONE : View.VISIBLE;

        gettvDone().setVisibility(visible);
        getButtonMoreOptions().setVisibility(visibility);
        getButtonActionbarHelp().setVisibility(visibility);
        setAddButtonEnabled((visible != View.VISIBLE));
    }

    private void setAddButtonEnabled(boolean b) {
        // The adapter redraws at once so the add tile reflects the new enabled state.
        recentCollectionAdapter.setAddEnabled(b);
        recentCollectionAdapter.notifyDataSetChanged();
    }

    private void updateGroupButton(int position, final String collectionId) {
        Log.i(TAG, "updateGroupButton: position: " + position + ", collectionId: " + collectionId);

        // decide group button mode depend on how many checked in list
        if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() == null) {
            groupButtonMode = GroupButtonMode.HIDE;
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() == 0) {
            groupButtonMode = GroupButtonMode.HIDE;
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() == 1) {
            // With exactly one checked id, the collection is loaded from the database: a non-empty
            // sub-collection list marks it as a group, giving UNGROUP; otherwise SELECT_MORE asks
            // for a second one.
            final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, IxriTraUiEngine.getInstance().getCheckedCollectionIdList().get(0), true);
            if (collection.getSubCollectionIdList() != null && !collection.getSubCollectionIdList().isEmpty()) {
                groupButtonMode = GroupButtonMode.UNGROUP;
            } else {
                groupButtonMode = GroupButtonMode.SELECT_MORE;
            }
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() >= 2) {
            // Two or more checked ids give GROUP.
            groupButtonMode = GroupButtonMode.GROUP;
        }
        Log.v("GroupMode", String.valueOf(groupButtonMode));

        switch (groupButtonMode) {
            // HIDE still shows the button, with a selection prompt and no click listener, plus the
            // Done button; this is the state right after a long press with zero checks.
            case HIDE:
                getButtonGroupCollections().setVisibility(View.VISIBLE);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setText(R.string.txt_select_collections_to_group);
                getButtonGroupCollections().setOnClickListener(null);
                break;
            case GROUP:
                getButtonGroupCollections().setBackgroundColor(ContextCompat.getColor(this, R.color.colorAppMain));
                // With three checked ids the label's format is filled with 3.
                int numberOfCheckedCollections = IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size();
                getButtonGroupCollections().setText(String.format(getString(R.string.txt_group_d_collections), numberOfCheckedCollections));
                getButtonGroupCollections().setVisibility(View.VISIBLE);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "onClick: ");
                        List<String> idList = IxriTraUiEngine.getInstance().getCheckedCollectionIdList();

                        if (idList != null && idList.size() > 0) {
                            for (int i = 0; i < idList.size(); i++) {
                                String collectionId = idList.get(i);
                                Log.i(TAG, "onClick: getButtonGroupCollections: collectionId: " + collectionId);
                            }
                        }

                        // Groups every checked id, then clears the checks and hides the button;
                        // the engine's group mode stays on and Done stays visible until
                        // stopGroupCollectionMode runs.
                        IxriTraUiEngine.getInstance().groupCollectionsById(CollectionListActivity.this, idList);
                        IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
                        getButtonGroupCollections().setVisibility(View.GONE);
                        groupButtonMode = GroupButtonMode.HIDE;
                    }
                });
                break;
            case UNGROUP:
                // Uses the delete background colour and asks for confirmation before ungrouping.
                getButtonGroupCollections().setBackgroundColor(ContextCompat.getColor(this, R.color.colorDeleteSpreadBg));
                getButtonGroupCollections().setText(R.string.txt_ungroup_collection);
                getButtonGroupCollections().setVisibility(View.VISIBLE);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The ungroup action uses the id of the single checked collection.
                        showConfirmUnGroupDialog(IxriTraUiEngine.getInstance().getCheckedCollectionIdList().get(0));
                    }
                });
                break;
            case SELECT_MORE:
                // One checked collection that is not a group: the button only prompts for more and
                // has no click listener.
                getButtonGroupCollections().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                getButtonGroupCollections().setVisibility(View.VISIBLE);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setText(R.string.txt_select_more_collections);
                getButtonGroupCollections().setOnClickListener(null);
                break;
            default:
                //no action needed
                break;
        }
    }

    /**
     * The four states of the group button, chosen in updateGroupButton from the number of checked
     * ids and, for one id, from its sub-collections.
     */
    enum GroupButtonMode {
        UNGROUP, GROUP, SELECT_MORE, HIDE
    }

    /**
     * Built once from startUI; the hidden adapter is reloaded later by onResume, unhide taps and
     * drawer state changes.
     */
    private void createHiddenCollectionsDrawer() {
        Log.i(TAG, "createHiddenCollectionsDrawer: ");

        hiddenCollectionsAdapter = new HiddenCollectionsAdapter(this);
        hiddenCollectionsAdapter.setOnItemClickListener(new HiddenCollectionsAdapter.OnItemClickListener() {
            @Override
            public void onUnhideClick(View view, int position) {
                Log.i(TAG, "onUnhideClick: position: " + position);
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = hiddenCollectionsAdapter.get(position);
                // Unhiding goes through the engine, then the hidden adapter reloads so the row
                // leaves the drawer list.
                IxriTraUiEngine.getInstance().unHideCollection(CollectionListActivity.this, collectionWithIxriTra.getCollection());
                hiddenCollectionsAdapter.onResume(CollectionListActivity.this);

                //Analytics
                UserDataAnalyticsUtils.logEvent("tap_unhide_collection");

                //AppsFlyer
                AppsFlyerUtils.trackEvent(CollectionListActivity.this, "tap_unhide_collection");
            }

        });
        getRvHiddenCollections().setHasFixedSize(true);
        getRvHiddenCollections().setLayoutManager(new GridLayoutManager(this, 1));
        getRvHiddenCollections().setAdapter(hiddenCollectionsAdapter);

        // After every global layout the empty placeholder is shown while the hidden list has no
        // child views and hidden otherwise.
        getRvHiddenCollections().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "onGlobalLayout: getRvRecentEvents().getChidCount: " + getRvRecentEvents().getChildCount());
                if (getRvHiddenCollections().getChildCount() <= 0) {
                    getFrmEmptyHiddenCollections().setVisibility(View.VISIBLE);
                } else {
                    getFrmEmptyHiddenCollections().setVisibility(View.GONE);
                }
            }
        });

        getDrawerLayoutHiddenCollections().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (hiddenCollectionsAdapter != null) {
                    hiddenCollectionsAdapter.onResume(CollectionListActivity.this);
                }
            }
        });

    }

    /**
     * Supplies the tips pages: each position gets a new TipsSlideFragmentCollections told its own
     * page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentCollections tipsSlideFragment = new TipsSlideFragmentCollections();
            tipsSlideFragment.setPageNumber(position);
            return tipsSlideFragment;
        }

        @Override
        public int getCount() {
            // Fixed at four pages, positions 0 to 3, which also sets the number of dot tabs.
            return 4;
        }
    }

}
