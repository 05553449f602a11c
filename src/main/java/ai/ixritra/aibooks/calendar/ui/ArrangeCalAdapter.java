/*
 * Feeds a RecyclerView that arranges a calendar's pages: three leading positions, then optional
 * padding slots, then one cell per template month. The constructor reads the template from the
 * cache and builds year_month_surface keys from its metadata. It counts months of years before the
 * main year and pads that count up to a multiple of three. onBindViewHolder maps each adapter
 * position to the cover, a month key or an empty slot. For a photo cell it loads the print item
 * chosen for that surface. Otherwise it shows the template's page element image. Clicks go to the
 * registered listener and toggle a swap icon.
 */
package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrangeCalAdapter extends RecyclerView.Adapter<ArrangeCalAdapter.ViewHolder> {

    private static final String TAG = "ArrangeCalAdapter";

    private LayoutInflater mInflater;
    private ArrangeCalAdapter.OnItemClickListener mItemClickListener;
    private View.OnClickListener onDipWarningClickListener;

    /**
     * The adapter's own list; entries are copied in, so later changes to the caller's list do not
     * affect it.
     */
    private List<PrintItem> printItems = new ArrayList<>();

    private GetTemplateResponse templateResponse;
    private Product product;

    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();

    /**
     * Total months across all template years; together with numOfOffsetItem and the three leading
     * positions it sets the item count.
     */
    private int numOfMonth = 0;
    private List<String> yearMonthList = new ArrayList<>();
    /**
     * Months whose year is numerically lower than the template's main year.
     */
    private int numOfMonthForPreviousYear = 0;
    /**
     * Empty slots added after the leading positions so the previous-year months plus padding fill
     * a multiple of three; totalOffsetItem is that padded count.
     */
    private int numOfOffsetItem = 0;
    private int totalOffsetItem = 0;

    private int strategyOffset;

    public ArrangeCalAdapter(Context context, String templateId, List<PrintItem> items) {
        this.mInflater = LayoutInflater.from(context);
        this.printItems.clear();
        this.printItems.addAll(items);

        // The cache can return null. In that case no keys are built, every count stays 0, and the
        // adapter has exactly three items.
        templateResponse = TemplateManager.getTemplateFromCache(context, templateId);
        Log.i(TAG, "ArrangeCalAdapter: templateId: " + templateId +
            ", templateResponse: " + templateResponse);
        if (templateResponse != null) {
            Log.i(TAG, "ArrangeCalAdapter: templateResponse.getMetadata(): " +
                templateResponse.getMetadata());
            if (templateResponse.getMetadata() != null) {
                Log.i(TAG, "ArrangeCalAdapter: templateResponse.getMetadata().getYears(): " +
                    templateResponse.getMetadata().getYears());
            }
        }

        yearMonthList.clear();
        if (templateResponse != null && templateResponse.getMetadata() != null) {
            if (templateResponse.getMetadata().getYears() != null) {
                for (Year year : templateResponse.getMetadata().getYears()) {
                    Log.i(TAG, "ArrangeCalAdapter: year.getMonths().size(): " + year.getMonths().size());
                    numOfMonth += year.getMonths().size();
                    for ( Month m : year.getMonths() ) {
                        // Month and surface are zero-padded to two digits, so month 3 on surface 5
                        // gives the suffix _03_05; onBindViewHolder splits on _ and parses the
                        // parts back.
                        String month = m.getMonth() < 10 ? "0" + m.getMonth() : "" + m.getMonth();
                        String surfaceIndex = m.getSurface() < 10 ? "0" + m.getSurface() : "" + m.getSurface();
                        yearMonthList.add(year.getYear()+"_"+month+"_"+surfaceIndex);
                        Log.i(TAG, "ArrangeCalAdapter: ADD month to list: " +
                            year.getYear()+"_"+month+"_"+surfaceIndex);
                        // Years are compared as parsed integers, so a non-numeric year throws here
                        // out of the constructor.
                        if (Integer.valueOf(year.getYear()) <
                            Integer.valueOf(templateResponse.getMetadata().getMainYear())) {
                            this.numOfMonthForPreviousYear ++;
                        }
                    }
                }
                // Positions index into this sorted list, so its order decides which month each
                // cell shows.
                yearMonthList = Utils.sortYearMonthList(context, yearMonthList);
            }
        }

        try {
            if (numOfMonthForPreviousYear > 0) {
                // Example: 2 previous-year months gives (3 - 2) % 3 = 1 offset and totalOffsetItem
                // 3; 3 months gives (3 - 0) % 3 = 0 offset and total 3; with no previous-year
                // months both stay 0.
                numOfOffsetItem = (3 - (numOfMonthForPreviousYear % 3)) % 3;
                totalOffsetItem = numOfMonthForPreviousYear + numOfOffsetItem;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (templateResponse != null && ProductUtils.isCalendarCover(context, templateResponse)) {
            strategyOffset = 0;
        } else {
            strategyOffset = 1;
        }

        Log.i(TAG, "ArrangeCalAdapter: numOfMonth: " + numOfMonth + ", numOfMonthForPreviousYear: " +
            numOfMonthForPreviousYear + ", numOfOffsetItem: " + numOfOffsetItem);
    }

    /**
     * Replaces the contents of the same list instance that getPrintItems returns; pass refreshUI
     * false to update the data without redrawing.
     */
    public void updatePrintItems(List<PrintItem> printItems, boolean refreshUI) {
        this.printItems.clear();
        this.printItems.addAll(printItems);
        if (refreshUI) notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_arrange_cal, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, leaving the holder as far as it
        // had been bound.
        try {
            // Hide frm_month
            holder.frm_month.setVisibility(View.INVISIBLE);
            // Padding is reset first because holders are reused, and some month positions below
            // add top or bottom padding.
            try {
                holder.itemView.setPadding(0, 0, 0, 0);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // Without a calendar cover, the first three positions drop their month frame
                // entirely (GONE), while other non-month slots stay INVISIBLE and keep their
                // space.
                if (!ProductUtils.isCalendarCover(mInflater.getContext(), templateResponse)) {
                    if ((holder.getAdapterPosition() == 0) || (holder.getAdapterPosition() == 1) ||
                        (holder.getAdapterPosition() == 2)) {
                        holder.frm_month.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Only the cover at position 1 (cover templates only) and positions from 3 +
            // numOfOffsetItem onward get a visible month frame; the other leading and padding
            // positions stay empty.
            if ((holder.getAdapterPosition() == 1 && ProductUtils.isCalendarCover(mInflater.getContext(), templateResponse)) ||
                holder.getAdapterPosition() >= (3 + numOfOffsetItem)) {
                // show frm_month
                holder.frm_month.setVisibility(View.VISIBLE);

                PrintItem item = null;
                int surfaceIndex = 0;
                if (holder.getAdapterPosition() == 1 && ProductUtils.isCalendarCover(mInflater.getContext(), templateResponse)) {
                    try {
                        Map<Integer, Integer> integerMap = Utils.getPhotosInSurfaceMap();
                        // Surface 0 is the cover; a key missing from the map makes unboxing throw,
                        // and this inner catch leaves the cover without a label.
                        int numOfPhoto = integerMap.get(0);
                        Log.i(TAG, "onBindViewHolder: cover numOfPhoto: " + numOfPhoto);
                        if (numOfPhoto > 0) {
                            item = printItems.get(0);
                        }
                        // The cover label is filled with the template's main year.
                        holder.tv_month.setText(String.format(
                            holder.itemView.getContext().getResources().getString(R.string.txt_cover__s_),
                            templateResponse.getMetadata().getMainYear()));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    // Example: with numOfOffsetItem 1, adapter position 4 maps to index 0 of
                    // yearMonthList.
                    int pos = holder.getAdapterPosition() - (3 + numOfOffsetItem);
                    String yearMonth = yearMonthList.get(pos);

                    String[] parts = yearMonth.split("_");
                    int _year = Integer.valueOf(parts[0]);
                    int _month = Integer.valueOf(parts[1]);

                    surfaceIndex = Integer.valueOf(parts[2]);
                    Map<Integer, Integer> integerMap = Utils.getPhotosInSurfaceMap();
                    // Unlike the cover, a surface missing from the map throws here to the outer
                    // catch.
                    int numOfPhoto = integerMap.get(surfaceIndex);
                    Log.i(TAG, "onBindViewHolder: month surfaceIndex: " + surfaceIndex +
                        ", numOfPhoto: " + numOfPhoto);
                    // Only surfaces that hold at least one photo take a print item, located
                    // through Utils.getPhotoIndexForSurface.
                    if (numOfPhoto > 0) {
                        item = printItems.get(Utils.getPhotoIndexForSurface(mInflater.getContext(), surfaceIndex));
                    }

                    boolean isMainYear = true;
                    try {
                        // Defaults to true when the comparison fails, for example because the
                        // metadata is missing.
                        isMainYear = templateResponse.getMetadata().getMainYear().equalsIgnoreCase(parts[0]);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    holder.tv_month.setText(Utils.getMonthTextByIndex(holder.itemView.getContext(), _year,
                        _month, isMainYear));

                    try {
                        if (totalOffsetItem > 0) {
                            // Top padding goes on positions 3 + totalOffsetItem through 5 +
                            // totalOffsetItem, the three positions that follow the previous-year
                            // months and their padding slots.
                            if ((holder.getAdapterPosition() == 3 + totalOffsetItem) ||
                                (holder.getAdapterPosition() == 4 + totalOffsetItem) ||
                                (holder.getAdapterPosition() == 5 + totalOffsetItem)) {
                                holder.itemView.setPadding(0, 60, 0, 0);
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    try {
                        if (totalOffsetItem > 0) {
                            // Bottom padding goes on the three positions starting nine after the
                            // first of those, 12 + totalOffsetItem through 14 + totalOffsetItem.
                            if ((holder.getAdapterPosition() == 12 + totalOffsetItem) ||
                                (holder.getAdapterPosition() == 13 + totalOffsetItem) ||
                                (holder.getAdapterPosition() == 14 + totalOffsetItem)) {
                                holder.itemView.setPadding(0, 0, 0, 60);
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                // Captured as final so the posted runnable and the click listener see this
                // binding's item, which may be null.
                final PrintItem finalPrintItem = item;
                if (finalPrintItem != null) {

                    Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): " +
                        holder.getAdapterPosition() + ", printItem: " + finalPrintItem);

                    holder.iv_month.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // The image load is posted to the view's message queue, so it runs after the
                    // current bind completes.
                    holder.iv_month.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageViewUtils.setImage(holder.iv_month,
                                finalPrintItem.getPath(),
                                512,
                                finalPrintItem.getFilterName(),
                                false,
                                finalPrintItem.getRotation(),
                                finalPrintItem.isFlip(),
                                finalPrintItem.getCropRect());
                        }
                    });
                } else {
                    // With no print item, the template's page element for the surface is decoded
                    // from file; the cover branch leaves surfaceIndex at 0.
                    String pageElementsPath =
                        Utils.getPageElementPathForSurface(mInflater.getContext(), surfaceIndex,
                        templateResponse);

                    Log.i(TAG, "onBindViewHolder: holder.getAdapterPosition(): " +
                        holder.getAdapterPosition() + ", printItem is null! pageElementsPath: " +
                        pageElementsPath);

                    if (pageElementsPath != null) {
                        holder.iv_month.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        holder.iv_month.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.i(TAG, "onBindViewHolder: printItem is null! ");
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                                holder.iv_month.setImageBitmap(BitmapFactory.decodeFile(pageElementsPath));
                            }
                        });
                    } else {
                        // Clearing the drawable stops a reused holder from showing the previous
                        // binding's image.
                        holder.iv_month.setImageDrawable(null);
                    }
                }

                holder.iv_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time; a cover cell in a template without a
                        // cover photo ignores clicks.
                        if (holder.getAdapterPosition() == 1 && !ProductUtils.isCoverPhotoInCalendar(mInflater.getContext(), templateResponse)) {
                            Log.i(TAG, "onClick: there is no cover photo, skip click event!");
                        } else {
                            if (mItemClickListener != null) {
                                // The listener may receive a null item when the cell shows a page
                                // element instead of a photo.
                                mItemClickListener.onClickPrintItem(holder, finalPrintItem, holder.getAdapterPosition());
                            }

                            // Each accepted click flips the swap icon between GONE and VISIBLE; an
                            // INVISIBLE icon is left unchanged.
                            if (holder.iv_swap.getVisibility() == View.GONE) {
                                holder.iv_swap.setVisibility(View.VISIBLE);
                            } else if (holder.iv_swap.getVisibility() == View.VISIBLE) {
                                holder.iv_swap.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: numOfMonth + numOfOffsetItem + 3: " +
            (numOfMonth + numOfOffsetItem + 3));
        // Example: 14 months with 1 padding slot gives 14 + 1 + 3 = 18 items.
        return numOfMonth + numOfOffsetItem + 3;
    }

    // Setting click to onItemClick
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    /**
     * Callers can use this to convert adapter positions to month indexes, subtracting 3 plus this
     * value as onBindViewHolder does.
     */
    public int getNumOfOffsetItem() {
        return numOfOffsetItem;
    }

    public interface OnItemClickListener {
        void onClickPrintItem(ViewHolder holder, PrintItem item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ConstraintLayout frm_month;
        TextView tv_month;
        ImageView iv_month;
        ImageView iv_swap;

        /**
         * A failed lookup or cast is printed and leaves the remaining views null, which later
         * makes binding throw into its outer catch.
         */
        ViewHolder(View itemView) {
            super(itemView);
            try {
                frm_month = (ConstraintLayout) itemView.findViewById(R.id.frm_month);
                iv_month = (ImageView) itemView.findViewById(R.id.iv_month);
                iv_swap  = (ImageView) itemView.findViewById(R.id.iv_swap);
                tv_month = (TextView) itemView.findViewById(R.id.tv_month);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }
    }
}
