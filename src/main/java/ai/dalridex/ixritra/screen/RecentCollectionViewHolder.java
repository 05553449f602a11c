/*
 * Binds one row of a collection list, where adapter position 0 is an "add" tile and every other
 * position is a collection card with cover, title, subtitle, photo count and status label. The
 * card sits inside a horizontal scroll view that can be swiped open to show a hide button. Row
 * actions go either to the listeners passed into bindHolder or to the list click adapter held by
 * the IxriTraUiEngine singleton, which also owns group mode and the list of checked collection
 * ids. The position of the last row swiped open is shared across rows through default
 * SharedPreferences, so opening one row closes the one left open before. setAddEnabled only takes
 * effect at the next bind of position 0.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;

/**
 * One holder is reused for both row kinds, so each branch of bindHolder resets the visibility,
 * listeners and scroll state that the other branch may have left behind.
 */
public class RecentCollectionViewHolder extends BaseViewHolder<CollectionWithIxriTra> {
    private static final String TAG = RecentCollectionViewHolder.class.getSimpleName();
    /**
     * Default shared preferences, used only to store and read the open-slide row position.
     */
    SharedPreferences preferences;
    View layoutRecentEvent;

    LinearLayout layoutBackground;

    ImageView ivRecentEvent;
    ImageView ivGroupIndicator;
    ImageView ivHide;
    ImageView ivAddPhoto;

    TextView tvSetManual;
    TextView textViewEventTitle;
    TextView textViewDate;
    TextView textViewPhotoNum;
    TextView tvStatus;
    TextView tvSelectedPhotoNum;
    TextView tvPagesNum;

    FrameLayout frmCheckbox;
    CheckBox checkBox;
    ImageView imageGrouped;

    HorizontalScrollView scrHorizontal;

    LinearLayout frmAddCollection;

    CardView frmCollection;
    /**
     * Preference key for the adapter position of the row left swiped open, stored as a decimal
     * string; "-1" means no row is open, and the value is parsed with Integer.valueOf, so it must
     * stay numeric.
     */
    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";

    /**
     * Starts true and is read only when binding position 0.
     */
    private boolean addEnabled = true;

    public RecentCollectionViewHolder(ViewGroup parent) {
        super(parent, R.layout.asset_recent_event_row_v4_with_slide);
        frmCollection = itemView.findViewById(R.id.frmCollection);
        layoutRecentEvent = itemView.findViewById(R.id.layout_recent_event_row_v4);
        layoutBackground = itemView.findViewById(R.id.layout_background);
        ivRecentEvent = itemView.findViewById(R.id.ivRecentEvent);
        ivGroupIndicator = itemView.findViewById(R.id.imgGroupIndicator);
        final DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
        // Row width is the screen width minus 36dp; for example, a 1080px screen at density 3
        // gives 36dp = 108px, so the row is 972px wide.
        float marginLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                36,
                itemView.getContext().getResources().getDisplayMetrics());
        layoutRecentEvent.getLayoutParams().width = (int) (metrics.widthPixels - marginLeft);

        ivHide = itemView.findViewById(R.id.ivHide);
        // The hide button is a quarter of the screen width (1080px gives 270px). This width is
        // also the distance a row scrolls when it snaps open, and half of it is the open/close
        // threshold in the touch handler.
        ivHide.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.25f);

        ivAddPhoto = itemView.findViewById(R.id.iv_add_photo);
        tvSetManual = itemView.findViewById(R.id.tv_set_manual);
        textViewEventTitle = itemView.findViewById(R.id.tvIxriTraTitle);
        // Title and date views are given the full screen width in pixels.
        textViewEventTitle.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        textViewDate = itemView.findViewById(R.id.tvDate);
        textViewDate.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        textViewPhotoNum = itemView.findViewById(R.id.tvPhotoNum);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        tvSelectedPhotoNum = itemView.findViewById(R.id.tvSelectedPhotoNum);
        tvPagesNum = itemView.findViewById(R.id.tvPagesNum);

        frmCheckbox = itemView.findViewById(R.id.frmCheckbox);
        checkBox = itemView.findViewById(R.id.checkbox);
        imageGrouped = itemView.findViewById(R.id.imgGrouped);

        scrHorizontal = itemView.findViewById(R.id.scrHorizontal);

        frmAddCollection = itemView.findViewById(R.id.frmAddCollection);
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindHolder(CollectionWithIxriTra collection, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        // Position 0 always shows the add tile; the collection argument is not read in this
        // branch.
        if (getAdapterPosition() == 0) {
            // The cover area is 35% of the screen width, for example 378px on a 1080px screen.
            ivRecentEvent.getLayoutParams().height = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.35f);
            frmCollection.setVisibility(View.GONE);
            frmAddCollection.setVisibility(View.VISIBLE);
            // The colour has alpha 00, so the row background is fully transparent.
            layoutBackground.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            Log.v("SenEnabled3", String.valueOf(addEnabled));
            // A disabled tile is dimmed to 30% opacity and loses its click listener entirely, so
            // taps do nothing.
            if (!addEnabled) {
                tvSetManual.setAlpha(0.3f);
                ivAddPhoto.setAlpha(0.3f);
                frmAddCollection.setOnClickListener(null);
            } else {
                tvSetManual.setAlpha(1f);
                ivAddPhoto.setAlpha(1f);
                // Forwards the tap to the caller's listener, passing the add frame as the clicked
                // view.
                frmAddCollection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickListener.onClick(v);
                    }
                });
            }

            // Posted so the reset runs after the current layout pass; a recycled holder may still
            // be scrolled open from an earlier row.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);
                }
            });

            // Returning true consumes every touch, so the add tile can never be swiped.
            scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            Log.v("GroupCollectMode", "bind");
            // Card cover height is 48.9% of the screen width, for example 528px on a 1080px
            // screen.
            ivRecentEvent.getLayoutParams().height = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.489f);
            layoutBackground.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorDeleteSpreadBg));
            frmCollection.setVisibility(View.VISIBLE);
            frmAddCollection.setVisibility(View.GONE);
            // The collection id is carried as a tag on the same view that is handed to
            // onClickListener below.
            ivRecentEvent.setTag(collection.getCollectionId());
            ImageViewUtils.setImage(ivRecentEvent, collection.getCoverPhoto(), 512,false);
            if (collection.getTitle() != null) {
                textViewEventTitle.setText(collection.getTitle());
            } else {
                Log.v("GetCollectionTitle", "null1");
                textViewEventTitle.setText(R.string.txt_my_book);
            }
            // Cleared before the try block, so a failure inside it leaves these fields empty
            // instead of showing text from a recycled row.
            textViewDate.setText("");
            textViewPhotoNum.setText("");
            // Any Throwable is printed and swallowed. A failure partway through leaves whatever
            // title and cover were already set.
            try {
                if (collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0) {
                    // When the collection has a non-empty list, its saved IxriTra (if any)
                    // supplies the title and subtitle in place of the collection's own fields.
                    IxriTra ixriTra = collection.getSavedIxriTra();
                    if (ixriTra != null) {
                        Log.v("GetCollectionTitle", String.valueOf(ixriTra.getTitle()));
                        textViewEventTitle.setText(ixriTra.getTitle());
                        textViewDate.setText(ixriTra.getSubtitle());
                        // Picks the singular string only for a count of exactly 1. For example, 3
                        // gives "3 " followed by the plural string, and 0 also uses the plural.
                        textViewPhotoNum.setText(String.format("%d %s", collection.getNumberOfPhotos(), collection.getNumberOfPhotos() == 1 ? itemView.getContext().getString(R.string.txt__photo) : itemView.getContext().getString(R.string.txt__photos)));
                        // The cover page looked up here is only logged; the image below comes from
                        // getBookCoverPhoto.
                        Page coverPage = Pages.queryCoverPage(ivRecentEvent.getContext(), ixriTra.getIxriTraId(),0);
                        Log.i(TAG, "bindHolder: coverPage.getFilter(): " + (coverPage != null ? coverPage.getFilter() : null));

                        ImageViewUtils.setImage(ivRecentEvent, ixriTra.getBookCoverPhoto(ivRecentEvent.getContext(), 0), 512,false);
                    } else {
                        // Without a saved IxriTra, falls back to the collection's own fields, with
                        // the "my book" string when the title is null.
                        textViewEventTitle.setText(collection.getTitle() == null ? itemView.getContext().getResources().getString(R.string.txt_my_book) : collection.getTitle());
                        textViewDate.setText(collection.getSubtitle());
                        textViewPhotoNum.setText(String.format("%d %s", collection.getNumberOfPhotos(), collection.getNumberOfPhotos() == 1 ? itemView.getContext().getString(R.string.txt__photo) : itemView.getContext().getString(R.string.txt__photos)));
                    }
                } else {
                    // Same fallback as above, used when the list is null or empty.
                    textViewEventTitle.setText(collection.getTitle() == null ? itemView.getContext().getResources().getString(R.string.txt_my_book) : collection.getTitle());
                    textViewDate.setText(collection.getSubtitle());
                    textViewPhotoNum.setText(String.format("%d %s", collection.getNumberOfPhotos(), collection.getNumberOfPhotos() == 1 ? itemView.getContext().getString(R.string.txt__photo) : itemView.getContext().getString(R.string.txt__photos)));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Resets any swipe left open on this recycled view before showing the card closed.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);
                }
            });
            ivRecentEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(v);
                }
            });
            // The adapter position is read when the tap happens, not at bind time, so it matches
            // the row's current place in the list.
            ivGroupIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickUngroup(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });
            // A tap on this icon is turned into a long-click call, and only when a long-click
            // listener was supplied.
            imageGrouped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (onLongClickListener != null) {
                        onLongClickListener.onLongClick(v);
                    }
                }
            });
            // Asks the list click adapter to delete the row, passing the whole item view and its
            // position at tap time.
            ivHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                    }
                }
            });

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            Log.v("GroupCollectMode", "4");
            Log.v("GroupCollectMode", "5");
            // Group mode replaces swiping with a checkbox; the normal-mode branch restores swiping
            // and the grouped icon.
            if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
                Log.v("GroupCollectMode", "visible");

                // Swiping is blocked while selecting collections for grouping.
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });


                imageGrouped.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                // The listener is detached before setChecked so that restoring state on a recycled
                // view does not fire the callback and change the engine's checked list.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(false);

                // Checked state is rebuilt from the engine's id list, because the checkbox itself
                // may carry state from another row.
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {
                    Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());
                    if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.i(TAG, "onCheckedChanged: checked: " + isChecked);
                        if (isChecked) {
                            // A collection checked while it has no title is first given the "my
                            // book" string as its title through the collection editor.
                            if (collection.getTitle() == null) {
                                Log.i(TAG, "onCheckedChanged: setTitle to My Book");
                                collection.editor().updateTile(itemView.getContext(), itemView.getContext().getResources().getString(R.string.txt_my_book));
                            }
                            IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                        } else {
                            IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                        }
                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                            IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(),collection.getCollectionId());
                        }
                    }
                });
                // A tap anywhere on the frame goes through performClick, so it toggles the box and
                // fires the listener above just like a direct tap.
                frmCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.performClick();
                    }
                });

            } else {
                // Returns false at the end so the scroll view still scrolls normally; this handler
                // only adds side effects.
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Close the slide that was left open on another row
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                // Reads the stored open row, defaulting to -1 when none has been
                                // saved.
                                int previousPosition = Integer.valueOf(preferences.getString(COLLECTION_PREVIOUS_POSITION, "-1"));
                                Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): " + getAdapterPosition());
                                // Only a different row that is open gets closed; the key is then
                                // reset to -1 so the close request is sent once.
                                if (previousPosition > -1 && previousPosition != getAdapterPosition()) {
                                    IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                                    preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "-1").commit();
                                }
                            }
                        }

                        // Snap open or closed depending on how far the row was swiped
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            Log.v("RecentSwipe", scrHorizontal.getScrollX() + ":" + (ivHide.getWidth() / 2));
                            // Snaps by comparing the scroll offset to half the hide width. With a
                            // 270px button, a release at scrollX 100 snaps closed (100 < 135) and
                            // a release at 200 snaps open to 270.
                            if (scrHorizontal.getScrollX() < ivHide.getWidth() / 2) {
                                // Posted so the smooth scroll runs after the scroll view finishes
                                // its own handling of this event.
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
                                        scrHorizontal.smoothScrollTo(ivHide.getWidth(), 0);
                                        if (preferences != null) {
                                            Log.i(TAG, "onTouch: ACTION_UP: save previousPosition: " + getAdapterPosition());
                                            // Only a row that snaps open records its position, as
                                            // a string under the shared key.
                                            preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "" + getAdapterPosition()).commit();
                                        }
                                    }
                                });
                            }
                        }
                        return false;
                    }

                });
                Log.v("GroupCollectMode", "false");
                imageGrouped.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }

            // A non-empty sub-collection list marks this row as a group: the indicator is shown
            // and the grouped icon is hidden.
            if (collection.getSubCollectionIdList() != null && !collection.getSubCollectionIdList().isEmpty()) {
                ivGroupIndicator.setVisibility(View.VISIBLE);
                imageGrouped.setVisibility(View.GONE);
            } else {
                ivGroupIndicator.setVisibility(View.GONE);
            }

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            switch (collection.getCurrentStatus()) {
                case STOPPED:
                    // Progress is truncated to an int before formatting, so 42.7 is shown as 42.
                    tvStatus.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_paused__d___), (int) Double.valueOf(collection.getCurrentProgress().doubleValue()).doubleValue()));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                case ON_PROGRESS:
                    tvStatus.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_analyzing___d___), (int) Double.valueOf(collection.getCurrentProgress().doubleValue()).doubleValue()));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                // COMPLETED shows the selected-photo count from the saved IxriTra. Without a saved
                // IxriTra or its count, the row shows the "new" label instead.
                case COMPLETED:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                    tvPagesNum.setVisibility(View.GONE);
                    try {
                        if (collection.getSavedIxriTra() != null && collection.getSavedIxriTra().getSelectedPhotoCount() != null) {
                            tvSelectedPhotoNum.setText(String.format(ivRecentEvent.getContext().getResources().getString(R.string.txt_selected_photos___d), collection.getSavedIxriTra().getSelectedPhotoCount()));
                        } else {
                            tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_new));
                            tvStatus.setVisibility(View.VISIBLE);
                            tvSelectedPhotoNum.setVisibility(View.GONE);
                            tvPagesNum.setVisibility(View.GONE);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case NEW:
                    tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_new));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                case REJECTED:
                    tvStatus.setText(ivRecentEvent.getContext().getResources().getString(R.string.txt_rejected));
                    tvStatus.setVisibility(View.VISIBLE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
                // Any other status hides all three labels.
                default:
                    tvStatus.setVisibility(View.GONE);
                    tvSelectedPhotoNum.setVisibility(View.GONE);
                    tvPagesNum.setVisibility(View.GONE);
                    break;
            }
        }
    }


    /**
     * Only stores the flag; the adapter has to rebind position 0 before the add tile reflects it.
     */
    public void setAddEnabled(boolean addEnabled) {

        this.addEnabled = addEnabled;
    }
}
