/*
 * Runs a photo book's cover screen on top of an activity: it looks up views through
 * IxriTraUiEngine's resource store, builds a CoverControlBuilder over a page view, and wires three
 * template lists (designs, colors, wraparound) whose clicks re-lay out the cover and reset page
 * backgrounds. onCreate wires the buttons and defines a deferred init that builds the builder and
 * the lists. That init runs at once if a book is loaded, or otherwise on the first UI-thread
 * update pass that sees one. onResume registers a collection-update callback that refreshes the
 * cover photo and the analysis progress bar, and onPause removes it. Photo picks go out through
 * the engine's Adapter and come back through onActivityResult, which writes the chosen path into
 * the cover.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.adapter.BaseAdapter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class IxriTraCoverView
{
    private static final String TAG = IxriTraCoverView.class.getCanonicalName();

    /**
     * Stays null until the deferred init in onCreate runs; updateIxriTraDetail and
     * updateIxriTraDetailForCallback treat null as "init still pending", and most public methods
     * skip their work while it is null.
     */
    private CoverControlBuilder coverControlBuilder;
    /**
     * Read by the init (as 3 or 2 for PageViewBuilder) and passed to every later layout call, so a
     * change after onCreate affects the next re-layout, not the page view count.
     */
    private boolean isDrawFrontAndBack;
    private AppCompatActivity activity;
    /**
     * Copied into the builder only during init; changing it afterwards has no effect on an
     * existing builder.
     */
    private boolean isFillBgColor = true;
    public float getPhotoElevation()
    {
        return photoElevation;
    }

    /**
     * Returns this so calls can be chained; the value reaches the builder only if it is set before
     * the deferred init runs.
     */
    public IxriTraCoverView setPhotoElevation(float photoElevation)
    {
        this.photoElevation = photoElevation;
        return this;
    }

    /**
     * Zero means the builder's own elevation is left untouched, because init applies this value
     * only when it is greater than 0.
     */
    private float photoElevation = 0;
    /**
     * List of design covers, built during init when the cover template RecyclerView exists, and
     * also the default target of baseAdapter.
     */
    private CoverTemplateListAdapter adapterCoverTemplate;
    /**
     * Built by createWraparoundCoversViewAdapter only when the resource store gives a nonzero
     * wraparound list id and the view is found.
     */
    private CoverTemplateListAdapterWraparound adapterWraparoundCoverTemplate;
    /**
     * Null unless the color template list exists; setCoverTemplate calls it when a COLOR cover at
     * position 0 is chosen.
     */
    private ColorPickerAdapterV2 colorPickerAdapter;
    /**
     * Whichever list setRecyclerViewAdapter last selected; refreshed after cover photo changes and
     * detail updates so the thumbnails follow the new photo.
     */
    private BaseAdapter baseAdapter;
    private ProgressBar progressBar;
    private TextView textViewProgress;
    /**
     * Cache of photo 0's path, compared on each collection callback so the cover photo is reset
     * only when that path changes; a null path keeps it null, so every callback refreshes again.
     */
    private String coverPhoto;
    /**
     * Like isFillBgColor, copied into the builder once during init.
     */
    private boolean isShuffle;
    /**
     * Holds the deferred init created in onCreate; the update passes run it only while
     * coverControlBuilder is still null, so it builds the builder at most once per onCreate.
     */
    private Runnable runnableInit;

    /**
     * Applied to the page view once during init; setting it later does not repaint an existing
     * page.
     */
    private int coverBackgroundColor = 0;
    /**
     * Analytics label set by setRecyclerViewAdapter ("color", "design" or "wrap");
     * actionChangeTemplate reads it to decide which cover_theme event to log.
     */
    private String currentSelectedTemplateType = "color";

    /**
     * Read live when a design item needs a download, but handed to adapterCoverTemplate only once
     * during init, so it must be set before onCreate for the adapter to receive it.
     */
    private OnClickTemplateItem onClickTemplateItem;
    /**
     * Chooses a 4-column grid or a horizontal row for both the design and wraparound lists;
     * refreshed from the resource store during init.
     */
    private boolean isGridCoverTemplateList;
    /**
     * When false, a click on position 0 is ignored while the current template has no resolvable
     * layout.
     */
    private boolean isHideDefaultCover;

    /**
     * Static, so every instance in the process shares one thread and handler; the first
     * constructor creates and starts them, and later instances reuse them.
     */
    private static HandlerThread handlerThreadTitleUpdate;
    private static Handler handlerTitleUpdate;

    /**
     * Only stores the activity and ensures the shared thread exists; no views are touched until
     * onCreate.
     */
    public IxriTraCoverView(AppCompatActivity activity)
    {
        this.activity = activity;

        // The null check makes creation happen once, because the fields are static and outlive
        // each instance.
        if (handlerThreadTitleUpdate == null)
        {
            handlerThreadTitleUpdate = new HandlerThread("TITLE_UPDATE");
            handlerThreadTitleUpdate.start();
            handlerTitleUpdate = new Handler(handlerThreadTitleUpdate.getLooper());
        }
    }

    public CoverTemplateListAdapter getAdapterCoverTemplate()
    {
        return adapterCoverTemplate;
    }

    /**
     * Must be called before onCreate, since the value is copied into the builder only at init.
     */
    public void setFillBgColor(boolean fillBgColor)
    {
        isFillBgColor = fillBgColor;
    }

    public void setShuffle(boolean shuffle)
    {
        isShuffle = shuffle;
    }

    public boolean isDrawFrontAndBack()
    {
        return isDrawFrontAndBack;
    }

    /**
     * Set before onCreate to change how many pages PageViewBuilder gets; later calls still change
     * every re-layout's front-and-back flag.
     */
    public void setDrawFrontAndBack(boolean drawFrontAndBack)
    {
        isDrawFrontAndBack = drawFrontAndBack;
    }

    public int getCoverBackgroundColor()
    {
        return coverBackgroundColor;
    }

    /**
     * Must be set before onCreate; init passes it to PageViewBuilder.setBackgroundColor and
     * nothing here reapplies it.
     */
    public void setCoverBackgroundColor(int coverBackgroundColor)
    {
        this.coverBackgroundColor = coverBackgroundColor;
    }

    /**
     * Call after the activity's content view is set, because every view lookup here goes through
     * activity.findViewById with ids from the engine's resource store; a missing view simply
     * leaves its feature unwired.
     */
    public void onCreate()
    {
        // May be null in layouts without a progress bar; updateProgress then does nothing.
        progressBar = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdProgressBarJobCoverScreen());
        if (progressBar != null)
        {
            // Setting any click listener makes the bar clickable, so taps on it are consumed
            // instead of reaching views behind it.
            progressBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });
        }

        // Logged so a layout without an edit-title button is easy to spot, since a null view just
        // leaves the feature unwired.
        View viewButtonEditTitle = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonEditTitle());
        Log.i(TAG, "onCreate: viewButtonEditTitle: " + viewButtonEditTitle);

        if (viewButtonEditTitle != null)
        {
            viewButtonEditTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (coverControlBuilder != null)
                    {
                        // Index 0 is treated as the title and index 1 as the subtitle, so at least
                        // two text views are required before focusing.
                        if (coverControlBuilder.getTextViewList() != null && coverControlBuilder.getTextViewList().size() >= 2)
                        {
                            Log.i(TAG, "onCreate: onClick: >> showKeyboardWithFocus");

                            // Saves the current title and subtitle text to the engine before the
                            // keyboard opens, so nothing typed earlier is lost when focus moves.
                            updateTitle();

                            //check TextView enabled
                            Log.v("CheckEnabled", coverControlBuilder.getTextViewList().get(0).isFocusable() + ":" + coverControlBuilder.getTextViewList().get(1).isFocusable());
                            Log.v("CheckEnabled2", coverControlBuilder.getTextViewList().get(0).isEnabled() + ":" + coverControlBuilder.getTextViewList().get(1).isEnabled());

                            // Both views must be AppCompatEditText; showKeyboardWithFocus casts
                            // them and swallows the exception otherwise.
                            showKeyboardWithFocus(activity, coverControlBuilder.getTextViewList().get(0), coverControlBuilder.getTextViewList().get(1));
                        }
                        else
                        {
                            Log.i(TAG, "onCreate: onClick: getTextViewList() is null!");
                        }
                    }
                    else
                    {
                        Log.i(TAG, "onCreate: onClick: coverControlBuilder is null!");
                    }
                }
            });
        }

        // Opens the picker for the currently selected cover photo slot, using the engine's stored
        // index.
        View viewOpenGallery = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonOpenGallery());
        Log.d(TAG, "onCreate: viewOpenGallery: " + viewOpenGallery);
        if (viewOpenGallery != null)
        {
            viewOpenGallery.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d(TAG, "onClick: ");
                    // A WRAPPED cover gets REQUEST_CODE_REPLACE_WRAP, so onActivityResult can run
                    // the landscape check; every other type gets REQUEST_CODE_REPLACE_COVER.
                    if (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED)
                    {
                        selectGalleryPhotos(IxriTraUiEngine.getInstance().getIxriTra(), IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                    }
                    else
                    {
                        selectGalleryPhotos(IxriTraUiEngine.getInstance().getIxriTra(), IxriTraUiEngine.REQUEST_CODE_REPLACE_COVER, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                    }
                }
            });
        }

        // May be null; updateProgress then only moves the bar and skips the label.
        textViewProgress = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextProgress());

        // This deferred init builds coverControlBuilder and the template lists. Every caller here
        // runs it only after getIxriTra() has returned non-null, and a null coverControlBuilder
        // means it has not run yet. updateIxriTraDetail and updateIxriTraDetailForCallback
        // rely on that to run it later, once the book loads.
        runnableInit = new Runnable()
        {
            @Override
            public void run()
            {
                // The cover host is looked up by id first, and the resource store's page spread is
                // used only when no such view is in the activity.
                ConstraintLayout layoutEditDialog = ((ConstraintLayout) activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageIxriTraCover()));

                Log.i(TAG, "onCreate: pageSpread: " + layoutEditDialog);

                if ((layoutEditDialog == null) && (IxriTraUiEngine.getInstance().getResourceStore().getPageSpread() != null))
                {
                    layoutEditDialog = IxriTraUiEngine.getInstance().getResourceStore().getPageSpread();
                }

                // Passes 3 when front and back are both drawn and 2 otherwise, so
                // isDrawFrontAndBack must already be set.
                PageViewBuilder pageView = new PageViewBuilder(layoutEditDialog, isDrawFrontAndBack ? 3 : 2);

                try
                {
                    // Wrapped so a failing background call does not stop the rest of init.
                    pageView.setBackgroundColor(coverBackgroundColor);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // Both flags are read here, before any list is built, because
                // createWraparoundCoversViewAdapter and the design click handler rely on them.
                isGridCoverTemplateList = IxriTraUiEngine.getInstance().getResourceStore().isGridCoverTemplateList();
                isHideDefaultCover = IxriTraUiEngine.getInstance().getResourceStore().isHideDefaultCover();

                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                // ixriTra is dereferenced before the null check further down. That works only
                // because runnableInit is run solely when a photo book is present.
                coverControlBuilder = new CoverControlBuilder(ixriTra.getIxriTraParameters().getCoverAspectRatio(), pageView);

                try
                {
                    // A value of 0 or less leaves the builder's elevation alone.
                    if (photoElevation > 0)
                    {
                        coverControlBuilder.setPhotoElevation(photoElevation);
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // The builder starts with editing off; only the layout-type branches below turn on
                // photo selection and hint text.
                coverControlBuilder.setEnableEdit(false);
                coverControlBuilder.setShuffle(isShuffle);
                coverControlBuilder.setFillBgColor(isFillBgColor);

                // DALRIDEX and PRINTO show hint text, allow cover photo selection and add a
                // shadow.
                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                        IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                {
                    coverControlBuilder.setShowHintText(true);
                    coverControlBuilder.setEnableSelectCoverPhoto(true);
                    // Converts 4 dp into pixels with the display density, so a density of 2.0
                    // gives a shadow radius of 8 px and 3.0 gives 12 px.
                    int shadowRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, layoutEditDialog.getContext().getResources().getDisplayMetrics());
                    coverControlBuilder.setShadow(shadowRadius);

                    try
                    {
                        // Only a book whose product id equals this literal gets the extra top
                        // margin of 0.020; the null checks keep other books on the default.
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getProductId() != null
                                && IxriTraUiEngine.getInstance().getIxriTra().getProductId().equals("PAP_348"))
                        {
                            coverControlBuilder.setCoverExtraTopMargin(0.020F);
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }

                // DBOOK enables photo selection but gets neither hint text nor the shadow.
                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DBOOK)
                {
                    coverControlBuilder.setEnableSelectCoverPhoto(true);
                }

                if (ixriTra != null)
                {
                    Log.i(TAG, "run: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    Log.i(TAG, "run: isDrawFrontAndBack: " + isDrawFrontAndBack);

                    // layout builds the template's controls and setValues then fills them from the
                    // book, so layout must come first.
                    coverControlBuilder.layout(activity, true, isDrawFrontAndBack, ixriTra.getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());
                    coverControlBuilder.setValues(activity, ixriTra);
                }

                // Handles a tap on a cover photo slot, where position is the slot index passed on
                // to getCoverPage and getBookCoverPhoto.
                coverControlBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        Log.i(TAG, "onItemClick: " + position + " " + IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter());
                        try
                        {
                            // With a cover photo edit adapter, a slot that already has a file
                            // opens the editor; an empty slot, or no edit adapter at all, opens
                            // the single-photo picker.
                            if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null)
                            {
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                                CollectionMediaDescriptorDatabase.Page page = IxriTraUiEngine.getInstance().getCoverPage(activity, ixriTra, position);

                                // A page with a file path goes to onClickPhoto; a missing page or
                                // a null path falls through to the picker.
                                if (page != null && page.getFilePath() != null)
                                {
                                    IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onClickPhoto();
                                }
                                else
                                {
                                    Log.i(TAG, "onClick: " + ixriTra);
                                    Log.i(TAG, "onItemClick: " + ixriTra);
                                    if (ixriTra != null)
                                    {
                                        IxriTraUiEngine.Adapter adapter = IxriTraUiEngine.getInstance().getAdapter();
                                        Log.i(TAG, "onItemClick: " + adapter);
                                        if (adapter != null)
                                        {
                                            CollectionMediaDescriptorDatabase.IxriTra ixriTra1 = IxriTraUiEngine.getInstance().getIxriTra();
                                            Log.i(TAG, "onItemClick: " + ixriTra1);
                                            if (ixriTra1 != null)
                                            {
                                                // The slot index is stored before the picker starts,
                                                // because onActivityResult reads it back to know
                                                // which photo to replace.
                                                IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(position);
                                                adapter.startPickerBySingle(activity, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS, 1, 1, ixriTra1.getBookCoverPhoto(activity, position));
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Same picker flow as the empty-slot case above, used when no edit
                                // adapter is registered.
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                                Log.i(TAG, "onClick: " + ixriTra);
                                Log.i(TAG, "onItemClick: " + ixriTra);
                                if (ixriTra != null)
                                {
                                    IxriTraUiEngine.Adapter adapter = IxriTraUiEngine.getInstance().getAdapter();
                                    Log.i(TAG, "onItemClick: " + adapter);
                                    if (adapter != null)
                                    {
                                        CollectionMediaDescriptorDatabase.IxriTra ixriTra1 = IxriTraUiEngine.getInstance().getIxriTra();
                                        Log.i(TAG, "onItemClick: " + ixriTra1);
                                        if (ixriTra1 != null)
                                        {
                                            IxriTraUiEngine.getInstance().setSelectedCoverPhotoIndex(position);
                                            adapter.startPickerBySingle(activity, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS, 1, 1, ixriTra1.getBookCoverPhoto(activity, position));
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                });

                // A missing list view skips the design list entirely; the color and wraparound
                // lists are still built below.
                RecyclerView recyclerViewCoverTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewCoverTemplateList());

                isGridCoverTemplateList = IxriTraUiEngine.getInstance().getResourceStore().isGridCoverTemplateList();

                if (recyclerViewCoverTemplateList != null)
                {
                    // Grid mode uses 4 columns; otherwise the list scrolls horizontally in one
                    // row.
                    if (isGridCoverTemplateList)
                    {
                        recyclerViewCoverTemplateList.setLayoutManager(new GridLayoutManager(activity, 4));
                    }
                    else
                    {
                        recyclerViewCoverTemplateList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                    }

                    // baseAdapter is pointed at this adapter once the list is attached, so detail
                    // refreshes redraw its thumbnails.
                    adapterCoverTemplate = new CoverTemplateListAdapter(activity);
                    adapterCoverTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // A failed lookup leaves oldCoverLayout null, which the position 0
                            // rule below depends on.
                            CoverLayoutEngine.CoverLayout oldCoverLayout = null;
                            try
                            {
                                oldCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            }
                            catch (Throwable t)
                            {
                                t.printStackTrace();
                            }

                            CoverLayoutEngine.CoverLayout coverLayout = adapterCoverTemplate.get(position);

                            Log.i(TAG, "onItemClick: position: " + position + ", oldCoverLayout: " + oldCoverLayout + ", coverLayout: " + coverLayout);

                            // Compares references, so clicking the layout already in use does
                            // nothing.
                            if (coverLayout != oldCoverLayout)
                            {
                                try
                                {
                                    // With the default cover visible, position 0 is ignored while
                                    // the current layout is unknown.
                                    if (isHideDefaultCover == false && (oldCoverLayout == null) && position == 0)
                                    {
                                        return;
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                // Saves the title before the template changes, because the
                                // re-layout rebuilds the text views.
                                updateTitle();

                                // The new name is handed to the engine before the download check,
                                // so a pending download already has the template set;
                                // onErrorDownload puts back the old name on NO_INTERNET.
                                IxriTraUiEngine.getInstance().updateCoverTemplate(activity, coverLayout.getName());

                                // Templates on the downloads list are applied only after their
                                // download finishes.
                                if (isCoverInDownloadsList(coverLayout.getName()))
                                {
                                    if (getOnClickTemplateItem() != null)
                                    {
                                        Log.i(TAG, "onItemClick: onClickDownloadTemplate >> ");

                                        // Captured for onErrorDownload, which needs the layout
                                        // that was active before this click.
                                        final CoverLayoutEngine.CoverLayout finalOldCoverLayout = oldCoverLayout;
                                        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter()
                                        {
                                            @Override
                                            public void onStartedDownload(String templateId)
                                            {
                                                // Download callbacks may arrive on another thread,
                                                // so each one hops to the UI thread before logging
                                                // or touching the list.
                                                activity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateId);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFinishedDownload(String templateId)
                                            {
                                                activity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateId);

                                                            // Compares the downloaded id against the book's
                                                            // template at finish time, since the user may have
                                                            // picked another design meanwhile.
                                                            CoverLayoutEngine.CoverLayout currentCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                                                            CoverLayoutEngine.CoverLayout downloadedCoverLayout = CoverControlBuilder.getCoverLayout(activity, templateId);

                                                            // Clearing the flag lets the adapter draw this item
                                                            // as ready.
                                                            downloadedCoverLayout.setNeedToDownload(false);

                                                            // If the downloaded template is still the chosen
                                                            // one, it is applied now with the layout and
                                                            // position captured at click time.
                                                            if (currentCoverLayout.getName().equals(templateId))
                                                            {
                                                                actionChangeTemplate(coverLayout, recyclerViewCoverTemplateList, position);
                                                            }
                                                            else
                                                            {
                                                                // Otherwise only matching rows are refreshed; the
                                                                // map's value order is used as the adapter position,
                                                                // so both must list layouts in the same order.
                                                                Map<String, CoverLayoutEngine.CoverLayout> collectionList = CoverLayoutEngine.getCoverList();
                                                                for (int i = 0; i < collectionList.size(); i++)
                                                                {
                                                                    if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(downloadedCoverLayout.getGpsId()))
                                                                    {
                                                                        adapterCoverTemplate.notifyItemChanged(i);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        catch (Throwable t)
                                                        {
                                                            t.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onProgressDownload(String templateId, int progress)
                                            {
                                                activity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateId + ", progress: " + progress);

                                                            // Stores the new progress on the layout, then
                                                            // redraws every row whose gpsId contains the
                                                            // downloaded one.
                                                            CoverLayoutEngine.CoverLayout downloadedCoverLayout = CoverControlBuilder.getCoverLayout(activity, templateId);
                                                            downloadedCoverLayout.setDownloadProgress(progress);

                                                            Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList();
                                                            for (int i = 0; i < coverList.size(); i++)
                                                            {
                                                                if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(downloadedCoverLayout.getGpsId()))
                                                                {
                                                                    adapterCoverTemplate.notifyItemChanged(i);
                                                                }
                                                            }
                                                        }
                                                        catch (Throwable t)
                                                        {
                                                            t.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onErrorDownload(String templateId, int errorCode)
                                            {
                                                activity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try
                                                        {
                                                            Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateId);

                                                            // Only NO_INTERNET restores the previous template;
                                                            // other error codes keep the new name but mark it as
                                                            // needing download again.
                                                            if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal())
                                                            {
                                                                IxriTraUiEngine.getInstance().updateCoverTemplate(activity, finalOldCoverLayout.getName());
                                                            }

                                                            CoverLayoutEngine.CoverLayout downloadedCoverLayout = CoverControlBuilder.getCoverLayout(activity, templateId);
                                                            // Resetting the flag and progress to 0 makes the
                                                            // item show as downloadable again.
                                                            downloadedCoverLayout.setNeedToDownload(true);
                                                            downloadedCoverLayout.setDownloadProgress(0);

                                                            Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList();
                                                            for (int i = 0; i < coverList.size(); i++)
                                                            {
                                                                if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(downloadedCoverLayout.getGpsId()))
                                                                {
                                                                    adapterCoverTemplate.notifyItemChanged(i);
                                                                }
                                                            }
                                                        }
                                                        catch (Throwable t)
                                                        {
                                                            t.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                        // Starts the download through the listener and returns, so
                                        // actionChangeTemplate runs later from onFinishedDownload
                                        // rather than here.
                                        getOnClickTemplateItem().onClickDownloadTemplate(coverLayout);

                                        return;
                                    }
                                    else
                                    {
                                        // Without a listener the template cannot be downloaded
                                        // here, and control falls through to apply it at once.
                                        Log.i(TAG, "onItemClick: onClickDownloadTemplate is null!");
                                    }
                                }

                                // Reached for templates that need no download, or when no download
                                // listener is set.
                                actionChangeTemplate(coverLayout, recyclerViewCoverTemplateList, position);
                            }
                        }
                    });

                    // The listener present at this moment is the one the adapter keeps; a later
                    // setOnClickTemplateItem does not reach it.
                    adapterCoverTemplate.setOnClickTemplateItem(onClickTemplateItem);

                    recyclerViewCoverTemplateList.setAdapter(adapterCoverTemplate);

                    // Design templates are the default list refreshed by notifyDataSetChanged
                    // until setRecyclerViewAdapter picks another.
                    baseAdapter = adapterCoverTemplate;
                }

                // The color and wraparound lists are built even when the design list view is
                // missing, each guarded by its own resource id check.
                createColorTemplateAdapter();

                createWraparoundCoversViewAdapter();
            }
        };

        // When the book is already loaded, init runs synchronously. Otherwise one of the
        // updateIxriTraDetail calls runs it on the first pass that sees a book.
        if (IxriTraUiEngine.getInstance().getIxriTra() != null)
        {
            runnableInit.run();
        }

        // Posted to the UI thread, so it runs after onCreate returns: it either runs init (if the
        // book appeared meanwhile) or re-lays out the cover again.
        updateIxriTraDetail();
        // Shows the current analysis progress right away instead of waiting for the first
        // collection callback.
        updateProgress();
    }

    /**
     * Applies a template by name, re-lays out the cover, highlights position in the list that
     * matches coverType, and resets page backgrounds; coverControlBuilder must already be built.
     */
    public void setCoverTemplate(CoverLayoutEngine.COVER_TYPE coverType, String oldCoverTemplate, String coverTemplate, int position)
    {
        Log.i(TAG, "setCoverTemplate: current: " + oldCoverTemplate + " new: " + coverTemplate);

        // Same name means nothing changes, so no title save, layout or background reset happens.
        if (oldCoverTemplate.equals(coverTemplate))
        {
            return;
        }

        // Title text is saved first because the following layout call rebuilds the title views.
        updateTitle();

        IxriTraUiEngine.getInstance().updateCoverTemplate(activity, coverTemplate);

        coverControlBuilder.layout(activity, true, isDrawFrontAndBack, coverTemplate, IxriTraUiEngine.getInstance().getIxriTra());

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        coverControlBuilder.setValues(activity, ixriTra);

        RecyclerView recyclerViewCoverTemplateList = null;

        // COLOR uses the color list when its id is nonzero, otherwise the design list; TEMPLATE
        // uses the design list; WRAPPED uses the wraparound list; any other type highlights
        // nothing.
        if ((coverType == CoverLayoutEngine.COVER_TYPE.COLOR || coverType == CoverLayoutEngine.COVER_TYPE.TEMPLATE))
        {
            Log.i(TAG, "setCoverTemplate: IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList(): " + IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList());

            if ((coverType == CoverLayoutEngine.COVER_TYPE.COLOR) && (IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList() != 0))
            {
                recyclerViewCoverTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList());
            }
            else
            {
                recyclerViewCoverTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewCoverTemplateList());
            }
        }
        else if (coverType == CoverLayoutEngine.COVER_TYPE.WRAPPED)
        {
            recyclerViewCoverTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewWraparoundCoverTemplateList());
        }

        // Highlighting differs by layout type: DALRIDEX and PRINTO toggle a selection frame, SARAH
        // and the rest recolor a background.
        if (recyclerViewCoverTemplateList != null)
        {
            try
            {
                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                        IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                {
                    // findViewHolderForAdapterPosition returns null for rows not currently laid
                    // out, so only visible rows are reset and an off-screen selected row keeps its
                    // old look.
                    for (int i = 0; i < recyclerViewCoverTemplateList.getAdapter().getItemCount(); i++)
                    {
                        if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                        {
                            recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmTemplateSelection).setVisibility(View.GONE);
                        }
                    }
                    if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                    {
                        recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmTemplateSelection).setVisibility(View.VISIBLE);
                    }
                }
                else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH)
                {
                    // SARAH resets visible rows to colorIron and marks the selected one with
                    // colorC01.
                    for (int i = 0; i < recyclerViewCoverTemplateList.getAdapter().getItemCount(); i++)
                    {
                        if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                        {
                            recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                        }
                    }
                    if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                    {
                        recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorC01));
                    }
                }
                else
                {
                    // Other layout types use colorIron for unselected rows and colorBondiBlue for
                    // the selected one.
                    for (int i = 0; i < recyclerViewCoverTemplateList.getAdapter().getItemCount(); i++)
                    {
                        if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                        {
                            recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                        }
                    }
                    if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                    {
                        recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorBondiBlue));
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        try
        {
            // TEMPLATE, DOWNLOAD, TEMPLATE_WITH_DOWNLOAD and WRAPPED covers reset every page to
            // the default background; any other type sets all pages to white.
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
            {
                if ((CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.TEMPLATE)
                        || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD)
                        || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.TEMPLATE_WITH_DOWNLOAD)
                        || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED))
                {
                    IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColorDefault(activity);
                }
                else
                {
                    IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColor(activity, Color.parseColor("#FFFFFF"), "color");
                }

                // The edit status is marked saved after the background reset, for DALRIDEX and
                // PRINTO only.
                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(activity, "changeCoverTemplate");
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            // Position 0 of a COLOR cover syncs the color picker to the layout's COVER-target
            // color element; a layout with several such elements ends on the last one.
            if (IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList() != 0 && (coverType == CoverLayoutEngine.COVER_TYPE.COLOR) && (position == 0))
            {
                CoverLayoutEngine.CoverLayout currentCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                for (CoverLayoutEngine.Element element : currentCoverLayout.getElementList())
                {
                    if (element instanceof CoverLayoutEngine.Color)
                    {
                        CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                        if (color.getTarget() == CoverLayoutEngine.Color.Type.COVER)
                        {
                            colorPickerAdapter.setSelectedIndexByColor(color.getColor());
                            Log.i(TAG, "setCoverTemplate: color.getColor(): " + color.getColor());
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Opens the engine's single-photo picker for one slot, preloading the slot's current photo; a
     * null book or no adapter does nothing.
     */
    public void selectGalleryPhotos(CollectionMediaDescriptorDatabase.IxriTra currentIxriTra, int requestCode, int photoIndex)
    {
        Log.d(TAG, "selectGalleryPhotos: " + requestCode + " " + photoIndex);
        Log.d(TAG, "selectGalleryPhotos: " + currentIxriTra);
        if (currentIxriTra != null)
        {
            IxriTraUiEngine.Adapter adapter = IxriTraUiEngine.getInstance().getAdapter();
            Log.d(TAG, "selectGalleryPhotos: " + adapter);
            if (adapter != null)
            {
                // When photo selection is hidden, the request code is forced to
                // REQUEST_CODE_REPLACE_COVER, which also skips the wraparound landscape check in
                // onActivityResult.
                if (IxriTraUiEngine.getInstance().getResourceStore().isHidePhotoSelection())
                {
                    adapter.startPickerBySingle(activity, IxriTraUiEngine.REQUEST_CODE_REPLACE_COVER, 1, 1, currentIxriTra.getBookCoverPhoto(activity, photoIndex));
                }
                else
                {
                    adapter.startPickerBySingle(activity, requestCode, 1, 1, currentIxriTra.getBookCoverPhoto(activity, photoIndex));
                }
            }
        }
    }

    /**
     * Writes the path into the given slot through the engine, then redraws the active template
     * list so its thumbnails show the new photo.
     */
    private void updateCoverImage(CollectionMediaDescriptorDatabase.IxriTra currentIxriTra, String coverPhoto, int photoIndex)
    {
        IxriTraUiEngine.getInstance().updateCoverImage(activity, currentIxriTra, coverPhoto, photoIndex);

        if (baseAdapter != null)
        {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles picker results whatever the resultCode; nothing happens when the engine has no
     * adapter or the intent is null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        IxriTraUiEngine.Adapter adapter = IxriTraUiEngine.getInstance().getAdapter();
        if (adapter != null && data != null)
        {
            // Later sources override earlier ones: the adapter's path list, then a non-empty
            // "photos" extra, then a "cover_photo" extra.
            String[] result = adapter.getPathList(data);

            try
            {
                // An empty or missing list keeps the adapter's paths.
                ArrayList<String> photoList = data.getStringArrayListExtra("photos");
                if (photoList != null && photoList.size() > 0)
                {
                    result = new String[photoList.size()];
                    for (int i = 0; i < photoList.size(); i++)
                    {
                        result[i] = photoList.get(i);
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            try
            {
                // A single cover_photo value wins over everything else and becomes the only
                // result.
                String coverPhoto = data.getStringExtra("cover_photo");
                Log.i(TAG, "onActivityResult: coverPhoto = " + coverPhoto);

                if (coverPhoto != null)
                {
                    result = new String[]{coverPhoto};
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            // Only result[0] is used, and it goes to the slot stored in
            // getSelectedCoverPhotoIndex.
            if (result != null && result.length > 0)
            {
                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                        IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                {
                    // For a wraparound replacement the image size is read first, since portrait
                    // images are refused.
                    if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP)
                    {
                        RectF sizeBitmap = MediaUtils.decodeImageFileForSize(activity, result[0]);
                        // A 1200 by 1600 image (width less than height) opens the notice dialog
                        // instead; a square or landscape image, or a null size, is applied.
                        if (sizeBitmap != null && sizeBitmap.width() < sizeBitmap.height())
                        {
                            showNoticeDialogForPortraitImage(requestCode, IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                        }
                        else
                        {
                            updateCoverImage(ixriTra, result[0], IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                            updateIxriTraDetail();
                        }
                    }
                    else
                    {
                        updateCoverImage(ixriTra, result[0], IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                        updateIxriTraDetail();
                    }
                }
                else
                {
                    // Other layout types update the image but skip the full re-layout that
                    // DALRIDEX and PRINTO get.
                    updateCoverImage(ixriTra, result[0], IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex());
                }
            }

            try
            {
                Log.i(TAG, "onActivityResult: requestCode: " + requestCode);
                // For DALRIDEX and PRINTO, selection is cleared after a wraparound replacement or
                // after adding a photo to slot 1.
                if ((IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                        IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                        && ((IxriTraUiEngine.getInstance().getSelectedCoverPhotoIndex() == 1 && requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) || requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_WRAP))
                {
                    coverControlBuilder.unSelectAllCoverPhotos();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

        }
    }

    /**
     * Shows an in-layout notice for a portrait image, offering cancel or another pick with the
     * same request code and slot; it needs all three views.
     */
    public void showNoticeDialogForPortraitImage(int requestCodeForNotification, int indexId)
    {
        Log.d(TAG, "showNoticeDialogForPortraitImage: " + requestCodeForNotification + " " + indexId);
        View layoutNoticeDialog = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdLayoutNoticeDialog());
        View textNoticeDialogCancel = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextNoticeDialogCancel());
        View textNoticeDialogSelectPhotos = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextNoticeDialogSelectPhotos());

        // Wires and shows the dialog only while it is GONE, so repeated calls while it is open
        // change nothing.
        if (layoutNoticeDialog != null && textNoticeDialogCancel != null && textNoticeDialogSelectPhotos != null && layoutNoticeDialog.getVisibility() == View.GONE)
        {
            layoutNoticeDialog.setVisibility(View.VISIBLE);

            // Returning true consumes every touch on the overlay, so views underneath cannot be
            // tapped while it is shown.
            layoutNoticeDialog.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            textNoticeDialogCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    layoutNoticeDialog.setVisibility(View.GONE);
                }
            });

            // Choosing to pick again hides the notice, clears photo selection and reopens the
            // picker for the same slot.
            textNoticeDialogSelectPhotos.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    layoutNoticeDialog.setVisibility(View.GONE);
                    if (coverControlBuilder != null)
                    {
                        coverControlBuilder.unSelectAllCoverPhotos();
                    }
                    selectGalleryPhotos(IxriTraUiEngine.getInstance().getIxriTra(), requestCodeForNotification, indexId);
                }
            });
        }
    }

    /**
     * Posts one pass to the UI thread: it runs init if the book is loaded but the builder is not
     * built yet, re-lays out and refills the cover if both exist, and only logs otherwise.
     */
    private void updateIxriTraDetail()
    {
        Log.d(TAG, "updateIxriTraDetail: ");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                // The runnableInit check guards against a call before onCreate has defined it.
                if ((ixriTra != null) && (coverControlBuilder == null) && runnableInit != null)
                {
                    runnableInit.run();
                }
                else if ((ixriTra != null) & (coverControlBuilder != null))
                {
                    // A full re-layout from the book's current template, followed by setValues to
                    // refill text and photos.
                    coverControlBuilder.layout(activity, true, isDrawFrontAndBack, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());
                    coverControlBuilder.setValues(activity, IxriTraUiEngine.getInstance().getIxriTra());

                    if (baseAdapter != null)
                    {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Log.i(TAG, "run: ixriTra is not ready!");
                }
            }
        });
    }

    /**
     * Unlike updateIxriTraDetail, this does not lay the cover out again. It refreshes the cover
     * photo only when photo 0 differs from the one cached in coverPhoto.
     */
    private void updateIxriTraDetailForCallback()
    {
        Log.d(TAG, "updateIxriTraDetailForCallback: ");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                if ((ixriTra != null) && (coverControlBuilder == null) && runnableInit != null)
                {
                    runnableInit.run();
                }
                else if ((ixriTra != null) & (coverControlBuilder != null))
                {
                    // The first callback after init always refreshes and caches photo 0; later
                    // callbacks refresh only when that path changes.
                    if (coverPhoto == null)
                    {
                        if (baseAdapter != null)
                        {
                            baseAdapter.notifyDataSetChanged();
                        }
                        coverPhoto = ixriTra.getBookCoverPhoto(activity, 0);

                        coverControlBuilder.setBookCoverPhoto(activity, ixriTra);
                    }
                    else if (coverPhoto != null)
                    {
                        if (coverPhoto.equals(ixriTra.getBookCoverPhoto(activity, 0)) == false)
                        {
                            if (baseAdapter != null)
                            {
                                baseAdapter.notifyDataSetChanged();
                            }
                            coverPhoto = ixriTra.getBookCoverPhoto(activity, 0);

                            coverControlBuilder.setBookCoverPhoto(activity, ixriTra);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the collection's analysis progress on the UI thread, shows or hides the bar and label,
     * and maps the value per layout type.
     */
    private void updateProgress()
    {
        Log.i(TAG, "updateProgress: ");
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
                if (progressBar != null && collectionWithIxriTra != null)
                {
                    // A null progress counts as 0 and skips the onAnalysisUpdate callback.
                    Double currentProgress = collectionWithIxriTra.getCurrentProgress();
                    Log.i(TAG, "updateProgress: currentProgress = " + currentProgress);

                    int progress = 0;
                    if (currentProgress != null)
                    {
                        progress = currentProgress.intValue();
                    }
                    Log.i(TAG, "updateProgress: progress = " + progress);

                    // Exactly 100 hides both views and reports completion; any other value,
                    // including above 100, keeps them visible.
                    if (progress == 100)
                    {
                        progressBar.setVisibility(View.GONE);
                        if (textViewProgress != null)
                        {
                            textViewProgress.setVisibility(View.GONE);
                        }
                        if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null)
                        {
                            IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onAnalysisComplete();
                        }
                    }
                    else
                    {
                        try
                        {
                            if (IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter() != null && currentProgress != null)
                            {
                                IxriTraUiEngine.getInstance().getCoverPhotoEditAdapter().onAnalysisUpdate(currentProgress.intValue());
                            }
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        if (textViewProgress != null)
                        {
                            textViewProgress.setVisibility(View.VISIBLE);
                        }
                        {
                            // SARAH maps the raw value onto the bar in bands that match its text
                            // labels below.
                            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH)
                            {
                                if (progress < 6)
                                {
                                    // Raw 0 to 5 scales by 4, so 5 gives 20.
                                    progressBar.setProgress((int) ((float) progress * 4.0f));
                                }
                                else if (progress < 12)
                                {
                                    // Raw 6 to 11 starts at 20, so 6 gives 23 and 11 gives 39.
                                    progressBar.setProgress((int) ((progress - 5) * 3.3333333f + 20.0f));
                                }
                                else if (progress < 18)
                                {
                                    progressBar.setProgress((int) ((progress - 11) * 3.3333333f + 40.0f));
                                }
                                else if (progress < 25)
                                {
                                    // Raw 18 to 24 starts at 60, so 24 gives 83.
                                    progressBar.setProgress((int) ((progress - 17) * 3.3333333f + 60.0f));
                                }
                                else
                                {
                                    // From raw 25 the rest is compressed, so 25 gives 80 and 99
                                    // gives 99.
                                    progressBar.setProgress((int) ((progress - 24) * 0.2631579f + 80.0f));
                                }
                            }
                            else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                            {
                                // Rescales so raw 70 fills 99, e.g. 35 becomes 49; above 70 the
                                // value exceeds 99, e.g. 80 becomes 113.
                                progress = (int) ((float) (progress * 99) / (70));
                                progressBar.setProgress(progress);
                            }
                            else
                            {
                                progressBar.setProgress(progress);
                            }
                        }
                    }

                    // For DALRIDEX and PRINTO the label uses the rescaled value, so raw 35 (now
                    // 49) falls in the dark-shots band.
                    if (textViewProgress != null)
                    {
                        // SARAH's Japanese labels use the same band edges as its bar mapping:
                        // below 6, 12, 18, 25, then the last label.
                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH)
                        {
                            if (progress < 6)
                            {
                                textViewProgress.setText("ベストショットを選定中...");
                            }
                            else
                            {
                                if (progress < 12)
                                {
                                    textViewProgress.setText("類似写真を除去中...");
                                }
                                else if (progress < 18)
                                {
                                    textViewProgress.setText("暗い写真を除去中...");
                                }
                                else if (progress < 25)
                                {
                                    textViewProgress.setText("ブレボケ写真を除去中...");
                                }
                                else
                                {
                                    textViewProgress.setText("写真をレイアウト中...");
                                }
                            }
                        }
                        else
                        {
                            // Other layout types switch label every 12 points from 10, e.g. 40
                            // shows the duplicates text and anything from 70 shows the final text.
                            if (progress < 10)
                            {
                                textViewProgress.setText(R.string.txt_analysing_photos___);
                            }
                            else if (progress < 22)
                            {
                                textViewProgress.setText(R.string.txt_finding_faces___);
                            }
                            else if (progress < 34)
                            {
                                textViewProgress.setText(R.string.txt_removing_documents___);
                            }
                            else if (progress < 46)
                            {
                                textViewProgress.setText(R.string.txt_removing_duplicates___);
                            }
                            else if (progress < 58)
                            {
                                textViewProgress.setText(R.string.txt_removing_dark_shots___);
                            }
                            else if (progress < 70)
                            {
                                textViewProgress.setText(R.string.txt_removing_blur_shots___);
                            }
                            else
                            {
                                textViewProgress.setText(R.string.txt_putting_ixritra_together___);
                            }
                        }
                    }
                }
            }
        };

        // Every UI change runs on the main thread, since callers such as the collection callback
        // may be on another thread.
        activity.runOnUiThread(runnable);
    }

    /**
     * Registers a collection callback and refreshes once, since updates may have arrived while the
     * screen was paused.
     */
    public void onResume()
    {
        Log.i(TAG, "onResume: ++");
        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback()
        {
            @Override
            public void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra)
            {
                // The callback logs its thread; both update methods post to the UI thread, so it
                // may arrive on any thread.
                Log.d(TAG, "onResume: onCollectionUpdated: + " + IxriTraCoverView.this + " " + this + " " + Thread.currentThread().getName());
                Log.d(TAG, "onResume: onCollectionUpdated: ++");
                // Uses the lighter refresh that resets only the cover photo, rather than a full
                // re-layout on every update.
                updateIxriTraDetailForCallback();
                updateProgress();
                Log.d(TAG, "onResume: onCollectionUpdated: -");
            }
        });

        updateIxriTraDetail();
        updateProgress();
    }

    /**
     * Clears the engine's callback so no refreshes run while paused; onResume registers a new one.
     */
    public void onPause()
    {
        IxriTraUiEngine.getInstance().setCallback(null);
    }

    /**
     * Focuses the title, selects its text and raises the keyboard; "Next" on the keyboard moves
     * focus to the subtitle.
     */
    public void showKeyboardWithFocus(AppCompatActivity activity, View viewEditTitle, View viewEditSubTitle)
    {
        try
        {
            Log.i(TAG, "showKeyboardWithFocus: activity: " + activity + ", viewEditTitle: " + viewEditTitle + ", viewEditSubTitle: " + viewEditSubTitle);

            // Returns only when both views are null; a null title alone throws and is swallowed by
            // the catch below.
            if (viewEditTitle == null && viewEditSubTitle == null)
            {
                return;
            }

            // The views are made focusable here because the cover may have disabled focus on them
            // earlier.
            viewEditTitle.setFocusable(true);
            viewEditTitle.setFocusableInTouchMode(true);
            viewEditTitle.requestFocus();
            ((AppCompatEditText) viewEditTitle).setSelection(0, ((AppCompatEditText) viewEditTitle).getText().length());
            ((AppCompatEditText) viewEditTitle).setImeOptions(EditorInfo.IME_ACTION_NEXT);

            ((AppCompatEditText) viewEditTitle).setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    // "Next" on the title moves focus to the subtitle
                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT)
                    {
                        viewEditSubTitle.setFocusable(true);
                        viewEditSubTitle.setFocusableInTouchMode(true);
                        viewEditSubTitle.requestFocus();
                        ((AppCompatEditText) viewEditSubTitle).setSelection(0, ((AppCompatEditText) viewEditSubTitle).getText().length());
                    }
                    // Returning false lets the system run its default handling of the action after
                    // focus moves.
                    return false;
                }
            });

            // Shows the keyboard for the title and keeps it visible through the window's
            // soft-input mode.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(viewEditTitle, InputMethodManager.SHOW_IMPLICIT);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the builder's two text values to the engine as title and subtitle; callers run it
     * before any re-layout rebuilds the text views.
     */
    public void updateTitle()
    {
        try
        {
            if (coverControlBuilder != null)
            {
                Log.i(TAG, "updateTitle: title: " + coverControlBuilder.getText(0) + ", subtitle: " + coverControlBuilder.getText(1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Both texts must be non-null, so a cover with only a title writes nothing.
            if (coverControlBuilder != null && coverControlBuilder.getText(0) != null && coverControlBuilder.getText(1) != null)
            {
                IxriTraUiEngine.getInstance().updateTitle(activity, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(0)));
                IxriTraUiEngine.getInstance().updateSubTitle(activity, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(1)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-lays out the cover from the book's current template and refills it; this needs both a
     * book and a built builder.
     */
    public void updateTitleFont(Context context, Font font)
    {
        try
        {
            if ((IxriTraUiEngine.getInstance().getIxriTra() != null) & (coverControlBuilder != null))
            {
                Log.i(TAG, "updateTitleFont: >> update cover layout");

                coverControlBuilder.layout(activity, true, isDrawFrontAndBack, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());

                coverControlBuilder.setValues(activity, IxriTraUiEngine.getInstance().getIxriTra());
            }
            else
            {
                Log.i(TAG, "updateTitleFont: ixriTra is not ready!");
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Lays out the given downloaded layout under its own name, without refilling values from the
     * book.
     */
    public void addLayoutToDownloadsList(CoverLayoutEngine.CoverLayout coverLayout)
    {
        Log.d(TAG, "addLayoutToDownloadsList:");
        if (coverControlBuilder != null)
        {
            coverControlBuilder.layout(activity, true, coverLayout.getName(), coverLayout, IxriTraUiEngine.getInstance().getIxriTra());
        }
    }

    /**
     * Lays out a downloaded template by name, refills it, then reapplies the book's stored font so
     * title styling survives the new layout.
     */
    public void getDownloadedLayout(String coverTemplate)
    {
        Log.d(TAG, "getDownloadedLayout: " + coverTemplate);
        if (coverControlBuilder != null)
        {
            if (coverTemplate != null)
            {
                coverControlBuilder.layout(activity, true, coverTemplate, null, IxriTraUiEngine.getInstance().getIxriTra());

                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                coverControlBuilder.setValues(activity, ixriTra);

                String font = null;
                if (ixriTra != null)
                {
                    font = ixriTra.getFont();
                }
                Log.i(TAG, "getDownloadedLayout: font= " + font);

                // The font is stored as JSON on the book and parsed with Font.fromJson before the
                // refresh.
                if (font != null)
                {
                    updateTitleFont(activity, Font.fromJson(font));
                }
            }
        }
    }

    /**
     * A null name gives false without asking CoverControlBuilder.
     */
    public static boolean isCoverInDownloadsList(String coverTemplate)
    {
        boolean result = false;
        if (coverTemplate != null)
        {
            result = CoverControlBuilder.isCoverInDownloadsList(coverTemplate);
        }
        return result;
    }

    /**
     * Hands the builder's current layout name to the engine; does nothing before init.
     */
    public void updateCoverLayout()
    {
        if (coverControlBuilder != null)
        {
            IxriTraUiEngine.getInstance().updateCoverTemplate(activity, coverControlBuilder.getCoverLayout().getName());
        }
    }

    /**
     * Clears cover photo selection; before init the builder is null and the exception is
     * swallowed.
     */
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy: ");

        try
        {
            coverControlBuilder.unSelectAllCoverPhotos();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public CoverControlBuilder getCoverControlBuilder()
    {
        return coverControlBuilder;
    }

    /**
     * Switches which list baseAdapter refreshes and sets the analytics label for later template
     * changes.
     */
    public void setRecyclerViewAdapter(CoverLayoutEngine.COVER_TYPE coverType)
    {
        Log.i(TAG, "setRecyclerViewAdapter: coverType: " + coverType);

        switch (coverType)
        {
            case COLOR:
                currentSelectedTemplateType = "color";
                baseAdapter = adapterCoverTemplate;
                break;
            case TEMPLATE:
                currentSelectedTemplateType = "design";
                baseAdapter = adapterCoverTemplate;
                break;
            case WRAPPED:
                currentSelectedTemplateType = "wrap";
                baseAdapter = adapterWraparoundCoverTemplate;
                break;
            // Unlisted cover types still refresh the design list but keep the previous analytics
            // label.
            default:
                baseAdapter = adapterCoverTemplate;
                break;
        }

        if (baseAdapter != null)
        {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes only the list chosen by setRecyclerViewAdapter.
     */
    public void notifyDataSetChanged()
    {
        if (baseAdapter != null)
        {
            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the 8-column color list when the resource store gives a nonzero id and the view
     * exists; any failure is swallowed so init continues.
     */
    public void createColorTemplateAdapter()
    {
        try
        {
            Log.i(TAG, "createColorTemplateAdapter: IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList(): " + IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList());
            if (IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList() != 0)
            {
                RecyclerView recyclerViewColorTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewColorTemplateList());
                if (recyclerViewColorTemplateList != null)
                {
                    recyclerViewColorTemplateList.setLayoutManager(new GridLayoutManager(activity, 8));
                    colorPickerAdapter = new ColorPickerAdapterV2(activity);

                    colorPickerAdapter.setClickListener(new ColorPickerAdapterV2.ItemClickListener()
                    {
                        @Override
                        public void onItemClick(View view, int position, int position2)
                        {
                            try
                            {
                                CoverLayoutEngine.CoverLayout oldCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                                // position2 indexes the full cover map's values in iteration
                                // order, so the color adapter must report positions in that same
                                // order.
                                CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[position2];

                                // Reference comparison again: picking the color already in use
                                // does nothing.
                                if (coverLayout != oldCoverLayout)
                                {
                                    Log.i(TAG, "onItemClick: position: " + position2 + ", oldCoverLayout: " + oldCoverLayout + ", coverLayout: " + coverLayout);

                                    updateTitle();

                                    IxriTraUiEngine.getInstance().updateCoverTemplate(activity, coverLayout.getName());

                                    actionChangeTemplate(coverLayout, recyclerViewColorTemplateList, position2);
                                }
                            }
                            catch (Throwable t)
                            {
                                t.printStackTrace();
                            }
                        }
                    });

                    // Preselects the current layout's COVER-target color so the picker opens on
                    // it.
                    try
                    {
                        CoverLayoutEngine.CoverLayout currentCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                        for (CoverLayoutEngine.Element element : currentCoverLayout.getElementList())
                        {
                            if (element instanceof CoverLayoutEngine.Color)
                            {
                                CoverLayoutEngine.Color color = (CoverLayoutEngine.Color) element;
                                if (color.getTarget() == CoverLayoutEngine.Color.Type.COVER)
                                {
                                    colorPickerAdapter.setSelectedIndexByColor(color.getColor());
                                    Log.i(TAG, "createColorTemplateAdapter: color.getColor(): " + color.getColor());
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }

                    recyclerViewColorTemplateList.setAdapter(colorPickerAdapter);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Builds the wraparound list when its id is nonzero and the view exists, using the same grid
     * or row choice as the design list.
     */
    public void createWraparoundCoversViewAdapter()
    {
        try
        {
            Log.i(TAG, "createWraparoundCoversViewAdapter: getIdRecycleViewWraparoundCoverTemplateList: " + IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewWraparoundCoverTemplateList());
            if (IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewWraparoundCoverTemplateList() != 0)
            {
                RecyclerView recyclerViewWraparoundCoverTemplateList = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdRecycleViewWraparoundCoverTemplateList());
                if (recyclerViewWraparoundCoverTemplateList != null)
                {
                    if (isGridCoverTemplateList)
                    {
                        recyclerViewWraparoundCoverTemplateList.setLayoutManager(new GridLayoutManager(activity, 4));
                    }
                    else
                    {
                        recyclerViewWraparoundCoverTemplateList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                    }

                    adapterWraparoundCoverTemplate = new CoverTemplateListAdapterWraparound(activity);
                    adapterWraparoundCoverTemplate.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            CoverLayoutEngine.CoverLayout oldCoverLayout = null;
                            try
                            {
                                oldCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            }
                            catch (Throwable t)
                            {
                                t.printStackTrace();
                            }

                            CoverLayoutEngine.CoverLayout coverLayout = adapterWraparoundCoverTemplate.get(position);

                            Log.i(TAG, "onItemClick: position: " + position + ", oldCoverLayout: " + oldCoverLayout + ", coverLayout: " + coverLayout);

                            if (coverLayout != oldCoverLayout)
                            {
                                try
                                {
                                    // Same position 0 rule as the design list.
                                    if (isHideDefaultCover == false && (oldCoverLayout == null) && position == 0)
                                    {
                                        return;
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                updateTitle();

                                IxriTraUiEngine.getInstance().updateCoverTemplate(activity, coverLayout.getName());

                                // Unlike the design list, wraparound layouts are applied right
                                // away, with no download step.
                                coverControlBuilder.layout(activity, true, isDrawFrontAndBack, coverLayout.getName(), IxriTraUiEngine.getInstance().getIxriTra());

                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                                coverControlBuilder.setValues(activity, ixriTra);

                                try
                                {
                                    // Highlights the chosen row the same way setCoverTemplate
                                    // does, touching only rows currently laid out.
                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                            IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                                    {
                                        for (int i = 0; i < recyclerViewWraparoundCoverTemplateList.getAdapter().getItemCount(); i++)
                                        {
                                            if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                                            {
                                                recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmTemplateSelection).setVisibility(View.GONE);
                                            }
                                        }
                                        if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                                        {
                                            recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmTemplateSelection).setVisibility(View.VISIBLE);
                                        }
                                    }
                                    else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH)
                                    {
                                        for (int i = 0; i < recyclerViewWraparoundCoverTemplateList.getAdapter().getItemCount(); i++)
                                        {
                                            if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                                            {
                                                recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                                            }
                                        }
                                        if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                                        {
                                            recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorC01));
                                        }
                                    }
                                    else
                                    {
                                        for (int i = 0; i < recyclerViewWraparoundCoverTemplateList.getAdapter().getItemCount(); i++)
                                        {
                                            if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                                            {
                                                recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                                            }
                                        }
                                        if (recyclerViewWraparoundCoverTemplateList != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                                        {
                                            recyclerViewWraparoundCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorBondiBlue));
                                        }
                                    }
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                }

                                try
                                {
                                    // Here only TEMPLATE or WRAPPED covers get default
                                    // backgrounds; every other type turns all pages white.
                                    if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                            IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                                    {
                                        if ((CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.TEMPLATE)
                                                || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.WRAPPED))
                                        {
                                            IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColorDefault(activity);
                                        }
                                        else
                                        {
                                            IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColor(activity, Color.parseColor("#FFFFFF"), "color");
                                        }

                                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(activity, "changeCoverTemplate");
                                    }
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                }

                                try
                                {
                                    // DALRIDEX and PRINTO log the theme name; other layout types
                                    // log "local" plus the one-based position, so position 0 logs
                                    // "local1".
                                    if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null)
                                    {
                                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                                                IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                                        {
                                            CoverLayoutEngine.CoverLayout currentCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                                            Log.i(TAG, "onItemClick: currentCoverLayout.getName(): " + currentCoverLayout.getName());

                                            if (currentCoverLayout != null && currentCoverLayout.getName() != null)
                                            {
                                                IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_change_cover_theme");
                                                IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEventSelectContent("cover_theme", currentCoverLayout.getName());
                                            }
                                        }
                                        else
                                        {
                                            IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEventSelectContent("cover_theme", "local" + (position + 1));
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                // Clears cover photo selection after the switch, as
                                // actionChangeTemplate does.
                                try
                                {
                                    if (coverControlBuilder != null)
                                    {
                                        coverControlBuilder.unSelectAllCoverPhotos();
                                    }
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                }
                            }
                        }
                    });

                    recyclerViewWraparoundCoverTemplateList.setAdapter(adapterWraparoundCoverTemplate);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Callbacks from the template lists: the star icon and text taps, and a request to download a
     * template that onItemClick found in the downloads list.
     */
    public interface OnClickTemplateItem
    {
        void onClickStarIcon(CoverLayoutEngine.CoverLayout coverLayout, int position);

        void onClickStarText(CoverLayoutEngine.CoverLayout coverLayout, int position);

        void onClickDownloadTemplate(CoverLayoutEngine.CoverLayout coverLayout);
    }

    public OnClickTemplateItem getOnClickTemplateItem()
    {
        return onClickTemplateItem;
    }

    /**
     * Returns this for chaining; call it before onCreate so the design adapter receives the
     * listener.
     */
    public IxriTraCoverView setOnClickTemplateItem(OnClickTemplateItem onClickTemplateItem)
    {
        this.onClickTemplateItem = onClickTemplateItem;
        return this;
    }

    /**
     * Applies a template already handed to the engine: re-lays out the cover, updates list
     * highlighting, resets page backgrounds, logs analytics and clears photo selection.
     */
    private void actionChangeTemplate(CoverLayoutEngine.CoverLayout coverLayout, RecyclerView recyclerViewCoverTemplateList, int position)
    {
        Log.i(TAG, "actionChangeTemplate: position: " + position);

        coverControlBuilder.layout(activity, true, isDrawFrontAndBack, coverLayout.getName(), IxriTraUiEngine.getInstance().getIxriTra());

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        coverControlBuilder.setValues(activity, ixriTra);

        try
        {
            // DALRIDEX and PRINTO redraw the whole design list rather than highlighting rows in
            // the passed list.
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
            {
                if (adapterCoverTemplate != null)
                {
                    adapterCoverTemplate.notifyDataSetChanged();
                }
            }
            else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH)
            {
                // SARAH and other layout types highlight rows in the passed list, which may be the
                // color list as well as the design list.
                for (int i = 0; i < recyclerViewCoverTemplateList.getAdapter().getItemCount(); i++)
                {
                    if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                    {
                        recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                    }
                }
                if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                {
                    recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorC01));
                }
            }
            else
            {
                for (int i = 0; i < recyclerViewCoverTemplateList.getAdapter().getItemCount(); i++)
                {
                    if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView != null)
                    {
                        recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorIron));
                    }
                }
                if (recyclerViewCoverTemplateList != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position) != null && recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView != null)
                {
                    recyclerViewCoverTemplateList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.frmSelectedBG).setBackgroundColor(activity.getResources().getColor(R.color.colorBondiBlue));
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            // Only TEMPLATE, DOWNLOAD and TEMPLATE_WITH_DOWNLOAD get default backgrounds here,
            // logging the layout name; every other type sets white and logs "FFFFFF".
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
            {
                if (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.TEMPLATE

                        || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD)
                        || (CoverControlBuilder.getCoverType(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()) == CoverLayoutEngine.COVER_TYPE.TEMPLATE_WITH_DOWNLOAD)

                )
                {
                    IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColorDefault(activity);
                    if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null)
                    {
                        // This lookup uses CoverLayoutEngine directly, while the surrounding code
                        // uses CoverControlBuilder.getCoverLayout.
                        CoverLayoutEngine.CoverLayout currentCoverLayout = CoverLayoutEngine.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                        Log.i(TAG, "onItemClick: currentCoverLayout.getName(): " + currentCoverLayout.getName());

                        IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_change_page_background", "color_code", currentCoverLayout.getName());
                    }
                }
                else
                {
                    IxriTraUiEngine.getInstance().updateAllIxritraBackgroundColor(activity, Color.parseColor("#FFFFFF"), "color");
                    if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null)
                    {
                        IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_change_page_background", "color_code", "FFFFFF");
                    }
                }

                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(activity, "changeCoverTemplate");
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            // The theme event depends on currentSelectedTemplateType, so setRecyclerViewAdapter
            // must have been called for the list the user picked from.
            if (IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter() != null)
            {
                if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                        IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO)
                {
                    CoverLayoutEngine.CoverLayout currentCoverLayout = CoverControlBuilder.getCoverLayout(activity, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                    // For color covers the logged value comes from the asset properties file
                    // rather than the layout name.
                    if (currentSelectedTemplateType.equalsIgnoreCase("color"))
                    {
                        Log.i(TAG, "onItemClick: currentCoverLayout.getName(): " + currentCoverLayout.getName());

                        Properties properties = new Properties();

                        // The asset path is built from the layout name; a missing file throws
                        // IOException, the catch below swallows it, and no event is logged.
                        String fileName = "color-covers/" + currentCoverLayout.getName() + "/cover.properties";

                        InputStream inputStream = activity.getAssets().open(fileName);

                        properties.load(inputStream);

                        inputStream.close();

                        String hexCode = properties.getProperty("color-bg-front.1");

                        if (hexCode != null)
                        {
                            // The first two characters of the property are dropped before logging,
                            // so an eight-character value logs its last six.
                            String oldHexCode = hexCode.substring(2);
                            if (oldHexCode != null)
                            {
                                IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_change_cover_theme", "cover_theme", oldHexCode);
                            }
                        }
                    }
                    else if (currentSelectedTemplateType.equalsIgnoreCase("design"))
                    {
                        // Design covers log the layout name as the theme.
                        IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEvent("action_change_cover_theme", "cover_theme", currentCoverLayout.getName());
                    }
                }
                else
                {
                    // Other layout types log the one-based position with a "local" prefix.
                    IxriTraUiEngine.getInstance().getUserDataAnalyticsAdapter().logEventSelectContent("cover_theme", "local" + (position + 1));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Selection is cleared last so the new layout starts with no cover photo selected.
        try
        {
            if (coverControlBuilder != null)
            {
                coverControlBuilder.unSelectAllCoverPhotos();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
