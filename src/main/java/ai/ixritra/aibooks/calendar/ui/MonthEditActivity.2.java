package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.view.ZoomUtilsV26;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.style.Font;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the month editing screen for a calendar print project. The starting page comes from the
 * "current_item" extra.
 */
public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG;
    private int userSelectedIndex;
    private int currentMonthIndex;
    private MonthEditAdapter monthEditAdapter;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private Product product;
    private GetTemplateResponse templateResponse;
    private List<PrintItem> printItems = new ArrayList<>();
    private int numOfMonth = 0;
    private List<String> yearMonthList = new ArrayList<>();
    private ZoomUtilsV26.ZoomState zoomState;
    private PrintProject project;
    private int strategyOffset; // 0: cover is part of the calendar template, 1: cover is not part of it

    /**
     * It loads the project named by the "project_id" extra, wires the editing buttons, and builds
     * the year/month page list from the cached cover template. It then starts the overlay download
     * for the product type and defers view setup until after layout.
     */
    private void startUI() {
        Log.i(TAG, "startUI: Load Project");
        project = PrintProjectDatabaseHelper.getProjectById(this, getIntent().getLongExtra("project_id", -1L));
        Log.i(TAG, "startUI: printProject = " + project + ", project.getPrintItems().size: " + project.getPrintItems().size());
        product = project.getProduct();
        // The list is cleared before copying, so calling startUI again does not duplicate the
        // project's items.
        printItems.clear();
        printItems.addAll(project.getPrintItems());
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every navigating button saves the project first and snapshots the view only in
                // the save callback, then navigates. A failed snapshot is swallowed so navigation
                // still happens. The bitmap argument is not used.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        onBackPressed();
                    }
                }).execute();
            }
        });
        getButtonEvents().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // The page index is shifted back by one and then forward by
                            // strategyOffset, so with the cover in the template (offset 0) page 3
                            // reads entry 2, and with the cover outside it (offset 1) page 3 reads
                            // entry 3. Page 0 with offset 0 gives -1, which is clamped to entry 0.
                            // An index past the end throws, the catch swallows it, and the events
                            // screen is not opened.
                            String[] yearMonthSurface = yearMonthList.get(Math.max(0, currentMonthIndex - 1 + strategyOffset)).split("_");
                            int year = Integer.valueOf(yearMonthSurface[0]);
                            // The stored month is 1-based and is passed on 0-based, so "_03_"
                            // becomes 2.
                            int month = Integer.valueOf(yearMonthSurface[1]) - 1;
                            goToEventsScreen(year, month, 1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        });
        getButtonEditPhoto().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        goToPhotoEditScreen();
                    }
                }).execute();
            }
        });
        getButtonPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToast(MonthEditActivity.this, "Not implemented yet!");
                hideAllDropDownView();
            }
        });
        getButtonCart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
        getButtonFont().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The font, background and layout panels are mutually exclusive. Opening one
                    // closes and deselects the other two, and a second tap closes it again.
                    getButtonFont().setSelected(!getButtonFont().isSelected());
                    Log.i(TAG, "onClick: getFontButton().isSelected(): " + getButtonFont().isSelected());
                    if (getButtonFont().isSelected()) {
                        // hide Layout
                        if (getButtonLayout().isSelected()) {
                            getLayoutChangingView().setVisibility(View.GONE);
                            getButtonLayout().setSelected(false);
                        }
                        // hide Background
                        if (getButtonBackground().isSelected()) {
                            getBackgroundChangingView().setVisibility(View.GONE);
                            getButtonBackground().setSelected(false);
                        }
                        getFontChangingView().setVisibility(View.VISIBLE);
                        // Returning true consumes every touch on the open panel, so touches do not
                        // reach the views beneath it.
                        getFontChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else {
                        getFontChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        getButtonBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // For template products with a ixritra, the text element is updated before
                    // the background panel is toggled. A failure there still lets the toggle run.
                    if (ProductUtils.isTemplates(product)) {
                        if (project.getIxritraId() != null) {
                            updateTextElement();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    getButtonBackground().setSelected(!getButtonBackground().isSelected());
                    Log.i(TAG, "onClick: getButtonBackground().isSelected(): " + getButtonBackground().isSelected());
                    if (getButtonBackground().isSelected()) {
                        // hide Layout
                        if (getButtonLayout().isSelected()) {
                            getLayoutChangingView().setVisibility(View.GONE);
                            getButtonLayout().setSelected(false);
                        }
                        // hide font
                        if (getButtonFont().isSelected()) {
                            getFontChangingView().setVisibility(View.GONE);
                            getButtonFont().setSelected(false);
                        }
                        getBackgroundChangingView().setVisibility(View.VISIBLE);
                        getBackgroundChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else {
                        getBackgroundChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        goToGalleryToAddPhotos();
                    }
                }).execute();
            }
        });
        try {
            // The engine is given the queried book even when it is null, so it never keeps a book
            // from an earlier screen.
            ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                yearMonthList.clear();
                if (templateResponse != null) {
                    if (templateResponse.getMetadata() != null && templateResponse.getMetadata().getYears() != null) {
                        for (Year year :
                                templateResponse.getMetadata().getYears()) {
                            Log.i(TAG, "ArrangeCalAdapter: year.getMonths().size(): " + year.getMonths().size());
                            // This is the running total of months across all years in the
                            // template.
                            numOfMonth += year.getMonths().size();
                            for (Month month :
                                    year.getMonths()) {
                                // Month and surface are padded to two digits, so month 3, surface
                                // 12 gives "_03_12". The "_" separator is what the split at the
                                // events button relies on. A surface of 100 or more would give
                                // three digits.
                                String insertMonth = month.getMonth() < 10 ? ("0" + month.getMonth()) : ("" + month.getMonth());
                                String insertSurface = month.getSurface() < 10 ? ("0" + month.getSurface()) : ("" + month.getSurface());
                                yearMonthList.add(year.getYear() + "_" +
                                        insertMonth + "_" + insertSurface);
                                Log.i(TAG, "ArrangeCalAdapter: ADD month to list: " + year.getYear() + "_" +
                                        insertMonth + "_" + insertSurface);
                            }
                        }
                        // The list is replaced by its sorted form, and that order is what page
                        // indexes are mapped against when opening the events screen.
                        yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                    }
                }
                // 0: cover is part of the calendar template, 1: cover is not part of it
                strategyOffset = ProductUtils.isCalendarCover(this, templateResponse) ? 0 : 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The preview button stays hidden until the overlay or preview handling below decides
        // whether a full preview exists.
        getButtonPreview().setVisibility(View.GONE);
        try {
            // For any other value neither download runs, so the preview button stays hidden as set
            // just above.
            if (product.getMop() == 1) {
                // Product type 1 => 2D preview
                downloadOverlays();
            } else if (product.getMop() == 2) {
                downloadOverlaysV2();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (getIntent() != null) {
            // Both indexes come from the same "current_item" extra, and negative values are
            // clamped to 0. With no intent they keep their default of 0.
            currentMonthIndex = Math.max(0, getIntent().getIntExtra("current_item", 0));
            userSelectedIndex = Math.max(0, getIntent().getIntExtra("current_item", 0));
        }
        getViewMainArea().requestLayout();
        // This setup is posted to a later main-thread message, after the layout requested above,
        // rather than run inline.
        getViewMainArea().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                        if (IxriTraUiEngine.getInstance().getIxriTra().getFont() == null) {
                            // A font is set only when the book has none, so an existing choice is
                            // never overwritten.
                            IxriTraUiEngine.getInstance().updateFont(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), new Font.AssetFont(""));
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    if (ixriTra != null) {
                        // The font map is built asynchronously. The adapter is refreshed only if
                        // it exists when the task finishes; initRecyclerView below creates it
                        // after the task is started.
                        new TemplateUtil.SetBookFontsMapTask(MonthEditActivity.this, ixriTra.getCoverTemplate(), new Runnable() {
                            @Override
                            public void run() {
                                if (monthEditAdapter != null) {
                                    monthEditAdapter.notifyDataSetChanged();
                                }
                            }
                        }).execute();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                initRecyclerView();
                initTabLayout();
                initColorPicker();
                updateFontsView();
                updateButtonStatus();
                try {
                    updateTemplateListView();
                    IxriTraUiEngine.getInstance().setTemplateSelectionColor(getResources().getColor(R.color.colorPrimaryCTA));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The layout button is wired and shown only when there is more than one template
                // to switch between. Otherwise its visibility is left as it is.
                if (Utils.getTemplates() != null) {
                    if (Utils.getTemplates().size() > 1) {
                        getButtonLayout().setVisibility(View.VISIBLE);
                        getButtonLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getButtonLayout().setSelected(!getButtonLayout().isSelected());
                                Log.i(TAG, "onClick: getButtonLayout().isSelected(): " + getButtonFont().isSelected());
                                if (getButtonLayout().isSelected()) {
                                    // hide font
                                    if (getButtonFont().isSelected()) {
                                        getFontChangingView().setVisibility(View.GONE);
                                        getButtonFont().setSelected(false);
                                    }
                                    // hide Background
                                    if (getButtonBackground().isSelected()) {
                                        getBackgroundChangingView().setVisibility(View.GONE);
                                        getButtonBackground().setSelected(false);
                                    }
                                    getLayoutChangingView().setVisibility(View.VISIBLE);
                                    getLayoutChangingView().setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            return true;
                                        }
                                    });
                                } else {
                                    getLayoutChangingView().setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                // init ZoomUtilsV26
                try {
                    // Pinch zoom covers the calendar edit area. A confirmed single tap closes any
                    // open panel, the same as tapping the root layout.
                    zoomState = ZoomUtilsV26.prepareZoom(MonthEditActivity.this, getViewCalendarEdit(), getRvMonth(), new ZoomUtilsV26.Callback() {
                        @Override
                        public void onZoomStart() {
                            onActionZoomStart();
                        }

                        @Override
                        public void onZoomEnd() {
                            onActionZoomEnd();
                        }

                        @Override
                        public void onZoomChanged(float zoomLevel) {
                        }

                        @Override
                        public void onScrollChanged(float distanceX, float distanceY) {
                        }

                        @Override
                        public void onSingleTapConfirmed() {
                            Log.i(TAG, "onSingleTapConfirmed: ");
                            try {
                                hideAllDropDownView();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, R.id.layout_calendar_edit, true, false, new int[]{R.id.frameEditSurface}, false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                startHelp();
            }
        });
        // setOnClickListener for root
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: RootLayout");
                try {
                    hideAllDropDownView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mop 1 path: it gathers every overlay asset for download. With no overlays or no assets it
     * sets up the 2D preview directly.
     */
    private void downloadOverlays() {
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlaysList = product.getOverlays();
        if (overlaysList != null) {
            // The map is keyed by asset source, so an asset shared by several overlays is queued
            // once. The value is the base URL with the source appended. An empty map skips the
            // download and goes straight to init2DPreview.
            Map<String, String> downloadMap = new HashMap<>();
            for (Overlay overlay :
                    overlaysList) {
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for (Asset asset :
                        overlay.getAssets()) {
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType()
                            + " source = " + asset.getSource());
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
     * Mop 2 path: it downloads the product's overlay previews when present, and otherwise sets up
     * the preview controls directly.
     */
    private void downloadOverlaysV2() {
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        } else {
            init2DPreviewV2();
        }
    }

    /**
     * It downloads the product's preview images and decides whether the preview button is shown,
     * then wires the preview close and next buttons.
     */
    private void init2DPreview() {
        Log.i(TAG, "init2DPreview+");
        List<Preview> previews = product.getPreview();
        if (previews != null) {
            new DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    // The preview button is shown only if at least one preview has type "full". A
                    // download error hides it.
                    boolean previewEnabled = false;
                    for (Preview preview :
                            previews) {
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
            }).execute();
        } else {
            // With no previews there is no download to wait for, so the progress dialog is hidden
            // here.
            hideProgressDialog();
        }
        // The close and next buttons are wired whether or not the preview download succeeds.
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });
        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                // Next from the 2D preview snapshots the preview frame, not the month list, before
                // checkout.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }

    private void init2DPreviewV2() {
        Log.i(TAG, "init2DPreviewV2+");
        // V2 hides the progress dialog immediately. If there are no overlay previews, the button
        // keeps the hidden state set in startUI.
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            if (overlaysPreviews.getPreview() != null) {
                getButtonPreview().setVisibility(View.VISIBLE);
            } else {
                getButtonPreview().setVisibility(View.GONE);
            }
        }
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });
        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }
}
