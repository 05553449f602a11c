/*
 * Shows promotion banners, one image per row, loaded with Glide from each Banner's image. The
 * caller supplies the list through setBanners and must notify the adapter itself. Taps on the
 * banner image report the view and its adapter position to the registered OnItemClickListener.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.item.Banner;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.ViewHolder> {

    private static final String TAG = "PromotionAdapter";

    private List<Banner> banners = new ArrayList<>();

    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;

    public PromotionAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public void setBanners(List<Banner> banners) {
        // Keeps the caller's list itself, not a copy, and sends no change notification. The list
        // must be non-null, since getItemCount calls size() on it.
        this.banners = banners;
    }

    public List<Banner> getBanners() {
        return this.banners;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        ImageView ivBanner;

        ViewHolder(View itemView) {
            super(itemView);
            ivBanner = itemView.findViewById(R.id.ivBanner);

            // Only the banner image listens for taps, not the rest of the row.
            ivBanner.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            if (mItemClickListener != null) mItemClickListener.OnPromotionItemClick(view, getAdapterPosition());
        }
    }

    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void OnPromotionItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_promotion_new, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Banner banner = banners.get(position);

        // Glide ties the load to the item view and replaces any earlier request on this ImageView,
        // so a recycled row does not end up showing an older banner. Only the final transformed
        // image is cached on disk.
        Glide.with(holder.itemView).load(banner.getImage()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(holder.ivBanner);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }

}
