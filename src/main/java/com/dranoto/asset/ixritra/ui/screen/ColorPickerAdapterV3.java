/*
 * Drives a RecyclerView color picker in which positions 0 and 1 are icon cells and every other
 * position paints the color stored at that same index. Because the icon cells take up list slots,
 * the count is colors.size() and positions map one to one onto indexes. The default palette fills
 * slots 0 and 1 with two distinct fully transparent values. Binding first hides both the circle
 * and the image, then loads an icon drawable through Glide, paints the circle, or does both. A
 * click on a different cell notifies the listener, moves selectedIndex and rebinds every cell,
 * while a click on the selected cell does nothing.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.view.ColorCircleView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapterV3 extends RecyclerView.Adapter<ColorPickerAdapterV3.ViewHolder> {
    private static final String TAG = ColorPickerAdapterV3.class.getSimpleName();
    /**
     * Unlike the cover-icon picker above, the icons here occupy slots in this list. For any list,
     * positions 0 and 1 are drawn as icons whatever colors they hold.
     */
    private List<Integer> colors = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * An adapter position that starts at 0, so the auto icon cell begins as the selected one.
     */
    private int selectedIndex = 0;
    private Context context;
    private int itemHeight = 0;

    /**
     * Used as a Glide signature, so changing either string makes Glide miss its cache and load the
     * icon again instead of reusing the stored image.
     */
    private static final String GRAPHIC_ICON_REVISION = "2";
    private static final String AUTO_ICON_REVISION = "2";

    /**
     * Positions reported to the listener can be compared with these two constants to tell the icon
     * cells from the color cells.
     */
    public static final int AUTO_ICON_POSITION = 0;
    public static final int GRAPHIC_ICON_POSITION = 1;

    // uses the default color palette
    public ColorPickerAdapterV3(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        loadColors();
    }

    /**
     * Positions 0 and 1 still render as icons with a caller's list, so the list needs at least two
     * entries for both icon cells to bind without an index error.
     */
    public ColorPickerAdapterV3(Context context, List<Integer> colors) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.colors.clear();
        this.colors.addAll(colors);
        try {
            if (colors.size() > 0) {
                for (int color : colors) {
                    color = color & 0x00FFFFFF;
                    String hexColor = String.format("#%06X", color);
                    Log.i(TAG, "ColorPickerAdapterV2: hexColor: " + hexColor);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadColors() {
        // Both entries have zero alpha and differ from each other and from every other entry, so
        // each can be found again by value. Opaque white sits at index 8.
        colors.add(Color.parseColor("#00FFFFFE"));
        colors.add(Color.parseColor("#00FFFFFD"));
        colors.add(Color.parseColor("#D3F2AC"));
        colors.add(Color.parseColor("#ABF1E0"));
        colors.add(Color.parseColor("#ABE4F1"));
        colors.add(Color.parseColor("#BCC1E7"));
        colors.add(Color.parseColor("#E7BCDE"));
        colors.add(Color.parseColor("#FBB4B8"));
        colors.add(Color.parseColor("#FFFFFF"));
        colors.add(Color.parseColor("#FEDB5E"));
        colors.add(Color.parseColor("#B2E988"));
        colors.add(Color.parseColor("#70E3C7"));
        colors.add(Color.parseColor("#78C7D9"));
        colors.add(Color.parseColor("#959BD3"));
        colors.add(Color.parseColor("#D094C3"));
        colors.add(Color.parseColor("#F07575"));
        colors.add(Color.parseColor("#333333"));
        colors.add(Color.parseColor("#FEB547"));
        colors.add(Color.parseColor("#70C448"));
        colors.add(Color.parseColor("#39C4A2"));
        colors.add(Color.parseColor("#699BC9"));
        colors.add(Color.parseColor("#7177AC"));
        colors.add(Color.parseColor("#BF749C"));
        colors.add(Color.parseColor("#B85A5F"));
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_color_picker, parent, false);
        try {
            // When itemHeight is positive, the width is set to match it so the cell stays square.
            if (itemHeight > 0) {
                view.getLayoutParams().height = itemHeight;
                view.getLayoutParams().width = view.getLayoutParams().height;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ViewHolder(view);
    }

    // binds the data to the view holder container in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {
            // Hiding both views first keeps a recycled holder from showing the previous cell's
            // icon or circle.
            holder.colorItem.setVisibility(View.GONE);
            holder.colorItemGraphic.setVisibility(View.GONE);

            if ( position == GRAPHIC_ICON_POSITION) {
                holder.colorItemGraphic.setVisibility(View.VISIBLE);
                Glide
                    .with(context)
                    .load(context.getResources().getIdentifier("ic_graphic_page_bg", "drawable", context.getPackageName()))
                    .signature(new ObjectKey(GRAPHIC_ICON_REVISION))
                    .placeholder(R.drawable.ic_graphic_page_bg)
                    .circleCrop()
                    .into(holder.colorItemGraphic);
            }

            // the graphic icon position also falls through to the color branch below
            if ( position == AUTO_ICON_POSITION ) {
                holder.colorItemGraphic.setVisibility(View.VISIBLE);
                Glide
                    .with(context)
                    .load(context.getResources().getIdentifier("ic_auto_page_bg", "drawable", context.getPackageName()))
                    .signature(new ObjectKey(AUTO_ICON_REVISION))
                    .placeholder(R.drawable.ic_auto_page_bg)
                    .circleCrop()
                    .into(holder.colorItemGraphic);
            } else {
                // At position 1 this paints colors.get(1) under the graphic icon, which in the
                // default palette is a zero-alpha color.
                int color = colors.get(position);
                holder.colorItem.setVisibility(View.VISIBLE);
                holder.colorItem.setPaintColor(color);
                try {
                    String hexColor = String.format("#%06X", color & 0x00FFFFFF);
                    Log.i(TAG, "onBindViewHolder: hexColor: " + hexColor);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Each bind sets the mark or clears it, so a recycled cell never keeps a stale
            // selection.
            if (selectedIndex == position) {
                holder.colorItemSelection.setSelected(true);
            } else {
                holder.colorItemSelection.setSelected(false);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        try {
            Log.i(TAG, "getItemCount: colors: " + colors + ", count: " + (colors.size()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // There is no extra icon slot to add, so the count equals the list size.
        return colors.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ColorCircleView colorItem;
        ImageView colorItemGraphic;
        ImageView colorItemSelection;

        ViewHolder(View itemView) {
            super(itemView);
            colorItem = itemView.findViewById(R.id.colorItem);
            colorItemGraphic = itemView.findViewById(R.id.colorItemGraphic);
            colorItemSelection = itemView.findViewById(R.id.colorItemSelection);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicking the already selected cell is ignored, so the listener is not called twice
            // for the same choice.
            if (mClickListener != null && selectedIndex != getAdapterPosition()) {
                // Clicking position 0 in the default palette reports the transparent placeholder
                // color 0x00FFFFFE along with position 0.
                mClickListener.onItemClick(view, colors.get(Math.max(0, getAdapterPosition())), getAdapterPosition());
                selectedIndex = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }

    // convenience method for getting data at click position
    public int getItem(int id) {
        return colors.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int color, int position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }


    public void setSelectedIndex(int selectedIndex) {
        Log.i(TAG, "setSelectedIndex: selectedIndex: " + selectedIndex);
        this.selectedIndex = selectedIndex;
        // Unlike the adapter above, this triggers a full rebind, so the mark moves at once.
        notifyDataSetChanged();
    }

    /**
     * Compares by value, stops at the first match, and leaves the selection unchanged when nothing
     * matches. For example, 0x00FFFFFD selects position 1, the graphic cell.
     */
    public void setSelectedIndexByColor(int color) {
        for (int i = 0; i < getItemCount(); i++) {
            Log.i(TAG, "setSelectedIndexByColor: colors.get(i): " + colors.get(i) + ", color: " + color);
            if (colors.get(i) == color) {
                // The index can never reach the count here, so the clamp always returns i.
                selectedIndex = Math.min(i, getItemCount() - 1);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * True only for an exact ARGB match with one of the last eight default colors. It is a static
     * check and never consults the adapter's list.
     */
    public static boolean isWhiteText(int mPageColor) {

        boolean result = false;

        Log.i(TAG, "isWhiteText: pageColor: " + mPageColor + ", list: " + Color.parseColor("#333333") + ", " + Color.parseColor("#FEB547") + ", " + Color.parseColor("#70C448") + ", " + Color.parseColor("#39C4A2") + ", " + Color.parseColor("#699BC9") + ", " + Color.parseColor("#7177AC") + ", " + Color.parseColor("#BF749C") + ", " + Color.parseColor("#B85A5F"));

        if (mPageColor != Color.parseColor("#333333") && mPageColor != Color.parseColor("#FEB547") && mPageColor != Color.parseColor("#70C448") && mPageColor != Color.parseColor("#39C4A2") && mPageColor != Color.parseColor("#699BC9") && mPageColor != Color.parseColor("#7177AC") && mPageColor != Color.parseColor("#BF749C") && mPageColor != Color.parseColor("#B85A5F")) {
            result = false;
            Log.i(TAG, "isWhiteText: return false");
        } else {
            result = true;
            Log.i(TAG, "isWhiteText: return true!");
        }

        return result;
    }
}
