/*
 * Binds each CheckedMedia to a row showing its thumbnail, a checkbox mirroring its checked state
 * and its quality score with two decimals. The constructor copies the given list, and
 * onCreateViewHolder inflates a row whose views the holder looks up once. onBindViewHolder then
 * fills that row from the item at its position.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.List;

public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.MyViewHolder> {
    private static final String TAG = QualityAdapter.class.getSimpleName();
    /**
     * Holds the adapter's own copy of the list, but the CheckedMedia objects are shared with the
     * caller; getItemCount and onBindViewHolder both read it, so after changing it RecyclerView
     * must be told through the notify methods.
     */
    public List<CheckedMedia> mediaEvent;

    public QualityAdapter(List<CheckedMedia> mediaEvent) {
        Log.i(TAG, "QualityAdapter: mediaEvent.size(): " + mediaEvent.size());
        // Copying means items the caller later adds to or removes from its own list do not reach
        // the adapter.
        this.mediaEvent = new ArrayList<>(mediaEvent);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb, unSelected;
        private TextView textView;
        private CheckBox checkBoxRejectedSelected;

        public MyViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.imageView);
            unSelected = view.findViewById(R.id.ivUnSelected);
            textView = view.findViewById(R.id.textView);
            checkBoxRejectedSelected = view.findViewById(R.id.checkbox_rejected_selected);
        }

        private Context getContext() {
            return this.itemView.getContext();
        }
    }

    @NonNull
    @Override
    public QualityAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder: mediaEvent.size(): " + mediaEvent.size());
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the layout's own parameters apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_media_quality, parent, false);

        return new QualityAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final QualityAdapter.MyViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: mediaEvent.size(): " + mediaEvent.size());
        CheckedMedia mediaList = mediaEvent.get(position);
        // The boxed orientation is unboxed with intValue() so the thumbnail is drawn in the stored
        // orientation.
        ImageViewUtils.setThumbImage(holder.thumb, mediaList.getFilePath(), mediaList.getMedia().getOrientation().intValue());
        // Set on every bind so a recycled row never keeps the checked state of the item it showed
        // before.
        holder.checkBoxRejectedSelected.setChecked(mediaList.isChecked());
        // Two decimals are kept, so a quality of 0.8567 shows as "0.86".
        holder.textView.setText(String.format("%.2f", Double.valueOf(mediaList.getQuality())));
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: mediaEvent.size(): " + mediaEvent.size());
        return mediaEvent.size();
    }
}
