/*
 * Shows one editable print page per list position and sizes each page surface to fit the screen at
 * the product's proportions. Each page gets a background colour, an optional cropped foreground
 * graphic and, for one product mode, a full-width overlay preview. The page's content is then
 * rebuilt as a list of page records, persisted through CollectionMediaDescriptorDatabase.Pages and
 * handed to a fresh PageControllerBuilder. Without a template, records are taken from printItems
 * in order. With a template, they come from the cached template's IMAGE, PHOTO and TEXT assets
 * chosen for that page. The surface size and the pageList are fields shared by every holder. The
 * caption edit texts the controller creates are copied into the application-wide caption list and
 * given text watchers.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Target;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.ViewUtils;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Page count comes from the selected product, not from printItems. Each bind does its heavy work
 * in a posted runnable, reading and writing fields that all holders share.
 */
public class ArrangeAdapter extends RecyclerView.Adapter<ArrangeAdapter.ViewHolder> {

    private static final String TAG = ArrangeAdapter.class.getSimpleName();

    /**
     * The inflater's context is used for every resource, file and database call, and is cast to
     * Activity to reach the application object. The adapter therefore has to be built with an
     * Activity context.
     */
    private LayoutInflater mInflater;
    private Product product;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * Available area for a page in pixels: the size passed to the constructor minus a fixed 32dp
     * padding.
     */
    private float screenWidth;
    private float screenHeight;
    /**
     * One list reused by every bind. It is cleared at the start of each bind's runnable, filled
     * with that page's records and then passed to addImages.
     */
    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();
    /**
     * Pixel size of the page surface. Zero means not computed yet. The first bind sets it, and all
     * later binds reuse it unless the overlay-preview path replaces it.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private ArrangeAdapter.OnItemClickListener mItemClickListener;


    private View.OnClickListener onDipWarningClickListener;

    /**
     * The given items are added into the adapter's own list, so replacing the caller's list later
     * has no effect here. The padding is converted from 32dp to pixels. For example, at a density
     * of 3 it is 96 px, so a 1080 × 2000 area becomes 984 × 1904.
     */
    public ArrangeAdapter(Context context, Product product, PrintProject project, List<PrintItem> printItems, int screenWidth, int screenHeight) {
        this.mInflater = LayoutInflater.from(context);
        this.product = product;
        this.project = project;
        this.printItems.clear();
        this.printItems.addAll(printItems);
        this.ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        float screenPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        this.screenWidth = screenWidth - screenPadding;
        this.screenHeight = screenHeight - screenPadding;
        Log.i(TAG, "MonthEditAdapter: screenWidth: " + screenWidth + ", screenHeight: " + screenHeight + ", screenPadding: " + screenPadding);
    }

    /**
     * Replaces the items and re-reads the current IxriTra from the engine singleton, so later
     * binds use the new project record. Passing doNotify as false lets the caller change data
     * without a redraw and refresh later.
     */
    public void updatePrintItems(final List<PrintItem> printItems, boolean doNotify){
        this.printItems.clear();
        this.printItems.addAll(printItems);
        // Without this refresh, ixriTra could still hold the record read when the adapter was
        // built. New page rows would then be stamped with an old id.
        this.ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if(doNotify) notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_arrange, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: position: " + position);

        try{
            // On recycled holders this applies the shared size straight away, so the view does not
            // show an old size until the posted work runs. On the very first bind both values are
            // still zero and this step is skipped.
            if(surfaceWidth > 0 && surfaceHeight > 0) {
                holder.frameEditSurface.getLayoutParams().width = surfaceWidth;
                holder.frameEditSurface.getLayoutParams().height = surfaceHeight;
            }
        }catch (Throwable th){
            th.printStackTrace();
        }

        // The posted runnable runs later on the UI thread's queue. Sizing, backgrounds, database
        // rebuilding and controller setup all happen inside it, in order. Any throwable that
        // escapes an inner catch is caught at the end and only printed.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                try{

                    // A new PageViewBuilder wraps the surface on every bind, and its start page is
                    // the holder's current position.
                    holder.pageViewBuilder = new PageViewBuilder(holder.frameEditSurface);
                    holder.pageViewBuilder.setStartPage(holder.getAdapterPosition());

                    float productWidthMM = ProductUtils.getWidthMMForProduct(product);
                    float productHeightMM = ProductUtils.getHeightMMForProduct(product);
                    // Ratio of short side to long side, so it is at most 1 whatever the
                    // orientation. For example, 210 × 297 mm gives 210 / 297 ≈ 0.707.
                    float productRatio = Math.min(productWidthMM, productHeightMM) * 1.0f / Math.max(productWidthMM, productHeightMM);

                    // setup view size
                    if(surfaceWidth == 0 || surfaceHeight == 0) {
                        float newWidth = screenWidth;
                        float newHeight = screenHeight;
                        Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): " + holder.getAdapterPosition()+", productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM + ", screenWidth: " + screenWidth + ", screenHeight: " + screenHeight + ", productRatio: " + productRatio);

                        if (product.getAspect().equalsIgnoreCase("portrait")) {
                            // Compares the area's width/height with the page's width/height.
                            // Example: area 984 × 1904 gives 0.517, which is below 0.707. The page
                            // is then limited by width, so height = 984 / 0.707 ≈ 1392. A wider
                            // area is limited by height instead, with width = height × ratio.
                            float screenRatio = newWidth / newHeight;

                            try {
                                Log.i(TAG, "onBindViewHolder: run: screenRatio: " + screenRatio + ", productRatio: " + productRatio);
                                if (screenRatio < productRatio) {
                                    newHeight = newWidth / productRatio;
                                } else {
                                    newWidth = newHeight * productRatio;
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                // If the fit throws, the code falls back to sizing by height.
                                newWidth = newHeight * productRatio;
                            }
                        } else if (product.getAspect().equalsIgnoreCase("landscape")) {
                            // Landscape keeps the full width and takes a shorter height. Example:
                            // 984 × 0.707 ≈ 695 px.
                            newHeight = newWidth * productRatio;
                        } else {
                            newHeight = newWidth;
                        }

                        // Casting to int drops the fraction, so 1391.8 becomes 1391. These values
                        // now hold for every later bind.
                        surfaceWidth = (int) newWidth;
                        surfaceHeight = (int) newHeight;
                    }

                    holder.frameEditSurface.getLayoutParams().width = surfaceWidth;
                    holder.frameEditSurface.getLayoutParams().height = surfaceHeight;
                    Log.i(TAG, "onBindViewHolder: run: surface width: " + holder.frameEditSurface.getLayoutParams().width +", height: " + holder.frameEditSurface.getLayoutParams().height);

                    try {
                        // Color.parseColor throws on a string it cannot parse. The catch below
                        // then leaves the surface's current background in place.
                        String color = ProductUtils.getMPSSSurfaceBGColor(product);
                        if (color != null) {
                            holder.frameEditSurface.setBackgroundColor(Color.parseColor(color));
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {

                        // Clears any foreground left by a previous bind of this recycled holder
                        // before a new one may be set.
                        holder.frameEditSurface.setForeground(null);

                        // The cropped foreground graphic is used only when the engine reports
                        // neither an automatic nor a colour background for this page.
                        boolean isGraphicBackground = true;
                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false) ||
                                IxriTraUiEngine.getInstance().isColorPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false)) {
                            isGraphicBackground = false;
                        }

                        Log.i(TAG, "onBindViewHolder: finalPosition: " + holder.getAdapterPosition() + ", isGraphicBackground: " + isGraphicBackground);

                        if(isGraphicBackground){

                            List<Overlay> overlays = product.getOverlays();
                            if (overlays != null) {
                                if (overlays.size() > 0) {
                                    Overlay overlay = overlays.get(0);
                                    // Only the first overlay is read. Its assets are scanned for
                                    // the first one of type "foregroundEdit", ignoring case.
                                    for (Asset asset : overlay.getAssets()) {

                                        try {
                                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("foregroundEdit")) {

                                                // The asset source is a path relative to the app's
                                                // private files directory.
                                                File file = new File(mInflater.getContext().getFilesDir(), asset.getSource());
                                                if (file.exists()) {
                                                    Target target = new Target();
                                                    target.setX(asset.getTarget().getX());
                                                    target.setY(asset.getTarget().getY());
                                                    target.setWidth(asset.getTarget().getWidth());
                                                    target.setHeight(asset.getTarget().getHeight());

                                                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                    if (b != null) {
                                                        // Cuts the target region out of the decoded image,
                                                        // using the target's x, y, width and height as
                                                        // pixels. Example: target 100, 50, 800 × 600 takes
                                                        // the 800 × 600 block whose top-left corner is at
                                                        // (100, 50). A region reaching past the image edge
                                                        // throws.
                                                        Bitmap bitmap = Bitmap.createBitmap(b, (int) target.getX(), (int) target.getY(), (int) target.getWidth(), (int) target.getHeight());
                                                        Log.i(TAG, "onBindViewHolder: run: bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight() + ", pageViewBuilder: " + holder.pageViewBuilder);
                                                        if (bitmap != null && holder.pageViewBuilder != null) {
                                                            Log.i(TAG, "onBindViewHolder: run: >> setBackground ");
                                                            holder.frameEditSurface.setForeground(new BitmapDrawable(  mInflater.getContext().getResources(), bitmap));
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: run: bitmap is null!");
                                                    }
                                                }

                                                // Stops the scan after the first matching asset,
                                                // even when its file is missing. If an exception is
                                                // thrown earlier, this line is skipped, so later
                                                // matching assets are still tried.
                                                break;
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {
                        // Any mop value other than 2 hides the foreground layer. With mop 2, the
                        // overlay preview image is drawn on that layer when its file exists in the
                        // files directory.
                        if(product.getMop() != 2){
                            holder.frameEditSurfaceForeground.setVisibility(View.GONE);

                        }else {
                            OverlaysPreviews overlayPreviews = product.getOverlaysPreviews();
                            if (overlayPreviews != null && overlayPreviews.getOverlay() != null && overlayPreviews.getOverlay().getSource() != null) {
                                File file = new File(mInflater.getContext().getFilesDir(), overlayPreviews.getOverlay().getSource());
                                if (file.exists()) {
                                    holder.frameEditSurfaceForeground.setForeground(new BitmapDrawable(  mInflater.getContext().getResources(), BitmapFactory.decodeFile(file.getAbsolutePath())));
                                    Log.i(TAG, "onBindViewHolder: DRAW OVERLAY MOPv2 file.getAbsolutePath(): " + file.getAbsolutePath());

                                    try {

                                        if(overlayPreviews.getOverlay().getTarget() != null) {

                                            if (overlayPreviews.getOverlay().getTarget().getWidth() > 0) {
                                                // Zeroes the surface margins so the resized surface
                                                // lines up with the overlay layer. If the layout
                                                // params are not margin params, the cast throws and
                                                // the catch below skips this resize.
                                                ConstraintLayout.MarginLayoutParams marginLayoutParams = (ConstraintLayout.MarginLayoutParams) holder.frameEditSurface.getLayoutParams();
                                                marginLayoutParams.setMargins(0, 0, 0, 0);
                                                holder.frameEditSurface.setLayoutParams(marginLayoutParams);

                                                // The target width is a fraction of the full screen
                                                // width in pixels. Example: 0.8 on a 1080 px screen
                                                // gives 864, and portrait at ratio 0.707 then gives
                                                // a height of about 1222. These values replace the
                                                // shared surface size, so later binds start from
                                                // them too.
                                                surfaceWidth = (int) (overlayPreviews.getOverlay().getTarget().getWidth() * mInflater.getContext().getResources().getDisplayMetrics().widthPixels);

                                                if (product.getAspect().equalsIgnoreCase("portrait")) {
                                                    surfaceHeight = (int) (surfaceWidth / productRatio);

                                                } else if (product.getAspect().equalsIgnoreCase("landscape")) {
                                                    surfaceHeight = (int) (surfaceWidth * productRatio);

                                                } else {
                                                    surfaceHeight = surfaceWidth;
                                                }

                                                holder.frameEditSurface.getLayoutParams().width = surfaceWidth;
                                                holder.frameEditSurface.getLayoutParams().height = surfaceHeight;

                                                // The overlay layer is a square as wide as the
                                                // screen, and the resized surface sits inside it.
                                                holder.frameEditSurfaceForeground.getLayoutParams().width = mInflater.getContext().getResources().getDisplayMetrics().widthPixels;
                                                holder.frameEditSurfaceForeground.getLayoutParams().height = mInflater.getContext().getResources().getDisplayMetrics().widthPixels;
                                            }
                                        }

                                    }catch (Throwable throwable){
                                        throwable.printStackTrace();
                                    }

                                    // The layer becomes visible whenever the preview file exists,
                                    // whether or not the target resize ran.
                                    holder.frameEditSurfaceForeground.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }catch (Throwable th){
                        th.printStackTrace();
                    }

                    // setup PageController
                    if (holder.pageControllerBuilder != null) {
                        holder.pageControllerBuilder.getMapPageMask().clear();
                    }

                    // The controller gets the product ratio, the current position and this bind's
                    // view builder. It starts with image click and tap-tap swap turned on.
                    holder.pageControllerBuilder = new PageControllerBuilder(null, productRatio, holder.getAdapterPosition(), holder.pageViewBuilder);
                    holder.pageControllerBuilder.setEnableClickImageAction(true);
                    holder.pageControllerBuilder.setTapTapSwapMode(true);

                    try{
                        // templates
                        if(ProductUtils.isTemplates(project.getProduct())){
                            if(ProductUtils.isSPSS(project.getProduct())){
                                holder.pageControllerBuilder.setEnableClickImageAction(false);
                                holder.pageControllerBuilder.setTapTapSwapMode(false);
                            }
                        }
                    }catch (Throwable throwable){
                        throwable.printStackTrace();
                    }

                    // These four settings apply to every page in this screen, whatever the product
                    // type.
                    holder.pageControllerBuilder.setEnableLongClickImageAction(false);
                    holder.pageControllerBuilder.setDisableDpiCheck(true);
                    holder.pageControllerBuilder.setHideAddPhotoButton(true);
                    holder.pageControllerBuilder.setNonBook(true);

                    pageList.clear();
                    int pageBgColor = IxriTraUiEngine.getInstance().getBackgroundColor(mInflater.getContext(), holder.getAdapterPosition(), false);
                    Log.i(TAG, "onBindViewHolder: pageBgColor: " + pageBgColor);

                    // Returns the stored rows for this project at this single page index. BOOK and
                    // IMAGE rows among them are deleted below before new ones are written.
                    List<CollectionMediaDescriptorDatabase.Page> templatePages = CollectionMediaDescriptorDatabase.Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[]{holder.getAdapterPosition()});
                    Log.i(TAG, "onBindViewHolder: TYPE_PHOTO holder.getAdapterPosition(): " +holder.getAdapterPosition() + ", pageList.size(): " + pageList.size());
                    CollectionMediaDescriptorDatabase.ColorOption backupPageBackground = null;
                    // Stored BOOK or IMAGE rows for this page are deleted before the page is
                    // rebuilt below. Any background they carry is kept and copied onto the new
                    // photo rows. If several rows have one, the last row seen wins.
                    for(CollectionMediaDescriptorDatabase.Page page: templatePages){
                        try {
                            if(page != null){
                                if(page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK || page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE){
                                    Log.i(TAG, "onBindViewHolder: TYPE_PHOTO > add page.getId(): " + page.getId());
                                    if(page.getPageBackground() != null){
                                        backupPageBackground = page.getPageBackground();
                                    }
                                    CollectionMediaDescriptorDatabase.Pages.delete(mInflater.getContext(), page.getId());
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }

                    // The default caption alignment. Each TEXT asset below with a recognised align
                    // value replaces it. The value left after the last one is applied to every
                    // caption on the page.
                    int textAlignment = View.TEXT_ALIGNMENT_CENTER;

                    // Without a template, each page takes a fixed run of printItems. Example: 4
                    // photos per page at position 2 uses items 8 to 11, placed in photo slots 0 to
                    // 3.
                    if(!ProductUtils.isTemplates(product)) {

                        Log.i(TAG, "onBindViewHolder: ixriTra.getIxriTraId(): " + (ixriTra != null ? ixriTra.getIxriTraId() : null));

                        int num = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(mInflater.getContext());
                        int from = holder.getAdapterPosition() * num;

                        for(int j = from; j < (holder.getAdapterPosition() * num) + num; j++) {
                            try {

                                Log.i(TAG, "onBindViewHolder: WITHOUT TEMPLATE photoIndex: " + j);

                                // When items run out, get() throws IndexOutOfBoundsException. The
                                // outer catch skips that slot, and the loop goes on to the next
                                // one.
                                PrintItem printItem = printItems.get(j);

                                CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                page.setIxriTraId(ixriTra != null ? ixriTra.getIxriTraId() : null);
                                page.setId(0);
                                page.setPageIndex(holder.getAdapterPosition());
                                // Rotation, flip, filter, path and crop of the print item are
                                // copied into a new BOOK row that spans one page.
                                page.setRotate(printItem.getRotation() + "");
                                page.setFlip(String.valueOf(printItem.isFlip()));
                                page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                page.setFilePath(printItem.getPath());
                                page.setFilter(printItem.getFilterName());
                                page.setSpread(1);
                                // The source rectangle is the item's crop rect, copied edge by
                                // edge.
                                page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(printItem.getCropRect().left).setTop(printItem.getCropRect().top).setRight(printItem.getCropRect().right).setBottom(printItem.getCropRect().bottom));

                                if (backupPageBackground != null) {
                                    try {
                                        page.setPageBackground(backupPageBackground);
                                        Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE backupPageBackground: " + backupPageBackground);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }

                                try {
                                    // j % num is the slot within the page. Example: j = 9 with num
                                    // = 4 gives slot 1.
                                    Target target = ProductUtils.getMPSSPhotoTarget(mInflater.getContext(), (j) % num);
                                    float left = target.getRelative().getX();
                                    float top = target.getRelative().getY();
                                    // The relative target is x, y, width and height, turned here
                                    // into left, top, right and bottom edges. Example: x 0.1 with
                                    // width 0.4 gives left 0.1 and right 0.5.
                                    float right = left + target.getRelative().getWidth();
                                    float bottom = top + target.getRelative().getHeight();

                                    page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(left).setTop(top).setRight(right).setBottom(bottom));

                                    Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE page.getFilePath(): " + page.getFilePath());

                                    // The row is always added for display, but it is stored only
                                    // when an IxriTra record exists to own it.
                                    pageList.add(page);

                                    if(ixriTra != null) {
                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), page);
                                    }else {
                                        Log.i(TAG, "onBindViewHolder: 2 WITHOUT TEMPLATE ixriTra is null!");
                                    }

                                }catch (Throwable th){
                                    th.printStackTrace();
                                }

                            } catch (Throwable throwable2) {
                                throwable2.printStackTrace();
                            }
                        }

                    }else {
                        Log.i(TAG, "onBindViewHolder: ixriTra.getIxriTraId(): " + (ixriTra != null ? ixriTra.getIxriTraId() : null));

                        if (ixriTra != null) {
                            // Template pages are built from the cached response for the project's
                            // cover template. With no IxriTra record, only the log line below
                            // runs.
                            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(mInflater.getContext(), ixriTra.getCoverTemplate());
                            Log.i(TAG, "onBindViewHolder: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate() + ", templateResponse.getId(): " + (templateResponse != null ? templateResponse.getId() : null));

                            try {
                                // Position 0 uses the cover's background colour when it has one.
                                // Every other page, and position 0 without a cover colour, uses
                                // the pages' background colour if one is set.
                                if (holder.getAdapterPosition() == 0 && templateResponse != null && (templateResponse.getCover() != null && templateResponse.getCover().getBackgroundColor() != null)) {
                                    String bgColor = templateResponse.getCover().getBackgroundColor();
                                    if (bgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                }else if(templateResponse != null && (templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null)){
                                    String bgColor = templateResponse.getPages().getBackgroundColor();
                                    if (bgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                }
                            } catch (Throwable throwable2) {
                                throwable2.printStackTrace();
                            }

                            // Nothing is added for a template without a pages section or without
                            // assets, so the page shows only its background.
                            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {

                                int totalPhotos = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(mInflater.getContext());

                                // The pages' assets are sorted by z-index through Utils. The
                                // indexes worked out below follow this sorted order.
                                List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());

                                // Both counters start at -1 and are raised before use, so the
                                // first chosen PHOTO asset and the first chosen TEXT asset get
                                // index 0. Only assets chosen for this page are counted.
                                int imageCount = -1;
                                int captionIndex = -1;

                                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {

                                    try{

                                        boolean isTarget = false;

                                        try {
                                            if (asset.getStrategy() != null) {
                                                if (asset.getStrategy().size() > 0) {
                                                    for(int strategy : asset.getStrategy()){
                                                        Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1) + ", strategy: " + strategy);
                                                    }
                                                }
                                            }

                                            int cycle = 0;
                                            if (asset.getCycle() != null) {
                                                cycle = asset.getCycle();
                                            }

                                            // 1. CHECK STRATEGY
                                            if (asset.getStrategy() != null && asset.getStrategy().contains(holder.getAdapterPosition() + 1)) {
                                                isTarget = true;

                                                Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", strategy contains (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1));

                                            } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {

                                                // A cyclable asset repeats every cycle pages after
                                                // each strategy page. Example: strategy [2] with
                                                // cycle 3 checks pages 5, 8, 11 and so on. Position
                                                // 7 is page 8, so it matches on the second round.
                                                // The loop stops once the sum reaches or passes the
                                                // page number.
                                                for(int strategy : asset.getStrategy()){

                                                    try{
                                                        cycle = asset.getCycle();
                                                        // 2. CHECK CYCLES
                                                        while(true){
                                                            if((holder.getAdapterPosition() + 1) < (strategy + cycle)){
                                                                break;
                                                            }else if((holder.getAdapterPosition() + 1) == (strategy + cycle)){
                                                                Log.i(TAG, "onBindViewHolder: 1 asset.getId(): " + asset.getId() + ", cycle contains (holder.getAdapterPosition() + 1): " + (holder.getAdapterPosition() + 1) + ", cycle: " + cycle);
                                                                isTarget = true;
                                                                break;
                                                            }

                                                            // Grows by the asset's cycle each round until it
                                                            // reaches or passes the current page. The value is
                                                            // reset before each strategy entry, so every entry
                                                            // starts from one cycle.
                                                            cycle = cycle + asset.getCycle();
                                                        }

                                                    }catch (Throwable throwable2){
                                                        throwable2.printStackTrace();
                                                    }

                                                }
                                            }

                                        }catch (Throwable throwable2){
                                            throwable2.printStackTrace();
                                            // If the choice check throws, the asset is skipped
                                            // entirely.
                                            continue;
                                        }

                                        if (isTarget && asset != null) {

                                            if (asset.getType() != null && asset.getType().equals("IMAGE")) {

                                                try{
                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId(): " + asset.getId() + " ------------------------ ");

                                                    File file = null;
                                                    // Only the file name is taken from the resized
                                                    // source, or from the original when there is no
                                                    // resized one. It is then looked up in this
                                                    // template's local folder, so the asset has to be
                                                    // there already.
                                                    if(asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0){
                                                        String fileName = new File(asset.getSource().getResized().get(0)).getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);

                                                    }else if(asset.getSource() != null && asset.getSource().getOriginal() != null){
                                                        String fileName = new File(asset.getSource().getOriginal()).getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);
                                                    }

                                                    if(file != null && file.exists()){

                                                        // Template IMAGE rows show the whole image with no
                                                        // flip. They are only added for display, never
                                                        // stored through Pages.insertOrUpdate.
                                                        CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                        page.setId(0);
                                                        page.setPageIndex(holder.getAdapterPosition());
                                                        page.setRotate(asset.getSource().getRotate() + "");
                                                        page.setFlip("false");
                                                        page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                        page.setEnable(true);
                                                        page.setFilePath(file.getAbsolutePath());
                                                        page.setSpread(1);
                                                        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1.0f).setBottom(1.0f));

                                                        ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();
                                                        if (target != null) {
                                                            page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(target.getRelative().getLeft().floatValue()).setTop(target.getRelative().getTop().floatValue()).setRight(target.getRelative().getRight().floatValue()).setBottom(target.getRelative().getBottom().floatValue()));

                                                            pageList.add(page);

                                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath() + ", page.getId(): " + page.getId());

                                                        }else {

                                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", target is null!");
                                                        }
                                                    }else {
                                                        Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", file is null!");
                                                    }

                                                }catch (Throwable throwable2){
                                                    throwable2.printStackTrace();
                                                }

                                                continue;
                                            }

                                            if (asset.getType() != null && asset.getType().equals("PHOTO")) {

                                                imageCount++;

                                                // Photos are numbered in order across pages.
                                                // Example: 3 photos per page at position 2 with the
                                                // second chosen PHOTO asset (imageCount 1) gives
                                                // item 7. A missing item throws and is skipped by
                                                // the catch below.
                                                int photoIndex = (holder.getAdapterPosition() * totalPhotos) + imageCount;
                                                ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();

                                                Log.i(TAG, "onBindViewHolder: 1 >> TYPE_PHOTO holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", printItemIndex: " + photoIndex);

                                                try {
                                                    PrintItem printItem = printItems.get(photoIndex);
                                                    if(printItem == null) continue;

                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(holder.getAdapterPosition());
                                                    page.setRotate(printItem.getRotation() + "");
                                                    page.setFlip(String.valueOf(printItem.isFlip()));
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                                    page.setFilePath(printItem.getPath());
                                                    page.setFilter(printItem.getFilterName());
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(printItem.getCropRect().left).setTop(printItem.getCropRect().top).setRight(printItem.getCropRect().right).setBottom(printItem.getCropRect().bottom));

                                                    try {
                                                        if (backupPageBackground != null) {
                                                            page.setPageBackground(backupPageBackground);
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO backupPageBackground: " + backupPageBackground);
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    if (target != null) {
                                                        float left = target.getRelative().getLeft().floatValue();
                                                        float top = target.getRelative().getTop().floatValue();
                                                        float right = target.getRelative().getRight().floatValue();
                                                        float bottom = target.getRelative().getBottom().floatValue();
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(left).setTop(top).setRight(right).setBottom(bottom));

                                                        pageList.add(page);

                                                        // Assets that are instances of another asset are
                                                        // shown but not stored.
                                                        if(asset.getInstanceOf() == null){
                                                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), page);
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO insertOrUpdate holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath());
                                                        }else {
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId: " + asset.getId() + ", no need to save!");
                                                        }

                                                        if(target.getMask() != null && target.getMask().getSource() != null){
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: + holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId());

                                                            // The mask file is found by its file name in the
                                                            // template folder. It is stored in the controller's
                                                            // mask map under the page's id as a string, read
                                                            // after the row was stored.
                                                            String fileName = new File(target.getMask().getSource()).getName();
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId()+", target.getMask().getSource(): " + target.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()) + ", fileName: " + fileName);

                                                            File fileMask = new File(TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId()), fileName);
                                                            if( fileMask.exists()) {
                                                                holder.pageControllerBuilder.getMapPageMask().put(page.getId()+"", fileMask.getAbsolutePath());
                                                                Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: PUT holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", page.getId(): " + page.getId() + ", fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                            }else {
                                                                Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", fileMask is not exist!");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO mask: holder.getAdapterPosition(): " + holder.getAdapterPosition() + ", asset.getId: " + asset.getId() + ", asset.getTarget().getMask() is null!");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO target is null!");
                                                    }

                                                } catch (Throwable throwable2) {
                                                    throwable2.printStackTrace();
                                                }
                                                continue;
                                            }

                                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {

                                                captionIndex++;

                                                // Caption rows are kept at page indexes from 100
                                                // upwards, away from the plain page index used by
                                                // photo rows. Example: position 2, first caption
                                                // gives 200 + 100 + 0 = 300. At position 0 it gives
                                                // 100. Pages do not overlap as long as each has
                                                // fewer than 100 captions.
                                                int textIndex = (holder.getAdapterPosition() * 100) + 100 + captionIndex;

                                                // Looks up any stored row at that caption index.
                                                // Only CAPTION rows are kept. When one exists, it is
                                                // reused instead of making a new one, so text the
                                                // user typed earlier survives.
                                                List<CollectionMediaDescriptorDatabase.Page> templatePageList = CollectionMediaDescriptorDatabase.Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[] {textIndex});

                                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT finalTextIndex: " + textIndex + ", pageList.size(): " + pageList.size());

                                                try {
                                                    Utils.sortPageById(pageList);
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }

                                                for(CollectionMediaDescriptorDatabase.Page pageText: templatePageList){
                                                    try{
                                                        boolean add = false;
                                                        if(pageText != null && pageText.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION){
                                                            add = true;
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT page.getId(): " + pageText.getId() + ", page.getText(): " + pageText.getText());

                                                        }

                                                        if(add){
                                                            textElementList.add(pageText);
                                                        }

                                                    }catch (Throwable throwable){
                                                        throwable.printStackTrace();
                                                    }
                                                }

                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList.size: " + textElementList.size() + ", captionIndex: " + captionIndex);

                                                if(textElementList.size() <= 0){

                                                    // A new caption takes the template's default text.
                                                    // The asset id and hint text go into a
                                                    // PageElementExtra, which is created the first time
                                                    // one is needed.
                                                    CollectionMediaDescriptorDatabase.Page textElement = new CollectionMediaDescriptorDatabase.Page();
                                                    textElement.setIxriTraId(ixriTra.getIxriTraId());
                                                    textElement.setId(0);
                                                    textElement.setPageIndex(textIndex);
                                                    textElement.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                                    try {
                                                        if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                            textElement.setText(asset.getSource().getText());
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getId(): " + asset.getId()+", asset.getSource().getText(): " + asset.getSource().getText());
                                                        }else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getText() is null!");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    try {
                                                        if (asset.getId() != null) {
                                                            if(textElement.getPageElementExtra() != null) {
                                                                textElement.getPageElementExtra().setAssetId(asset.getId());
                                                            }else{
                                                                CollectionMediaDescriptorDatabase.PageElementExtra pageElementExtra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                                pageElementExtra.setAssetId(asset.getId());
                                                                textElement.setPageElementExtra(pageElementExtra);
                                                            }
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT ASSET_ID asset.getId(): " + asset.getId()+" saved to getPageElementExtra");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    try {
                                                        if (asset.getSource() != null && asset.getSource().getHint() != null) {
                                                            if(textElement.getPageElementExtra() != null) {
                                                                textElement.getPageElementExtra().setHintText(asset.getSource().getHint());
                                                            }else{
                                                                CollectionMediaDescriptorDatabase.PageElementExtra pageElementExtra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                                pageElementExtra.setHintText(asset.getSource().getHint());
                                                                textElement.setPageElementExtra(pageElementExtra);
                                                            }

                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getId(): " + asset.getId()+", asset.getSource().getHint(): " + asset.getSource().getHint());
                                                        }else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getSource().getHint() is null!");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // Colour precedence: black by default, then the
                                                    // template pages' font colour, then the asset's own
                                                    // font colour. A colour that cannot be parsed is
                                                    // skipped and the earlier choice stays.
                                                    int color = Color.BLACK;

                                                    try {
                                                        if (templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                                            color = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    try {
                                                        if (asset.getSource() != null && (asset.getSource().getFont() != null && asset.getSource().getFont().getColor() != null)) {
                                                            color = Color.parseColor(asset.getSource().getFont().getColor());
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    textElement.setTextColor(color);

                                                    try {
                                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());

                                                            // Orientation 3 turns the caption upside down. Other
                                                            // non-null values leave rotate unset, while a null
                                                            // orientation sets it to "0".
                                                            if (asset.getSource().getOrientation() == 3) {
                                                                textElement.setRotate("180");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                            textElement.setRotate("0");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    textElement.setEnable(true);
                                                    textElement.setSpread(1);
                                                    textElement.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1.0f).setBottom(1.0f));

                                                    ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();
                                                    Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());

                                                    // A new caption without a target is neither shown
                                                    // nor stored.
                                                    if (target != null) {
                                                        textElement.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(target.getRelative().getLeft().floatValue()).setTop(target.getRelative().getTop().floatValue()).setRight(target.getRelative().getRight().floatValue()).setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(textElement);
                                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), textElement);
                                                    }

                                                }else {
                                                    // The first stored caption at this index is updated
                                                    // in place. Its text is left as it is, and only the
                                                    // asset id, hint, colour, rotation, enabled flag and
                                                    // layout (when there is a target) are refreshed. It
                                                    // is then shown and stored even without a target.
                                                    Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList.get(0).getText(): " + textElementList.get(0).getText());
                                                    try {
                                                        if (asset.getId() != null) {
                                                            if(textElementList.get(0).getPageElementExtra() != null) {
                                                                textElementList.get(0).getPageElementExtra().setAssetId(asset.getId());
                                                            }else{
                                                                CollectionMediaDescriptorDatabase.PageElementExtra pageElementExtra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                                pageElementExtra.setAssetId(asset.getId());
                                                                textElementList.get(0).setPageElementExtra(pageElementExtra);
                                                            }
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT ASSET_ID asset.getId(): " + asset.getId()+" saved to getPageElementExtra");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }


                                                    try {
                                                        if (asset.getSource() != null && asset.getSource().getHint() != null) {
                                                            if(textElementList.get(0).getPageElementExtra() != null) {
                                                                textElementList.get(0).getPageElementExtra().setHintText(asset.getSource().getHint());
                                                            }else{
                                                                CollectionMediaDescriptorDatabase.PageElementExtra pageElementExtra = new CollectionMediaDescriptorDatabase.PageElementExtra();
                                                                pageElementExtra.setHintText(asset.getSource().getHint());
                                                                textElementList.get(0).setPageElementExtra(pageElementExtra);
                                                            }

                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getId(): " + asset.getId()+", asset.getSource().getHint(): " + asset.getSource().getHint());
                                                        }else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT HINT_TEXT asset.getSource().getHint() is null!");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }


                                                    int color = Color.BLACK;

                                                    try {
                                                        if (templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                                            color = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    try {
                                                        if (asset.getSource() != null && (asset.getSource().getFont() != null && asset.getSource().getFont().getColor() != null)) {
                                                            color = Color.parseColor(asset.getSource().getFont().getColor());
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    textElementList.get(0).setTextColor(color);

                                                    try {
                                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());

                                                            if (asset.getSource().getOrientation() == 3) {
                                                                textElementList.get(0).setRotate("180");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                            textElementList.get(0).setRotate("0");
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    textElementList.get(0).setEnable(true);

                                                    ai.dalridex.ixritra.opencart.templates.item.Target target = asset.getTarget();
                                                    Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());

                                                    if (target != null) {
                                                        textElementList.get(0).setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(target.getRelative().getLeft().floatValue()).setTop(target.getRelative().getTop().floatValue()).setRight(target.getRelative().getRight().floatValue()).setBottom(target.getRelative().getBottom().floatValue()));
                                                    }

                                                    pageList.add(textElementList.get(0));

                                                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(mInflater.getContext(), textElementList.get(0));
                                                }

                                                // caption alignment, relative to the layout direction
                                                try {
                                                    if (asset.getAlign() != null) {
                                                        // TEXT_START and TEXT_END follow the layout
                                                        // direction. In a right-to-left layout, "left"
                                                        // therefore maps to END and "right" to START, so the
                                                        // text stays on the named physical side. "natural"
                                                        // always maps to START.
                                                        if (asset.getAlign().equalsIgnoreCase("left")) {
                                                            textAlignment = ViewUtils.isLayoutRtl(holder.itemView) ? View.TEXT_ALIGNMENT_TEXT_END : View.TEXT_ALIGNMENT_TEXT_START;
                                                        } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                            textAlignment = ViewUtils.isLayoutRtl(holder.itemView) ? View.TEXT_ALIGNMENT_TEXT_START : View.TEXT_ALIGNMENT_TEXT_END;
                                                        } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                            textAlignment = View.TEXT_ALIGNMENT_TEXT_START;
                                                        }
                                                    }
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }

                                                continue;
                                            }

                                        }

                                    }catch (Throwable throwable2){
                                        throwable2.printStackTrace();
                                    }
                                }

                            } else {
                                Log.i(TAG, "onBindViewHolder: templateResponse is null! ");
                            }
                        } else {
                            Log.i(TAG, "onBindViewHolder: ixriTra is null!");
                        }
                    }

                    Log.i(TAG, "onBindViewHolder: pageList.size: " + pageList.size());
                    try {
                        // The engine applies this page's background to the view builder only after
                        // the record list is built and before the controller adds the records.
                        IxriTraUiEngine.getInstance().setPageBackground(mInflater.getContext(), holder.getAdapterPosition(), holder.pageViewBuilder, false, null);
                    }catch (Throwable th){
                        th.printStackTrace();
                    }

                    // The controller builds the page's views from the collected records, including
                    // images, photos with masks and captions.
                    holder.pageControllerBuilder.addImages(pageList, false);

                    holder.itemView.setAlpha(1.0f);

                    // The application holds a single caption list shared across the app. Each bind
                    // that makes captions clears it and fills it with this page's captions, so it
                    // always holds the captions of the page bound last.
                    if(holder.pageControllerBuilder.getCaptionList() != null && holder.pageControllerBuilder.getCaptionList().size() > 0) {
                        ((StoryApplication) ((Activity) mInflater.getContext()).getApplication()).getCaptionList().clear();
                        ((StoryApplication) ((Activity) mInflater.getContext()).getApplication()).getCaptionList().addAll(holder.pageControllerBuilder.getCaptionList());

                        addTextWatcher(mInflater.getContext(), textAlignment);
                    }
                }catch (Throwable throwable2){
                    throwable2.printStackTrace();
                }
            }
        });

    }

    /**
     * Only stores the listener.
     */
    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    @Override
    public int getItemCount() {
        // Comes from the selected product, not from printItems. Pages past the last item get empty
        // photo slots, because those index lookups throw and are skipped.
        return ProductUtils.getMaxPagesForSelectedProduct(mInflater.getContext());
    }

    public void setOnItemClickListener(ArrangeAdapter.OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes by the caller change what later binds
     * read.
     */
    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    /**
     * Callback that receives an adapter position and the print item for it.
     */
    public interface OnItemClickListener {
        void onClickPrintItem(int position, PrintItem printItem);
    }

    /**
     * Holds the page's views plus the builder and controller made for its latest bind. Both of
     * those are replaced every time the holder is bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ConstraintLayout rootLayout;
        PageViewBuilder pageViewBuilder;
        PageControllerBuilder pageControllerBuilder;
        ConstraintLayout frameEditSurface;
        ConstraintLayout frameEditSurfaceForeground;

        /**
         * Each view lookup is wrapped on its own, so one that throws does not stop the others from
         * being found.
         */
        ViewHolder(View itemView) {
            super(itemView);

            try {
                rootLayout = itemView.findViewById(R.id.rootLayout);
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
            try {
                frameEditSurface = itemView.findViewById(R.id.frameEditSurface);
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

            try {
                frameEditSurfaceForeground = itemView.findViewById(R.id.frameEditSurfaceForeground);
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }

        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }

    }

    /**
     * The parameter named mInflater is a Context and must be an Activity whose application is a
     * StoryApplication. Each caption is set to one line, input type 8225, elevation 5 and the
     * given alignment. Each also gets a watcher that re-lays out the field and calls
     * Utils.checkTextLengthAndCrop on every change.
     */
    private void addTextWatcher(Context mInflater, int textAlignment) {
        try {
            List<AppCompatEditText> captionList = ((StoryApplication) ((Activity) mInflater).getApplication()).getCaptionList();

            if (captionList != null && captionList.size() > 0) {
                for (int i = 0; i < captionList.size(); i++) {
                    // Each caption has its own try, so one that throws does not stop the rest from
                    // being set up.
                    try {

                        AppCompatEditText editText = ((StoryApplication) ((Activity) mInflater).getApplication()).getCaptionList().get(i);
                        editText.setMaxLines(1);
                        editText.setInputType(8225);
                        editText.setElevation(5.0f);
                        editText.setTextAlignment(textAlignment);

                        if (editText != null) {
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    editText.requestLayout();
                                    try {
                                        Utils.checkTextLengthAndCrop(mInflater, editText);

                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Walks the template's IMAGE assets in z-index order and counts them. The n-th image view gets
     * an elevation equal to the n-th asset's z-index when that value is above 0. Example: the
     * third IMAGE asset with z-index 4 sets imageAssetList.get(2) to elevation 4. Missing pages or
     * assets end the walk early.
     */
    private void setElevation(Context context, List<ImageView> imageAssetList) {
        try {
            if (imageAssetList != null && imageAssetList.size() > 0) {
                if (ixriTra != null) {
                    GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(mInflater.getContext(), ixriTra.getCoverTemplate());
                    if (templateResponse != null) {
                        if(templateResponse.getPages() == null) return;
                        if(templateResponse.getPages().getAssets() == null) return;

                        List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());

                        int imageCount = -1;
                        for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                            if (asset != null) {
                                try {
                                    if (asset.getType() != null && asset.getType().equals("IMAGE")) {

                                        imageCount++;

                                        // A list shorter than the number of IMAGE assets just
                                        // leaves the extra assets unmatched.
                                        if (imageAssetList.size() > imageCount && asset.getzIndex() != null && asset.getzIndex() > 0) {
                                            Log.i(TAG, "setElevation: asset.getId(): " + asset.getId() + ", asset.getzIndex(): " + asset.getzIndex());
                                            imageAssetList.get(imageCount).setElevation(asset.getzIndex());
                                        }
                                    }

                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }


        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
