package ai.ixritra.aibooks.util;

import android.content.Context;
import android.util.Base64;
import android.widget.ImageView;

import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;

import com.bumptech.glide.Glide;

import java.io.File;

public class GlideUtils {

    /**
     * Loads the thumbnail of a photo: a cloud photo's fetched thumbnail (base64) first, then the
     * local thumb, then its remote thumbnail while no local thumb is written, then the photo itself.
     */
    public static void loadImage(Context context, ImageView imageView, GalleryPhoto photo) {
        Object source = photo.getThumbPath();
        if (photo.getThumbData() != null) source = Base64.decode(photo.getThumbData(), Base64.DEFAULT);
        else if (photo.getThumbUrl() != null && (source == null || !new File((String) source).exists())) source = photo.getThumbUrl();
        if (source == null) source = photo.getMediaPath();
        if (source == null) source = photo.getMediaUrl();
        Glide.with(context).load(source).centerCrop().into(imageView);
    }
}
