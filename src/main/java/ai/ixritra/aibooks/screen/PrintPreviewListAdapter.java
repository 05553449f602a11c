/*
 * Shows a print order's photos as previews, each sized from the screen width and the chosen
 * product's aspect ratio. Each row loads the item's image, with its filter when one is set, and
 * applies its crop and flip. Tapping a preview reports the view and position to a single
 * registered listener. setProduct and setPrintItems must both be called before rows are bound,
 * since binding reads the product's dimensions.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.item.Product;
import ai.ixritra.aibooks.database.PrintItem;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoView;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PrintPreviewListAdapter extends RecyclerView.Adapter<PrintPreviewListAdapter.ViewHolder> {
    private static final String TAG = PrintPreviewListAdapter.class.getSimpleName();
    private List<PrintItem> printItems = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Required before binding: onBindViewHolder reads its height and width and fails with a
     * NullPointerException if it was never set.
     */
    private Product product;

    public PrintPreviewListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public PrintPreviewListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_print_preview, parent, false);
        return new PrintPreviewListAdapter.ViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(final PrintPreviewListAdapter.ViewHolder holder, final int position) {
        DisplayMetrics m = holder.itemView.getContext().getResources().getDisplayMetrics();

        PrintItem printItem = printItems.get(position);
        // Worked example: with density 3 and widthPixels 1080, dp16 is 48, width is 1080 - 96 =
        // 984, and a product with width 4 and height 6 gives height 984 * 6 / 4 = 1476;
        // multiplying before dividing keeps integer precision.
        int dp16 = (int) (16 * m.density);
        int width = m.widthPixels - dp16*2;
        int height = width*product.getHeight()/product.getWidth();
        // Portrait items swap the two sizes, so the example above becomes 1476 wide and 984 tall
        // and is centered in the parent; landscape items use width by height with no centering
        // rule.
        if(printItem.isPortrait()){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height,width);
            params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            holder.photoView.setLayoutParams(params);
            holder.photoView.requestLayout();

        }else{
            holder.photoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }
        // Items whose filter name matches the NONE effect load the plain image; any other name is
        // passed through to the loader.
        if(printItem.getFilterName().equals(MvEffects.Type.NONE.getName())) {
            ImageViewUtils.setImage(holder.photoView, printItem.getPath(), 512, false);
        }else{
            ImageViewUtils.setImage(holder.photoView, printItem.getPath(), 512,printItem.getFilterName(),true);
        }
        // Scale type, source bounds and flip are set on every bind because holders are reused
        // between items.
        holder.photoView.setScaleType(ImageView.ScaleType.MATRIX);
        holder.photoView.setSourceBounds(printItem.getCropRect());
        holder.photoView.setFlip(printItem.isFlip());
    }

    /**
     * Stores the list reference without notifying the RecyclerView, so callers must call
     * notifyDataSetChanged afterwards.
     */
    public void setPrintItems(List<PrintItem> printItems) {
        this.printItems = printItems;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return printItems.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        EditPhotoView photoView;
        ViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photoView);
            photoView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            // The position passed is the holder's current adapter position, read at tap time
            // rather than the one it was bound with.
            if (mItemClickListener != null) {
                mItemClickListener.OnPromotionItemClick(view, getAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    private OnItemClickListener mItemClickListener;
    public void setOnItemClickListener(PrintPreviewListAdapter.OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void OnPromotionItemClick(View view, int position);
    }

}
