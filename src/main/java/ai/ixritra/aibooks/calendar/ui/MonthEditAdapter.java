/*
 * Builds one RecyclerView item per calendar surface from a cached template. The constructor reads
 * the template once and produces a sorted list of year_month_surface keys, a month count and the
 * item count; updatePrintItems swaps the print items and reloads the book. Each bind posts a
 * runnable that sizes the surface to the product's aspect ratio, turns the template assets matched
 * to that position into image, photo, caption, QR and day-grid pages, saves photo, QR and cover
 * caption rows through Pages, and hands the shared pageList to the holder's PageControllerBuilder.
 * For month surfaces, addEventsToPageList adds saved day captions before the list is handed over,
 * addTextWatcher then configures the caption views, and taps on day cells reach
 * OnItemClickListener.onClickDayItem. The pageList and the day-cell size and touch fields are
 * shared by every holder.
 */
package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.ViewUtils;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Positions map to surfaces. With a cover template, position 0 is the cover and positions 1 to
 * numOfMonth are months; without one, months start at position 0. getItemCount returns
 * numOfSurface, which is fixed once the constructor finishes.
 */
public class MonthEditAdapter extends RecyclerView.Adapter<MonthEditAdapter.ViewHolder> {

    private static final String TAG = "MonthEditAdapter";

    /**
     * The inflater is also the adapter's Context source: every database, template and engine call
     * below uses mInflater.getContext().
     */
    private LayoutInflater mInflater;
    /**
     * The project supplies the ixritra id used for every Pages query and for reloading the book,
     * and its id goes into the QR code link.
     */
    private PrintProject project;
    /**
     * The adapter's own list is refilled with clear and addAll rather than replaced, so the
     * reference returned by getPrintItems stays the one the adapter reads. Photo assets pick an
     * entry by the index from Utils.getPhotoIndexForSurface.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    /**
     * Taken from the IxriTraUiEngine singleton in the constructor and replaced by a database query
     * in updatePrintItems. While it is null, onBindViewHolder only logs and draws nothing.
     */
    private IxriTra mIxriTra;
    /**
     * Only onClickDayItem is called here, from the grid's touch listener. With no listener set,
     * the call inside that listener throws, its catch absorbs the error, and no day is reported.
     */
    private OnItemClickListener mItemClickListener;
    /**
     * Gives the maximum page count used for the surface count, and the millimetre sizes of page
     * and cover used to shape each surface.
     */
    private Product product;
    /**
     * Cached template looked up by the book's cover template id. It holds the month metadata, the
     * cover and page asset lists, the background colours and the fonts; onBindViewHolder skips all
     * work while it is null.
     */
    private GetTemplateResponse templateResponse;

    /**
     * One list is shared by all holders. Each posted bind run clears it, fills it and passes it to
     * addImages; the runnables run one at a time on the view's thread, so one run's pages are not
     * mixed with another's.
     */
    private List<Page> pageList = new ArrayList<>();


    /**
     * Total months over all template years. Grids, events and event alignment use the range
     * position > -offset and position <= numOfMonth - offset. For example, 12 months with a cover
     * gives positions 1 to 12, and without a cover positions 0 to 11.
     */
    private int numOfMonth = 0;
    /**
     * Item count returned by getItemCount. It stays 0 if the product's page count can't be read,
     * which leaves the list empty.
     */
    private int numOfSurface = 0;
    /**
     * Keys have the form year_month_surface, with month and surface padded to two digits: year
     * 2024, month 3, surface 5 gives "2024_03_05". After sorting, entry position - 1 + offset
     * belongs to the surface at that position.
     */
    private List<String> yearMonthList = new ArrayList<>();
    private boolean isCover = false;
    private boolean isCoverPhoto = false;
    private int numOfMonthForPreviousYear = 0;
    /**
     * Point of the last ACTION_DOWN that landed in a day cell, which the ACTION_UP handler
     * compares against. The fields are shared, so the point belongs to whichever grid was pressed
     * last.
     */
    private int eventXposition = 0, eventYposition = 0;
    /**
     * Pixel size of the first day cell built on any surface. Once both values are nonzero they are
     * kept for the adapter's life, and every later cell on every surface is stretched or shrunk to
     * this size.
     */
    private int eventRectWidth = 0, eventRectHeight = 0;

    private float eventTextViewWidth = 0;
    private float eventTextViewHeight = 0;

    /**
     * Drawable area in pixels: the size passed to the constructor minus 16dp of padding on both
     * sides of each axis.
     */
    private float screenWidth, screenHeight;

    private View.OnClickListener onDipWarningClickListener;


    /**
     * Runs three steps, each in its own try, so a failure in one still lets the later ones run:
     * read month keys from the template's metadata, decide whether there is a cover, and compute
     * the surface count.
     */
    public MonthEditAdapter(Context context, Product product, PrintProject project, List<PrintItem> printItems, int screenWidth, int screenHeight) {
        this.mInflater = LayoutInflater.from(context);
        this.product = product;
        this.project = project;
        // The caller's list is copied into the adapter's own ArrayList, so adding to or removing
        // from the caller's list later does not change what the adapter shows.
        this.printItems.clear();
        this.printItems.addAll(printItems);

        // 16dp per side is converted to pixels and doubled for the two sides. At a density of 2.0
        // that is 32 pixels per side, 64 in all, taken off each axis.
        float screenPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics())*2;

        // The parameters shadow the fields here, so the fields get the padded values while the log
        // prints the raw ones.
        this.screenWidth = screenWidth - screenPadding;
        this.screenHeight = screenHeight - screenPadding;
        Log.i(TAG, "MonthEditAdapter: screenWidth: "+screenWidth+", screenHeight: "+screenHeight+", screenPadding: "+screenPadding);

        try {
            Log.i(TAG, "MonthEditAdapter: project.getIxritraId(): "+project.getIxritraId());
            // The book is taken from the engine singleton, not looked up by the project's id;
            // updatePrintItems later reloads it from the database by that id.
            mIxriTra = IxriTraUiEngine.getInstance().getIxriTra();
            // With no cached template the result is null, the month block below is skipped,
            // numOfMonth stays 0, and no surface gets a grid or events.
            templateResponse = TemplateManager.getTemplateFromCache(context, mIxriTra.getCoverTemplate());

            // calculate months for calendar
            yearMonthList.clear();
            // Month data comes from the cached cover template of the ixritra held by
            // IxriTraUiEngine. With no template or no years, numOfMonth stays 0 and no surface
            // gets a grid.
            if (templateResponse != null && templateResponse.getMetadata() != null && templateResponse.getMetadata().getYears() != null) {
                for (Year year : templateResponse.getMetadata().getYears()) {
                    Log.i(TAG, "MonthEditAdapter: year.getMonths().size(): "+year.getMonths().size());
                    // Every month of every year counts, including months in years before the main
                    // year.
                    numOfMonth += year.getMonths().size();
                    for (Month month : year.getMonths()) {
                        String monthStr = "";
                        // Pads single-digit months: 3 becomes "03", while 12 stays "12".
                        if (month.getMonth() < 10) {
                            monthStr = "0" + month.getMonth();
                        } else {
                            monthStr = "" + month.getMonth();
                        }
                        // The surface number is padded the same way. The grid code reads only the
                        // year and month parts of the key.
                        String surfaceStr = month.getSurface() < 10 ? "0" + month.getSurface() : "" + month.getSurface();
                        yearMonthList.add(year.getYear() + "_" + monthStr + "_" + surfaceStr);
                        Log.i(TAG, "MonthEditAdapter: ADD month to list: " + year.getYear() + "_" + monthStr + "_" + surfaceStr);

                        // calculates months for previous year only (before main year)
                        if (Integer.valueOf(year.getYear()) < Integer.valueOf(templateResponse.getMetadata().getMainYear())) {
                            numOfMonthForPreviousYear++;
                        }
                    }
                }

                // sort month by year
                yearMonthList = Utils.sortYearMonthList(context, yearMonthList);

            }

            Log.i(TAG, "MonthEditAdapter: numOfSurface: " + numOfSurface+", numOfMonthForPreviousYear: "+numOfMonthForPreviousYear);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // check COVER photo
        try {
            // A cover exists only when the template's cover has at least one asset. This makes
            // position 0 the cover and sets offset to 0 instead of 1 everywhere below.
            if (templateResponse != null && templateResponse.getCover() != null
                    && templateResponse.getCover().getAssets() != null && templateResponse.getCover().getAssets().size() > 0) {
                isCover = true;
                List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(context, templateResponse.getCover().getAssets());
                for (Asset asset : sortedAssetList) {
                    try {
                        if (asset.getType().equalsIgnoreCase("PHOTO")) {
                            if (asset.getInstanceOf() == null) {
                                isCoverPhoto = true;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // One surface per two product pages, plus one for the cover. Multiplying by 1.0f
            // avoids integer division: 24 pages gives 12, and 25 pages gives 12.5, rounded to 13.
            // With a cover these become 13 and 14.
            numOfSurface = ((isCover) ? 1 : 0) + Math.round(1.0f * ProductUtils.getMaxPages(product) / 2);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the print items, reloads the ixritra from the database and makes it the engine's
     * current book. The template is refreshed only when the book has a cover template; otherwise
     * the previous one stays. Month list, month count and item count keep their constructor
     * values.
     */
    public void updatePrintItems(List<PrintItem> printItems, boolean refresh) {
        // The list object is kept and refilled, so an earlier reference from getPrintItems sees
        // the new items.
        this.printItems.clear();
        this.printItems.addAll(printItems);

        try {
            Log.i(TAG, "updatePrintItems: templateResponse: " + templateResponse + ", mIxriTra: " + mIxriTra);
            // Without a project or an ixritra id, the book and template stay as they are and only
            // the items change.
            if (project != null &&
                    project.getIxritraId() != null) {
                // A null result replaces the current book with null. After that, binds log and
                // draw nothing until a later call finds the book.
                mIxriTra = PhotoBooks.query(mInflater.getContext(), project.getIxritraId());

                if (mIxriTra != null) {
                    // Points the engine singleton, which the constructor took its book from, at
                    // the reloaded book.
                    IxriTraUiEngine.getInstance().setIxriTra(mIxriTra);
                    if (mIxriTra.getCoverTemplate() != null) {
                        Log.i(TAG, "updatePrintItems: ixriTra.getCoverTemplate(): " + mIxriTra.getCoverTemplate());
                        templateResponse = TemplateManager.getTemplateFromCache(mInflater.getContext(), mIxriTra.getCoverTemplate());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // With refresh false, the items are swapped without a redraw; surfaces already shown keep
        // their old photos until they are bound again.
        if (refresh) {
            notifyDataSetChanged();
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        // Inflated without attaching, because RecyclerView attaches items itself. The layout must
        // contain frameEditSurface and frameEditSurfaceForeground, which the holder looks up.
        View view = mInflater.inflate(R.layout.item_calendar_month, parent, false);
        return new ViewHolder(view);
    }

    /**
     * All work is posted to run later. Inside the runnable the position comes from
     * holder.getAdapterPosition() at run time rather than from the position argument, so the run
     * uses the holder's position when it actually executes.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: position: " + position);

        if (mIxriTra != null) {
            if (templateResponse != null) {
                // Posting defers the layout work to the view's message queue, so onBindViewHolder
                // returns at once. Errors inside the runnable end in its two outer catch blocks.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Init frame edit surface
                            holder.pageViewBuilder = new PageViewBuilder(holder.frameEditSurface);
                            holder.pageViewBuilder.setStartPage(holder.getAdapterPosition());


                            // Millimetre size of an inner page. Position 0 swaps in the cover size
                            // below, whether or not the template has a cover.
                            float productWidthMM = ProductUtils.getWidthMMForProduct(product);
                            float productHeightMM  = ProductUtils.getHeightMMForProduct(product);

                            if (holder.getAdapterPosition() == 0) {
                                productWidthMM = ProductUtils.getWidthMMForProductCover(product);
                                productHeightMM  = ProductUtils.getHeightMMForProductCover(product);
                                // Unless the product has a single cover, the cover surface is
                                // doubled along the product's direction: "ttb" or "btt" doubles
                                // the height, "ltr" or "rtl" doubles the width. A 210 by 297 cover
                                // in "ltr" becomes 420 by 297; any other direction leaves the size
                                // alone.
                                if (!ProductUtils.isSingleCoverForSelectedProduct(mInflater.getContext())) {
                                    if (ProductUtils.getDirectionForSelectedProduct(mInflater.getContext()).equalsIgnoreCase("ttb") ||
                                            ProductUtils.getDirectionForSelectedProduct(mInflater.getContext()).equalsIgnoreCase("btt")) {
                                        productHeightMM *= 2;
                                    } else if (ProductUtils.getDirectionForSelectedProduct(mInflater.getContext()).equalsIgnoreCase("ltr") ||
                                            ProductUtils.getDirectionForSelectedProduct(mInflater.getContext()).equalsIgnoreCase("rtl")) {
                                        productWidthMM *= 2;
                                    }
                                }
                            }

                            // Short side over long side, so for positive sizes the ratio is at
                            // most 1 and is the same for portrait and landscape pages with equal
                            // sides. 210 by 297 gives about 0.707.
                            float ratio = 1.0f *Math.min(productWidthMM, productHeightMM)/Math.max(productWidthMM, productHeightMM);

                            float newWidth, newHeight;
                            // Both dimensions start at the full drawable area, and each branch
                            // below shrinks one of them to match the ratio.
                            newWidth = screenWidth;
                            newHeight = screenHeight;
                            Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): "+holder.getAdapterPosition()+", " +
                                    "productWidthMM: "+productWidthMM+", productHeightMM: "+productHeightMM+
                                    ", screenWidth: "+screenWidth+", screenHeight: "+screenHeight+", productRatio: "+ratio);
                            // Set surface width/height ratio
                            if (productHeightMM > productWidthMM) {
                                // portrait
                                try {
                                    float screenRatio = 1.0f * screenWidth / screenHeight;
                                    Log.i(TAG, "onBindViewHolder: screenRatio: "+screenRatio+", productRatio: "+ratio);
                                    // Portrait pages are fitted inside the screen box. If the
                                    // screen is narrower than the page (screen ratio below page
                                    // ratio), width is the limit and height is width / ratio;
                                    // otherwise height is the limit and width is height * ratio. A
                                    // 1000 by 2000 screen (0.5) with 0.707 gives about 1000 by
                                    // 1414; a 1000 by 1200 screen (0.833) gives about 848 by 1200.
                                    if (screenRatio < ratio) {
                                        newHeight = newWidth/ratio;
                                    } else {
                                        newWidth = newHeight*ratio;
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    newWidth = newHeight * ratio;
                                }
                            } else if (productWidthMM > productHeightMM) {
                                // landscape
                                newHeight = newWidth*ratio;
                            } else {
                                // square
                                newHeight = newWidth;
                            }

                            // Landscape takes the full width with height width * ratio, so 1000
                            // wide at 0.707 is about 707 high; square makes height equal to width.
                            // The values are truncated to int and written into the layout params,
                            // which the grid code reads back as the surface's pixel size.
                            holder.frameEditSurface.getLayoutParams().width = (int) newWidth;
                            holder.frameEditSurface.getLayoutParams().height = (int) newHeight;

                            Log.i(TAG, "onBindViewHolder: surface width: "+holder.frameEditSurface.getLayoutParams().width+", height: "+holder.frameEditSurface.getLayoutParams().height);

                            try {
                                // set background color from template data
                                if (holder.getAdapterPosition() == 0 && templateResponse != null && templateResponse.getCover() != null && templateResponse.getCover().getBackgroundColor() != null) {
                                    String coverBgColor = templateResponse.getCover().getBackgroundColor();
                                    if (coverBgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(coverBgColor));
                                    }
                                } else if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                                    String pagesBgColor = templateResponse.getPages().getBackgroundColor();
                                    if (pagesBgColor != null) {
                                        holder.frameEditSurface.setBackgroundColor(Color.parseColor(pagesBgColor));
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Init PageControllerBuilder
                            holder.pageControllerBuilder = new PageControllerBuilder(null, ratio, holder.getAdapterPosition(), holder.pageViewBuilder);
                            holder.pageControllerBuilder.setEnableClickImageAction(false);
                            holder.pageControllerBuilder.setTapTapSwapMode(false);
                            holder.pageControllerBuilder.setEnableLongClickImageAction(false);
                            holder.pageControllerBuilder.setDisableDpiCheck(true);
                            holder.pageControllerBuilder.setHideAddPhotoButton(true);
                            // Starts empty. Photo assets whose target has a mask file add an entry
                            // keyed by the position as a string, for example "3" for position 3.
                            holder.pageControllerBuilder.getMapPageMask().clear();
                            holder.pageControllerBuilder.setNonBook(true);
                            holder.pageControllerBuilder.setEnableTapPhoto(true);


                            // Clears the shared list for this run, dropping pages left over from
                            // whichever surface was bound before.
                            pageList.clear();

                            try {
                                // This colour later decides, through isWhiteText, whether captions
                                // on this surface are switched to white.
                                int pageBgColor = IxriTraUiEngine.getInstance().getBackgroundColor(mInflater.getContext(), holder.getAdapterPosition(), false);
                                Log.i(TAG, "onBindViewHolder: pageBgColor: "+pageBgColor);

                                // When the page has its own automatic or colour background,
                                // template image assets named as backgrounds are skipped below, so
                                // they don't cover it.
                                boolean isMyBg = IxriTraUiEngine.getInstance().isAutoPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false) ||
                                        IxriTraUiEngine.getInstance().isColorPageBackground(mInflater.getContext(), holder.getAdapterPosition(), false);


                                // Sync data with SQLITE database
                                List<Page> pages = Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[] {
                                        holder.getAdapterPosition()
                                });
                                Log.i(TAG, "onBindViewHolder: TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+", pageList.size(): "+pageList.size());

                                // BOOK and IMAGE pages of this surface are deleted, as they are
                                // recreated below, and any background they carry is remembered. The
                                // last one seen wins, and it is put back on the PHOTO and QR pages
                                // recreated below.
                                ColorOption backupPageBackground = null;
                                // Rows come from Pages.queryAll with this position as the only
                                // page index. Caption rows are stored under indexes from 100 up
                                // and day events under date indexes, so they are not in this
                                // result and survive the cleanup.
                                for (Page page : pages) {
                                    if (page != null && page.getPageType() == PageType.BOOK) {
                                        Log.i(TAG, "onBindViewHolder: TYPE_PHOTO > add page.getId(): "+page.getId());
                                        try {
                                            if (page.getPageBackground() != null) {
                                                backupPageBackground = page.getPageBackground();
                                            }
                                            // Deleting before rebuilding keeps repeated binds of
                                            // the same surface from piling up rows. Template IMAGE
                                            // pages built below go only into pageList, while photo
                                            // pages without instanceOf and QR pages are inserted
                                            // again.
                                            Pages.delete(mInflater.getContext(), page.getId());
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (page != null && page.getPageType() == PageType.IMAGE) {
                                        Log.i(TAG, "onBindViewHolder: TYPE_PHOTO > add page.getId(): "+page.getId());
                                        try {
                                            if (page.getPageBackground() != null) {
                                                backupPageBackground = page.getPageBackground();
                                            }
                                            Pages.delete(mInflater.getContext(), page.getId());
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                // Counts the TEXT assets matched on this surface, so the first
                                // gets 0 and the second 1; the count forms part of the caption
                                // page index below.
                                int textIndex = -1;
                                int photoIndex = -1;

                                // Holds the page assets even on the cover, because it is used only
                                // to find the strategy of the asset that an instanceOf photo
                                // refers to.
                                List<Asset> sortedAssetList = new ArrayList<>();
                                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                                    sortedAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());
                                }


                                // This list holds cover assets only for position 0 when a cover exists.
                                // Every other surface uses the page assets.
                                List<Asset> sortedSurfaceAssetList = new ArrayList<>();
                                if (holder.getAdapterPosition() == 0 && isCover) {
                                    sortedSurfaceAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getCover().getAssets());
                                    Log.i(TAG, "onBindViewHolder: COVER sortedAssetList.size(): "+sortedSurfaceAssetList.size());
                                } else {
                                    sortedSurfaceAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());
                                    Log.i(TAG, "onBindViewHolder: PAGE sortedAssetList.size(): "+sortedSurfaceAssetList.size());
                                }


                                // Shifts positions onto the template's strategy numbers. With a
                                // cover, position p is compared as p; without one, it is compared
                                // as p + 1, so position 0 is page 1.
                                final int offset = isCover ? 0 : 1;

                                if (sortedSurfaceAssetList != null) {
                                    // Each asset is handled in its own try, so a malformed asset
                                    // is skipped and the rest still build. An asset can match at
                                    // most one of the type blocks below, because each compares the
                                    // type with a different string.
                                    for (Asset asset : sortedSurfaceAssetList) {
                                        try {
                                            Log.i(TAG, "onBindViewHolder: 1 asset.getId(): "+asset.getId()+
                                                    ", holder.getAdapterPosition(): "+holder.getAdapterPosition());
                                            if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                                for (int strategy : asset.getStrategy()) {
                                                    Log.i(TAG, "onBindViewHolder: 1 asset.getId(): "+asset.getId()+
                                                            ", holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                            ", strategy: "+strategy);
                                                }
                                            }

                                            // cycle starts at the asset's own step and is reset
                                            // for each strategy entry. Only the explicit
                                            // contains check above can match a strategy index
                                            // itself.
                                            int cycle = 0;
                                            if (asset.getCycle() != null) {
                                                cycle = asset.getCycle();
                                            }

                                            boolean isMatch = false;
                                            // Direct match: the asset lists this surface's number,
                                            // with the offset applied, in its strategy.
                                            if (asset.getStrategy() != null && asset.getStrategy().contains(holder.getAdapterPosition()+offset)) {
                                                isMatch = true;
                                                Log.i(TAG, "onBindViewHolder: 1 asset.getId(): "+asset.getId()+", strategy contains holder.getAdapterPosition(): "+holder.getAdapterPosition());
                                            } else if (asset.getCyclable() != null) {
                                                // Cyclic match: for each strategy entry f with step
                                                // c, the surface matches if its number is f + c, f +
                                                // 2c and so on. With strategy [2], cycle 3 and no
                                                // cover, position 4 gives 5 = 2 + 3 and matches;
                                                // position 5 gives 6 and does not. The step > 0
                                                // check keeps the while loop finite.
                                                if (asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                                    for (int firstIndex : asset.getStrategy()) {
                                                        cycle = asset.getCycle();
                                                        try {
                                                            while (holder.getAdapterPosition()+offset >= firstIndex + cycle) {
                                                                if (holder.getAdapterPosition()+offset == firstIndex + cycle) {
                                                                    isMatch = true;
                                                                    Log.i(TAG, "onBindViewHolder: 1 asset.getId(): "+asset.getId()+", cycle contains holder.getAdapterPosition(): "+holder.getAdapterPosition()+", cycle: "+cycle);
                                                                    // The break leaves only the while loop. The
                                                                    // remaining strategy entries are still tried, but
                                                                    // isMatch stays true once set.
                                                                    break;
                                                                }
                                                                cycle += asset.getCycle();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }

                                            // An IMAGE asset becomes an IMAGE page drawn from a
                                            // template file. These pages go into pageList only and
                                            // are not inserted into the database.
                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equals("IMAGE")) {
                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): "+holder.getAdapterPosition()+", asset.getId(): "+asset.getId()+" ------------------------ ");

                                                    // skip template background images when the page has its own background
                                                    if (isMyBg) {
                                                        if (asset.getId().contains("background") ||
                                                                (asset.getSource() != null && asset.getSource().getAssetName() != null && asset.getSource().getAssetName().contains("background"))) {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_IMAGE holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                    ", asset.getId(): "+asset.getId()+" - SKIP this asset!");
                                                            // Moves on to the next asset without adding a page,
                                                            // so the page's own background stays visible.
                                                            continue;
                                                        }
                                                    }


                                                    File file = null;
                                                    // The first resized path is preferred over the
                                                    // original. Only its file name is kept and looked up
                                                    // in the template's local folder, so a path ending
                                                    // in "frame_small.png" becomes that name inside the
                                                    // folder. If no file exists on disk, the asset is
                                                    // skipped.
                                                    if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                                        String resizedFilePath = asset.getSource().getResized().get(0);
                                                        String fileName = new File(resizedFilePath).getName();
                                                        File folder = TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId());
                                                        file = new File(folder, fileName);
                                                    } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                                        String originalFilePath = asset.getSource().getOriginal();
                                                        String fileName = new File(originalFilePath).getName();
                                                        File folder = TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId());
                                                        file = new File(folder, fileName);
                                                    }


                                                    if (file != null && file.exists()) {
                                                        Page page = new Page();
                                                        page.setId(0);
                                                        page.setPageIndex(holder.getAdapterPosition());
                                                        // Rotation starts from the source's value, and
                                                        // orientation 3 replaces it with 180. Flip starts as
                                                        // "false"; orientation 2 sets "true" and orientation
                                                        // 4 sets "false|true".
                                                        page.setRotate(asset.getSource().getRotate()+"");
                                                        try {
                                                            if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                                page.setRotate("180");
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        page.setFlip("false");
                                                        try {
                                                            if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 2) {
                                                                page.setFlip("true");
                                                            } else if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 4) {
                                                                page.setFlip("false|true");
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        page.setPageType(PageType.IMAGE);
                                                        page.setEnable(true);
                                                        page.setFilePath(file.getAbsolutePath());
                                                        // A source rect of 0 to 1 takes the whole image; the
                                                        // layout rect below places it at the target's
                                                        // relative coordinates on the surface.
                                                        page.setSpread(1);

                                                        Page.Rect sourceRect = new Page.Rect();
                                                        page.setSourceRect(sourceRect.setLeft(0).setTop(0).setRight(1).setBottom(1));


                                                        Target target = asset.getTarget();

                                                        // Without a target the image page is built but never
                                                        // added, so nothing is drawn for it.
                                                        if (target != null) {
                                                            Page.Rect layoutRect = new Page.Rect();
                                                            layoutRect = layoutRect.setLeft(target.getRelative().getLeft()).setTop(target.getRelative().getTop()).setRight(target.getRelative().getRight()).setBottom(target.getRelative().getBottom());
                                                            page.setLayoutRect(layoutRect);

                                                            try {
                                                                // A target colour is baked into the image: it is
                                                                // drawn over a canvas filled with that colour and
                                                                // saved as a PNG beside the source, named with the
                                                                // colour int appended. "/t/frame.png" with "#FF0000"
                                                                // becomes "/t/frame-65536.png", since parseColor
                                                                // gives -65536. The file is written again on each
                                                                // bind.
                                                                if (target.getBackgroundColor() != null) {
                                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE backgroundColor: "+target.getBackgroundColor());

                                                                    // If decoding fails, originBitmap is null and the
                                                                    // next call throws. The catch absorbs it and the
                                                                    // page keeps the original file path.
                                                                    Bitmap originBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                                    Bitmap newBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                                                    Canvas canvas = new Canvas(newBitmap);
                                                                    canvas.drawColor(Color.parseColor(target.getBackgroundColor()));

                                                                    int w = originBitmap.getWidth();
                                                                    int h = originBitmap.getHeight();


                                                                    Rect rect = new Rect(0, 0, w, h);
                                                                    canvas.drawBitmap(originBitmap, null, rect, null);


                                                                    String fileOutPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf('.')) + Color.parseColor(target.getBackgroundColor()) + ".png";

                                                                    File fileOut = new File(fileOutPath);
                                                                    FileOutputStream out = new FileOutputStream(fileOut);
                                                                    newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                                                    out.close();
                                                                    if (fileOut.exists()) {
                                                                        Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE backgroundColor fileOut.getAbsolutePath(): "+fileOut.getAbsolutePath());
                                                                        page.setFilePath(fileOut.getAbsolutePath());
                                                                    } else {
                                                                        Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE backgroundColor fileOut is not exists!");
                                                                    }

                                                                } else {
                                                                    Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE backgroundColor is null!");
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Added even when recolouring failed, in which case
                                                            // it uses the uncoloured file.
                                                            pageList.add(page);
                                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                    ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath());
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                    ", asset.getId: " + asset.getId() + ", target is null!");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: 1 >> TYPE_IMAGE holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                ", asset.getId: " + asset.getId() + ", file is null!");
                                                    }
                                                }
                                            }

                                            // A PHOTO asset becomes a BOOK page filled from a
                                            // print item, carrying that item's rotation, flip,
                                            // filter and crop.
                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equals("PHOTO")) {
                                                    photoIndex += 1;

                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+", asset.getId(): "+asset.getId()+" ------------------------ ");

                                                    // Which print item fills this photo comes from
                                                    // Utils.getPhotoIndexForSurface, given the surface
                                                    // number with the offset applied.
                                                    int printItemIndex = Utils.getPhotoIndexForSurface(mInflater.getContext(), holder.getAdapterPosition()+offset);
                                                    try {
                                                        // An instanceOf photo takes its index from the page
                                                        // asset it names: that asset's strategy is looked up
                                                        // in the page asset list and turned into an index
                                                        // the same way, with the offset added.
                                                        if (asset.getInstanceOf() != null) {
                                                            Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO getInstanceOf asset.getInstanceOf(): "+asset.getInstanceOf());
                                                            int instanceAssetStrategy = Utils.getStrategyFromId(mInflater.getContext(), sortedAssetList, asset.getInstanceOf());
                                                            printItemIndex = Utils.getPhotoIndexForSurface(mInflater.getContext(), instanceAssetStrategy + offset);
                                                            Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO getInstanceOf printItemIndex: "+printItemIndex);
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }


                                                    // An index at or past the end of the items leaves
                                                    // this photo slot without a page.
                                                    if (printItems.size() > printItemIndex) {
                                                        PrintItem printItem = printItems.get(printItemIndex);
                                                        if (printItem != null) {
                                                            Page page = new Page();
                                                            page.setIxriTraId(mIxriTra.getIxriTraId());
                                                            page.setId(0);
                                                            page.setPageIndex(holder.getAdapterPosition());
                                                            page.setRotate(printItem.getRotation()+"");
                                                            if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                                // Orientation 3 adds a half turn: a rotation of 270
                                                                // becomes 450 % 360 = 90, and the float result is
                                                                // cut to an int.
                                                                int rotate = (int) ((printItem.getRotation()+180.0f)%360.0f);
                                                                page.setRotate(rotate+"");
                                                                Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId(): "+asset.getId()+", printItem.getRotation(): "+printItem.getRotation()+", newRotate: "+rotate);
                                                            }
                                                            page.setFlip(printItem.isFlip() ? "true" : "false");
                                                            page.setPageType(PageType.BOOK);
                                                            page.setEnable(true);
                                                            page.setFilePath(printItem.getPath());
                                                            page.setFilter(printItem.getFilterName());
                                                            page.setSpread(1);

                                                            // The print item's crop rectangle becomes the source
                                                            // rect, so the crop chosen for the item is kept on
                                                            // the page.
                                                            page.setSourceRect(new Page.Rect().setLeft(printItem.getCropRect().left).setTop(printItem.getCropRect().top).setRight(printItem.getCropRect().right).setBottom(printItem.getCropRect().bottom));

                                                            try {
                                                                // The background kept from the deleted rows is moved
                                                                // onto the rebuilt photo page, so it is not lost
                                                                // when the old row goes.
                                                                if (backupPageBackground != null) {
                                                                    page.setPageBackground(backupPageBackground);
                                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO backupPageBackground: "+backupPageBackground);
                                                                } else {
                                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO backupPageBackground is null!");
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }


                                                            Target target = asset.getTarget();

                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId(): "+asset.getId()+", target width: "+(target.getRelative().getRight()-target.getRelative().getLeft())+", target height: "+(target.getRelative().getBottom()-target.getRelative().getTop()));
                                                            if (target != null) {
                                                                Page.Rect layoutRect = new Page.Rect();
                                                                layoutRect = layoutRect.setLeft(target.getRelative().getLeft()).setTop(target.getRelative().getTop()).setRight(target.getRelative().getRight()).setBottom(target.getRelative().getBottom());
                                                                page.setLayoutRect(layoutRect);

                                                                Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId(): "+asset.getId()+", page.getLayoutRect(): "+page.getLayoutRect());

                                                                pageList.add(page);

                                                                if (asset.getInstanceOf() != null) {
                                                                    // don't save instance photo to the database
                                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO asset.getId: "+asset.getId()+", no need to save!");
                                                                } else {
                                                                    // Saved rows carry this position as their page
                                                                    // index, which is what the cleanup at the start of
                                                                    // the next bind of this surface deletes.
                                                                    Pages.insertOrUpdate(mInflater.getContext(), page);
                                                                    Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO insertOrUpdate holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                            ", asset.getId: " + asset.getId() + ", page.getFilePath(): " + page.getFilePath());
                                                                }


                                                                // Only the mask file's name is used, looked up in
                                                                // the template folder. The map holds one path per
                                                                // position, so a later photo with a mask on the same
                                                                // surface overwrites the earlier entry.
                                                                if (target.getMask() != null && target.getMask().getSource() != null) {
                                                                    Log.i(TAG, "onBindViewHolder: 2 mask: +");
                                                                    String maskPath = target.getMask().getSource();
                                                                    String fileMaskName = new File(maskPath).getName();
                                                                    Log.i(TAG, "onBindViewHolder: 2 mask target.getMask().getSource(): "+target.getMask().getSource()+", folder: "+TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId())+", fileName: "+fileMaskName);
                                                                    File fileMaskFolder = TemplateUtil.getTemplateFolder(mInflater.getContext(), templateResponse.getId());
                                                                    File fileMask = new File(fileMaskFolder, fileMaskName);
                                                                    if (fileMask.exists()) {
                                                                        holder.pageControllerBuilder.getMapPageMask().put(holder.getAdapterPosition()+"", fileMask.getAbsolutePath());
                                                                        Log.i(TAG, "onBindViewHolder: 2 mask: fileMask.getAbsolutePath(): "+fileMask.getAbsolutePath());
                                                                    } else {
                                                                        Log.i(TAG, "onBindViewHolder: 2 mask: fileMask is not exist!");
                                                                    }
                                                                } else {
                                                                    Log.i(TAG, "onBindViewHolder: 2 mask: asset.getTarget().getMask() is null!");
                                                                }
                                                            } else {
                                                                Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                        ", asset.getId: " + asset.getId() + ", target is null!");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_PHOTO holder.getAdapterPosition(): "+holder.getAdapterPosition()+
                                                                    ", asset.getId: " + asset.getId() + ", file is null!");
                                                        }
                                                    }
                                                }
                                            }

                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                    textIndex += 1;

                                                    // Captions get page indexes in a block of 100 per
                                                    // surface, starting at 100: position 0 gives 100,
                                                    // 101 and so on, and position 2 gives 300. On
                                                    // surfaces below 100 these differ from the position
                                                    // indexes that photo rows use.
                                                    int finalTextIndex = holder.getAdapterPosition()*100 + 100 + textIndex;
                                                    // On the cover, a saved caption is reused if there
                                                    // is one, so text the user entered is kept;
                                                    // otherwise a new caption is created from the
                                                    // template text and saved.
                                                    if (holder.getAdapterPosition() == 0 && isCover) {
                                                        List<Page> pagesForText = Pages.queryAll(mInflater.getContext(), project.getIxritraId(), new int[]{
                                                                finalTextIndex
                                                        });

                                                        List<Page> textElementList = new LinkedList<>();
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT finalTextIndex: "+finalTextIndex+", pagesForText.size(): "+pagesForText.size());
                                                        try {
                                                            // If sorting throws, the rows are used in query
                                                            // order. Only the first CAPTION row after sorting is
                                                            // used.
                                                            Utils.sortPageById(pagesForText);
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        for (Page page : pagesForText) {
                                                            if (page != null) {
                                                                try {
                                                                    if (page.getPageType() == PageType.CAPTION) {
                                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT page.getId(): " + page.getId()+", page.getText(): "+page.getText());
                                                                        textElementList.add(page);
                                                                    }
                                                                } catch (Throwable e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList.size: " + textElementList.size()+", textIndex: "+textIndex);

                                                        if (textElementList.size() > 0) {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElementList text: " + textElementList.get(0).getText());
                                                            // The colour is set in steps, and the later step
                                                            // wins: black, then the template cover font colour,
                                                            // then white when isWhiteText says the background
                                                            // needs it.
                                                            textElementList.get(0).setTextColor(Color.BLACK);
                                                            try {
                                                                if (templateResponse.getCover() != null &&
                                                                        templateResponse.getCover().getFont() != null &&
                                                                        templateResponse.getCover().getFont().getColor() != null) {
                                                                    textElementList.get(0).setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            try {
                                                                if (templateResponse.getCover() != null &&
                                                                        templateResponse.getCover().getFont() != null &&
                                                                        templateResponse.getCover().getFont().getFamily() != null) {

                                                                    String templateFontFamilyName = templateResponse.getCover().getFont().getFamily().toLowerCase();

                                                                    // Every app font whose lowercase name contains, or
                                                                    // is contained in, the template family triggers
                                                                    // updateFont on the book. For the family "open serif
                                                                    // bold", an app name "serif" matches. If several
                                                                    // fonts match, each is applied in turn, in FontType
                                                                    // order.
                                                                    for (int k = 0; k < Constants.FontType.values().length; k++) {
                                                                        String appFontFamilyName = Constants.FontType.values()[k].getFontName().toLowerCase();
                                                                        if (templateFontFamilyName.contains(appFontFamilyName) || appFontFamilyName.contains(templateFontFamilyName)) {
                                                                            IxriTraUiEngine.getInstance().updateFont(mInflater.getContext(), mIxriTra, Constants.FontType.values()[k].getFont());
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            try {
                                                                if (IxriTraUiEngine.getInstance().isWhiteText(pageBgColor)) {
                                                                    textElementList.get(0).setTextColor(Color.WHITE);
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            // save to database
                                                            pageList.add(textElementList.get(0));
                                                            // The reused row is saved again with the colours
                                                            // just set.
                                                            Pages.insertOrUpdate(mInflater.getContext(), textElementList.get(0));
                                                        } else {
                                                            // create new text item for the cover
                                                            Page page = new Page();
                                                            page.setIxriTraId(mIxriTra.getIxriTraId());
                                                            page.setId(0);
                                                            page.setPageIndex(finalTextIndex);
                                                            page.setPageType(PageType.CAPTION);
                                                            // Empty by default, replaced by the template text
                                                            // when the asset has one.
                                                            page.setText("");
                                                            try {
                                                                if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                                    page.setText(asset.getSource().getText());
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT (textIndex+1): "+(textIndex+1)+", text: "+page.getText());
                                                            page.setTextColor(Color.BLACK);
                                                            try {
                                                                if (templateResponse.getCover() != null &&
                                                                        templateResponse.getCover().getFont() != null &&
                                                                        templateResponse.getCover().getFont().getColor() != null) {
                                                                    page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            try {
                                                                if (templateResponse.getCover() != null &&
                                                                        templateResponse.getCover().getFont() != null &&
                                                                        templateResponse.getCover().getFont().getFamily() != null) {

                                                                    String templateFontFamilyName = templateResponse.getCover().getFont().getFamily().toLowerCase();

                                                                    for (int k = 0; k < Constants.FontType.values().length; k++) {
                                                                        String appFontFamilyName = Constants.FontType.values()[k].getFontName().toLowerCase();
                                                                        if (templateFontFamilyName.contains(appFontFamilyName) || appFontFamilyName.contains(templateFontFamilyName)) {
                                                                            IxriTraUiEngine.getInstance().updateFont(mInflater.getContext(), mIxriTra, Constants.FontType.values()[k].getFont());
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            try {
                                                                if (IxriTraUiEngine.getInstance().isWhiteText(pageBgColor)) {
                                                                    page.setTextColor(Color.WHITE);
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }

                                                            // With an orientation, 3 rotates by 180 and any
                                                            // other value leaves the rotation unset; without
                                                            // one, the rotation is "0".
                                                            if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                                                if (asset.getSource().getOrientation() == 3) {
                                                                    page.setRotate("180");
                                                                }
                                                            } else {
                                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                                page.setRotate("0");
                                                            }

                                                            page.setEnable(true);
                                                            page.setSpread(1);


                                                            Page.Rect sourceRect = new Page.Rect();
                                                            page.setSourceRect(sourceRect.setLeft(0).setTop(0).setRight(1).setBottom(1));


                                                            Target target = asset.getTarget();
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): "+asset.getTarget());

                                                            // Without a target, the cover caption is neither
                                                            // shown nor saved.
                                                            if (target != null) {
                                                                Page.Rect layoutRect = new Page.Rect();
                                                                layoutRect = layoutRect.setLeft(target.getRelative().getLeft()).setTop(target.getRelative().getTop()).setRight(target.getRelative().getRight()).setBottom(target.getRelative().getBottom());
                                                                page.setLayoutRect(layoutRect);

                                                                pageList.add(page);


                                                                // save to database
                                                                Pages.insertOrUpdate(mInflater.getContext(), page);
                                                                Log.i(TAG, "onBindViewHolder: TYPE_TEXT SAVE page.getId(): " + page.getId() + ", text: " + page.getText());
                                                            }
                                                        }
                                                    } else {
                                                        // create new text item for Page
                                                        Page page = new Page();
                                                        // Captions on non-cover surfaces are rebuilt from
                                                        // the template on every bind. They carry no
                                                        // ixritra id and are not saved.
                                                        page.setId(0);
                                                        page.setPageIndex(finalTextIndex);
                                                        page.setPageType(PageType.CAPTION);
                                                        if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                            page.setText(asset.getSource().getText());
                                                        } else {
                                                            page.setText("");
                                                        }
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT (textIndex+1): "+(textIndex+1)+", text: "+page.getText());
                                                        page.setTextColor(Color.BLACK);
                                                        try {
                                                            // The pages font colour replaces black. If the
                                                            // template has no pages section, the call throws,
                                                            // the catch absorbs it, and the text stays black.
                                                            if (templateResponse.getPages().getFont() != null &&
                                                                    templateResponse.getPages().getFont().getColor() != null) {
                                                                page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            if (IxriTraUiEngine.getInstance().isWhiteText(pageBgColor)) {
                                                                page.setTextColor(Color.WHITE);
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                                            if (asset.getSource().getOrientation() == 3) {
                                                                page.setRotate("180");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                                            page.setRotate("0");
                                                        }

                                                        page.setEnable(true);
                                                        page.setSpread(1);


                                                        Page.Rect sourceRect = new Page.Rect();
                                                        page.setSourceRect(sourceRect.setLeft(0).setTop(0).setRight(1).setBottom(1));


                                                        Target target = asset.getTarget();
                                                        Log.i(TAG, "onBindViewHolder: TYPE_TEXT textElement asset.getTarget(): "+asset.getTarget());

                                                        // Without a target, the page caption is left out of
                                                        // pageList.
                                                        if (target != null) {
                                                            Page.Rect layoutRect = new Page.Rect();
                                                            layoutRect = layoutRect.setLeft(target.getRelative().getLeft()).setTop(target.getRelative().getTop()).setRight(target.getRelative().getRight()).setBottom(target.getRelative().getBottom());
                                                            page.setLayoutRect(layoutRect);

                                                            pageList.add(page);
                                                            Log.i(TAG, "onBindViewHolder: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                                        }
                                                    }
                                                }
                                            }

                                            // A QR asset becomes an IMAGE page showing a code
                                            // generated for this project.
                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                                    Log.i(TAG, "onBindViewHolder: TYPE_QR +");
                                                    // The QR bitmap is sized from the target's pixel
                                                    // rectangle, so a target from x 100 to 400 gives a
                                                    // code 300 pixels wide.
                                                    int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                                    int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                                    Log.i(TAG, "onBindViewHolder: TYPE_QR asset.getQr(): " + asset.getQr());

                                                    // The link is the template's base string with the
                                                    // project id appended as a query parameter.
                                                    String url = asset.getQr().getBase() + "?projectId=" + project.getId();

                                                    // The file path comes from the project for this
                                                    // asset id, and the code is generated again on every
                                                    // bind with white as the last argument. If no file
                                                    // exists afterwards, the asset is skipped.
                                                    String fileName = project.getQRFilePath(mInflater.getContext(), asset.getId());
                                                    Utils.createQRCodeFile(mInflater.getContext(), width, height, url, fileName, Color.WHITE);
                                                    File file = new File(fileName);
                                                    if (!file.exists()) {
                                                        Log.i(TAG, "onBindViewHolder: >> TYPE_QR asset.getId: " + asset.getId() + ", file is null!");
                                                        continue;
                                                    }
                                                    Page page = new Page();
                                                    page.setIxriTraId(mIxriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(holder.getAdapterPosition());
                                                    page.setRotate("0");
                                                    // Orientation 3 turns the code upside down;
                                                    // otherwise the rotation stays "0". The code is not
                                                    // flipped.
                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                        page.setRotate("180");
                                                    }
                                                    page.setFlip("false");
                                                    page.setPageType(PageType.IMAGE);
                                                    page.setEnable(true);
                                                    page.setFilePath(file.getAbsolutePath());
                                                    page.setSpread(1);

                                                    Page.Rect sourceRect = new Page.Rect();
                                                    page.setSourceRect(sourceRect.setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    try {
                                                        if (backupPageBackground != null) {
                                                            page.setPageBackground(backupPageBackground);
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_QR backupPageBackground: "+backupPageBackground);
                                                        } else {
                                                            Log.i(TAG, "onBindViewHolder: 2 >> TYPE_QR backupPageBackground is null!");
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        Page.Rect layoutRect = new Page.Rect();
                                                        layoutRect = layoutRect.setLeft(target.getRelative().getLeft()).setTop(target.getRelative().getTop()).setRight(target.getRelative().getRight()).setBottom(target.getRelative().getBottom());
                                                        page.setLayoutRect(layoutRect);
                                                        pageList.add(page);

                                                        // Stored as an IMAGE row under this position, so the
                                                        // cleanup loop at the start of the next bind deletes
                                                        // it and it is created again.
                                                        Pages.insertOrUpdate(mInflater.getContext(), page);
                                                    } else {
                                                        Log.i(TAG, "onBindViewHolder: >> TYPE_QR asset.getId: " + asset.getId() + ", target is null!");
                                                    }
                                                }
                                            }

                                            // A grid asset adds no page to pageList. It only
                                            // computes the day cell rectangles and installs the
                                            // touch listener on the overlay.
                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equals("GRID")) {
                                                    Log.i(TAG, "onBindViewHolder: TYPE_GRID: holder.getAdapterPosition(): " + holder.getAdapterPosition()+", numOfMonth: "+numOfMonth);
                                                    // Only month surfaces get a grid (see numOfMonth for
                                                    // the position range). The key index is position - 1
                                                    // + offset, so with a cover position 1 reads entry
                                                    // 0, and without one position 0 reads entry 0.
                                                    if (holder.getAdapterPosition() > (0-offset) && holder.getAdapterPosition() <= (numOfMonth-offset)) {
                                                        String[] temp = yearMonthList.get((holder.getAdapterPosition() - 1)+offset).split("_");
                                                        // "2024_03_05" gives year 2024 and month 2, because
                                                        // Calendar months count from 0.
                                                        int currentYear = Integer.valueOf(temp[0]);
                                                        int currentMonth = Integer.valueOf(temp[1]) - 1;
                                                        Log.i(TAG, "onBindViewHolder: TYPE_GRID currentYear: " + currentYear + ", currentMonth: " + currentMonth);


                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.set(currentYear, currentMonth, 1);
                                                        calendar.setFirstDayOfWeek(Calendar.MONDAY);
                                                        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
                                                        // Subtracting 2 makes Monday 0 through Saturday 5,
                                                        // and Sunday's -1 becomes 6. A month starting on
                                                        // Wednesday (4) gets 2, leaving two empty cells
                                                        // before day 1.
                                                        int startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                                                        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                                            startDayOfWeek = 6;
                                                        }

                                                        try {
                                                            // With a Sunday start the column is DAY_OF_WEEK - 1,
                                                            // so Sunday is 0 and Wednesday is 3. If the metadata
                                                            // has no start day, the call throws, the catch
                                                            // absorbs it, and the Monday layout stays.
                                                            if (templateResponse.getMetadata().getStartDay().equalsIgnoreCase("sunday")) {
                                                                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                                                startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Days in the month, for example 29 for February
                                                        // 2024. At most this many cells are built.
                                                        int lastDay = calendar.getActualMaximum(Calendar.DATE);
                                                        Log.i(TAG, "onBindViewHolder: TYPE_GRID currentYear: " + currentYear + ", currentMonth: " + currentMonth + ", startDayOfWeek: " + startDayOfWeek + ", lastDay: " + lastDay);

                                                        // The overlay is shown and sized to the surface, so
                                                        // touch coordinates and cell rectangles share the
                                                        // same pixel space.
                                                        holder.frameEditSurfaceForeground.setVisibility(View.VISIBLE);
                                                        holder.frameEditSurfaceForeground.getLayoutParams().width = holder.frameEditSurface.getLayoutParams().width;
                                                        holder.frameEditSurfaceForeground.getLayoutParams().height = holder.frameEditSurface.getLayoutParams().height;
                                                        Log.i(TAG, "onBindViewHolder: TYPE_GRID frameEditSurfaceForeground size: "+holder.frameEditSurfaceForeground.getLayoutParams().width+" x "+holder.frameEditSurfaceForeground.getLayoutParams().height);
                                                        Log.i(TAG, "onBindViewHolder: TYPE_GRID asset.getColumns(): "+asset.getColumns()+", asset.getRows(): "+asset.getRows());

                                                        float itemWidthRatio, itemHeightRatio;
                                                        // Cell size as a fraction of the surface: target
                                                        // width over columns, and target height over rows. A
                                                        // target from 0.1 to 0.9 with 7 columns gives 0.8 /
                                                        // 7, about 0.114 per column.
                                                        itemWidthRatio = (asset.getTarget().getRelative().getRight() - asset.getTarget().getRelative().getLeft()) / (asset.getColumns() * 1.0f);
                                                        itemHeightRatio = (asset.getTarget().getRelative().getBottom() - asset.getTarget().getRelative().getTop()) / (asset.getRows() * 1.0f);


                                                        List<Rect> dayRectList = new LinkedList<>();
                                                        // Direction "ttb" fills column by column, top to
                                                        // bottom, with no start-day gap, so day 1 goes in
                                                        // the top-left cell. The plain break ends only the
                                                        // row loop; once lastDay cells exist, each later
                                                        // column breaks at once.
                                                        if (asset.getDirection() != null && asset.getDirection().equalsIgnoreCase("ttb")) {
                                                            for (int column = 0; column < asset.getColumns(); column++) {
                                                                for (int row = 0; row < asset.getRows(); row++) {
                                                                    try {
                                                                        if (dayRectList.size() < lastDay) {
                                                                            // Fractions become pixels of the surface's layout
                                                                            // size: left 0.1, column 2 and width 0.114 on an
                                                                            // 848-pixel surface give (0.1 + 0.228) * 848, about
                                                                            // 278.
                                                                            int itemRectLeft = (int) ((asset.getTarget().getRelative().getLeft() + column * itemWidthRatio) * holder.frameEditSurface.getLayoutParams().width);
                                                                            int itemRectTop = (int) ((asset.getTarget().getRelative().getTop() + row * itemHeightRatio) * holder.frameEditSurface.getLayoutParams().height);
                                                                            int itemRectRight = (int) ((asset.getTarget().getRelative().getLeft() + column * itemWidthRatio + itemWidthRatio) * holder.frameEditSurface.getLayoutParams().width);
                                                                            int itemRectBottom = (int) ((asset.getTarget().getRelative().getTop() + row * itemHeightRatio + itemHeightRatio) * holder.frameEditSurface.getLayoutParams().height);

                                                                            Rect rect = new Rect(itemRectLeft, itemRectTop, itemRectRight, itemRectBottom);

                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID dierction ttb, row: " + row + ", column: " + column + ", rect: " + rect);
                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID dierction ttb, target rect.width(): " + rect.width() + ", rect.height(): " + rect.height());


                                                                            try {
                                                                                // The first cell built sets the shared size. Every
                                                                                // later cell keeps its left and top and moves its
                                                                                // right and bottom to match, so truncation doesn't
                                                                                // make cells differ by a pixel. A 122 by 96 cell
                                                                                // after a 121 by 97 first cell loses one pixel on
                                                                                // the right and gains one at the bottom.
                                                                                if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                                                    eventRectWidth = rect.width();
                                                                                    eventRectHeight = rect.height();
                                                                                }
                                                                                if (eventRectWidth > 0 && eventRectHeight > 0) {
                                                                                    if (eventRectWidth > rect.width()) {
                                                                                        rect.right += (eventRectWidth - rect.width());
                                                                                    } else if (rect.width() > eventRectWidth) {
                                                                                        rect.right -= (rect.width() - eventRectWidth);
                                                                                    }
                                                                                    if (eventRectHeight > rect.height()) {
                                                                                        rect.bottom += (eventRectHeight - rect.height());
                                                                                    } else if (rect.height() > eventRectHeight) {
                                                                                        rect.bottom -= (rect.height() - eventRectHeight);
                                                                                    }
                                                                                }
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }


                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID dierction ttb, AFTER target rect.width(): " + rect.width() + ", rect.height(): " + rect.height());


                                                                            dayRectList.add(rect);

                                                                        } else {
                                                                            break;
                                                                        }
                                                                    } catch (Throwable e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // The default direction fills row by row. On the
                                                            // first row, columns before startDayOfWeek stay
                                                            // empty, so with a Wednesday start in Monday-first
                                                            // order day 1 is in column 2. The labelled break
                                                            // stops both loops once lastDay cells exist, and
                                                            // list index i holds day i + 1.
                                                            out:
                                                            for (int row = 0; row < asset.getRows(); row++) {
                                                                for (int column = 0; column < asset.getColumns(); column++) {
                                                                    if (row == 0 && column < startDayOfWeek) {
                                                                        continue;
                                                                    }
                                                                    try {
                                                                        if (dayRectList.size() < lastDay) {
                                                                            int itemRectLeft = (int) ((asset.getTarget().getRelative().getLeft() + column * itemWidthRatio) * holder.frameEditSurface.getLayoutParams().width);
                                                                            int itemRectTop = (int) ((asset.getTarget().getRelative().getTop() + row * itemHeightRatio) * holder.frameEditSurface.getLayoutParams().height);
                                                                            int itemRectRight = (int) ((asset.getTarget().getRelative().getLeft() + column * itemWidthRatio + itemWidthRatio) * holder.frameEditSurface.getLayoutParams().width);
                                                                            int itemRectBottom = (int) ((asset.getTarget().getRelative().getTop() + row * itemHeightRatio + itemHeightRatio) * holder.frameEditSurface.getLayoutParams().height);

                                                                            Rect rect = new Rect(itemRectLeft, itemRectTop, itemRectRight, itemRectBottom);

                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID row: " + row + ", column: " + column + ", rect: " + rect);
                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID target rect.width(): " + rect.width() + ", rect.height(): " + rect.height());


                                                                            try {
                                                                                if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                                                    eventRectWidth = rect.width();
                                                                                    eventRectHeight = rect.height();
                                                                                }
                                                                                if (eventRectWidth > 0 && eventRectHeight > 0) {
                                                                                    if (eventRectWidth > rect.width()) {
                                                                                        rect.right += (eventRectWidth - rect.width());
                                                                                    } else if (rect.width() > eventRectWidth) {
                                                                                        rect.right -= (rect.width() - eventRectWidth);
                                                                                    }
                                                                                    if (eventRectHeight > rect.height()) {
                                                                                        rect.bottom += (eventRectHeight - rect.height());
                                                                                    } else if (rect.height() > eventRectHeight) {
                                                                                        rect.bottom -= (rect.height() - eventRectHeight);
                                                                                    }
                                                                                }
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID AFTER target rect.width(): " + rect.width() + ", rect.height(): " + rect.height());

                                                                            dayRectList.add(rect);
                                                                        } else {
                                                                            break out;
                                                                        }
                                                                    } catch (Throwable e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // An ACTION_DOWN inside a cell stores the point and
                                                        // returns true, which makes the rest of the gesture,
                                                        // including ACTION_UP, come to this listener. On
                                                        // ACTION_UP, every cell containing the stored point
                                                        // reports its day if the release x is within 10
                                                        // pixels of the press x; y is not compared. All
                                                        // other events return false.
                                                        holder.frameEditSurfaceForeground.setOnTouchListener(new View.OnTouchListener() {
                                                            @Override
                                                            public boolean onTouch(View view, MotionEvent event) {
                                                                try {
                                                                    Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch event.getX(): " + event.getX() + ", event.getY(): " + event.getY());
                                                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                                        Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch ACTION_DOWN holder.getAdapterPosition(): "+holder.getAdapterPosition());
                                                                        // The month range is checked again, using the
                                                                        // holder's position at touch time.
                                                                        if (holder.getAdapterPosition() > (0 - offset) && holder.getAdapterPosition() <= (numOfMonth - offset)) {
                                                                            try {
                                                                                int x = (int) event.getX();
                                                                                int y = (int) event.getY();
                                                                                Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch ACTION_DOWN: dayRectList.size(): " + dayRectList.size());
                                                                                for (int dayIndex = 0; dayIndex < dayRectList.size(); dayIndex++) {
                                                                                    Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch ACTION_DOWN: dayRectList.get(dayIndex): " + dayRectList.get(dayIndex) + ", x: " + x + ", y: " + y);
                                                                                    if (dayRectList.get(dayIndex).contains(x, y)) {
                                                                                        eventXposition = x;
                                                                                        eventYposition = y;
                                                                                        return true;
                                                                                    }
                                                                                }
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    }
                                                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                        if (holder.getAdapterPosition() > (0 - offset) && holder.getAdapterPosition() <= (numOfMonth - offset)) {
                                                                            int x = (int) event.getX();
                                                                            int y = (int) event.getY();
                                                                            Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch ACTION_UP: dayRectList.size(): " + dayRectList.size());
                                                                            for (int dayIndex = 0; dayIndex < dayRectList.size(); dayIndex++) {
                                                                                Log.i(TAG, "onBindViewHolder: TYPE_GRID onTouch ACTION_UP: dayRectList.get(dayIndex): " + dayRectList.get(dayIndex) + ", eventXposition: " + eventXposition + ", x: " + x + ", y: " + y);
                                                                                if (eventXposition > x - 10 && eventXposition < x + 10 &&
                                                                                        dayRectList.get(dayIndex).contains(eventXposition, eventYposition)) {
                                                                                    // Reports the year, the zero-based month and the
                                                                                    // 1-based day, with months numbered as in Calendar.
                                                                                    mItemClickListener.onClickDayItem(currentYear, currentMonth, dayIndex + 1);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } catch (Throwable e) {
                                                                    e.printStackTrace();
                                                                }

                                                                return false;
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }



                                Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): "+holder.getAdapterPosition()+", pageList.size: "+pageList.size());

                                try {
                                    // Saved day events are added only on month surfaces, before
                                    // the list goes to addImages.
                                    if (holder.getAdapterPosition() > (0 - offset) && holder.getAdapterPosition() <= (numOfMonth - offset)) {
                                        // Reads the month key exactly as the grid does, so the
                                        // events match the month the grid shows.
                                        String[] temp = yearMonthList.get((holder.getAdapterPosition() - 1) + offset).split("_");
                                        int currentYear = Integer.valueOf(temp[0]);
                                        int currentMonth = Integer.valueOf(temp[1]) - 1;
                                        Log.i(TAG, "onBindViewHolder: >> addEventsToPageList currentYear: " + currentYear + ", currentMonth: " + currentMonth);
                                        addEventsToPageList(pageList, currentYear, currentMonth);
                                    }

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The engine applies this position's background to the page
                                    // view before the images are added.
                                    IxriTraUiEngine.getInstance().setPageBackground(mInflater.getContext(), holder.getAdapterPosition(), holder.pageViewBuilder, false, null);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Add images to PageView
                                holder.pageControllerBuilder.addImages(pageList, false);


                                // addTextWatcher runs after addImages and works on whatever
                                // caption views the builder lists at that point. Month surfaces
                                // take the template's event alignment: in right-to-left layouts
                                // "left" and "right" are swapped between start and end so they
                                // stay on that physical side, "natural" maps to start, and
                                // anything else, or no value, centres. Other surfaces are centred.
                                if (holder.getAdapterPosition() > (0 - offset) && holder.getAdapterPosition() <= (numOfMonth - offset)) {
                                    if (Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0) != null && Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0).equalsIgnoreCase("left")) {
                                        if (ViewUtils.isLayoutRtl(holder.itemView)) {
                                            // right
                                            addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_TEXT_END);
                                        } else {
                                            // left
                                            addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_TEXT_START);
                                        }
                                    } else if (Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0) != null && Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0).equalsIgnoreCase("right")) {
                                        if (ViewUtils.isLayoutRtl(holder.itemView)) {
                                            // left
                                            addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_TEXT_START);
                                        } else {
                                            // right
                                            addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_TEXT_END);
                                        }
                                    } else if (Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0) != null && Utils.getEventAlignment(mInflater.getContext(), templateResponse, 0).equalsIgnoreCase("natural")) {
                                        // left
                                        addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_TEXT_START);
                                    } else {
                                        // center
                                        addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_CENTER);
                                    }
                                } else {
                                    // center
                                    addTextWatcher(holder.getAdapterPosition(), holder.pageControllerBuilder, View.TEXT_ALIGNMENT_CENTER);
                                }


                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.i(TAG, "onBindViewHolder: templateResponse is null!");
            }
        }else {
            Log.i(TAG, "onBindViewHolder: ixriTra is null!");
        }
    }

    public void setOnDipWarningClickListener(View.OnClickListener onClickListener) {
        onDipWarningClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: numOfSurface: "+numOfSurface);
        // Fixed when the constructor ends. updatePrintItems doesn't change it, so new items never
        // add surfaces.
        return numOfSurface;
    }

    /**
     * Holds the two frames found in the item layout and the builders that each bind run creates.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null until the holder's first posted bind run reaches that step, and replaced on every
         * later run.
         */
        PageViewBuilder pageViewBuilder;
        PageControllerBuilder pageControllerBuilder;

        /**
         * frameEditSurface is sized to the product's ratio and holds the page;
         * frameEditSurfaceForeground is made visible on month surfaces to catch day taps.
         */
        ConstraintLayout frameEditSurface, frameEditSurfaceForeground;

        ViewHolder(View itemView) {
            super(itemView);
            try {
                frameEditSurface = itemView.findViewById(R.id.frameEditSurface);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                frameEditSurfaceForeground = itemView.findViewById(R.id.frameEditSurfaceForeground);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public List<PrintItem> getPrintItems() {
        // Returns the adapter's own list, not a copy, so changes made through it are seen on the
        // next bind.
        return printItems;
    }

    public interface OnItemClickListener {
        void onClickPrintItem(int position, PrintItem printItem);

        /**
         * month is zero-based, as in Calendar; day is 1-based, counted from the first grid cell.
         */
        void onClickDayItem(int year, int month, int day);
    }

    /**
     * Builds one date index per day of the month, queries the saved pages for all of them at once,
     * and appends the CAPTION pages that have text.
     */
    private void addEventsToPageList(List<Page> pageList, int year, int month) {
        try {
            long startTime = System.currentTimeMillis();


            Calendar calendar = Calendar.getInstance();
            // The month argument is zero-based, as the grid passes it from Calendar.
            calendar.set(year, month, 1);
            int lastDay = calendar.getActualMaximum(Calendar.DATE);



            // One slot per day. A day whose index fails to build is left as 0.
            int[] dateIndexList = new int[lastDay];
            for (int i = 1; i <= lastDay; i++) {
                try {
                    // sample: 20190101 => Jan 1, 2019
                    String dateIndexSample = new DecimalFormat("0000").format(year) +
                            new DecimalFormat("00").format((month + 1)) +
                            new DecimalFormat("00").format((i));
                    Log.i(TAG, "addEventsToPageList: dateIndex: "+dateIndexSample);
                    // For year 2021, month 4 (May) and day 9, the parts are "2021", "05" and "09",
                    // giving 20210509, which fits in an int.
                    dateIndexList[i - 1] = Integer.valueOf(dateIndexSample);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Add events to the page list
            for (Page pageForEvents : Pages.queryAll(mInflater.getContext(), project.getIxritraId(), dateIndexList)) {
                // Other page types at these indexes, and empty captions, are left out. A caption
                // with null text throws, and only that page is skipped.
                if (pageForEvents != null) {
                    try {
                        if (pageForEvents.getPageType() == PageType.CAPTION &&
                                pageForEvents.getText().length() > 0) {
                            Log.i(TAG, "addEventsToPageList: page.getPageIndex: " + pageForEvents.getPageIndex() + ", page.getText: " + pageForEvents.getText());
                            Log.i(TAG, "addEventsToPageList: page target width: " + (pageForEvents.getLayoutRect().right - pageForEvents.getLayoutRect().left) + ", height: " + (pageForEvents.getLayoutRect().bottom - pageForEvents.getLayoutRect().top));
                            pageList.add(pageForEvents);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }


            long endTime = System.currentTimeMillis();
            Log.i(TAG, "addEventsToPageList: takeTime: "+(endTime-startTime)+" ms");

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the alignment on every caption view the controller lists. On the cover surface, unless
     * the template disables that caption, it becomes an editable single line with IME actions and
     * a length check. Everywhere else it is disabled and, when its text matches a template TEXT
     * asset of this surface with orientation 3, turned upside down.
     */
    private void addTextWatcher(final int adapterPosition, PageControllerBuilder pageControllerBuilder, int textAlignment) {
        try {
            // Each entry is cast to AppCompatEditText. An entry of another type throws, and the
            // outer catch stops configuring the remaining captions.
            List<?> captionList = pageControllerBuilder.getCaptionList();
            Log.i(TAG, "addTextWatcher: pageIndex: "+adapterPosition+", captionList.size: "+captionList.size());

            int numOfCaptionOnTheCover = 0;
            try {
                // The cover caption count decides the IME actions: with 3 captions, indexes 0 and
                // 1 get NEXT and index 2 gets DONE, and later indexes keep their default. If the
                // count can't be read it stays 0 and no action is set.
                numOfCaptionOnTheCover = ProductUtils.getNumOfCaptionsOnTheCover(mInflater.getContext(), templateResponse);
                Log.i(TAG, "addTextWatcher: numOfCaptionOnTheCover: "+numOfCaptionOnTheCover);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (captionList != null && captionList.size() > 0) {
                    // Same offset rule as in onBindViewHolder, so strategy numbers match the same
                    // surfaces.
                    int offset = 1;
                    if (isCover) {
                        offset = 0;
                    }

                    List<Asset> sortedAssetList = new ArrayList<>();
                    if (adapterPosition == 0 && isCover) {
                        sortedAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getCover().getAssets());
                        Log.i(TAG, "addTextWatcher: COVER sortedAssetList.size(): "+sortedAssetList.size());
                    } else {
                        sortedAssetList = Utils.sortAssetsByzIndex(mInflater.getContext(), templateResponse.getPages().getAssets());
                        Log.i(TAG, "addTextWatcher: PAGE sortedAssetList.size(): "+sortedAssetList.size());
                    }

                    // Caption index i is the position in the controller's list; it is also the
                    // index for the cover's disabled-text check and the IME order.
                    for (int i = 0; i < captionList.size(); i++) {
                        final AppCompatEditText editTextCaption = (AppCompatEditText) captionList.get(i);
                        editTextCaption.setTextAlignment(textAlignment);
                        // Whether a caption is editable is decided per caption index i.
                        if (adapterPosition == 0 && isCover && !ProductUtils.isDisabledTextInCover(mInflater.getContext(), templateResponse, i)) {
                            // editable caption on the cover
                            try {
                                editTextCaption.setEnabled(true);
                                editTextCaption.setHint(mInflater.getContext().getResources().getString(R.string.txt_add_text_here));
                                editTextCaption.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                editTextCaption.setMaxLines(1);
                                editTextCaption.setSingleLine(true);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }


                            try {
                                if (i == numOfCaptionOnTheCover - 1) {
                                    Log.i(TAG, "addTextWatcher: IME_ACTION_DONE");
                                    editTextCaption.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                } else {
                                    if (i < numOfCaptionOnTheCover - 1) {
                                        Log.i(TAG, "addTextWatcher: IME_ACTION_NEXT");
                                        editTextCaption.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                if (editTextCaption != null ) {
                                    editTextCaption.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                                            // Each edit re-lays out the field and runs
                                            // Utils.checkTextLengthAndCrop on it.
                                            editTextCaption.requestLayout();

                                            Utils.checkTextLengthAndCrop(mInflater.getContext(), editTextCaption);

                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {

                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Non-editable captions are disabled and can't take focus.
                                editTextCaption.setEnabled(false);
                                editTextCaption.setFocusable(false);

                                if (sortedAssetList != null) {
                                    for (Asset asset : sortedAssetList) {
                                        try {
                                            Log.i(TAG, "addTextWatcher: asset.getId(): "+asset.getId()+", pageIndex: "+adapterPosition);
                                            if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                                for (int strategy : asset.getStrategy()) {
                                                    Log.i(TAG, "addTextWatcher: asset.getId(): "+asset.getId()+", pageIndex: "+adapterPosition+", strategy: "+strategy);
                                                }
                                            }

                                            int cycle = 0;
                                            if (asset.getCycle() != null) {
                                                cycle = asset.getCycle();
                                            }

                                            boolean isMatch = false;
                                            // Same direct and cyclic strategy match as in
                                            // onBindViewHolder, here for the position passed in.
                                            if (asset.getStrategy() != null && asset.getStrategy().contains(adapterPosition+offset)) {
                                                isMatch = true;
                                                Log.i(TAG, "addTextWatcher: asset.getId(): "+asset.getId()+", strategy contains pageIndex: "+adapterPosition);
                                            } else if (asset.getCyclable() != null) {
                                                if (asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                                    for (int firstIndex : asset.getStrategy()) {
                                                        cycle = asset.getCycle();
                                                        try {
                                                            while (adapterPosition+offset >= firstIndex + cycle) {
                                                                if (adapterPosition+offset == firstIndex + cycle) {
                                                                    isMatch = true;
                                                                    Log.i(TAG, "addTextWatcher: asset.getId(): "+asset.getId()+", cycle contains pageIndex: "+adapterPosition+", cycle: "+cycle);
                                                                    break;
                                                                }

                                                                cycle += asset.getCycle();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }


                                            if (isMatch && asset != null) {
                                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                    // A caption is linked to a TEXT asset by comparing
                                                    // its trimmed text with the asset text, ignoring
                                                    // case. Only a match whose source has orientation 3
                                                    // rotates the view by 180 degrees.
                                                    if (editTextCaption.getText() != null &&
                                                            asset.getSource() != null && asset.getSource().getText() != null &&
                                                            asset.getSource().getText().equalsIgnoreCase(editTextCaption.getText().toString().trim())) {
                                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                            Log.i(TAG, "addTextWatcher: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                                            if (asset.getSource().getOrientation() == 3) {
                                                                editTextCaption.setRotation(180);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
