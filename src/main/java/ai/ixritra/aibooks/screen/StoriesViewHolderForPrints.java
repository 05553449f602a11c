/*
 * Renders one row of a list of books for prints. The constructor finds the row's views and sizes
 * them from the screen width; bindHolder then fills them in each time the row is bound. Position 0
 * becomes a title header that cannot be swiped, and every other position becomes a collection card
 * that slides sideways to show a hide area. Clicks, ungroup, delete and checkbox changes go to the
 * list click adapter held by the IxriTraUiEngine singleton, and checked collection ids are stored
 * in that engine. The position of the one row left slid open is shared by all rows through the
 * default SharedPreferences, so swiping one row closes the other.
 */
package ai.ixritra.aibooks.screen;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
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

import com.bumptech.glide.Glide;
import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

/**
 * Holder for one list row; its views are looked up once here, and each bind sets their content and
 * listeners again because the holder can be reused for another position.
 */
public class StoriesViewHolderForPrints extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {
    /**
     * Preference key whose value is the adapter position, stored as a string, of the row left slid
     * open; "-1" means no row is open.
     */
    public static final String COLLECTION_PREVIOUS_POSITION = "collection.previous.position";
    private static final String TAG = "StoriesViewHolderForPrints";
    private boolean addEnabled = true;
    CardView frmCollection;
    View layoutRecentEvent;
    LinearLayout layoutBackground;
    ImageView imageViewRecentEvent, ivHide, ivGroupIndicator;
    TextView textViewEventTitle;
    TextView textViewDate;
    TextView textViewPhotoNum;
    TextView tvStatus;
    TextView tvSelectedPhotoNum;
    TextView tvPagesNum;
    FrameLayout frmCheckbox;
    CheckBox checkBox;
    HorizontalScrollView scrHorizontal;
    LinearLayout frmTitle;
    CardView frmStory;
    SharedPreferences preferences;

    /**
     * Inflates the row layout, then fixes widths in pixels from the screen width so the slide
     * content plus the hide area is wider than the screen.
     */
    public StoriesViewHolderForPrints(ViewGroup parent) {
        super(parent, R.layout.stories_list_row_prints_with_slide);
        frmCollection = (CardView) itemView.findViewById(R.id.frmCollection);
        layoutRecentEvent = itemView.findViewById(R.id.layout_recent_event_row_v4);
        layoutBackground = (LinearLayout) itemView.findViewById(R.id.layout_background);
        imageViewRecentEvent = (ImageView) itemView.findViewById(R.id.ivRecentEvent);
        ivGroupIndicator = (ImageView) itemView.findViewById(R.id.imgGroupIndicator);

        float dpWidth = 36;
        // Converts 36 dp to pixels; at density 3.0 that is 108 px, so on a 1080 px screen the row
        // content is 972 px wide and fills the visible width.
        float recyclerViewSidePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, itemView.getContext().getResources().getDisplayMetrics());
        layoutRecentEvent.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels - recyclerViewSidePadding);

        ivHide = (ImageView) itemView.findViewById(R.id.ivHide);
        // The hide area is a quarter of the screen width, for example 270 px on a 1080 px screen;
        // the swipe snap threshold below is half of this width.
        ivHide.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.25f);
        dpWidth = 60;

        // 60 dp at density 3.0 is 180 px, so on a 1080 px screen the title and the date are each
        // 900 px wide.
        float gridSidePaddingRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, itemView.getContext().getResources().getDisplayMetrics());
        textViewEventTitle = (TextView) itemView.findViewById(R.id.tvIxriTraTitle);
        textViewEventTitle.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels - gridSidePaddingRight);

        textViewDate = (TextView) itemView.findViewById(R.id.tvDate);
        textViewDate.getLayoutParams().width = textViewEventTitle.getLayoutParams().width;
        textViewPhotoNum = (TextView) itemView.findViewById(R.id.tvPhotoNum);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvSelectedPhotoNum = (TextView) itemView.findViewById(R.id.tvSelectedPhotoNum);
        tvPagesNum = (TextView) itemView.findViewById(R.id.tvPagesNum);

        frmCheckbox = (FrameLayout) itemView.findViewById(R.id.frmCheckbox);
        checkBox = (CheckBox) itemView.findViewById(com.facebook.R.id.checkbox);

        scrHorizontal = (HorizontalScrollView) itemView.findViewById(R.id.scrHorizontal);
        frmTitle = (LinearLayout) itemView.findViewById(R.id.frmTitle);
        frmStory = (CardView) itemView.findViewById(R.id.frmStory);
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
    }

    @Override
    public void bindHolder(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        // Position 0 is the header row: cards are hidden, the title block is shown, and the
        // background is fully transparent because its alpha byte is 00.
        if (getAdapterPosition() == 0) {
            // Header image height is 35% of the screen width, for example 378 px on a 1080 px
            // screen.
            imageViewRecentEvent.getLayoutParams().height = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.35f);
            frmStory.setVisibility(View.GONE);
            frmCollection.setVisibility(View.GONE);
            frmTitle.setVisibility(View.VISIBLE);
            layoutBackground.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            // Posting the scroll reset runs it after the pending layout, so a reused holder that
            // was slid open shows up closed.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);
                }
            });
            // Returning true consumes every touch, so the header row can never be swiped.
            scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else {
            Log.v("GroupCollectMode", "bind");
            // Card image height is 48.9% of the screen width, for example 528 px on a 1080 px
            // screen.
            imageViewRecentEvent.getLayoutParams().height = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.489f);
            layoutBackground.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorDangerCTA));
            frmStory.setVisibility(View.VISIBLE);
            frmCollection.setVisibility(View.VISIBLE);
            frmTitle.setVisibility(View.GONE);

            imageViewRecentEvent.setTag(collection.getCollectionId());
            // Loads the collection cover first; the branch below may load the saved book cover
            // into the same view.
            Glide.with(imageViewRecentEvent).load(collection.getCoverPhoto()).centerCrop().into(imageViewRecentEvent);
            if (collection.getTitle() != null) {
                textViewEventTitle.setText(collection.getTitle());
            } else {
                Log.v("GetCollectionTitle", "null1");
                textViewEventTitle.setText(R.string.txt_my_book);
            }
            // Date and photo count are cleared before the try block, so if an exception is thrown
            // they stay blank instead of showing text from a previously bound collection.
            textViewDate.setText("");
            textViewPhotoNum.setText("");
            try {
                // A saved record is looked up only when the collection has items; otherwise, or
                // when no saved record exists, the text comes from the collection itself, with My
                // Book as the title if it has none.
                if (collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0) {
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = collection.getSavedIxriTra();
                    if (ixriTra != null) {
                        Log.v("GetCollectionTitle", String.valueOf(ixriTra.getTitle()));
                        textViewEventTitle.setText(ixriTra.getTitle());
                        textViewDate.setText(ixriTra.getSubtitle());
                        textViewPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt__d_photos), collection.getNumberOfPhotos()));
                        // Queries the cover page of the saved record, and its filter is written to
                        // the log.
                        CollectionMediaDescriptorDatabase.Page coverPage = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(imageViewRecentEvent.getContext(), ixriTra.getIxriTraId(), 0);
                        Log.i(TAG, "bindHolder: coverPage.getFilter(): " + (coverPage != null ? coverPage.getFilter() : null));
                        // Starting this Glide load into the same view replaces the collection
                        // cover request from above with the book cover photo.
                        Glide.with(imageViewRecentEvent).load(ixriTra.getBookCoverPhoto(imageViewRecentEvent.getContext(), 0)).centerCrop().into(imageViewRecentEvent);
                    } else {
                        textViewEventTitle.setText(collection.getTitle() == null ? itemView.getContext().getResources().getString(R.string.txt_my_book) : collection.getTitle());
                        textViewDate.setText(collection.getSubtitle());
                        textViewPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt__d_photos), collection.getNumberOfPhotos()));
                    }
                } else {
                    textViewEventTitle.setText(collection.getTitle() == null ? itemView.getContext().getResources().getString(R.string.txt_my_book) : collection.getTitle());
                    textViewDate.setText(collection.getSubtitle());
                    textViewPhotoNum.setText(String.format(itemView.getContext().getResources().getString(R.string.txt__d_photos), collection.getNumberOfPhotos()));
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }

            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);
                }
            });

            imageViewRecentEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(view);
                }
            });

            // Asks the engine's list click adapter to ungroup this collection; nothing happens if
            // no list click adapter is set.
            ivGroupIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "bindHolder: imageGrouped onClick");
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickUngroup(getAdapterPosition(), collection.getCollectionId());
                    }
                }
            });
            // Asks the list click adapter to delete the row at its current position; this is
            // reached by tapping the hide area after the row has been slid open.
            ivHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                    }
                }
            });

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
            Log.v("GroupCollectMode", "4");
            Log.v("GroupCollectMode", "5");

            // The mode is read at bind time, so switching group mode only takes effect on rows
            // bound after the switch.
            if (IxriTraUiEngine.getInstance().isGroupCollectionsMode()) {
                Log.v("GroupCollectMode", "visible");
                // In group mode the row cannot be swiped, so the checkbox is the only control.
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                checkBox.setVisibility(View.VISIBLE);
                // The old listener is removed before the checked state is restored; otherwise
                // setChecked on a reused holder would fire a listener holding the previous
                // collection and add or remove the wrong id.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(false);
                if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null) {
                    Log.i(TAG, "bindHolder: collection.getCollectionId(): " + collection.getCollectionId());
                    // The box is ticked only when the engine's list holds this collection's id; a
                    // null list leaves it unticked.
                    if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList().contains(collection.getCollectionId())) {
                        checkBox.setChecked(true);
                    }
                }
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        Log.i(TAG, "onCheckedChanged: checked: " + checked);
                        // Before a collection without a title is added to the checked list, it is
                        // given the My Book title; this saves the title and does not just display
                        // it.
                        if (checked) {
                            if (collection.getTitle() == null) {
                                Log.i(TAG, "onCheckedChanged: setTitle to My Book");
                                collection.editor().updateTile(itemView.getContext(), itemView.getContext().getResources().getString(R.string.txt_my_book));
                            }
                            IxriTraUiEngine.getInstance().addCheckedCollectionIdList(collection.getCollectionId());
                        } else {
                            IxriTraUiEngine.getInstance().removeCheckedCollectionIdList(collection.getCollectionId());
                        }
                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                            IxriTraUiEngine.getInstance().getListClickAdapter().onCheckedChanged(getAdapterPosition(), collection.getCollectionId());
                        }
                    }
                });
                // Tapping anywhere in the checkbox frame calls performClick, which toggles the box
                // and so runs the listener above.
                frmCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.performClick();
                    }
                });
            } else {
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // When a drag starts on this row, any other row left open is told to
                        // close, and the key is reset to -1 so it is closed only once.
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                int previousPosition = Integer.valueOf(preferences.getString(COLLECTION_PREVIOUS_POSITION, "-1"));
                                Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): " + getAdapterPosition());
                                // Example: the stored value is "3" and this row is position 5, so
                                // row 3 is closed; if this row is 3 itself, nothing happens.
                                if (previousPosition > -1 && previousPosition != getAdapterPosition()) {
                                    IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                                    preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, "-1").commit();
                                }
                            }
                        }

                        // Snap the row open or closed depending on how far it was swiped
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            Log.v("RecentSwipe", scrHorizontal.getScrollX() + ":" + (ivHide.getWidth() / 2));
                            if (scrHorizontal.getScrollX() < (ivHide.getWidth() / 2)) {
                                // Scrolls are posted to run after the scroll view has processed
                                // the same up or cancel event, so they are not overridden by its
                                // own fling.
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
                                            // Only the open state is saved; closing a row by
                                            // snapping it back does not clear the key.
                                            preferences.edit().putString(COLLECTION_PREVIOUS_POSITION, getAdapterPosition() + "").commit();
                                        }
                                    }
                                });
                            }
                        }
                        // Returning false lets HorizontalScrollView handle the event as well, so
                        // it still scrolls while this listener watches.
                        return false;
                    }
                });
                Log.v("GroupCollectMode", "false");

                checkBox.setVisibility(View.GONE);
            }

            // The group indicator shows only when the sub-collection id list exists and has at
            // least one entry; null and empty lists both hide it.
            boolean hasGroup = collection.getSubCollectionIdList() != null && !collection.getSubCollectionIdList().isEmpty();
            if (hasGroup) {
                ivGroupIndicator.setVisibility(View.VISIBLE);
            } else {
                ivGroupIndicator.setVisibility(View.GONE);
            }

            Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
        }
    }

    public void setAddEnabled(boolean addEnabled) {
        this.addEnabled = addEnabled;
    }
}
