/*
 * Adapter for a fixed palette of ten colours, preceded by a cover-icon item when the loaded book's
 * cover type is TEMPLATE. In that case adapter position 0 is the icon and position p (p of 1 or
 * more) shows colors[p-1]; otherwise position p shows colors[p]. isEnableGraphicIcon is queried
 * again on every bind, count and click, so the offset follows the current book. A click reports a
 * colour and position, stores the position as the selection and rebinds every row to move the
 * highlight.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ViewHolder> {
    private static final String TAG = "ColorPickerAdapter";
    private List<Integer> colors = new ArrayList<>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Holds an adapter position, which includes the icon offset, not an index into colors. With
     * the default 0, the icon is selected when shown, otherwise the first colour.
     */
    private int selectedIndex = 0;
    private Context context;

    ColorPickerAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        loadColors();
    }

    private void loadColors() {
        colors.add(Color.parseColor("#FFFFFF"));
        colors.add(Color.parseColor("#E6E6E6"));
        colors.add(Color.parseColor("#FFFADC"));
        colors.add(Color.parseColor("#EDF7E0"));
        colors.add(Color.parseColor("#FFF1F8"));
        colors.add(Color.parseColor("#E1D6F4"));
        colors.add(Color.parseColor("#E1F0FF"));
        colors.add(Color.parseColor("#FFEDDB"));
        colors.add(Color.parseColor("#E1D7C8"));
        colors.add(Color.parseColor("#DBD2D4"));
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.color_picker_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the cover icon or the color to each item
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isEnableGraphicIcon()) {
            if (position == 0) {
                // The icon is taken from the cover template of the book currently held by
                // IxriTraUiEngine.
                holder.ivColorItem.setImageBitmap(CoverControlBuilder.getCoverIcon(holder.itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
            } else {
                // In this branch the offset is always 1; for example position 3 shows colors[2].
                int backgroundColor = colors.get(position - (isEnableGraphicIcon() ? 1 : 0));
                holder.ivColorItem.setBackgroundColor(backgroundColor);
                // Clearing the image stops a recycled holder that showed the icon from keeping it
                // over the colour.
                holder.ivColorItem.setImageDrawable(null);
            }
        } else {
            int backgroundColor = colors.get(position);
            holder.ivColorItem.setBackgroundColor(backgroundColor);
            holder.ivColorItem.setImageDrawable(null);
        }

        // The highlight is shown through the view's selected state, compared against adapter
        // positions.
        if (selectedIndex == position) {
            holder.ivColorItem.setSelected(true);
        } else {
            holder.ivColorItem.setSelected(false);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // 11 items with the icon shown, 10 without.
        return colors.size() + (!isEnableGraphicIcon() ? 0 : 1);
    }

    /**
     * Takes an index into the palette, not an adapter position.
     */
    public int getItem(int position) {
        return colors.get(position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivColorItem;

        ViewHolder(View itemView) {
            super(itemView);
            ivColorItem = itemView.findViewById(R.id.ivColorItem);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, clicks neither report nor change the selection.
            if (mClickListener != null) {
                // Worked example with the icon shown: tapping position 4 reports colors[3];
                // tapping the icon at 0 gives max(0, -1) = 0, so it reports colors[0] with
                // position 0.
                mClickListener.onItemClick(view, colors.get(Math.max(0, getAdapterPosition() - ( !isEnableGraphicIcon() ? 0 : 1))), getAdapterPosition());
                // Stored after the listener runs, so during the callback getSelectedIndex still
                // returns the previous selection.
                selectedIndex = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the caller to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int colorResource, int position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must refresh for the highlight to move.
     */
    public void setSelectedIndex(int index) {
        Log.i(TAG, "setSelectedIndex: selectedIndex: " + index);
        selectedIndex = index;
    }


    /**
     * Converts a palette index to an adapter position; for example, with the icon shown, a match
     * at i = 2 selects position 3. The Integer from the list is unboxed for the == test, so values
     * are compared. An unmatched colour leaves the selection unchanged.
     */
    public void setSelectedIndexByColor(int color) {
        for (int i = 0; i < colors.size(); i++) {
            Log.i(TAG, "setSelectedIndexByColor: colors.get(i): " + String.valueOf(colors.get(i)) + ", color: " + color);
            if (colors.get(i) == color) {
                selectedIndex = Math.min(isEnableGraphicIcon() ? i + 1 : i, getItemCount() - 1);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * False when no book is loaded or its cover type is anything other than TEMPLATE.
     */
    public boolean isEnableGraphicIcon() {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null) {
            CoverLayoutEngine.COVER_TYPE coverType = CoverControlBuilder.getCoverType(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            if (coverType != null && coverType.equals(CoverLayoutEngine.COVER_TYPE.TEMPLATE)) {
                return true;
            }
        }
        return false;
    }

}
