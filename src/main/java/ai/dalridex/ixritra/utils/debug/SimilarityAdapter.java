/*
 * Shows each CheckedMedia's thumbnail inside a colored frame, with its similarity index printed
 * underneath. The frame is made from padding, a background color and cropToPadding. Items sharing
 * an index get the same color, and an index of -1 gets black. The constructor copies the list, and
 * each bind reads the item at its position.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SimilarityAdapter extends RecyclerView.Adapter<SimilarityAdapter.MyViewHolder> {
    private static final String TAG = "QualityAdapter";
    /**
     * The adapter's own copy of the list; it is read on every bind and count, so changes must be
     * followed by RecyclerView notify calls.
     */
    public List<CheckedMedia> mediaEvent;

    public SimilarityAdapter(List<CheckedMedia> mediaEvent) {
        Log.i(TAG, "QualityAdapter: mediaEvent.size(): " + mediaEvent.size());
        this.mediaEvent = new ArrayList<>(mediaEvent);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        private TextView textView;

        public MyViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.imageViewSim);
            textView = view.findViewById(R.id.textViewSim);
        }

        private Context getContext() {
            return this.itemView.getContext();
        }
    }

    @NonNull
    @Override
    public SimilarityAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder: mediaEvent.size(): " + mediaEvent.size());
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_media_similarity, parent, false);

        return new SimilarityAdapter.MyViewHolder(itemView);
    }


    /**
     * Frame thickness in pixels, since setPadding takes pixels; static, so it is shared by every
     * instance.
     */
    private static int border = 8;
    /**
     * Palette of five colors, cycled by similarity index.
     */
    private static int[] colorList = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};

    @Override
    public void onBindViewHolder(@NonNull final SimilarityAdapter.MyViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder: mediaEvent.size(): " + mediaEvent.size());
        CheckedMedia mediaList = mediaEvent.get(position);
        ImageViewUtils.setThumbImage(holder.thumb, mediaList.getFilePath(), mediaList.getMedia().getOrientation().intValue());

        // The padding leaves an 8-pixel strip on each side where the background color shows as the
        // frame.
        holder.thumb.setPadding(border, border, border, border);

        if (mediaList.getSimilarityIndex() == -1) {
            holder.thumb.setBackgroundColor(Color.BLACK);
        } else {
            // The modulo wraps the index into the palette: index 7 gives 7 % 5 = 2, so BLUE, while
            // indexes 0 and 5 both give RED.
            holder.thumb.setBackgroundColor(colorList[(int) (mediaList.getSimilarityIndex() % 5)]);
        }
        // Clips the image to the padded area so it does not paint over the colored frame.
        holder.thumb.setCropToPadding(true);
        // Concatenating with an empty string turns the number into its text, so -1 shows as "-1".
        holder.textView.setText("" + mediaList.getSimilarityIndex());
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: mediaEvent.size(): " + mediaEvent.size());
        return mediaEvent.size();
    }
}
