/*
 * Binds one collection row in a list. The row shows the collection's cover, title, subtitle and
 * photo count, plus status views that change with its current status. The row sits inside a
 * horizontal scroll view: swiping reveals ivHide, and tapping it calls the list click adapter's
 * onClickDelete. Two pieces of state are shared across rows. Default SharedPreferences hold the
 * adapter position of the last row left open, so moving another row can close it. The
 * IxriTraUiEngine singleton holds the group-collections mode and the list of checked collection
 * ids, which the checkbox reads and updates.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class RecentCollectionViewHolder
        extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {

    private static final String TAG = "RecentCollectionViewHolder";
    /**
     * Preference key for the position of the row whose slide is open, stored as a string; "-1"
     * means no row is open.
     */
    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";
    SharedPreferences preferences;

    ImageView imageView1;
    ImageView ivHide;
    TextView textViewEventTitle;
    TextView textViewDate;
    TextView textViewPhotoNum;
    TextView lineStatus;
    TextView tvStatus;
    TextView lineSelectedPhotoNum;
    TextView tvSelectedPhotoNum;
    TextView linePagesNum;
    TextView tvPagesNum;
    CheckBox checkBox;
    ImageView imageGrouped;
    ImageView ivGroupCollections;
    HorizontalScrollView scrHorizontal;

    /**
     * The cover and both title texts are each sized to the full display width, and ivHide to a
     * quarter of it. The scroll content is therefore wider than the screen by ivHide's width, and
     * that width is how far a row can slide. On a 1080 px screen, for example, ivHide is 270 px.
     */
    public RecentCollectionViewHolder(ViewGroup parent) {
        super(parent, R.layout.asset_recent_event_row_v4_with_slide);

        imageView1 = (ImageView) itemView.findViewById(R.id.ivRecentEvent);
        ViewGroup.LayoutParams params = imageView1.getLayoutParams();
        params.width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;

        ivHide = (ImageView) itemView.findViewById(R.id.ivHide);
        ViewGroup.LayoutParams paramsIvHide = ivHide.getLayoutParams();
        // The cast truncates the width, so 0.25 × 1081 px gives 270 px.
        paramsIvHide.width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.25f);

        textViewEventTitle = (TextView) itemView.findViewById(R.id.tvIxriTraTitle);
        ViewGroup.LayoutParams paramsTV = textViewEventTitle.getLayoutParams();
        paramsTV.width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        textViewDate = (TextView) itemView.findViewById(R.id.tvDate);

        ViewGroup.LayoutParams paramsTVDate = textViewDate.getLayoutParams();
        paramsTVDate.width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;

        textViewPhotoNum = (TextView) itemView.findViewById(R.id.tvPhotoNum);
        lineStatus = (TextView) itemView.findViewById(R.id.lineStatus);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        lineSelectedPhotoNum = (TextView) itemView.findViewById(R.id.lineSelectedPhotoNum);
        tvSelectedPhotoNum = (TextView) itemView.findViewById(R.id.tvSelectedPhotoNum);
        linePagesNum = (TextView) itemView.findViewById(R.id.linePagesNum);
        tvPagesNum = (TextView) itemView.findViewById(R.id.tvPagesNum);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        imageGrouped = (ImageView) itemView.findViewById(R.id.imgGrouped);
        ivGroupCollections = (ImageView) itemView.findViewById(R.id.ivGroupCollections);
        scrHorizontal = (HorizontalScrollView) itemView.findViewById(R.id.scrHorizontal);
        // Row positions are saved here and read back by other holders, so every row uses the same
        // default preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());


    }

    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                           final View.OnClickListener onClickListener,
                           final View.OnLongClickListener onLongClickListener) {
        // Holders are reused, so the previous row's bitmap is cleared before the new cover is
        // requested.
        imageView1.setImageBitmap(null);
        textViewEventTitle.setText(collection.getTitle());
        textViewDate.setText(collection.getSubtitle());
        textViewPhotoNum.setText(imageView1.getContext().getResources().getString(R.string.txt_no__of_photos__) + " " + collection.getNumberOfPhotos());
        // Clicks are forwarded with this view, so a listener can read the collection id from its
        // tag.
        imageView1.setTag(collection.getCollectionId());
        ImageViewUtils.setImage(imageView1,
                collection.getCoverPhoto(),
                512,
                false);

        // The reset is posted to run after this bind, so a reused holder never shows a slide left
        // open by the row it bound before.
        itemView.post(new Runnable() {
            @Override
            public void run() {
                scrHorizontal.scrollTo(0,0);
            }
        });


        // A new touch listener is set on every bind, so the callbacks below use this row's current
        // adapter position.
        scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Close the slide opened on another row when this one starts moving
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        int previousPosition = Integer.valueOf(preferences.getString(COLLECTION_PREVIOUS_POSITION, "-1"));
                        Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): " + getAdapterPosition());
                        // Nothing is closed when no row is stored or when the stored row is this
                        // one.
                        if (previousPosition > -1 && previousPosition != getAdapterPosition()) {
                            IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                            preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "-1").commit();
                        }
                    }
                }

                // Snap the slide closed or fully open depending on how far it was dragged
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The slide snaps to whichever end is nearer. With ivHide 270 px wide the
                    // threshold is 135: a scrollX of 100 snaps closed, and 200 snaps open.
                    if (scrHorizontal.getScrollX() < (ivHide.getWidth() / 2)) {
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrHorizontal.smoothScrollTo(0, 0);
                            }
                        });
                    }
                    else {
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only a row that snaps fully open saves its position, which makes
                                // it the row the next drag elsewhere will close.
                                scrHorizontal.smoothScrollTo(ivHide.getWidth(), 0);
                                if (preferences != null) {
                                    Log.i(TAG, "onTouch: ACTION_UP: save previousPosition: " + getAdapterPosition());
                                    preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "" + getAdapterPosition()).commit();
                                }
                            }
                        });
                    }
                }
                // The event is never consumed, so the HorizontalScrollView still performs the drag
                // and fling itself.
                return false;
            }
        });

        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClickListener is called without a null check, so callers must pass a non-null
                // listener.
                onClickListener.onClick(view);
            }
        });

        // When no long-click listener is given, none is set on the cover in this bind.
        if (onLongClickListener != null) {

            imageView1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickListener.onLongClick(view);
                    // The long press is always reported as handled, so no ordinary click follows
                    // it.
                    return true;
                }
            });
        }

        // The group icon reuses the long-click callback and passes the icon rather than the cover
        // as the view. It does nothing when that callback is null.
        ivGroupCollections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick(view);
                }
            }
        });
        ivHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                    // The position is read when the tap happens, not when the row was bound.
                    IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                }
            }
        });

        Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
        // Only COMPLETED shows the selected-photo line; NEW, ON_PROGRESS and REJECTED show a
        // status text instead. The page-count views are hidden in every branch, and any other
        // status hides all six views.
        switch (collection.getCurrentStatus()) {
            case COMPLETED:
                // A null selected count leaves the text blank rather than printing "null".
                if (collection.getSelectedPhotoCount() != null) {
                    tvSelectedPhotoNum.setText(imageView1.getContext().getString(R.string.txt_selected_photos__) + " " + collection.getSelectedPhotoCount());
                }
                else {
                    tvSelectedPhotoNum.setText("");
                }
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.VISIBLE);
                tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);

                break;
            case ON_PROGRESS:
                tvStatus.setText(imageView1.getContext().getResources().getString(R.string.txt_processing___));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            case NEW:
                tvStatus.setText(imageView1.getContext().getResources().getString(R.string.txt_new));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            case REJECTED:
                tvStatus.setText(imageView1.getContext().getResources().getString(R.string.txt_rejected));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            default:
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
        }

        if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
            ivGroupCollections.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            // The old listener is removed before the box is reset and restored. Otherwise those
            // setChecked calls would add or remove ids in the engine for the row this holder
            // showed before.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);

            // A collection is shown checked only if its id is in the engine's checked list; a null
            // list leaves every box unchecked.
            if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {
                Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {
                    checkBox.setChecked(true);
                }
            }
            // Each user toggle first updates the engine's checked id list, then notifies the list
            // click adapter with the current position and id.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Log.i(TAG, "onCheckedChanged: checked: " + checked);
                    if (checked) {
                        IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                    }
                    else {
                        IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                    }
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });

        }
        else {
            // Outside group mode the checkbox is hidden and the group icon is shown instead.
            ivGroupCollections.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);

        }


        // findViewById returns null when the layout has no view with this id, so the grouped
        // marker is handled only when it is present.
        if (imageGrouped != null) {
            Log.i(TAG, "bindHolder: imageGrouped collection.getSubCollectionIdList(): " + collection.getSubCollectionIdList());
            // The marker shows only for a collection with at least one sub-collection id; a null
            // or empty list hides it.
            if (collection.getSubCollectionIdList() != null && !collection.getSubCollectionIdList().isEmpty()) {
                imageGrouped.setVisibility(View.VISIBLE);
            }
            else {
                imageGrouped.setVisibility(View.GONE);
            }

            imageGrouped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        // Tapping the marker asks the list click adapter to ungroup this
                        // collection, identified by both its position and its id.
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickUngroup(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });

        }
    }
}
