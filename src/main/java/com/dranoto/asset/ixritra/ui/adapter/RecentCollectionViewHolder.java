/*
 * Binds one collection to a row: cover image, title, subtitle, photo count, and a status area
 * whose contents depend on the collection's current status. The view lookups run as field
 * initializers after the super constructor. bindHolder then fills those views and routes row
 * clicks to the listener the adapter supplies. Every status branch sets the visibility of all six
 * status views, so a holder bound again for another collection keeps nothing from its previous
 * status.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class RecentCollectionViewHolder extends BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>
{
    private static final String TAG = "RecentCollectionViewHolder";
    /**
     * These lookups run once per holder, in declaration order, right after the super call returns,
     * so itemView must already be set by then.
     */
    ImageView imageView = (ImageView) itemView.findViewById(R.id.ivRecentEvent);
    TextView textViewEventTitle = (TextView) itemView.findViewById(R.id.tvIxriTraTitle);
    TextView textViewDate = (TextView) itemView.findViewById(R.id.tvDate);
    TextView textViewPhotoNum = (TextView) itemView.findViewById(R.id.tvPhotoNum);
    private final TextView textViewCurrentStatus = (TextView) itemView.findViewById(R.id.text_currect_status);

    View lineStatus = itemView.findViewById(R.id.lineStatus);
    TextView tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
    View lineSelectedPhotoNum = itemView.findViewById(R.id.lineSelectedPhotoNum);
    TextView tvSelectedPhotoNum = (TextView) itemView.findViewById(R.id.tvSelectedPhotoNum);
    View linePagesNum = itemView.findViewById(R.id.linePagesNum);
    TextView tvPagesNum = (TextView) itemView.findViewById(R.id.tvPagesNum);

    public RecentCollectionViewHolder(ViewGroup parent) {
        super(parent, R.layout.asset_recent_event_row);
    }

    @Override
    public void bindHolder(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, View.OnClickListener onClickListener)
    {
        // The old bitmap is cleared before setImage is asked for the new cover at size 512.
        imageView.setImageBitmap(null);
        // Event title displays the collection title
        textViewEventTitle.setText(collection.getTitle());
        textViewDate.setText(collection.getSubtitle());
        // Written as the number, a space, and the txt_photos string.
        textViewPhotoNum.setText(collection.getNumberOfPhotos() + " " + imageView.getContext().getString(R.string.txt_photos));

        // The image view carries the collection id as its tag before the image is requested.
        imageView.setTag(collection.getCollectionId());
        ImageViewUtils.setImage(imageView, collection.getCoverPhoto(), 512, false);

        // The whole row, not only the image, forwards clicks to the supplied listener.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });

        switch (collection.getCurrentStatus())
        {
            // NEW, REJECTED and ON_PROGRESS differ only in the label text: each shows the status
            // line and label and hides both count rows.
            case NEW:
                tvStatus.setText(imageView.getContext().getResources().getString(R.string.txt_new));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);

                break;
            case COMPLETED:
                // A null selected-photo count blanks the text instead of letting the string join
                // print "null".
                if(collection.getSelectedPhotoCount() != null)
                    tvSelectedPhotoNum.setText(collection.getSelectedPhotoCount() + " " + imageView.getContext().getString(R.string.txt_selected_photos));
                else
                    tvSelectedPhotoNum.setText("");
                // The page count shown is one less than the stored number, so 5 stored pages
                // appear as 4 followed by the txt_pages string. The subtraction happens before the
                // string join because + is evaluated left to right.
                if(collection.getNumberOfPages() != null)
                    tvPagesNum.setText(collection.getNumberOfPages() - 1 + " " + imageView.getContext().getString(R.string.txt_pages));
                else
                    tvPagesNum.setText("");
                lineStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                lineSelectedPhotoNum.setVisibility(View.VISIBLE);
                tvSelectedPhotoNum.setVisibility(View.VISIBLE);
                linePagesNum.setVisibility(View.VISIBLE);
                tvPagesNum.setVisibility(View.VISIBLE);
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
            case ON_PROGRESS:
                tvStatus.setText(imageView.getContext().getResources().getString(R.string.txt_processing___));
                lineStatus.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                lineSelectedPhotoNum.setVisibility(View.GONE);
                tvSelectedPhotoNum.setVisibility(View.GONE);
                linePagesNum.setVisibility(View.GONE);
                tvPagesNum.setVisibility(View.GONE);
                break;
            // Any other status hides the whole status area.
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
