/*
 * RecyclerView adapter with one row per Constants.FontType value, in enum order. Each row shows a
 * sample and the font's display name, both drawn in that font, and the row at selectedIndex is
 * marked selected. Row clicks go to an optional OnItemClickListener with the adapter position.
 * Selection changes only through setSelectedIndex, which rebinds every row. Display names for six
 * known font names come from string resources; any other name is shown as is.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FontsAdapter extends RecyclerView.Adapter<FontsAdapter.ViewHolder>{
    private static final String TAG = FontsAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    /**
     * Starts at 0, so the first font row shows as selected until setSelectedIndex is called.
     */
    private int selectedIndex=0;
    private OnItemClickListener mItemClickListener;

    public FontsAdapter(Context context) {

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                         int viewType) {
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches the row itself.
        View view = mInflater.inflate(R.layout.item_fonts, viewGroup, false);
        return new ViewHolder(view);
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView tvFontAg, tvFontName;

        ViewHolder(View itemView) {
            super(itemView);
            tvFontAg = (TextView) itemView.findViewById(R.id.tvFontAg);
            tvFontName = (TextView) itemView.findViewById(R.id.tvFontName);

            // A click only notifies the listener. selectedIndex is left unchanged, so the caller
            // must call setSelectedIndex to move the highlight. The position can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and it is passed on as
            // is.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mItemClickListener!= null) {
                        mItemClickListener.OnFontsItemClick(
                                view, // click view
                                getAdapterPosition() // position
                        );
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, 	final int position) {
        try {
            // The row position indexes FontType.values() directly. An exception from loading a
            // typeface is printed, and the row keeps whatever was set before the failure.
            holder.tvFontAg.setTypeface(Constants.FontType.values()[position].getFont().getTypeface(holder.tvFontAg.getContext()));
            holder.tvFontName.setTypeface(Constants.FontType.values()[position].getFont().getTypeface(holder.tvFontAg.getContext()));
            holder.tvFontName.setText(getFontName(holder.itemView.getContext(), Constants.FontType.values()[position].getFontName()));
            // Both branches set the state, so a recycled row that was selected before is cleared
            // when it is rebound to another position.
            if(selectedIndex==position){
                holder.itemView.setSelected(true);
            }else{
                holder.itemView.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: Constants.FontType.values().length: "+ Constants.FontType.values().length);
        // The row count always equals the number of FontType constants, matching the indexing in
        // onBindViewHolder.
        return Constants.FontType.values().length;
    }



    public void setOnItemClickListener(OnItemClickListener ItemClickListener){
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void OnFontsItemClick(View view, int position);
    }

    public void setSelectedIndex(int selectedIndex) {
        Log.i(TAG, "setSelectedIndex: selectedIndex: "+selectedIndex);
        this.selectedIndex = selectedIndex;
        // Rebinds every row, so the old row loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        Log.i(TAG, "getSelectedIndex: selectedIndex: "+selectedIndex);
        return selectedIndex;
    }

    /**
     * Maps a font name to a localised string by exact, case-sensitive match, falling back to the
     * input. A null name throws inside the try, is caught, and null is returned.
     */
    private String getFontName(Context context , String fontName){
        try {
            Log.i(TAG, "getFontName: fontName: "+fontName);
            if(fontName.equals("M PLUS 1P")){
                return context.getResources().getString(R.string.txt_big_m_plus_1p);
            }else if(fontName.equals("Noto Sans JP")){
                return context.getResources().getString(R.string.txt_noto_sans_jp);
            }else if(fontName.equals("Noto Serif JP")){
                return context.getResources().getString(R.string.txt_noto_serif_jp);
            }else if(fontName.equals("Sawarabi Gothic")){
                return context.getResources().getString(R.string.txt_sawarabi_gothic);
            }else if(fontName.equals("Sawarabi Mincho")){
                return context.getResources().getString(R.string.txt_sawarabi_mincho);
            }else if(fontName.equals("Kosugi Maru")){
                return context.getResources().getString(R.string.txt_kosugi_maru);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return fontName;
    }
}
