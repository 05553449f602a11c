/*
 * Binds one hidden collection to a row inflated from item_hidden_collection. The row shows a title
 * and a cover image and has an unhide control whose clicks go to the listener passed to
 * bindHolder.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

public class HiddenCollectionsViewHolder extends BaseViewHolder<CollectionWithIxriTra> {

    private static final String TAG = "HiddenCollectionsViewHolder";

    /**
     * Field initializers run after the super constructor has inflated the layout, so itemView is
     * already set when these lookups run.
     */
    ImageView imageView1 = itemView.findViewById(R.id.ivHiddenCollection);
    TextView tvIxriTraTitle = itemView.findViewById(R.id.tvIxriTraTitle);
    TextView tvUnhide = itemView.findViewById(R.id.tvUnhide);

    public HiddenCollectionsViewHolder(ViewGroup parent) {
        super(parent, R.layout.item_hidden_collection);
    }

    @Override
    public void bindHolder(CollectionWithIxriTra data, View.OnClickListener onClickListener) {

        // Clears the image left over from a previously bound item before the new one loads.
        imageView1.setImageBitmap(null);
        tvIxriTraTitle.setText(data.getTitle());

        imageView1.setTag(data.getCollectionId());

        // Prefer the photo book's cover, fall back to the collection's cover photo
        if (data.getIxriTra() != null && data.getIxriTra().getBookCoverPhoto(imageView1.getContext(), 0) != null) {
            ImageViewUtils.setImage(imageView1, data.getIxriTra().getBookCoverPhoto(imageView1.getContext(), 0), 512, false);
        } else
            ImageViewUtils.setImage(imageView1, data.getCoverPhoto(), 512, false);

        // A new listener replaces the previous one on each bind, so a recycled row forwards clicks
        // to the listener of its current item.
        tvUnhide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(v);
            }
        });
    }
}
