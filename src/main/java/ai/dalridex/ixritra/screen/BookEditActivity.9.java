package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;
import java.util.Iterator;
import java.util.List;

public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG;
    private BookEditPageAdapter previewPageAdapter;  //Page View - 內容頁Page預覽的Data Source
    public ProgressDialog mProgressDialog, mExistCoverProgressDialog;
    private boolean isZoomInState = false, isSwitchedToRecommendedBook = false;
    /**
     * Starts true so that the first completed analysis opens the cover edit panel once.
     */
    private boolean needToShowTemplateListView = true;

    private void onActionZoomEnd() {
        Log.i(TAG, "onActionZoomEnd: ");
        //Recover
        try {
            // Only panels hidden as INVISIBLE are restored; a panel that is GONE stays hidden.
            if (getFrmTemplates().getVisibility() == View.INVISIBLE) {
                getButtonCoverEdit().setSelected(true);
                getFrmTemplates().setVisibility(View.VISIBLE);
                // The second-row buttons come back with the templates or size panel but not with
                // the background panel.
                getFrmTop2ndButtons().setVisibility(View.VISIBLE);
            }
            if (getFrmBookSize().getVisibility() == View.INVISIBLE) {
                getButtonBookSize().setSelected(true);
                getFrmBookSize().setVisibility(View.VISIBLE);
                getFrmTop2ndButtons().setVisibility(View.VISIBLE);
            }
            if (getFrmBackground().getVisibility() == View.INVISIBLE) {
                getButtonBookBackground().setSelected(true);
                getFrmBackground().setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Kept in its own try so a failure while restoring the panels still re-enables the
        // buttons.
        try {
            getButtonGallery().setVisibility(View.VISIBLE);
            getButtonCoverEdit().setAlpha(1f);
            getButtonCoverEdit().setEnabled(true);
            getButtonBookSize().setAlpha(1f);
            getButtonBookSize().setEnabled(true);
            getButtonBookBackground().setAlpha(1f);
            getButtonBookBackground().setEnabled(true);
            getButtonNext().setEnabled(true);
            // Reset last, so if any button call above throws, the zoom-in state stays true.
            isZoomInState = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isDoneAnalysis() {
        Log.i(TAG,"isDoneAnalysis: +");
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
        boolean doneAnalysis = false;
        if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                collectionWithIxriTra.getCurrentProgress() >= 100) {
            if (collectionWithIxriTra != null) {
                try {
                    CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
                    CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
                    CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;

                    List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                    // Books sharing the current book's request time are taken in list order as
                    // basic, suggested and maximum; any further match is ignored.
                    for (CollectionMediaDescriptorDatabase.IxriTra book : ixriTraList) {
                        if (book != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                            if (book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                                Log.i(TAG,"isDoneAnalysis: book.size: "+book.getNumberOfPages());
                                if (basicIxritra == null) {
                                    basicIxritra = book;
                                } else if (basicIxritra != null && suggestedIxritra == null) {
                                    suggestedIxritra = book;
                                } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                    maximumIxritra = book;
                                }
                            }
                        }
                    }

                    Log.i(TAG,"isDoneAnalysis: basicIxritra: "+basicIxritra+", suggestedIxritra: "+suggestedIxritra+", maximumIxritra: "+maximumIxritra);
                    // Analysis counts as done only when all three variants exist, not just when
                    // the status is COMPLETED.
                    if (basicIxritra != null && suggestedIxritra != null && maximumIxritra != null) {
                        doneAnalysis = true;
                        Log.i(TAG, "isDoneAnalysis: return true!");
                        return doneAnalysis;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG,"isDoneAnalysis: - return false!");
        return doneAnalysis;
    }

    private void switchToRecommentedBook() {
        try {
            // Set before any check, so the flag is true even when no switch or save happens.
            isSwitchedToRecommendedBook = true;
            Log.i(TAG,"switchToRecommentedBook: +");
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
            // While analysis is still running nothing is switched and nothing is saved.
            if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                    collectionWithIxriTra.getCurrentProgress() >= 100) {
                if (collectionWithIxriTra != null) {
                    try {
                        CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
                        CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
                        CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;

                        List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                        for (CollectionMediaDescriptorDatabase.IxriTra book : ixriTraList) {
                            if (book != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                if (book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                                    Log.i(TAG,"switchToRecommentedBook: book.size: "+book.getNumberOfPages());
                                    if (basicIxritra == null) {
                                        basicIxritra = book;
                                    } else if (basicIxritra != null && suggestedIxritra == null) {
                                        suggestedIxritra = book;
                                    } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                        maximumIxritra = book;
                                    }
                                }
                            }
                        }

                        Log.i(TAG,"switchToRecommentedBook: basicIxritra: "+basicIxritra+", suggestedIxritra: "+suggestedIxritra+", maximumIxritra: "+maximumIxritra);
                        // Switching only pays off when the suggested book has strictly more pages
                        // than the basic one; equal page counts stay on the basic book.
                        if (basicIxritra != null && suggestedIxritra != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()) {
                            //Switch to suggestedIxritra
                            Log.i(TAG,"switchToRecommentedBook: >>> switch to the suggestedIxritra");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                                    // Index 1 of the loaded parameter list is what this switch
                                    // applies; a list with fewer than two entries throws here
                                    // inside the posted runnable.
                                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(1));

                                    //更新Cover
                                    int productId = getStoryApplication().getSelectedProduct().getId();
                                    // A product with a default cover template uses it; otherwise
                                    // the first entry of the cover list is used, so which layout
                                    // that is depends on the map's iteration order.
                                    if (TemplateUtil.getMapDefaultCoverTemplate().get(productId) != null) {
                                        if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) //Update the CoverTemplate ONLY IF it's null
                                            IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, ((TemplateData) TemplateUtil.getMapDefaultCoverTemplate().get(productId)).getId(), true);
                                    } else {
                                        CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
                                        if (coverLayout != null) {
                                            if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) //Update the CoverTemplate ONLY IF it's null
                                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, coverLayout.getName(), true);
                                        }
                                    }

                                    // Marks the large size button to match the switched book.
                                    getButtonBookSizeSmall().setSelected(false);
                                    getButtonBookSizeLarge().setSelected(true);
                                    getButtonBookSizeAuto().setSelected(false);

                                    previewPageAdapter.updatePreviewPageNumberList("switchToRecommentedBook");

                                    try {
                                        //Save book
                                        if (getIntent() != null && getIntent().getBooleanExtra("need_to_save_book", false)) {
                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this,"switchToRecommentedBook suggestedIxritra");
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            //Stay at the basicIxritra
                            try {
                                //Save book
                                if (getIntent() != null && getIntent().getBooleanExtra("need_to_save_book", false)) {
                                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this,"switchToRecommentedBook basicIxritra");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i(TAG,"switchToRecommentedBook: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*判斷從第幾頁開始第1個Spread是空的
    返回0表示一定不存在這樣的，也就是當前所有的都有內容
    */
    private int getFirstEmptySpreadIndex() {
        Log.i(TAG,"getFirstEmptySpreadIndex: ");
        try {
            if (previewPageAdapter != null) {
                List<Integer> previewPageNumberList = previewPageAdapter.getPreviewPageNumberList();
                int firstSpreadStartIndex = 1;
                // Spreads past this start index belong to the closing cover pages; with 24 pages
                // the last spread checked starts at 20.
                int lastSpreadStartIndex = IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 4;

                Log.i(TAG,"getFirstEmptySpreadIndex: firstSpreadStartIndex: "+firstSpreadStartIndex+", lastSpreadStartIndex: "+lastSpreadStartIndex);

                if (previewPageNumberList != null) {
                    for (Integer startSpreadIndex : previewPageNumberList) {
                        Log.i(TAG,"getFirstEmptySpreadIndex: startSpreadIndex: "+startSpreadIndex);
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                        if (ixriTra != null) {
                            //Only process the normal book spreads excluding Cover, InsideCover, BackCover, InsideBackCover
                            if (startSpreadIndex >= firstSpreadStartIndex && startSpreadIndex <= lastSpreadStartIndex) {
                                int[] pageNumbers = IxriTraUiEngine.getInstance().getPageIndexList(startSpreadIndex);
                                List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this, ixriTra.getIxriTraId(), pageNumbers);
                                if (pageList != null) {
                                    Log.i(TAG,"getFirstEmptySpreadIndex: startSpreadIndex: "+startSpreadIndex+", pageList.size: "+pageList.size());
                                    float totalLayoutWidth = 0;
                                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                        Log.i(TAG,"getFirstEmptySpreadIndex: page.getPageType: "+page.getPageType()+", page.getLayoutRect: "+page.getLayoutRect());
                                        if (page != null) {
                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                                if (page.getLayoutRect() != null)
                                                    totalLayoutWidth += (page.getLayoutRect().right - page.getLayoutRect().left);
                                            }
                                        }
                                    }
                                    // Spread number from the first page index, using integer
                                    // division: start 1 gives (2/2)+1 = 2, start 3 gives 3, start
                                    // 5 gives 4.
                                    int targetSpread = ((startSpreadIndex + 1) / 2) + 1;
                                    Log.i(TAG,"getFirstEmptySpreadIndex: targetSpread: "+targetSpread+", totalLayoutWidth: "+totalLayoutWidth);

                                    // A spread counts as empty when its BOOK pages have a summed
                                    // layout width under 1, so a spread whose pages are all
                                    // non-BOOK or have no layout rect is also reported as empty.
                                    if (totalLayoutWidth < 1) {
                                        //Found the target EMPTY spread
                                        return targetSpread;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Zero means no empty spread was found, there is no adapter or page list, or an error was
        // thrown.
        return 0;
    }

    private void showSwitchingBookOptionToast() {
        //Show toast for book switch options
        try {
            if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null &&
                IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType() != null &&
                !IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL")) {
                if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                    //本相冊標準頁數 = IxriTra numberOfPages - 1，即排除Cover封面頁
                    int numberOfTemplatePages = IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1;
                    if (numberOfTemplatePages > 0) {
                        int numberOfSelectedImages = IxriTraUiEngine.getInstance().getIxriTra().getSelectedPhotoCount();
                        // The toast needs both a positive page count and a positive photo count.
                        if (numberOfSelectedImages > 0) {
                            ToastUtils.showToast(BookEditActivity.this, String.format(getResources().getString(R.string.txt_ai_has_picked__d_photos_to_fill_a__d_page_book), numberOfSelectedImages, numberOfTemplatePages));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog() {
        try {
            Log.i(TAG, "showProgressDialog: ");
            // Created once and reused on later calls, so message and style changes only take
            // effect on first creation.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(BookEditActivity.this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                // The user cannot dismiss this dialog by back or by touching outside it, so every
                // show needs a matching hideProgressDialog call.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            Log.i(TAG, "hideProgressDialog: ");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showExistCoverProgressDialog() {
        try {
            Log.i(TAG, "showExistCOverProgressDialog: ");
            // Separate from mProgressDialog so the cover wait can be shown and hidden on its own;
            // it is also not cancelable by the user.
            if (mExistCoverProgressDialog == null) {
                mExistCoverProgressDialog = new ProgressDialog(BookEditActivity.this, R.style.aiBooksProgressDialogStyle);
                mExistCoverProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mExistCoverProgressDialog.setCancelable(false);
                mExistCoverProgressDialog.setCanceledOnTouchOutside(false);
                mExistCoverProgressDialog.setIndeterminate(true);
            }
            mExistCoverProgressDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void hideExistCoverProgressDialog(boolean showTemlateView) {
        try {
            Log.i(TAG, "hideExistCoverProgressDialog: ");
            // The dismiss runs in its own try so a failure here still lets the template refresh
            // below run.
            if (mExistCoverProgressDialog != null && mExistCoverProgressDialog.isShowing()) {
                mExistCoverProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        //Refresh the template list once the book analysis is complete
        try {
            if (showTemlateView && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                // The template list is refreshed only once the book status is COMPLETED; before
                // that the analysing flag is left as it is.
                if (IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    updateTemplateListView();
                    // needToShowTemplateListView makes the cover-edit click happen at most once
                    // per activity instance.
                    if (needToShowTemplateListView && showTemlateView) {
                        getButtonCoverEdit().performClick();
                        needToShowTemplateListView = false;
                    }
                    // Cleared only on the completed path, so hiding the dialog without the flag or
                    // before completion leaves analysis marked as running.
                    LayoutEngine.setAnalysing(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
