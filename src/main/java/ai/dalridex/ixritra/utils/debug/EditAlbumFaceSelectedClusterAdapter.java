/*
 * Shows the faces of one selected cluster as a grid of square thumbnails, each with its face
 * quality score below it. The constructor copies the face list, and each bind first asks the image
 * cache for a finished thumbnail. On a miss, a background task decodes the photo at reduced size,
 * outlines the face in yellow, crops a margin around it, posts the result to the view and pushes
 * it into the cache. A tag on each image view holds the file path it is bound to, so that late
 * results from a background task are dropped if the view has since been rebound to another photo.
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
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facescore.FaceScoreEngine;
import com.dranoto.os.ThreadFactory;
import com.dranoto.vs.imagecache.FullImageCache;

import java.util.ArrayList;
import java.util.List;

public class EditAlbumFaceSelectedClusterAdapter extends RecyclerView.Adapter<EditAlbumFaceSelectedClusterAdapter.ViewHolder> {
    private static final String TAG = "EditAlbumFaceSelectedClusterAdapter";
    private LayoutInflater mInflater;
    private EditAlbumFaceSelectedClusterAdapter.ImageClickListener mClickImageListener;
    private List<Face> mFaceCluster = new ArrayList<>();

    private Paint paint;
    /**
     * Margin factor: the crop extends this many face widths (or heights) beyond each side of the
     * face, and twice that when the first crop is narrower than a grid cell.
     */
    private float INCLEASE_RATE = 1.2f;
    /**
     * One third of the screen width in pixels, used as the side of each square cell; for example,
     * a 1080 px wide screen gives 360.
     */
    private int ITEM_WIDTH = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 3f);

    // data is passed into the constructor
    public EditAlbumFaceSelectedClusterAdapter(Context context, List<Face> data) {
        this.mInflater = LayoutInflater.from(context);
        // The adapter keeps its own copy of the faces, so later changes to the caller's list are
        // not seen until a new adapter is built.
        if (mFaceCluster != null && mFaceCluster.size() > 0) {
            mFaceCluster.clear();
        }
        mFaceCluster.addAll(data);

        // A single stroke-only paint is reused for every face outline drawn in getCroppedBitmap.
        this.paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
    }

    // inflates the row layout from xml when needed
    @Override
    public EditAlbumFaceSelectedClusterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.debug_face_selected_cluster_item, parent, false);
        return new EditAlbumFaceSelectedClusterAdapter.ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(final EditAlbumFaceSelectedClusterAdapter.ViewHolder holder, final int position) {
        try {
            final String filePath = mFaceCluster.get(position).getImagePath();
            // Marks which photo this recycled view now belongs to; both background and UI steps
            // compare against it before using their result.
            holder.imgFace.setTag(R.id.current_image_filepath, filePath);
            // The key joins the file's cache id with the face's left coordinate, so two faces in
            // the same photo with different left edges get separate cache entries.
            final String id = FullImageCache.createIdForFile(mFaceCluster.get(position).getImagePath()) + mFaceCluster.get(position).getLeft() + "_selected_cluster";
            final Bitmap bitmap = ImageViewUtils.getImageCache(holder.imgFace.getContext()).getSync(id, Resources.getSystem().getDisplayMetrics().widthPixels);

            if (bitmap != null) {
                holder.imgFace.setImageBitmap(bitmap);
            } else {
                // Clears the image left over from the previous row while the crop is built.
                holder.imgFace.setImageBitmap(null);
                ThreadFactory.post("FaceSelectedCluster", new Runnable() {
                    @Override
                    public void run() {
                        // Skips the decode if the view was rebound to another file before this
                        // task ran.
                        if (holder.imgFace.getTag(R.id.current_image_filepath).equals(filePath)) {
                            final Bitmap b = getCroppedBitmap(bitmap, mFaceCluster.get(position));
                            if (b == null) {
                                return;
                            }
                            // The bitmap must be set on the UI thread, and the tag is checked
                            // again there because the view may have been rebound during the crop.
                            holder.imgFace.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.imgFace.getTag(R.id.current_image_filepath).equals(filePath)) {
                                        holder.imgFace.setImageBitmap(b);
                                    }
                                }
                            });
                            // Caching the crop lets later binds of this face hit the synchronous
                            // lookup above.
                            ImageViewUtils.getImageCache(holder.imgFace.getContext()).push(id, Resources.getSystem().getDisplayMetrics().widthPixels, b);
                        }
                    }
                });
            }

            // Concatenating with an empty string turns the numeric score into text for setText.
            holder.txtFaceQuality.setText("" + FaceScoreEngine.getInstance(holder.txtFaceQuality.getContext()).getFaceQuality(mFaceCluster.get(position)));
        } catch (Exception ex) {
            // Any failure during bind is printed and the row keeps whatever it already shows.
            ex.printStackTrace();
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
        TextView txtFaceQuality;

        ViewHolder(View itemView) {
            super(itemView);
            imgFace = itemView.findViewById(R.id.imgFace);
            // Sets the cell to ITEM_WIDTH and copies that value into the height, so every
            // thumbnail cell is square.
            imgFace.getLayoutParams().width = ITEM_WIDTH;
            imgFace.getLayoutParams().height = imgFace.getLayoutParams().width;
            imgFace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it follows changes to the list;
                    // setClickImageListener must be called before any click, as the field is used
                    // without a null check.
                    mClickImageListener.onImageClickInSelectedCluster(view, getAdapterPosition());
                }
            });
            txtFaceQuality = itemView.findViewById(R.id.txtFaceQuality);
        }

        @Override
        public void onClick(View view) {
        }
    }

    // allows clicks events to be caught
    public void setClickImageListener(EditAlbumFaceSelectedClusterAdapter.ImageClickListener itemClickListener) {
        this.mClickImageListener = itemClickListener;
    }

    public interface ImageClickListener {
        void onImageClickInSelectedCluster(View view, int position);
    }


    // decodes the image downsampled, outlines the face and crops a region around it
    private Bitmap getCroppedBitmap(Bitmap bitmap, Face faceObject) {
        Log.i(TAG, "getCroppedBitmap: faceObject.getImagePath(): " + faceObject.getImagePath());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one quarter of the width and height; the face coordinates, which are given at
        // full resolution, are divided by the same factor below.
        options.inSampleSize = 4;
        Bitmap decoded = BitmapFactory.decodeFile(faceObject.getImagePath(), options);
        if (decoded == null) {
            Log.i(TAG, "getCroppedBitmap: image could not be decoded: " + faceObject.getImagePath());
            return null;
        }
        // Canvas drawing needs a mutable bitmap, so the decoded image is copied into a mutable
        // ARGB_8888 one.
        Bitmap bitmapFull = decoded.copy(Bitmap.Config.ARGB_8888, true);

        float rotateAngle = ImageViewUtils.getRotationAngle(this.mInflater.getContext(), faceObject.getImagePath());
        Log.i(TAG, "getCroppedBitmap: rotationAngle: " + rotateAngle);
        // The rotation is applied before the face coordinates are used, so those coordinates are
        // taken to refer to the upright image.
        if (rotateAngle != 0) {
            bitmapFull = ImageViewUtils.rotateImage(bitmapFull, rotateAngle);
        }


        Canvas cv = new Canvas(bitmapFull);
        // Scales each face edge to the decoded image; for example, a left edge of 800 becomes 200.
        int faceLeft = (int) (faceObject.getLeft() * 1 / ((float) options.inSampleSize));
        int faceTop = (int) (faceObject.getTop() * 1 / ((float) options.inSampleSize));
        int faceRight = (int) (faceObject.getRight() * 1 / ((float) options.inSampleSize));
        int faceBottom = (int) (faceObject.getBottom() * 1 / ((float) options.inSampleSize));

        // The outline is drawn on the full image before cropping, so it appears in the crop and in
        // the cached copy.
        cv.drawRect(new Rect(faceLeft,
                faceTop,
                faceRight,
                faceBottom), this.paint);


        float faceWidth = faceRight - faceLeft;
        float faceHeight = faceBottom - faceTop;
        Log.i(TAG, "getCroppedBitmap: left: " + faceLeft + ", top: " + faceTop + ", right: " + faceRight + ", bottom: " + faceBottom);

        // An empty or inverted face box gives the whole outlined image instead of a crop.
        if (faceWidth <= 0 || faceHeight <= 0) {
            Log.i(TAG, "getCroppedBitmap: face rect is wrong - faceWidth: " + faceWidth + ", faceHeight: " + faceHeight);
            return bitmapFull;
        }

        // Grows the box on every side and clamps it to the image; for example, a face from x 200
        // to 300 (width 100) gives 200 − 120 = 80 and 300 + 120 = 420.
        int newleft = Math.max(0, (int) (faceLeft - faceWidth * INCLEASE_RATE));
        int newTop = Math.max(0, (int) (faceTop - faceHeight * INCLEASE_RATE));
        int newRight = Math.min(bitmapFull.getWidth(), (int) (faceRight + faceWidth * INCLEASE_RATE));
        int newBottom = Math.min(bitmapFull.getHeight(), (int) (faceBottom + faceHeight * INCLEASE_RATE));

        Log.i(TAG, "getCroppedBitmap: newLeft: " + newleft + ", newTop: " + newTop + ", newRight: " + newRight + ", newBottom: " + newBottom);


        // After clamping, a box that lies fully outside the image has no area, so the whole image
        // is returned.
        if (newRight - newleft <= 0 || newBottom - newTop <= 0) {
            Log.i(TAG, "getCroppedBitmap: new face rect is wrong - (newRight-newLeft): " + (newRight - newleft) + ", (newBottom-newTop): " + (newBottom - newTop));
            return bitmapFull;
        }


        if (bitmapFull != null) {

            Log.i(TAG, "getCroppedBitmap: faceObject.getLeft(): " + faceObject.getLeft() + ", faceObject.getTop(): " + faceObject.getTop() +
                    ", faceObject.getRight(): " + faceObject.getRight() + ", faceObject.getBottom(): " + faceObject.getBottom());

            Log.i(TAG, "getCroppedBitmap: bitmap.width: " + bitmapFull.getWidth() + ", bitmap.height: " + bitmapFull.getHeight());
            Log.i(TAG, "getCroppedBitmap: left: " + faceLeft + ", top: " + faceTop + ", right: " + faceRight + ", bottom: " + faceBottom);
            Log.i(TAG, "getCroppedBitmap: newLeft: " + newleft + ", newTop: " + newTop + ", newRight: " + newRight + ", newBottom: " + newBottom);
        }

        Log.i(TAG, "getCroppedBitmap: ITEM_WIDTH: " + ITEM_WIDTH + ", (newRight-newLeft): " + (newRight - newleft));
        // widen the margin when the crop is narrower than a grid cell
        if ((newRight - newleft) < ITEM_WIDTH) {
            // With the factor doubled to 2.4, the same 200 to 300 face gives max(0, −40) = 0 and
            // 420 + 120 = 540, clamped to the image width.
            newleft = Math.max(0, (int) (faceLeft - faceWidth * (INCLEASE_RATE * 2)));
            newTop = Math.max(0, (int) (faceTop - faceHeight * (INCLEASE_RATE * 2)));
            newRight = Math.min(bitmapFull.getWidth(), (int) (faceRight + faceWidth * (INCLEASE_RATE * 2)));
            newBottom = Math.min(bitmapFull.getHeight(), (int) (faceBottom + faceHeight * (INCLEASE_RATE * 2)));
            Log.i(TAG, "getCroppedBitmap: AFTER ITEM_WIDTH: " + ITEM_WIDTH + ", (newRight-newLeft): " + (newRight - newleft));
        }


        // The region is within the bitmap bounds because of the clamping above, and its width and
        // height are positive because of the checks above.
        return Bitmap.createBitmap(bitmapFull, newleft,
                newTop,
                (newRight - newleft),
                (newBottom - newTop));
    }
}
