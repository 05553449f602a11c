package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calendar arrange screen. Items are shown in a three-column grid, and two taps on different cells
 * swap their places.
 */
public class ArrangeCalActivity extends AppCompatActivity {
    private static final String TAG;
    private ArrangeCalAdapter arrangeCalAdapter;
    public ProgressDialog mProgressDialog;
    public ProgressDialog mProgressDialogTemplate;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private Product product;
    private PrintProject project;
    private GetTemplateResponse templateResponse;
    private List<PrintItem> printItems = new ArrayList<>();
    /**
     * photoIndex, itemPosition, swapPrintItem and swapHolder are set and cleared together. A value
     * of -1 or null means nothing is selected.
     */
    private int photoIndex = -1;
    private int itemPosition = -1;
    private PrintItem swapPrintItem = null;
    private ArrangeCalAdapter.ViewHolder swapHolder = null;

    /**
     * The dialog is built once and reused. It cannot be cancelled by the back key or an outside
     * touch, and errors when showing it are only logged.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            // Dismisses only a dialog that exists and is showing. Errors are logged and not
            // thrown.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Same rules as showProgressDialog, for a separate dialog used while templates download.
     */
    public void showProgressDialogTemplate() {
        try {
            if (mProgressDialogTemplate == null) {
                mProgressDialogTemplate = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialogTemplate.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialogTemplate.setCancelable(false);
                mProgressDialogTemplate.setCanceledOnTouchOutside(false);
                mProgressDialogTemplate.setIndeterminate(true);
            }
            mProgressDialogTemplate.show();
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    public void hideProgressDialogTemplate() {
        try {
            if (mProgressDialogTemplate != null && mProgressDialogTemplate.isShowing()) {
                mProgressDialogTemplate.dismiss();
            }
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * The download listener is registered before the download starts, so no callback is missed. A
     * finished download opens the view with the template id. An error hides the dialog and falls
     * back to a downloaded cover layout.
     */
    private void downloadDefaultTemplate(String pid) {
        try {
            showProgressDialogTemplate();

            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                @Override
                public void onStartedDownload(String templateId) {
                    Log.i(TAG, "downloadDefaultTemplate: onStartedDownload: ");
                }

                @Override
                public void onFinishedDownload(String templateId) {
                    Log.i(TAG, "downloadDefaultTemplate: onFinishedDownload: ");
                    startView(templateId);
                }

                @Override
                public void onProgressDownload(String templateId, int progress) {
                    Log.i(TAG, "downloadDefaultTemplate: onProgressDownload: ");
                }

                @Override
                public void onErrorDownload(String templateId, int errorCode) {
                    Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: templateId: " + templateId);
                    hideProgressDialogTemplate();
                    try {
                        Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD): " + CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size());
                        // The fallback uses the first value in the map's iteration order. With no
                        // downloaded covers, a toast is shown and the screen closes.
                        if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                            CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                            if (coverLayout != null) {
                                Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: coverLayout.getName(): " + coverLayout.getName());
                                startView(coverLayout.getName());
                            } else {
                                Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: coverLayout is null!");
                                ToastUtils.showToast(ArrangeCalActivity.this, getResources().getString(R.string.txt_the_template_is_not_ready_yet_));
                                finish();
                            }
                        } else {
                            Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: getCoverList is null!");
                            ToastUtils.showToast(ArrangeCalActivity.this, getResources().getString(R.string.txt_the_template_is_not_ready_yet_));
                            finish();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            CoverLayoutEngine.setDefaultLayoutSetting();

            // Cached templates and labels are emptied before a new default template is fetched.
            Utils.getTemplates().clear();
            Utils.getLabels().clear();
            Utils.getLabelList().clear();

            // With a null or empty ixritra id, no cover template is passed. Otherwise the stored
            // ixritra's cover template is used.
            if ((project != null && project.getIxritraId() == null) || (project.getIxritraId() != null && project.getIxritraId().length() == 0)) {
                Utils.checkAndDownloadDefaultTemplate(this, null, null);
            } else {
                Utils.checkAndDownloadDefaultTemplate(this, null, CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId()).getCoverTemplate());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            hideProgressDialogTemplate();
        }
    }

    /**
     * Keys are asset sources, so an asset listed by several overlays is fetched once. Each URL is
     * the base URL followed by the source. With no overlays or no assets, this goes straight to
     * init2DPreview.
     */
    private void downloadOverlays() {
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlays = product.getOverlays();
        if (overlays != null) {
            Map<String, String> downloadMap = new HashMap<>();
            for (Overlay overlay : overlays) {
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for (Asset asset : overlay.getAssets()) {
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                    downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                }
            }

            Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
            if (downloadMap.size() > 0) {
                new DownloadOverlaysTask(downloadMap).execute();
            } else {
                init2DPreview();
            }
        } else {
            init2DPreview();
        }
    }

    /**
     * The preview button is shown only when at least one preview has type "full", and it is hidden
     * if the preview images fail to download. The progress dialog is hidden here only when there
     * are no previews.
     */
    private void init2DPreview() {
        Log.i(TAG, "init2DPreview+");
        final List<Preview> previews = product.getPreview();
        if (previews != null) {
            ArrangeCalActivity.DownloadImageTask downloadImageTask = new ArrangeCalActivity.DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    boolean previewEnabled = false;
                    for (Preview preview : previews) {
                        if (preview.getType().equals("full")) {
                            previewEnabled = true;
                        }
                    }
                    Log.i(TAG, "init2DPreview: previewEnabled = " + previewEnabled);
                    if (previewEnabled) {
                        getButtonPreview().setVisibility(View.VISIBLE);
                    } else {
                        getButtonPreview().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    Log.i(TAG, "init2DPreview: onError: ");
                    getButtonPreview().setVisibility(View.GONE);
                }
            });
            downloadImageTask.execute();
        } else {
            hideProgressDialog();
        }

        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                // Next saves the project first. When rendering completes, the preview frame is
                // saved as a bitmap, checkout starts and swap buttons are removed. A bitmap
                // failure does not block checkout.
                SaveProjectTask saveProjectTask = new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                        removeAllSwapButton();
                    }
                });
                saveProjectTask.execute();
            }
        });
    }

    /**
     * Nothing is set up when ixriTra is null. Errors during setup are only printed.
     */
    private void initRecyclerView() {
        try {
            Log.i(TAG, "initRecyclerView: +");
            if (ixriTra != null) {
                arrangeCalAdapter = new ArrangeCalAdapter(this, ixriTra.getCoverTemplate(), printItems);
                getRvArrange().setHasFixedSize(true);
                getRvArrange().setLayoutManager(new GridLayoutManager(this, 3));
                getRvArrange().setAdapter(arrangeCalAdapter);
                // A zero change duration keeps notifyItemChanged from adding its own change
                // animation after the manual move.
                getRvArrange().getItemAnimator().setChangeDuration(0);

                arrangeCalAdapter.setOnItemClickListener(new ArrangeCalAdapter.OnItemClickListener() {
                    @Override
                    public void onClickPrintItem(ArrangeCalAdapter.ViewHolder holder, PrintItem printItem, int position) {
                        try {
                            // No selection yet, so this tap becomes the first item of a pair.
                            if (swapHolder == null) {
                                photoIndex = printItems.indexOf(printItem);
                                itemPosition = position;
                                swapHolder = holder;
                                swapPrintItem = printItem;
                                Log.i(TAG, "onClickPrintItem: selected one item! photoIndex: " + photoIndex + ", itemPosition: " + itemPosition);
                            } else {
                                // Tapping the selected cell again cancels the selection.
                                if (swapHolder == holder) {
                                    photoIndex = -1;
                                    itemPosition = -1;
                                    swapHolder = null;
                                    swapPrintItem = null;
                                    Log.i(TAG, "onClickPrintItem: unselected item!");
                                } else {
                                    int photoIndex2 = printItems.indexOf(printItem);
                                    int itemPosition2 = position;
                                    Log.i(TAG, "onClickPrintItem: photoIndex2: " + photoIndex2 + ", itemPosition2: " + itemPosition2);
                                    // Animate the two cells into each other's place, compensating for top padding
                                    if (swapHolder.itemView.getPaddingTop() > 0 && holder.itemView.getPaddingTop() == 0) {
                                        // The animators start on a later frame, so the getX and
                                        // getY values read on these lines are still the positions
                                        // from before the swap.
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY() - swapHolder.itemView.getPaddingTop()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY() + swapHolder.itemView.getPaddingTop()).setDuration(300);
                                    } else if (holder.itemView.getPaddingTop() > 0 && swapHolder.itemView.getPaddingTop() == 0) {
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY() + holder.itemView.getPaddingTop()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY() - holder.itemView.getPaddingTop()).setDuration(300);
                                    } else {
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY()).setDuration(300);
                                    }
                                    // Runs 310 ms later, just after the 300 ms move ends, so the
                                    // data swap and rebind happen once both cells have reached
                                    // their new places.
                                    holder.iv_month.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.i(TAG, "onClickPrintItem: : photoIndex: " + photoIndex + ", photoIndex2: " + photoIndex2);
                                                // Swaps the backing list with the index saved at the
                                                // first tap and the index of the second tap. These
                                                // are list indexes, which can differ from adapter
                                                // positions.
                                                Collections.swap(printItems, photoIndex, photoIndex2);
                                                try {
                                                    // After the swap, the second tapped item sits at
                                                    // photoIndex and the first sits at photoIndex2, so
                                                    // each crop is refit to the target it now fills.
                                                    Target targetA = ProductUtils.getCalendarPhotoTarget(ArrangeCalActivity.this, photoIndex, templateResponse);
                                                    if (targetA != null) {
                                                        if (targetA != null && targetA.getPx() != null) {
                                                            // The aspect ratio is the target's pixel width over
                                                            // its height. Example: a target 600 wide and 400
                                                            // high gives 1.5.
                                                            float targetAspectRatio = (targetA.getPx().getRight() - targetA.getPx().getLeft()) / (targetA.getPx().getBottom() - targetA.getPx().getTop());
                                                            Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                                                            printItem.setCropRect(IxriTraUiEngine.getInstance().prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), targetAspectRatio));
                                                        }
                                                    }
                                                    Target targetB = ProductUtils.getCalendarPhotoTarget(ArrangeCalActivity.this, photoIndex2, templateResponse);
                                                    if (targetB != null) {
                                                        if (targetB != null && targetB.getPx() != null) {
                                                            float targetAspectRatio = (targetB.getPx().getRight() - targetB.getPx().getLeft()) / (targetB.getPx().getBottom() - targetB.getPx().getTop());
                                                            Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                                                            swapPrintItem.setCropRect(IxriTraUiEngine.getInstance().prepareSourceRect(swapPrintItem.getCropRect(), swapPrintItem.getWidth(), swapPrintItem.getHeight(), swapPrintItem.getRotation(), targetAspectRatio));
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    swapHolder.iv_swap.setVisibility(View.GONE);
                                                    holder.iv_swap.setVisibility(View.GONE);
                                                    // Duration 0 snaps each view at once, with the other
                                                    // cell's top padding taken off its y.
                                                    swapHolder.itemView.animate().y(swapHolder.itemView.getY() - holder.itemView.getPaddingTop()).setDuration(0);
                                                    holder.itemView.animate().y(holder.itemView.getY() - swapHolder.itemView.getPaddingTop()).setDuration(0);
                                                    // When both cells are on screen, only the two tapped
                                                    // positions are rebound. Otherwise the whole list is
                                                    // handed over with the flag set to true and no
                                                    // per-item notice is sent.
                                                    if (swapHolder.itemView.isShown() && holder.itemView.isShown()) {
                                                        arrangeCalAdapter.updatePrintItems(printItems, false);
                                                        arrangeCalAdapter.notifyItemChanged(itemPosition);
                                                        arrangeCalAdapter.notifyItemChanged(position);
                                                    } else {
                                                        arrangeCalAdapter.updatePrintItems(printItems, true);
                                                    }
                                                    // Translations go back to 0 so the rebound views sit
                                                    // at their layout slots, which now show the swapped
                                                    // content.
                                                    swapHolder.itemView.animate().translationX(0f).setDuration(1);
                                                    swapHolder.itemView.animate().translationY(0f).setDuration(1);
                                                    holder.itemView.animate().translationX(0f).setDuration(1);
                                                    holder.itemView.animate().translationY(0f).setDuration(1);
                                                    // The selection is cleared only here. If an
                                                    // exception is thrown earlier in this block, the old
                                                    // selection stays set.
                                                    photoIndex = -1;
                                                    itemPosition = -1;
                                                    swapHolder = null;
                                                    swapPrintItem = null;
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // Takes a fresh snapshot of the grid after each
                                                    // swap.
                                                    saveBitmapFromView(false, getRvArrange(), 200);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 310);
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    // Posted so the first snapshot runs after the grid has been laid out.
                    getRvArrange().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveBitmapFromView(false, getRvArrange(), 200);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
