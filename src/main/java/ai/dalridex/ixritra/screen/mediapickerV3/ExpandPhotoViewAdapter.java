/*
 * Pager adapter that shows one photo per page from its own copy of a MediaItemInfo list, each with
 * a checkbox overlay. The page frame is sized from the data source's landscape flag and
 * width/height ratios so the photo fits the screen below the action bar and status bar. Selection
 * state is read from the shared Selection object when a page is built. A checkbox tap passes the
 * page's position and path to the listener. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged destroys and rebuilds every page, which refreshes checkbox and dimming
 * state.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapickerV2.MediaPicker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;

public class ExpandPhotoViewAdapter extends PagerAdapter {
    private static final String TAG = "EditPhotosAdapter";
    private Selection selection;
    private Context mContext;
    private ArrayList<MediaItemInfo> mediaItemInfoList = new ArrayList<>();
    private ExpandPhotoViewAdapter.OnExpandViewItemClickListener onItemClickListener;

    public ExpandPhotoViewAdapter(Context context, ArrayList<MediaItemInfo> mediaItemInfoList, Selection selectionTemp) {
        mContext = context;
        // Copies the caller's entries into this adapter's own list, so later adds or removes on
        // the caller's list don't change the page count.
        this.mediaItemInfoList.clear();
        this.mediaItemInfoList.addAll(mediaItemInfoList);
        this.selection = selectionTemp;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ExpandPhotoViewAdapter setOnExpandViewItemClickListener(ExpandPhotoViewAdapter.OnExpandViewItemClickListener listener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = listener;
        return this;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_expand_photos, collection, false);
        ImageView ivExtendPhoto = layout.findViewById(R.id.ivExtendPhoto);
        ImageView ivCheckboxExpandView = layout.findViewById(R.id.ivCheckboxExpandView);
        ConstraintLayout frmCheckboxExpandView = layout.findViewById(R.id.frmCheckboxExpandView);
        String photoPath;
        try {
            // getUnique is used as the file path. A bad position leaves the path null, so no image
            // is loaded for that page.
            photoPath = mediaItemInfoList.get(position).getUnique();
        } catch (Throwable ex) {
            ex.printStackTrace();
            photoPath = null;
        }
        final String finalPhotoPath = photoPath;
        if (finalPhotoPath != null) {
            ImageViewUtils.setImage(ivExtendPhoto, finalPhotoPath, 512, false);
        }

        int iActionBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int iStatusBarHeight = getStatusBarHeight();
        int totalWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Height left for the photo. For example, 2000 screen px minus a 168 px action bar minus a
        // 72 px status bar gives 1760.
        int totalHeight = mContext.getResources().getDisplayMetrics().heightPixels - iActionBarHeight - iStatusBarHeight;
        if (MediaPicker.INSTANCE.getDataSource(mContext).isLandScape(finalPhotoPath)) {
            frmCheckboxExpandView.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels;
            // Landscape: the frame spans the full width and its height is width times
            // getRatio(path, true). For example, 1080 × 0.75 gives 810.
            frmCheckboxExpandView.getLayoutParams().height = (int) (mContext.getResources().getDisplayMetrics().widthPixels * MediaPicker.INSTANCE.getDataSource(mContext).getRatio(finalPhotoPath,true));
        } else {
            // Compares the screen's height/width with the photo's. With 1760 available and 1080
            // wide, vertRatio is about 1.63. If getRatio(path, false) is 1.33, the frame is 1080
            // wide and 1436 high; a ratio above 1.63 takes the height-bound branch instead.
            float vertRatio = (totalHeight * 1.0f) / (totalWidth * 1.0f);
            float ratio = MediaPicker.INSTANCE.getDataSource(mContext).getRatio(finalPhotoPath,false);
            if (vertRatio > ratio) {
                frmCheckboxExpandView.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels;
                frmCheckboxExpandView.getLayoutParams().height = (int) (mContext.getResources().getDisplayMetrics().widthPixels * MediaPicker.INSTANCE.getDataSource(mContext).getRatio(finalPhotoPath,false));
            } else {
                // Height-bound case: the frame takes the available height minus one, and its width
                // is derived from getRatio(path, true).
                frmCheckboxExpandView.getLayoutParams().height = totalHeight-1;
                frmCheckboxExpandView.getLayoutParams().width = (int) ((totalHeight-1) * MediaPicker.INSTANCE.getDataSource(mContext).getRatio(finalPhotoPath,true));
            }
        }

        // Selected pages show a checked box and dim the photo to alpha 150 of 255.
        if (selection.isSelected(finalPhotoPath)) {
            ivCheckboxExpandView.setSelected(true);
            ivExtendPhoto.setImageAlpha(150);
        } else {
            ivCheckboxExpandView.setSelected(false);
            ivExtendPhoto.setImageAlpha(255);
        }

        // The listener field is read at click time, so a listener set after pages were built still
        // receives clicks.
        ivCheckboxExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onExpandViewItemSelected(view, position, finalPhotoPath);
                }
            }
        });

        // The adapter must add the page itself. The returned view is the page key that
        // isViewFromObject compares by identity.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mediaItemInfoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The page title is the photo path, or null for a bad position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        try {
            return mediaItemInfoList.get(position).getUnique();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the platform's status_bar_height dimension. If it is missing or lookup fails, falls
     * back to 24 dp in pixels, which is 72 px at density 3.0.
     */
    public int getStatusBarHeight() {
        try {
            int id = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                return mContext.getResources().getDimensionPixelSize(id);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return (int) (24 * mContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Treats every page as changed, so each notifyDataSetChanged rebuilds all pages from current
     * data.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Receives the tapped checkbox view, the page position and the photo path, which may be null.
     */
    public interface OnExpandViewItemClickListener {
        void onExpandViewItemSelected(View v, int position, String selectedPhotoPath);
    }
}
