/*
 * Supplies a ViewPager with one image page per Banner in the list it was given. instantiateItem
 * inflates a page, has Glide load the banner image into it and attaches it to the pager, and
 * destroyItem detaches it again. The page view itself serves as the pager's key object, which
 * isViewFromObject matches by identity. Taps are forwarded with the page position to an optional
 * listener.
 */
package ai.ixritra.aibooks.products.banner;

import ai.dalridex.ixritra.opencart.item.Banner;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.List;

public class BannerSwipeAdapter extends PagerAdapter {
    private static final String TAG = BannerSwipeAdapter.class.getSimpleName();

    private Context mContext;
    private List<Banner> bannerList = null;
    private LayoutInflater inflater;
    private OnItemClickListener mItemClickListener;

    public BannerSwipeAdapter(Context context, List<Banner> bannerList) {
        this.mContext = context;
        this.bannerList = bannerList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        Log.i(TAG, "instantiateItem: position = " + position);
        ViewGroup layout = null;
        // The pager passes a position in 0..getCount()-1, so it indexes bannerList directly.
        final Banner banner = bannerList.get(position);
        // attachToRoot is false, so the view gets the container's layout params but is attached
        // only by the explicit addView below.
        layout = (ViewGroup) inflater.inflate(R.layout.banner_swipe_item, collection, false);
        ImageView mImgBanner = (ImageView) layout.findViewById(R.id.img);

        Glide.with(mImgBanner)
                .load(banner.getImage())
                .centerCrop()
                .into(mImgBanner);

        mImgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: ");
                // The listener field is read at tap time, so a listener set after pages exist
                // still gets clicks; with none set, the tap is only logged.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClicked(v, position);
                }
            }
        });

        collection.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return bannerList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public List<Banner> getBanners() {
        return bannerList;
    }


    /**
     * Define the listener interface that triggers the callback method when a banner
     * in the pager is clicked
     */
    public interface OnItemClickListener {
        void onItemClicked(View itemView, int position);
    }

    /**
     * Method to set the item click listener that will be called when a banner in the
     * pager is clicked
     *
     * @param ItemClickListener OnItemClickListener Listener object
     */
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        mItemClickListener = ItemClickListener;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so all
        // pages are destroyed and rebuilt from the current list.
        return POSITION_NONE;
    }
}
