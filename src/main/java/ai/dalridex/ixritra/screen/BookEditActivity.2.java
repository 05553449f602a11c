package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.util.List;

public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = BookEditActivity.class.getSimpleName();
    private boolean isActivityResumed = false;
    private EditBookMode currentEditBookMode;
    /**
     * view handler helper for edit photo by drag and drop
     */
    private ItemTouchHelper itemTouchhelper;
    private BookEditPageAdapter previewPageAdapter;
    /**
     * Helper class for edit photo swipe left right
     */
    private SwipeController swipeController;

    /**
     * Whether the page layout is free or fixed with editing enabled.
     */
    enum EditBookMode {
        NOT_FIXED_LAYOUT, FIXED_LAYOUT_AND_ENABLE_EDIT
    }

    /**
     * Switches the book category and applies the matching maximum page count. The work runs at
     * once on the calling thread, not posted, and the UI is restarted afterwards.
     */
    private void onSwitchBookCategory(final StoryApplication.BookCategory bookCategory) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getStoryApplication();
                StoryApplication.setBookCategory(bookCategory);
                List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                Log.i(TAG, "onSwitchBookCategory: run: ixriTraParameters.size: " + ixriTraParameters.size());
                // Category picks the parameter entry by position: BASIC uses index 0, RECOMMENDED
                // uses 1, and any other category uses 2. The loaded list must hold at least three
                // entries, or get() throws.
                if (bookCategory == StoryApplication.BookCategory.BASIC) {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(0));
                } else if (bookCategory == StoryApplication.BookCategory.RECOMMENDED) {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(1));
                } else {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(2));
                }
                startUI();
            }
        };
        runnable.run();
    }


    @Override
    protected void onResume() {
        super.onResume();
        isActivityResumed = true;


        // A failure to lock portrait is only logged, and resume continues.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);


        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, LaunchActivity.class.getName(), Constants.PERMISSIONS);
        // Posted to the next button's queue so it runs after the current resume work. It resets
        // the cover controls of holder 0, which may not exist yet, then refreshes all pages.
        getButtonNext().post(new Runnable() {
            @Override
            public void run() {
                if (previewPageAdapter != null) {
                    try {
                        if (previewPageAdapter.getCurrentHolder(0) != null) {
                            previewPageAdapter.getCurrentHolder(0).resetCoverControlBuilder();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    previewPageAdapter.notifyDataSetChanged();
                }
            }
        });
        // The list, page and edit-page listeners are set again on every resume and point at this
        // activity.
        IxriTraUiEngine.getInstance().setListClickAdapter(new IxriTraUiEngine.ListClickAdapter() {
            @Override
            public void onCheckedChanged(final int pageNumber, String collectionId) {

            }

            @Override
            public void onClickUngroup(int pageNumber, String groupUUID) {

            }


            @Override
            public void onClickDelete(View v, int pageNumber) {
                try {
                    Log.i(TAG, "onClickDelete: position: " + pageNumber + ", getNumberOfPages(): " + IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Page 1 can never be deleted. The dialog's OK only closes the open slide.
                if (pageNumber == 1) {
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), getResources()
                            .getString(R.string.txt_the_first_and_last_pages_cannot_be_ndeleted),
                            getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }
                // With a single-page start, the page equal to half the page count rounded up is
                // also refused. For 21 pages that is (21 + 1) / 2 = 11.
                if (pageNumber == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2
                        && ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), getResources()
                            .getString(R.string.txt_the_first_and_last_pages_cannot_be_ndeleted),
                            getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }

                // Deleting leaves one page fewer, so deletion only goes ahead while that count
                // stays above the product minimum. With a minimum of 20, a 21-page book is refused
                // because 20 <= 20.
                if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1 <= ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this)) {
                    String message = String.format(getString(R.string.txt_you_need_at_least__d_pages), ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this));
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), message, getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }

                removePage(pageNumber);
            }

            @Override
            public void onTouchDownRearrangeHandle(int pageNumber) {
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + pageNumber);
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + pageNumber);
                if (swipeController != null) {
                    final BookEditPageViewHolder editPageViewHolder = previewPageAdapter.getCurrentHolder(pageNumber);
                    // Editing is enabled before the drag starts and is turned off again on touch
                    // up.
                    swipeController.setAllowEdit(true);
                    itemTouchhelper.startDrag(editPageViewHolder);
                }

            }

            @Override
            public void onTouchUpRearrangeHandle(int pageNumber) {
                Log.i(TAG, "onTouchUpRearrangeHandle: position: " + pageNumber);

                if (swipeController != null) {
                    // Turning editing off on release stops further swipes from acting as edits.
                    swipeController.setAllowEdit(false);
                }
            }

            @Override
            public void onCloseSlide(int pageNumber) {
                Log.i(TAG, "onCloseAllSlide: position: " + pageNumber);
                onActionCloseSlide();
            }
        });

        IxriTraUiEngine.getInstance().setPageClickAdapter(new IxriTraUiEngine.PageClickAdapter() {
            @Override
            public void onClickPage(int pageNumber) {
                Log.i(TAG, "onClickPage: pageNumber: " + pageNumber);
                if (previewPageAdapter != null && previewPageAdapter.isAllowEdit()) {
                    // -3 and -2 are the cover pages, edited in EditCoverActivity
                    if (pageNumber == -3 || pageNumber == -2) {
                        final Intent intent = new Intent(BookEditActivity.this, EditCoverActivity.class);
                        intent.putExtra("disable_next_button", true);
                        // The cover sides swap focus for right-to-left books: page -3 opens focus
                        // index 0 in RTL and 1 otherwise.
                        if(ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this)){
                            intent.putExtra("current_focus_index", pageNumber == -3 ? 0 : 1);
                        }else{
                            intent.putExtra("current_focus_index", pageNumber == -3 ? 1 : 0);
                        }
                        try {
                            // Forwards the caller's hide_book_category flag, false when absent. A
                            // failure only skips the extra.
                            intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // Request code 2004 marks a cover edit; result handling must use the same
                        // code.
                        startActivityForResult(intent, 2004);
                        UserDataAnalyticsUtils.logEvent("tap_cover_editing");
                        AppsFlyerUtils.trackEvent(BookEditActivity.this, "tap_cover_editing");
                    } else {
                        Intent intent = new Intent(BookEditActivity.this, EditPageActivity.class);
                        intent.putExtra("pageNumber", pageNumber);
                        try {
                            intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // Request code 2003 marks a single page edit.
                        startActivityForResult(intent, 2003);

                    }
                }

            }

            @Override
            public void onClickEditCover() {

            }

            @Override
            public void onLongClickPhoto() {
                Log.i(TAG, "onLongClickPhoto: ");
                unSelectPhoto();
            }

            @Override
            public void onClickPerfectClear() {

            }

            @Override
            public void onClickColoringPages() {

            }
        });

        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onClickAddButton() {
                Log.i(TAG, "onClickAddButton: ");
                getStoryApplication().setCurrentPageIndex(-4);
            }

            @Override
            public void onAddedPhoto(int pageNumber) {
                Log.i(TAG, "onAddedPhoto: pageIndex: " + pageNumber);
                try {
                    // Pages are rebuilt from the odd page of a pair: 4 becomes 3, while 5 stays 5.
                    final int buildPageNumber = pageNumber % 2 == 0 ? pageNumber - 1 : pageNumber;
                    IxriTraUiEngine.getInstance().createPageRectList(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), buildPageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                            // The rect callback is handed to the main looper because the adapter
                            // refresh below must happen on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The added page keeps its existing background kind. An
                                        // auto background refreshes asynchronously in its
                                        // callback, a colour background is reapplied with its
                                        // current colour, and anything else is treated as a theme
                                        // graphic.
                                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, buildPageNumber)) {
                                            Log.i(TAG, "onActivityResult: add spread: Auto bg");
                                            IxriTraUiEngine.getInstance().updateAutoPageBackground(BookEditActivity.this, buildPageNumber, "auto", new FunkyColorUtils.Callback() {
                                                @Override
                                                public void onReady(int pgNumber, int color) {
                                                    previewPageAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, buildPageNumber)) {
                                            final int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, buildPageNumber);
                                            Log.i(TAG, "onActivityResult: add spread: Color bg backgroundColor: " + backgroundColor);
                                            IxriTraUiEngine.getInstance().updateColorPageBackground(BookEditActivity.this, backgroundColor, buildPageNumber, "color");
                                            previewPageAdapter.notifyDataSetChanged();
                                        } else {
                                            Log.i(TAG, "onActivityResult: add spread: Graphic bg");
                                            IxriTraUiEngine.getInstance().updateGraphicPageBackground(BookEditActivity.this, buildPageNumber, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                            previewPageAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }


            }

            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {

            }

            @Override
            public void onUnSelectePhoto() {

            }
        });


        Log.i(TAG, "onResume: ");
        startIxriTraUiEngineCallback();
        initColorPicker();
        // Screen analytics are sent for every mode except NOT_FIXED_LAYOUT, including when no mode
        // has been set.
        if (currentEditBookMode != EditBookMode.NOT_FIXED_LAYOUT) {
            UserDataAnalyticsUtils.setScreenName(BookEditActivity.this, "BookEditActivity", "screen_book_edit");
            UserDataAnalyticsUtils.logEvent("resume_screen_book_edit");
            AppsFlyerUtils.trackEvent(BookEditActivity.this, "resume_screen_book_edit");
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        isActivityResumed = false;
    }


}
