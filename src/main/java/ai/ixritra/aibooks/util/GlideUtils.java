package ai.ixritra.aibooks.util;

import android.content.Context;
import android.widget.ImageView;

import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;

import com.bumptech.glide.Glide;

public class GlideUtils {

    /**
     * Loads the thumbnail of a photo, local first, then its remote thumbnail, then the photo itself.
     */
    public static void loadImage(Context context, ImageView imageView, GalleryPhoto photo) {
        Object source = photo.getThumbPath();
        if (source == null) source = photo.getThumbUrl();
        if (source == null) source = photo.getMediaPath();
        if (source == null) source = photo.getMediaUrl();
        Glide.with(context).load(source).centerCrop().into(imageView);
    }
}
