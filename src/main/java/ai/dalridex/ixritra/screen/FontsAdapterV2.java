/*
 * Grid variant of the font list. It has one square cell per Constants.FontType, sized from the
 * screen width so that five cells span 76% of it. The cell at position 0 shows a revert panel
 * instead of the sample text. Unlike FontsAdapter, a click both notifies the callback and moves
 * selectedIndex itself, then rebinds all cells. setSelectedIndex does the same from outside.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public class FontsAdapterV2 extends RecyclerView.Adapter<FontsAdapterV2.ViewHolder> {
    private Context mContext;
    public static final String TAG = FontsAdapterV2.class.getSimpleName();
    private int selectedIndex=0;
    private callback listener;

    /**
     * The context is kept for inflation and for the display metrics used to size every cell.
     */
    FontsAdapterV2(Context context, callback listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.item_fonts_v2, null, false);
        return new ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(ViewHolder weddingCardsViewHolder, final int position) {
        Log.i(TAG, "onBindViewHolder: DOWNLOAD TEMPLATE position: " + position);
        try {
            weddingCardsViewHolder.tvFontAg.setTypeface(Constants.FontType.values()[position].getFont().getTypeface(weddingCardsViewHolder.tvFontAg.getContext()));
            // Both views are hidden first and then one is shown, so a recycled holder never keeps
            // the previous cell's visibility. Position 0 gets the revert panel; every other
            // position gets the sample text.
            weddingCardsViewHolder.frmRevertFont.setVisibility(View.GONE);
            weddingCardsViewHolder.tvFontAg.setVisibility(View.GONE);
            if (weddingCardsViewHolder.getAdapterPosition() == 0) {
                weddingCardsViewHolder.frmRevertFont.setVisibility(View.VISIBLE);
            } else {
                weddingCardsViewHolder.tvFontAg.setVisibility(View.VISIBLE);
            }
            // The name label is drawn in its own typeface, and its text goes through getFontName
            // for the localised display name.
            weddingCardsViewHolder.tvFontName.setTypeface(Constants.FontType.values()[position].getFont().getTypeface(weddingCardsViewHolder.tvFontAg.getContext()));
            weddingCardsViewHolder.tvFontName.setText(getFontName(weddingCardsViewHolder.itemView.getContext(), Constants.FontType.values()[position].getFontName()));
            // Only the cell equal to selectedIndex is marked selected; every other bound cell is
            // reset.
            if (selectedIndex == position) {
                weddingCardsViewHolder.itemView.setSelected(true);
            } else {
                weddingCardsViewHolder.itemView.setSelected(false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: Constants.FontType.values().length: " + Constants.FontType.values().length);
        // One cell per FontType constant, including the first cell, which shows the revert panel.
        return Constants.FontType.values().length;
    }


    public interface callback {
        void onFontClicked(View view, int Index);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFontAg, tvFontName;
        ConstraintLayout frmFontRoot;
        CardView cardViewFont;
        LinearLayout frmRevertFont;

        ViewHolder(View itemView) {
            super(itemView);
            frmFontRoot = itemView.findViewById(R.id.frm_font_root);
            cardViewFont = itemView.findViewById(R.id.frm_card_font);
            tvFontAg = itemView.findViewById(R.id.tvFontAg);
            tvFontName = itemView.findViewById(R.id.tvFontName);
            frmRevertFont = itemView.findViewById(R.id.frmRevertFont);
            // The listener is called before selectedIndex changes, so a getSelectedIndex call made
            // inside onFontClicked still returns the previous selection. The full rebind
            // afterwards moves the highlight.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onFontClicked(view, getAdapterPosition());
                    }
                    selectedIndex=getAdapterPosition();
                    notifyDataSetChanged();
                }
            });

            // 76% of the screen width is split into five cell frames, and the card is 2.8% of the
            // screen width smaller than its frame. On a 1080 px screen the frame is 1080 × 0.76 /
            // 5 = 164.16 px, truncated to 164. The card is 164.16 − 30.24 = 133.92 px, truncated
            // to 133. Both are square.
            float width_layer = (((float) mContext.getResources().getDisplayMetrics().widthPixels * 0.76f / (float) 5) - mContext.getResources().getDisplayMetrics().widthPixels * 0.028f);

            cardViewFont.getLayoutParams().width = (int) (width_layer);
            cardViewFont.getLayoutParams().height = (int) (width_layer);

            float width_layer_frm = (((float) mContext.getResources().getDisplayMetrics().widthPixels * 0.76f / (float) 5));

            frmFontRoot.getLayoutParams().width = (int) (width_layer_frm);
            frmFontRoot.getLayoutParams().height = (int) (width_layer_frm);
        }
    }

    /**
     * For selection set from outside the list. It rebinds all cells the same way a click does, but
     * does not call the listener.
     */
    public void setSelectedIndex(int selectedIndex) {
        Log.i(TAG, "setSelectedIndex: selectedIndex: "+selectedIndex);
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        Log.i(TAG, "getSelectedIndex: selectedIndex: "+selectedIndex);
        return selectedIndex;
    }

    /**
     * Same exact-match mapping as in FontsAdapter: six known names map to string resources,
     * anything else returns the input, and null comes back as null after the caught exception.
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
