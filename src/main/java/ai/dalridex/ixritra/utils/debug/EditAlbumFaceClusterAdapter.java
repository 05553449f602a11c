/*
 * Feeds a list of detected faces into a RecyclerView, each item a square face crop with a name
 * label and a highlight for the selected entry. Binding looks up a cached crop by an id built from
 * the image file and the face position. On a miss it crops in a task posted through ThreadFactory
 * using getCroppedBitmap, shows the result only if the holder still displays the same face, and
 * pushes it to the cache. Taps on the image or the name are forwarded with the adapter position to
 * listeners set through the two setters. Callers replace the data with updateClusterList and move
 * the highlight with setSelectedPersonIndex.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.os.ThreadFactory;
import com.dranoto.vs.imagecache.FullImageCache;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumFaceClusterAdapter extends RecyclerView.Adapter<EditAlbumFaceClusterAdapter.ViewHolder> {
    private static final String TAG = "EditAlbumFaceClusterAdapter";

    /**
     * The adapter's own list; the constructor and updateClusterList copy entries into it, so later
     * changes to the caller's list are not seen.
     */
    private List<Face> mFaceCluster = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Starts at 0, so the first item is highlighted until setSelectedPersonIndex sets another
     * index.
     */
    private int selectedPersonIndex;
    private ItemImageClickListener mClickImageListener;
    private ItemNameClickListener mClickNameListener;
    /**
     * Item edge in pixels, a bit under a quarter of the screen width: 1080 / 4.2 = 257.1,
     * truncated to 257. It sets the holder size and is also the threshold for widening small
     * crops.
     */
    private int ITEM_WIDTH = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 4.2F);
    // data is passed into the constructor
    public EditAlbumFaceClusterAdapter(Context context, List<Face> cluster) {
        this.mInflater = LayoutInflater.from(context);
        if (mFaceCluster != null && mFaceCluster.size() > 0) {
            mFaceCluster.clear();
        }
        mFaceCluster.addAll(cluster);
        // paint is static, so each new adapter resets the one shared Paint to a yellow 7 px
        // stroke.
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7f);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.debug_face_cluster_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the face image and name to each item
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            final Face face = mFaceCluster.get(position);

            // The cache key joins the file's cache id, the face's left edge and a suffix. Two
            // faces in one photo get separate entries as long as their left edges differ.
            String id = FullImageCache.createIdForFile(mFaceCluster.get(position).getImagePath()) + mFaceCluster.get(position).getLeft() + "_cluster";

            // The tag records which face this holder currently shows. The background tasks compare
            // against it so a holder rebound to another item does not receive a stale face.
            holder.imgFace.setTag(R.id.current_image_filepath, id);
            // Screen width is passed as the size part of the lookup. The push below uses the same
            // value, so a crop stored there is found here on the next bind.
            final Bitmap bitmap = ImageViewUtils.getImageCache(holder.imgFace.getContext()).getSync(id, Resources.getSystem().getDisplayMetrics().widthPixels);
            if (bitmap != null) {
                holder.imgFace.setImageBitmap(bitmap);
            } else {
                // Blanks the recycled image until the crop arrives.
                holder.imgFace.setImageBitmap(null);
                ThreadFactory.post("FaceCluster", new Runnable() {
                    @Override
                    public void run() {
                        String currentFilePath = (String) holder.imgFace.getTag(R.id.current_image_filepath);
                        if (currentFilePath.equals(id)) {
                            // The crop is decoded from the face's image file, not taken from the
                            // cache miss.
                            final Bitmap tempBitmap = getCroppedBitmap(bitmap, face);
                            if (tempBitmap == null) {
                                return;
                            }
                            holder.imgFace.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because the holder may have
                                    // been rebound while the crop was being made.
                                    String currentFilePath = (String) holder.imgFace.getTag(R.id.current_image_filepath);
                                    if (currentFilePath.equals(id)) {
                                        holder.imgFace.setImageBitmap(tempBitmap);
                                    }
                                }
                            });
                            // Cached even if the holder was rebound, so the work is reused the
                            // next time this face is bound.
                            ImageViewUtils.getImageCache(holder.imgFace.getContext()).push(id, Resources.getSystem().getDisplayMetrics().widthPixels, tempBitmap);
                        }
                    }
                });
            }

            // Face text name
            if (mFaceCluster.get(position).getPersonName() == null || (mFaceCluster.get(position).getPersonName() != null && mFaceCluster.get(position).getPersonName().length() == 0)) {
                // A null or empty person name falls back to the txt_person string followed by the
                // face's cluster value.
                holder.txtFaceName.setText(holder.imgFace.getContext().getResources().getString(R.string.txt_person) + " " + mFaceCluster.get(position).getCluster());
            } else {
                holder.txtFaceName.setText(mFaceCluster.get(position).getPersonName());
            }
            Log.i(TAG, "onBindViewHolder: selectedPersonIndex: " + selectedPersonIndex + ", position: " + position);
            // Only the item at the selected position gets the highlight drawable. Every other bind
            // clears it because holders are recycled.
            if (selectedPersonIndex == position) {
                holder.imgSelectedBg.setBackground(ContextCompat.getDrawable(holder.imgSelectedBg.getContext(), R.drawable.debug_selected_cluster_bg));
            } else {
                holder.imgSelectedBg.setBackground(null);
            }
        } catch (Exception e) {
            // Any bind failure is printed, and the holder stays as far as binding got.
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mFaceCluster.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgFace;
        TextView txtFaceName;
        ImageView imgSelectedBg;
        ViewHolder(View itemView) {
            super(itemView);
            imgFace = itemView.findViewById(R.id.imgFace);
            // The image is forced square at ITEM_WIDTH, and the label gets the same width so the
            // text lines up under the image.
            imgFace.getLayoutParams().width = ITEM_WIDTH;
            imgFace.getLayoutParams().height = imgFace.getLayoutParams().width;
            txtFaceName = itemView.findViewById(R.id.txtFaceName);
            txtFaceName.getLayoutParams().width = imgFace.getLayoutParams().width;
            imgSelectedBg = itemView.findViewById(R.id.imgSelectedBg);
            imgFace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expects setClickImageListener to have been called. It passes the holder's
                    // adapter position at tap time, which follows later inserts and moves.
                    mClickImageListener.onItemImageClick(view, getAdapterPosition());
                }
            });
            txtFaceName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mClickNameListener.onItemNameClick(view, getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View view) {

        }
    }

    // allows clicks events to be caught
    public void setClickImageListener(ItemImageClickListener itemClickListener) {
        this.mClickImageListener = itemClickListener;
    }

    public interface ItemImageClickListener {
        void onItemImageClick(View view, int position);
    }


    // allows clicks events to be caught
    public void setClickNameListener(ItemNameClickListener itemClickListener) {
        this.mClickNameListener = itemClickListener;
    }

    public interface ItemNameClickListener {
        void onItemNameClick(View view, int position);
    }

    public static Paint paint;
    /**
     * Fraction of the face width and height added on each side of the crop. It is doubled for
     * faces whose first crop is narrower than ITEM_WIDTH.
     */
    public static float INCLEASE_RATE = 0.2f;

    /**
     * Decodes the face's image file at reduced scale, rotates it by the angle ImageViewUtils
     * reports, and cuts out the face rectangle with a margin. Returns null when the file cannot be
     * decoded or copied, and the whole decoded image when the rectangle is empty.
     */
    public Bitmap getCroppedBitmap(Bitmap inputBitmap, Face faceObject) {
        Log.i(TAG, "getCroppedBitmap: faceObject.getImagePath(): " + faceObject.getImagePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is decoded at about a quarter of full size, roughly 1/16 of the pixels. The
        // face coordinates are divided by this same value below.
        options.inSampleSize = 4;
        // copy produces a mutable ARGB_8888 bitmap. If the file cannot be decoded, null is returned.
        Bitmap decoded = BitmapFactory.decodeFile(faceObject.getImagePath(), options);
        if (decoded == null) {
            return null;
        }
        Bitmap decodeImage = decoded.copy(Bitmap.Config.ARGB_8888, true);
        if (decodeImage == null) {
            return null;
        }

        float rotationAngle = ImageViewUtils.getRotationAngle(mInflater.getContext(), faceObject.getImagePath());
        Log.i(TAG, "getCroppedBitmap: rotationAngle: " + rotationAngle);
        // Rotation happens before cropping, so the scaled face rectangle is applied to the rotated
        // bitmap.
        if (rotationAngle != 0) {
            decodeImage = ImageViewUtils.rotateImage(decodeImage, rotationAngle);
        }

        new Canvas(decodeImage);

        // Example: left 800 and right 1200 at inSampleSize 4 become 200 and 300, so w = 100.
        final int left = (int) (faceObject.getLeft() * (1 / (float) options.inSampleSize));
        final int top = (int) (faceObject.getTop() * (1 / (float) options.inSampleSize));
        final int right = (int) (faceObject.getRight() * (1 / (float) options.inSampleSize));
        final int bottom = (int) (faceObject.getBottom() * (1 / (float) options.inSampleSize));
        float w = right - left;
        float h = bottom - top;
        Log.i(TAG, "getCroppedBitmap: left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);
        if (w <= 0 || h <= 0) {
            Log.i(TAG, "getCroppedBitmap: face rect is wrong - faceWidth: " + w + ", faceHeight: " + h);
            return decodeImage;
        }
        // With w = 100 and INCLEASE_RATE 0.2, the box grows by 20 px on each side, from 180 to 320
        // (140 wide), clamped to the bitmap edges.
        int newLeft = Math.max(0, (int) (left - w * INCLEASE_RATE));
        int newTop = Math.max(0, (int) (top - h * INCLEASE_RATE));
        int newRight = Math.min(decodeImage.getWidth(), (int) (right + w * INCLEASE_RATE));
        int newBottom = Math.min(decodeImage.getHeight(), (int) (bottom + h * INCLEASE_RATE));
        Log.i(TAG, "getCroppedBitmap: newLeft: " + newLeft + ", newTop: " + newTop + ", newRight: " + newRight + ", newBottom: " + newBottom);
        // This happens when the face lies outside the decoded bitmap. The uncropped image is
        // returned instead of calling createBitmap with a non-positive size.
        if ((newRight - newLeft) <= 0 || (newBottom - newTop) <= 0) {
            Log.i(TAG, "getCroppedBitmap: new face rect is wrong - (newRight-newLeft): " + (newRight - newLeft) + ", (newBottom-newTop): " + (newBottom - newTop));
            return decodeImage;
        }
        Log.i(TAG, "getCroppedBitmap: ITEM_WIDTH: " + ITEM_WIDTH + ", (newRight-newLeft): " + (newRight - newLeft));
        // widen the margin for faces narrower than an item
        if ((newRight - newLeft) < ITEM_WIDTH) {
            // Continuing the example: 140 < 257, so the margin doubles to 40 px, giving 160 to 340
            // (180 wide). The widened box starts again from the original face edges, not from the
            // first expanded values.
            newLeft = Math.max(0, (int) (left - w * 2 * INCLEASE_RATE));
            newTop = Math.max(0, (int) (top - h * 2 * INCLEASE_RATE));
            newRight = Math.min(decodeImage.getWidth(), (int) (right + w * 2 * INCLEASE_RATE));
            newBottom = Math.min(decodeImage.getHeight(), (int) (bottom + h * 2 * INCLEASE_RATE));
            Log.i(TAG, "getCroppedBitmap: AFTER ITEM_WIDTH: " + ITEM_WIDTH + ", (newRight-newLeft): " + (newRight - newLeft));
        }
        // Returns a new bitmap covering only the clamped box.
        return Bitmap.createBitmap(decodeImage, newLeft, newTop, (newRight - newLeft), (newBottom - newTop));
    }

    public void setSelectedPersonIndex(int selectedIndex) {
        Log.i(TAG, "setSelectedPersonIndex: personIndex: " + selectedIndex);
        // Negative indices are clamped to 0. Nothing is notified here, so the highlight moves only
        // when items are rebound, for example after updateClusterList.
        selectedPersonIndex = Math.max(0, selectedIndex);
    }

    public void updateClusterList(List<Face> cluster) {
        Log.i(TAG, "updateClusterList: faceCluster.size: " + (cluster != null ? cluster.size() : "0"));
        if (mFaceCluster != null && mFaceCluster.size() > 0) {
            mFaceCluster.clear();
        }
        // Replaces the whole list and rebinds every item through notifyDataSetChanged, which also
        // redraws the selection highlight.
        mFaceCluster.addAll(cluster);
        notifyDataSetChanged();
    }
}
