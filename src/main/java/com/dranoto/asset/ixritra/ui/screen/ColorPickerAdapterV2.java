/*
 * Drives a RecyclerView of color circles, fed either by a built-in 24-color palette or by a list
 * the caller passes in. Each cell is inflated from item_color_picker and made square when
 * itemHeight is positive. Binding paints the circle and turns on the selection mark only where the
 * position equals selectedIndex. A click sends the color and position to the listener, then moves
 * selectedIndex and rebinds every cell; setSelectedIndexByColor moves it the same way from a color
 * value. isEnableGraphicIcon returns false here, so every adapter position equals its index in
 * colors and the cover-icon branches never run.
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

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.ColorCircleView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapterV2 extends RecyclerView.Adapter<ColorPickerAdapterV2.ViewHolder> {
    private static final String TAG = ColorPickerAdapterV2.class.getSimpleName();
    /**
     * ARGB ints in display order. The second constructor copies the caller's elements into this
     * list, so later changes to the caller's list do not reach the adapter.
     */
    private List<Integer> colors = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * This is an adapter position, not an index into colors. It starts at 0, so the first cell
     * shows as selected until something changes it.
     */
    private int selectedIndex = 0;
    private Context context;
    /**
     * A value of 0 or less keeps the width and height the layout file declares.
     */
    private int itemHeight = 0;

    // uses the default color palette
    public ColorPickerAdapterV2(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        loadColors();
    }

    /**
     * This constructor does not load the default palette, so an empty list yields zero cells. A
     * null list throws at addAll, before the try block is reached.
     */
    public ColorPickerAdapterV2(Context context, List<Integer> colors) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.colors.clear();
        this.colors.addAll(colors);
        try {
            if (colors.size() > 0) {
                for (int color : colors) {
                    // Masking drops the alpha byte before formatting, so 0xFFFEE89C logs as
                    // #FEE89C. Reassigning the loop variable changes only the logged value, never
                    // the list.
                    color = color & 0x00FFFFFF;
                    String hexColor = String.format("#%06X", color);
                    Log.i(TAG, "ColorPickerAdapterV2: hexColor: " + hexColor);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 24 opaque colors, and their order fixes each cell's position. The last eight match the
     * colors that isWhiteText tests for.
     */
    private void loadColors() {
        colors.add(Color.parseColor("#FFFFFF"));
        colors.add(Color.parseColor("#FEE89C"));
        colors.add(Color.parseColor("#D3F2AC"));
        colors.add(Color.parseColor("#ABF1E0"));
        colors.add(Color.parseColor("#ABE4F1"));
        colors.add(Color.parseColor("#BCC1E7"));
        colors.add(Color.parseColor("#E7BCDE"));
        colors.add(Color.parseColor("#FBB4B8"));
        colors.add(Color.parseColor("#E4E4E4"));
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
            // Both height and width get itemHeight, which makes the cell square. The try block
            // stops a missing layout params object from aborting cell creation.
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
            if (isEnableGraphicIcon()) {
                if (position == 0) {
                    holder.colorItem.setImageBitmap(CoverControlBuilder.getCoverIcon(holder.itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
                } else {
                    // With the icon enabled the list is read one slot back, so position 3 reads
                    // colors.get(2). With it disabled, as here, the offset is 0.
                    int color = colors.get(position - (isEnableGraphicIcon()?1:0));
                    holder.colorItem.setPaintColor(color);
                    try {
                        String hexColor = String.format("#%06X", color & 0x00FFFFFF);
                        Log.i(TAG, "onBindViewHolder: hexColor: " + hexColor);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                int color = colors.get(position);
                holder.colorItem.setPaintColor(color);
            }

            // Each bind clears or sets the mark, so a recycled cell never keeps a stale selection.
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
            Log.i(TAG, "getItemCount: colors: " + colors + ", count: " + (colors.size() + (isEnableGraphicIcon()?1:0)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The count is the list size plus one only when the icon is on, so the default palette
        // gives 24 cells.
        return colors.size() + (isEnableGraphicIcon()?1:0);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ColorCircleView colorItem;
        ImageView colorItemSelection;

        ViewHolder(View itemView) {
            super(itemView);
            colorItem = itemView.findViewById(R.id.colorItem);
            colorItemSelection = itemView.findViewById(R.id.colorItemSelection);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The listener runs before selectedIndex changes, so it sees the old selection if
                // it reads it. The color index is the position minus the icon offset, floored at
                // 0. If the adapter position is -1 (no position), the listener gets colors.get(0)
                // together with position -1.
                mClickListener.onItemClick(view, colors.get(Math.max(0, getAdapterPosition() - (isEnableGraphicIcon()?1:0))), getAdapterPosition());
                selectedIndex = getAdapterPosition();
                // Rebinding every cell moves the mark from the previously selected cell to the
                // clicked one.
                notifyDataSetChanged();
            }
        }
    }

    // convenience method for getting data at click position
    public int getItem(int id) {
        // Indexes colors directly, with no icon offset applied.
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


    /**
     * No redraw happens here, so the visible mark changes only after the caller triggers a rebind.
     */
    public void setSelectedIndex(int selectedIndex) {
        Log.i(TAG, "setSelectedIndex: selectedIndex: " + selectedIndex);
        this.selectedIndex = selectedIndex;
    }

    /**
     * Scans in list order and stops at the first match, so a duplicated color selects its earliest
     * position. If no color matches, both the selection and the display stay unchanged.
     */
    public void setSelectedIndexByColor(int color) {
        for (int i = 0; i < colors.size(); i++) {
            Log.i(TAG, "setSelectedIndexByColor: colors.get(i): " + colors.get(i) + ", color: " + color);
            // The int argument forces the Integer to unbox, so this compares values. The alpha
            // byte counts, so 0x80FEE89C does not match 0xFFFEE89C.
            if (colors.get(i) == color) {
                // Adds the icon offset and clamps to the last position; for example, 0xFFFEE89C in
                // the default palette selects position 1.
                selectedIndex = Math.min(i + (isEnableGraphicIcon()?1:0), getItemCount() - 1);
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
     * Returns true only when the full ARGB value equals one of eight fixed opaque colors,
     * regardless of which list any adapter holds. A color with the same RGB but a different alpha
     * returns false.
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

    /**
     * Fixed at false in this class, which sets the offset used in binding, counting and clicks to
     * 0 everywhere.
     */
    public boolean isEnableGraphicIcon() {
        return false;
    }
}
