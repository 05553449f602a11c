/*
 * Binds one collection row in a list: a cover image, a title, a subtitle, a photo count and a
 * status line, with the title, subtitle and cover taken from the collection's saved IxriTra when
 * it has one. The row sits inside a horizontal scroll view wider than the screen, so a swipe
 * reveals a hide control that deletes the row through the list click adapter held by the
 * IxriTraUiEngine singleton. The open row's adapter position is kept in default shared preferences
 * under one key, so that dragging another row closes the one left open before. In
 * group-collections mode each row shows a checkbox whose state is read from, and written back to,
 * the engine's list of checked collection ids. The constructor sizes the views once from the
 * display metrics, and each bindHolder call resets the recycled views and attaches new listeners.
 */
package ai.ixritra.aibooks.screen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

/**
 * Holder for one row; the same instance is bound again for different collections as the list
 * scrolls, so bindHolder sets every view and listener it uses.
 */
public class RecentCollectionViewHolder extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {

    private static final String TAG = "RecentCollectionViewHolder";

    ImageView ivRecentEvent;
    RelativeLayout frmRecentEvent;
    TextView
        textViewEventTitle,
        textViewDate,
        textViewPhotoNum,
        lineStatus, tvStatus,
        lineSelectedPhotoNum, tvSelectedPhotoNum,
        linePagesNum, tvPagesNum;
    FrameLayout frmCheckbox;
    CheckBox checkBox;
    ImageView imageGrouped;
    ImageView ivGroupCollections;
    HorizontalScrollView scrHorizontal;
    LinearLayout frmAddCollection;
    ImageView ivHide;
    /**
     * Cached in the constructor and used for the row widths, for dp-to-pixel conversion and for
     * the slide-open distance.
     */
    DisplayMetrics displayMetrics;
    SharedPreferences preferences;
    /**
     * Holds the adapter position of the row that is slid open, stored as a string and parsed with
     * Integer.valueOf; "-1" means no row is open.
     */
    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";

    public RecentCollectionViewHolder(ViewGroup parent) {
        super(parent, R.layout.asset_recent_event_row_v4_with_slide_photocard);

        displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
        ivRecentEvent = itemView.findViewById(R.id.ivRecentEvent);
        // Screen width minus 32dp, e.g. 1080 px at density 3 gives 1080 - 96 = 984 px; with the
        // hide control added beside it, the content is wider than the scroll view.
        ivRecentEvent.getLayoutParams().width = (int)(displayMetrics.widthPixels - 32 * displayMetrics.density);
        frmRecentEvent = itemView.findViewById(R.id.frmRecentEvent);
        frmRecentEvent.getLayoutParams().width = (int)(displayMetrics.widthPixels - 32 * displayMetrics.density);
        ivHide = itemView.findViewById(R.id.ivHide);
        // The hide control takes 20% of the screen width, e.g. 216 px on a 1080 px screen; half of
        // this width is the swipe snap threshold used in bindHolder.
        ivHide.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.2f);
        textViewEventTitle = itemView.findViewById(R.id.tvIxriTraTitle);
        // Title and date are stretched to the full screen width.
        textViewEventTitle.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        textViewDate = itemView.findViewById(R.id.tvDate);
        textViewDate.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        textViewPhotoNum = itemView.findViewById(R.id.tvPhotoNum);
        lineStatus = itemView.findViewById(R.id.lineStatus);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        lineSelectedPhotoNum = itemView.findViewById(R.id.lineSelectedPhotoNum);
        tvSelectedPhotoNum = itemView.findViewById(R.id.tvSelectedPhotoNum);
        linePagesNum = itemView.findViewById(R.id.linePagesNum);
        tvPagesNum = itemView.findViewById(R.id.tvPagesNum);
        frmCheckbox = itemView.findViewById(R.id.frmCheckbox);
        checkBox = itemView.findViewById(com.facebook.R.id.checkbox);
        imageGrouped = itemView.findViewById(R.id.imgGrouped);
        ivGroupCollections = itemView.findViewById(R.id.ivGroupCollections);
        scrHorizontal = itemView.findViewById(R.id.scrHorizontal);
        frmAddCollection = itemView.findViewById(R.id.frmAddCollection);
        frmAddCollection.setVisibility(View.GONE);
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
    }
    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        // Cover height of 166.66dp, e.g. 166.66 * 3 = 499.98, truncated to 499 px at density 3.
        ivRecentEvent.getLayoutParams().height = (int) (displayMetrics.density * 166.66);
        frmAddCollection.setVisibility(View.GONE);
        // Clears the bitmap first so a recycled row does not keep showing the previous
        // collection's cover while the new one loads.
        ivRecentEvent.setImageBitmap(null);
        Log.i(TAG, "bindHolder: collection.getTitle(): " + collection.getTitle());
        // A null title falls back to the txt_my_book string.
        if (collection.getTitle() != null) {
            textViewEventTitle.setText(collection.getTitle());
        } else {
            textViewEventTitle.setText(R.string.txt_my_book);
        }
        textViewDate.setText(collection.getSubtitle());
        textViewPhotoNum.setText(String.format("%d photos", collection.getNumberOfPhotos()));
        // The collection id is stored as the cover's tag; the click listeners below receive this
        // same view.
        ivRecentEvent.setTag(collection.getCollectionId());
        ImageViewUtils.setImage(ivRecentEvent, collection.getCoverPhoto(), 512, false);

        // When the collection has a saved IxriTra, its title, subtitle and book cover replace the
        // values set above; any Throwable is only printed, and the row then keeps whatever was
        // already set.
        try {
            if (collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = collection.getSavedIxriTra();
                if (ixriTra != null) {
                    textViewEventTitle.setText(ixriTra.getTitle());
                    textViewDate.setText(ixriTra.getSubtitle());
                    CollectionMediaDescriptorDatabase.Page coverPage = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(ivRecentEvent.getContext(), ixriTra.getIxriTraId(), 0);
                    Log.i(TAG, "bindHolder: coverPage.getFilter(): " + (coverPage != null ? coverPage.getFilter() : null));
                    ImageViewUtils.setImage(ivRecentEvent, ixriTra.getBookCoverPhoto(ivRecentEvent.getContext(), 0), 512, "null", true);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Posted so the reset runs after layout; a recycled row may still be scrolled open from
        // its previous binding.
        itemView.post(new Runnable() {
            @Override
            public void run() {
                scrHorizontal.scrollTo(0, 0);
            }
        });

        // Returns false, so the scroll view still handles the drag itself; this listener only
        // closes other rows and snaps this one.
        scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On the first move of a drag, another row that is still open is closed and the
                // key reset to -1, so later moves in the same drag skip this branch. Example: row
                // 3 is open and the user drags row 5, so onCloseSlide(3) is called and "-1" is
                // stored.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                    && IxriTraUiEngine.getInstance().getListClickAdapter() != null
                ) {
                    // If nothing has been stored yet, the "-1" default makes the check below fail.
                    int previousPosition = Integer.valueOf(preferences.getString(COLLECTION_PREVIOUS_POSITION, "-1"));
                    Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): "+ getAdapterPosition());
                    if (previousPosition > -1
                        && previousPosition != getAdapterPosition()
                    ) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                        preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "-1").commit();
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Snaps on release. Example: a hide control 216 px wide gives a 108 px
                    // threshold, so a scrollX of 100 snaps closed and 150 snaps open. The snap is
                    // posted so that it runs after the scroll view has handled the same up or
                    // cancel event.
                    if (scrHorizontal.getScrollX() < (ivHide.getWidth() / 2)) {
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrHorizontal.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls by the hide control's width plus 32dp (216 + 96 = 312 px
                                // at density 3); HorizontalScrollView clamps this to its largest
                                // scroll offset.
                                scrHorizontal.smoothScrollTo(ivHide.getWidth() + (int)(displayMetrics.density * 32), 0);

                                //save the position
                                if (preferences != null) {
                                    Log.i(TAG, "onTouch: ACTION_UP: save previousPosition: " + getAdapterPosition());
                                    // commit writes synchronously, so a drag on another row reads
                                    // this position right away; the position is read when the
                                    // posted task runs.
                                    preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "" + getAdapterPosition()).commit();
                                }
                            }
                        });
                    }
                }

                return false;
            }
        });

        // Clicks on the cover are forwarded unchanged, so onClickListener must not be null, unlike
        // the long-click listener, which is checked.
        ivRecentEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
            }
        });

        // The long click is always consumed by returning true, whatever the caller's listener
        // returns.
        if (onLongClickListener != null) {
            ivRecentEvent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickListener.onLongClick(view);
                    return true;
                }
            });
        }

        // A plain click on the group icon reuses the long-click listener and passes the icon as
        // the view rather than the cover.
        ivGroupCollections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick(view);
                }
            }
        });

        // The adapter position is read when the click happens, not at bind time, so it follows any
        // moves of the row in the list.
        ivHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                    IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                }
            }
        });

        Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());

        // Each status case sets the visibility of the status line and the selected-count line, and
        // the pages line is hidden in every case. ON_PROGRESS and STOPPED unbox getCurrentProgress
        // and truncate it, e.g. 42.9 shows as 42, so the progress must not be null for those two
        // statuses.
        switch (collection.getCurrentStatus()) {
            case REJECTED: {
                tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_rejected));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
            }
            break;
            case ON_PROGRESS: {
                tvStatus.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_analyzing___d___), (int) collection.getCurrentProgress().doubleValue()));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
            }
            break;
            case STOPPED: {
                tvStatus.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_paused__d___), (int) collection.getCurrentProgress().doubleValue()));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
            }
            break;
            case NEW:{
                tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_new));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
            }
            break;
            case COMPLETED: {
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.VISIBLE);
                tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                // A completed collection without a saved IxriTra or a selected-photo count is
                // shown as new; a Throwable here is printed and leaves the visibility set above.
                try {
                    if (collection.getSavedIxriTra() != null
                            && collection.getSavedIxriTra().getSelectedPhotoCount() != null
                    ) {
                        tvSelectedPhotoNum.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_selected_photos___d), collection.getSavedIxriTra().getSelectedPhotoCount()));
                    } else {
                        tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_new));
                        lineStatus.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.VISIBLE);
                        lineSelectedPhotoNum.setVisibility(View.GONE);
                        tvSelectedPhotoNum.setVisibility(View.GONE);
                        linePagesNum.setVisibility(View.GONE);
                        tvPagesNum.setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            break;
            default: {
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
            }
        }

        // In group mode the checkbox replaces the group icon and reflects whether this
        // collection's id is in the engine's checked list.
        if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
            ivGroupCollections.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            // The listener is removed before the state is restored, so setChecked does not fire
            // the listener from a previous binding and change the checked list for another
            // collection.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);

            if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {
                Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {
                    checkBox.setChecked(true);
                }
            }

            // Adds or removes this collection's id in the engine's list, then tells the adapter
            // the position and id that changed.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    Log.i(TAG, "onCheckedChanged: checked: " + checked);
                    if (checked) {
                        IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                    } else {
                        IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                    }

                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });

            // A tap anywhere on the frame goes through performClick, which toggles the box and
            // fires the listener above.
            frmCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.performClick();
                }
            });

        } else {
            // Outside group mode the listeners are removed and the frame is made unclickable, so a
            // row recycled from group mode cannot toggle a hidden checkbox.
            checkBox.setVisibility(View.GONE);
            ivGroupCollections.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(null);
            frmCheckbox.setOnClickListener(null);
            frmCheckbox.setClickable(false);
        }

        // When the layout has the grouped image, tapping it asks the adapter to ungroup this
        // collection at its current adapter position.
        if (imageGrouped != null){
            Log.i(TAG, "bindHolder: imageGrouped collection.getSubCollectionIdList(): " + collection.getSubCollectionIdList());

            imageGrouped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickUngroup(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });
        }

    }
}
