/*
 * Shows a date-grouped photo grid in a RecyclerView where each row is either a date header
 * (GalleryGroupTitle) or a photo cell (GalleryPhoto), read by position from one GalleryItem list.
 * The caller hands in the item list, the selected and disabled lists, the cover path, the category
 * and the listener. onBindViewHolder then works out each cell's size, tick, disabled overlay and
 * cover badge from that shared state on every bind. Taps, long presses and touch moves are passed
 * with their position and item to one OnItemClickListener, and the adapter itself never adds to or
 * removes from its lists. createLayoutManager supplies the wrapping row layout that lets cells of
 * mixed widths flow into lines.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import ai.ixritra.aibooks.photopicker.CustomFlexboxLayoutManager;
import ai.ixritra.aibooks.util.GlideUtils;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryGroupAdapter extends RecyclerView.Adapter<GalleryGroupAdapter.ViewHolder> {
    private static final String TAG = GalleryGroupAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Rows in display order. Every position from getAdapterPosition indexes this list, so it must
     * be the list the adapter was last notified about.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();
    /**
     * Membership is tested with equals, which for photos compares media paths only, so a copy made
     * by makeCopy still counts as selected.
     */
    private List<GalleryItem> selectedGalleryItems = new ArrayList<>();
    /**
     * Holds media paths, not items. A photo whose path is here gets the overlay, loses its tick
     * and sends its taps to onDisabledItemClick.
     */
    private List<String> disabledItems = new ArrayList<>();
    /**
     * Number of cells per row, used to size photos that carry no FlexLayoutType.
     */
    private int columnCount;
    private GalleryGroupAdapter.OnItemClickListener mItemClickListener;
    private List<String> preSelectedItems = new ArrayList<>();
    /**
     * Media path of the photo that shows the cover badge; null matches no photo.
     */
    private String coverPhoto;
    /**
     * Grid-wide aspect rule for photos without their own FlexLayoutType; the default ALL gives
     * square cells.
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    /**
     * Read when a holder is built and again on each tap: in this mode photo taps go to
     * onCoverClick and title checkboxes are disabled.
     */
    private boolean coverSelectionMode = false;

    public GalleryGroupAdapter(Context context, int columns) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.columnCount = columns;
    }

    /**
     * Title checkboxes pick this up only in holders created after the call, because ViewHolder
     * reads it once in its constructor; photo taps check it on every click.
     */
    public void setCoverSelectionMode(boolean coverSelectionMode) {
        this.coverSelectionMode = coverSelectionMode;
    }

    /**
     * These setters only swap references and redraw nothing until the caller notifies the adapter;
     * later changes made to the passed lists are seen directly.
     */
    public void setGalleryItems(List<GalleryItem> galleryItems) {
        this.galleryItems = galleryItems;
    }

    public List<GalleryItem> getGalleryItems() {
        return galleryItems;
    }

    public void setSelectedGalleryItems(List<GalleryItem> selectedGalleryItems) {
        this.selectedGalleryItems = selectedGalleryItems;
    }

    public void setDisabledItems(List<String> disabledItems) {
        this.disabledItems = disabledItems;
    }

    public void setPreSelectedItems(List<String> items) {
        preSelectedItems = items;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public void setCategory(MediaPicker.Category category) {
        this.category = category;
    }

    public MediaPicker.Category getCategory() {
        return category;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == GalleryItem.TYPE_GROUP_TITLE) {
            view = mInflater.inflate(R.layout.item_gallery_group_title, parent, false);
        } else {
            view = mInflater.inflate(R.layout.item_gallery_group_photo, parent, false);
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            GalleryItem galleryItem = galleryItems.get(position);
            if (galleryItem.getType() == GalleryItem.TYPE_GROUP_TITLE) {
                GalleryGroupTitle galleryGroupTitle = (GalleryGroupTitle)galleryItem;
                holder.tvTitle.setText(galleryGroupTitle.getTitle());
                List<GalleryPhoto> groupPhotos = galleryGroupTitle.getGroupPhotos();
                // containsAll is true for an empty list, so a group with no photos shows as
                // checked. The model's selected flag is rewritten here on each bind so that it
                // follows selectedGalleryItems.
                if (selectedGalleryItems.containsAll(groupPhotos)) {
                    holder.tvTitle.setChecked(true);
                    galleryGroupTitle.setSelected(true);
                } else {
                    holder.tvTitle.setChecked(false);
                    galleryGroupTitle.setSelected(false);
                }
            } else {
                DisplayMetrics dm = holder.ivPhoto.getContext().getResources().getDisplayMetrics();
                GalleryPhoto galleryPhoto = (GalleryPhoto)galleryItem;
                FlexLayoutType flexLayoutType = galleryPhoto.getFlexLayoutType();
                // Evaluates to 0 at any density, so screenWidth is the full display width in
                // pixels.
                int margin = (int) ((0f) * (dm.density)); //dp
                int screenWidth = dm.widthPixels - margin * 2;

                // A per-photo flex layout takes priority over the adapter's category: the cell's
                // width is a fraction of the screen picked by the photo's own category, and all
                // four cases share one cellHeight. For example, with screenWidth 1080 and a
                // landscape fraction of 0.5, a WIDE photo is 540 px wide.
                if (flexLayoutType != null) {
                    int width1 = (int) (screenWidth * flexLayoutType.getLandscapeWidth());
                    int width2 = (int) (screenWidth * flexLayoutType.getPortraitWidth());
                    int width3 = (int) (screenWidth * flexLayoutType.getSquareWidth());
                    int cellHeight = (int)(screenWidth * flexLayoutType.getHeight());

                    if (galleryPhoto.getCategory() == MediaPicker.Category.WIDE) {
                        holder.ivPhoto.getLayoutParams().width = width1;
                        holder.ivPhoto.getLayoutParams().height = cellHeight;
                    }

                    if (galleryPhoto.getCategory() == MediaPicker.Category.TALL) {
                        holder.ivPhoto.getLayoutParams().width = width2;
                        holder.ivPhoto.getLayoutParams().height = cellHeight;
                    }

                    if (galleryPhoto.getCategory() == MediaPicker.Category.SQUARE) {
                        holder.ivPhoto.getLayoutParams().width = width3;
                        holder.ivPhoto.getLayoutParams().height = cellHeight;
                    }

                    if (galleryPhoto.getCategory() == MediaPicker.Category.PANORAMA) {
                        holder.ivPhoto.getLayoutParams().width = screenWidth;
                        holder.ivPhoto.getLayoutParams().height = cellHeight;
                    }
                } else {
                    // Without a flex layout, every cell is screenWidth / columnCount wide and the
                    // adapter category sets the height. With 1080 px and 3 columns the width is
                    // 360, giving a height of 360 for ALL or SQUARE, 480 for TALL, 270 for WIDE
                    // and 180 for PANORAMA.
                    if (category == MediaPicker.Category.ALL || category == MediaPicker.Category.SQUARE) {
                        holder.ivPhoto.getLayoutParams().width = (int) (1f * screenWidth / columnCount);
                        holder.ivPhoto.getLayoutParams().height = (int) (1f * screenWidth / columnCount);
                    } else if (category == MediaPicker.Category.TALL) {
                        holder.ivPhoto.getLayoutParams().width = (int) (1f * screenWidth / columnCount);
                        holder.ivPhoto.getLayoutParams().height = holder.ivPhoto.getLayoutParams().width * 4 / 3;
                    } else if (category == MediaPicker.Category.WIDE) {
                        holder.ivPhoto.getLayoutParams().width = (int) (1f * screenWidth / columnCount);
                        holder.ivPhoto.getLayoutParams().height = holder.ivPhoto.getLayoutParams().width * 3 / 4;
                    } else if (category == MediaPicker.Category.PANORAMA) {
                        holder.ivPhoto.getLayoutParams().width = (int) (1f * screenWidth / columnCount);
                        holder.ivPhoto.getLayoutParams().height = holder.ivPhoto.getLayoutParams().width / 2;
                    }
                }

                GlideUtils.loadImage(context, holder.ivPhoto, galleryPhoto);

                // The overlay is given the photo's width and height so it covers the whole cell.
                // Both branches set visibility because a recycled holder keeps the state of its
                // previous item.
                if (disabledItems.contains(galleryPhoto.getMediaPath())) {
                    holder.viewDisabled.getLayoutParams().width = holder.ivPhoto.getLayoutParams().width;
                    holder.viewDisabled.getLayoutParams().height = holder.ivPhoto.getLayoutParams().height;
                    holder.viewDisabled.setVisibility(View.VISIBLE);
                    holder.ivCheckbox.setVisibility(View.GONE);
                } else {
                    holder.viewDisabled.setVisibility(View.GONE);
                    holder.ivCheckbox.setVisibility(View.VISIBLE);
                }

                // The tick is set from the selection on every bind, again because holders are
                // reused.
                if (selectedGalleryItems.contains(galleryPhoto)) {
                    holder.ivCheckbox.setSelected(true);
                } else {
                    holder.ivCheckbox.setSelected(false);
                }

                // equals is called on the photo's path, so a null coverPhoto simply gives false
                // and hides the badge.
                if (galleryPhoto.getMediaPath().equals(coverPhoto)) {
                    holder.ivFrontCover.setVisibility(View.VISIBLE);
                } else {
                    holder.ivFrontCover.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onBindViewHolder: error = " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return galleryItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A position outside the list falls back to the title type instead of throwing.
            return galleryItems.get(position).getType();
        } catch (Exception e) {
            return GalleryItem.TYPE_GROUP_TITLE;
        }
    }

    /**
     * Rows run left to right and wrap, so cells of mixed widths fill a line until the next one no
     * longer fits.
     */
    public CustomFlexboxLayoutManager createLayoutManager(Context context) {
        CustomFlexboxLayoutManager layoutManager = new CustomFlexboxLayoutManager(context);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);

        return layoutManager;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,
            View.OnTouchListener {
        CheckBox tvTitle;
        ImageView ivCheckbox;
        ImageView ivPhoto;
        ImageView ivFrontCover;
        View viewDisabled;

        /**
         * Listeners are wired only here, once per holder, so setOnItemClickListener and
         * setCoverSelectionMode must be called before the RecyclerView creates holders. A title
         * without a listener, or in cover mode, gets a disabled checkbox, and a photo cell with no
         * listener gets no touch handling at all.
         */
        ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == GalleryItem.TYPE_GROUP_TITLE) {
                tvTitle = (CheckBox)itemView.findViewById(R.id.tvTitle);
                if (coverSelectionMode) {
                    tvTitle.setEnabled(false);
                } else if (mItemClickListener != null) {
                    tvTitle.setOnClickListener(this);
                } else {
                    tvTitle.setEnabled(false);
                }
            } else {
                ivPhoto = (ImageView)itemView.findViewById(R.id.ivPhoto);
                if (mItemClickListener != null) {
                    ivPhoto.setOnClickListener(this);
                    ivPhoto.setOnLongClickListener(this);
                    ivPhoto.setOnTouchListener(this);
                    // Long presses are still reported to the listener, but this view gives no
                    // default haptic feedback.
                    ivPhoto.setHapticFeedbackEnabled(false);
                }
                ivCheckbox = (ImageView) itemView.findViewById(R.id.ivCheckbox);
                ivFrontCover = (ImageView) itemView.findViewById(R.id.ivFrontCover);
                viewDisabled = itemView.findViewById(R.id.viewDisabled);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is unbound or its item
            // is being removed, so such taps are dropped.
            int position = getAdapterPosition();
            if (position >= 0 && mItemClickListener != null) {
                try {
                    GalleryItem galleryItem = galleryItems.get(position);
                    Log.i(TAG, "onClick: position = " + position + " type = " + galleryItem.getType());
                    if (galleryItem.getType() == GalleryItem.TYPE_GROUP_ITEM) {
                        // A disabled photo always goes to onDisabledItemClick, even in cover mode;
                        // only enabled photos are split between cover and normal selection.
                        boolean enabled = !disabledItems.contains(((GalleryPhoto) galleryItem).getMediaPath());
                        if (enabled) {
                            if (coverSelectionMode) {
                                mItemClickListener.onCoverClick(view, GalleryGroupAdapter.this, position, galleryItem);
                            } else {
                                mItemClickListener.onItemClick(view, GalleryGroupAdapter.this, position, galleryItem);
                            }
                        } else {
                            mItemClickListener.onDisabledItemClick(view, GalleryGroupAdapter.this, position, galleryItem);
                        }
                    } else {
                        mItemClickListener.onTitleClick(view, GalleryGroupAdapter.this, position, galleryItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position >= 0 && mItemClickListener != null) {
                try {
                    GalleryItem galleryItem = galleryItems.get(position);
                    Log.i(TAG, "onLongClick: position = " + position + " type = " + galleryItem.getType());
                    if (galleryItem.getType() == GalleryItem.TYPE_GROUP_ITEM) {
                        mItemClickListener.onLongClick(view, GalleryGroupAdapter.this, position, galleryItem);
                    }
                    // Returning true consumes the long press, so the view does not also deliver a
                    // click when the finger lifts.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.i(TAG, "onTouch: motionEvent.getAction = " + motionEvent.getAction());

            // Only ACTION_UP and ACTION_MOVE are forwarded, and other actions such as
            // ACTION_CANCEL are ignored. The method always returns false so the view still runs
            // its own click and long-click detection.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int position = getAdapterPosition();
                if (position >= 0 && mItemClickListener != null) {
                    try {
                        GalleryItem galleryItem = galleryItems.get(position);
                        mItemClickListener.onTouchReleased(view, GalleryGroupAdapter.this, position, galleryItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                int position = getAdapterPosition();
                if (position >= 0 && mItemClickListener != null) {
                    try {
                        GalleryItem galleryItem = galleryItems.get(position);
                        mItemClickListener.onTouchMoved(view, GalleryGroupAdapter.this, position, galleryItem, motionEvent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    // receives click and touch events from the gallery items
    public interface OnItemClickListener {
        void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
        void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
        void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
        void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
        /**
         * Sent on every finger lift over a photo, in addition to any click or long click that the
         * same gesture produces.
         */
        void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
        /**
         * Sent for each move event, with the same MotionEvent object that onTouch received.
         */
        void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem, MotionEvent motionEvent);
        /**
         * Takes the place of onItemClick for enabled photos while cover selection mode is on.
         */
        void onCoverClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem);
    }
}
