/*
 * Binds one collection to a reused square row, filling title, subtitle, photo count and cover
 * image, and sending row taps to the click listener the adapter passes in. The constructor looks
 * up each child view once from the square row layout, and bindHolder then writes into those cached
 * views. A status switch decides which view pairs are visible: the status label for NEW,
 * ON_PROGRESS and REJECTED, the selected-photo and page counts for COMPLETED, and none of them for
 * any other status.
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

public class RecentHighlightsViewHolderSquare extends BaseViewHolder<CollectionWithIxriTra> {
    // this log TAG
    private static final String TAG = RecentHighlightsViewHolderSquare.class.getSimpleName();
    ImageView imageView;
    TextView textViewEventTitle;
    TextView textViewDate;
    TextView textViewPhotoNum;
    private TextView textViewCurrentStatus;
    /**
     * Each line view below is shown or hidden together with the text view that follows it.
     */
    View lineStatus;
    TextView tvStatus;
    View lineSelectedPhotoNum;
    TextView tvSelectedPhotoNum;
    View linePagesNum;
    TextView tvPagesNum;

    /**
     * Inflates the square layout through the base holder and caches the child views so binding
     * does no lookups; an id missing from that layout leaves its field null.
     */
    public RecentHighlightsViewHolderSquare(ViewGroup parent) {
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
        // Holders are reused, so the previous row's bitmap is cleared before the new cover is
        // requested.
        imageView.setImageBitmap(null);
        textViewEventTitle.setText(collection.getTitle());
        textViewDate.setText(collection.getSubtitle());
        // Example: 12 photos gives "12 " followed by the localized photos label.
        textViewPhotoNum.setText(collection.getNumberOfPhotos() + " " + imageView.getContext().getString(R.string.txt_photos));
        // The collection id is set on the view before ImageViewUtils.setImage runs, so the view
        // already carries this row's id when the helper receives it.
        imageView.setTag(collection.getCollectionId());
        ImageViewUtils.setImage(imageView, collection.getCoverPhoto(), 512, false);
        // The whole row forwards taps to the adapter-supplied listener, not just the image,
        // passing the tapped view.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickListener.onClick(view);
            }
        });

        Log.i(TAG, "bindHolder: collection.getCurrentStatus(): " + collection.getCurrentStatus());
        // Every branch sets all six status views, because a recycled row may still show the state
        // of the collection it held before.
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
                // A null count leaves an empty text view that is still made visible below, rather
                // than hiding it.
                if (collection.getSelectedPhotoCount() != null) {
                    tvSelectedPhotoNum.setText(collection.getSelectedPhotoCount() + " " + imageView.getContext().getString(R.string.txt_selected_photos));
                } else {
                    tvSelectedPhotoNum.setText("");
                }

                if (collection.getNumberOfPages() != null) {
                    // The shown page count is one less than the stored value: 10 pages becomes "9
                    // " plus the pages label.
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
            // Any other status hides all six views, leaving only the title, date, photo count and
            // cover.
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
