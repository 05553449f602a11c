/*
 * Binds one location collection to a reused square row, using the same layout and status rules as
 * RecentHighlightsViewHolderSquare. The constructor caches each child view once, and bindHolder
 * fills title, subtitle, photo count and cover, then routes row taps to the listener the adapter
 * supplies. A switch on the collection status shows either the status label (NEW, ON_PROGRESS,
 * REJECTED), the selected-photo and page counts (COMPLETED), or neither for any other status.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

public class RecentLocationsViewHolderSquare extends BaseViewHolder<CollectionWithIxriTra> {
    // this log TAG
    private static final String TAG = RecentLocationsViewHolderSquare.class.getSimpleName();
    ImageView imageView;
    TextView textViewEventTitle;
    TextView textViewDate;
    TextView textViewPhotoNum;
    private TextView textViewCurrentStatus;
    /**
     * Each line view below is paired with the text view after it, and bindHolder always toggles
     * the two together.
     */
    View lineStatus;
    TextView tvStatus;
    View lineSelectedPhotoNum;
    TextView tvSelectedPhotoNum;
    View linePagesNum;
    TextView tvPagesNum;

    /**
     * Inflates the square row layout through the base holder and keeps the child views, so later
     * binds skip the lookups; an id absent from that layout leaves its field null.
     */
    public RecentLocationsViewHolderSquare(ViewGroup parent) {
        super(parent, R.layout.asset_recent_event_row_square);
        imageView = itemView.findViewById(R.id.ivRecentEvent);
        textViewEventTitle = itemView.findViewById(R.id.tvIxriTraTitle);
        textViewDate = itemView.findViewById(R.id.tvDate);
        textViewPhotoNum = itemView.findViewById(R.id.tvPhotoNum);
        textViewCurrentStatus = itemView.findViewById(R.id.text_currect_status);
        lineStatus = itemView.findViewById(R.id.lineStatus);
        tvStatus = itemView.findViewById(R.id.tvStatus);
        lineSelectedPhotoNum = itemView.findViewById(R.id.lineSelectedPhotoNum);
        tvSelectedPhotoNum = itemView.findViewById(R.id.tvSelectedPhotoNum);
        linePagesNum = itemView.findViewById(R.id.linePagesNum);
        tvPagesNum = itemView.findViewById(R.id.tvPagesNum);
    }

    @Override
    public void bindHolder(CollectionWithIxriTra collection, View.OnClickListener onClickListener) {
        // The holder may have shown another collection, so its old bitmap is cleared before the
        // new cover is set.
        imageView.setImageBitmap(null);
        textViewEventTitle.setText(collection.getTitle());
        textViewDate.setText(collection.getSubtitle());
        // Example: a collection of 7 photos shows "7 " followed by the localized photos label.
        textViewPhotoNum.setText(collection.getNumberOfPhotos() + " " + imageView.getContext().getString(R.string.txt_photos));
        // The tag is written before ImageViewUtils.setImage is called, so the view already holds
        // this row's collection id when the helper gets it.
        imageView.setTag(collection.getCollectionId());
        ImageViewUtils.setImage(imageView, collection.getCoverPhoto(), 512, false);
        // Taps anywhere on the row, not only on the image, go to the adapter's listener with the
        // tapped view.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
            }
        });

        Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
        // Each branch writes all six status views so nothing left over from a previously bound
        // collection stays visible.
        switch (collection.getCurrentStatus()) {
            case NEW:
                tvStatus.setText(imageView.getContext().getResources().getString(R.string.txt_new));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            case ON_PROGRESS:
                tvStatus.setText(imageView.getContext().getResources().getString(R.string.txt_processing___));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            case REJECTED:
                tvStatus.setText(imageView.getContext().getResources().getString(R.string.txt_rejected));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            case COMPLETED:
                // When the count is null the text is blanked, yet the view is still made visible
                // further down.
                if (collection.getSelectedPhotoCount() != null) {
                    tvSelectedPhotoNum.setText(collection.getSelectedPhotoCount() + " " + imageView.getContext().getString(R.string.txt_selected_photos));
                } else {
                    tvSelectedPhotoNum.setText("");
                }

                if (collection.getNumberOfPages() != null) {
                    // The page text is one below the stored count: a stored 4 shows as "3 " plus
                    // the pages label.
                    tvPagesNum.setText((collection.getNumberOfPages() - 1) + " " + imageView.getContext().getString(R.string.txt_pages));
                } else {
                    tvPagesNum.setText("");
                }

                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.VISIBLE);
                tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                linePagesNum.setVisibility(View.VISIBLE);
                tvPagesNum.setVisibility(View.VISIBLE);
                break;
            // Any unlisted status hides all six views, so the row shows only its title, date,
            // photo count and cover.
            default:
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
        }
    }
}
