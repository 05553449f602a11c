/*
 * Loads image files into ImageViews, or into returned bitmaps, through one lazily created
 * FullImageCache. On a cache miss it decodes, resizes and optionally filters or auto-corrects the
 * image on a ThreadFactory worker, then posts the result back to the view. The setImage and
 * getBitmap paths build their keys from FullImageCache.createIdForFile plus width and filter
 * suffixes, and push what they decode under matching keys so the next call can hit synchronously.
 * The view's R.id.current_image_filepath tag is the shared guard: it is set first, then compared
 * before decoding, after decoding and on the UI thread, so a recycled view never shows another
 * file's bitmap. Static fields hold the cache, one toast and the manifest-metadata flags, and
 * several methods rewrite those flags on every call. Thumbnails with EXIF rotation, a composed
 * story map with location text, and memory logging are built on the same cache and helpers.
 */
package com.dranoto.asset.ixritra.ui.utils;

import PerfectlyClear.V8;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Debug;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.dranoto.albumstory.StoryLocationInfo;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.albumstory.utils.AlbumStoryUtils.StoryMapBitmapListener;
import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.athena.AutoCorrect;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.effect.MvEffects.Type;
import com.dranoto.vs.imagecache.FullImageCache;

import java.io.File;
import java.util.List;

/**
 * Everything except the callback field and its accessors is static, so callers use the class
 * without an instance, and the cache, toast and flags live for as long as the class is loaded.
 */
public class ImageViewUtils {
    private static final String TAG = ImageViewUtils.class.getCanonicalName();

    /**
     * Default width passed by the three-argument setImage and, through it, by the panorama
     * thumbnail path. A panorama doubles it to 512, the one width whose cache key carries no width
     * suffix.
     */
    public static final int IMAGE_WIDTH = 256;
    /**
     * Passed as the size limit to FullImageCache when getImageCache first builds the shared cache.
     */
    public static final int CACHE_MAX_SIZE = 400;
    public static final long DELAY_MILLIS = 2000;

    /**
     * Holds the first caller's application context for as long as the class is loaded.
     */
    private static Toast mMakeToast = null;
    /**
     * Stays null until the first getImageCache call, then every load and store in this class goes
     * through the same instance.
     */
    private static FullImageCache fullImageCache = null;
    /**
     * Rewritten from manifest metadata on each call to the four-argument setImage and the Filter
     * overload, and read later by their worker tasks to choose between the V8 call and
     * AutoCorrect.process. Because the field is static, a task reads the value as it stands when
     * the task runs.
     */
    private static boolean enableAthentechAutoCorrect = false;
    /**
     * Mirrors the enable.smallscreen.halfbitmap metadata flag, which defaults to false. Each
     * reader resets it to false before the lookup, so a failed lookup leaves halving off.
     */
    private static boolean enableSmallScreenHalfBitmap = false;
    /**
     * Not used by getBitmapForMapAndLocationText, which keeps its coordinates per request.
     * A (0, 0) pair means no location was found.
     */
    private static double latitude = 0;
    private static double longitude = 0;
    /**
     * Subfolder of the app's files directory that getImageCache creates to hold the persistent
     * cache.
     */
    public static final String FOLDER_IMAGE_CACHE = "ImageCache";
    /**
     * Instance-held callback exposed through the getter and setter below. The callback overload of
     * setImage is static and receives its own callback as a parameter instead.
     */
    BitmapCallback setBitmapCallback;

    /**
     * Forwards with IMAGE_WIDTH as the requested width. The four-argument overload decides whether
     * that width is halved for small screens or doubled for panoramas.
     */
    public static void setImage(final ImageView imageView, final String filePath, final boolean enableAutoCorrect) {
        ImageViewUtils.setImage(imageView, filePath, IMAGE_WIDTH, enableAutoCorrect);
    }

    public BitmapCallback getBitmapCallback() {
        return setBitmapCallback;
    }

    public void setBitmapCallback(BitmapCallback bitmapCallback) {
        this.setBitmapCallback = bitmapCallback;
    }

    /**
     * Shows filePath in imageView, auto-corrected when enableAutoCorrect is set. A cache hit is
     * shown at once; otherwise the view is cleared and decoding runs on a ThreadFactory worker,
     * with the result posted back through the view. A null view or path does nothing, and
     * exceptions on the calling thread are caught and printed.
     */
    public static void setImage(final ImageView imageView, final String filePath, final int width, final boolean enableAutoCorrect) {

        if (imageView != null && filePath != null) {
            try {
                try {
                    // Reset before reading so that a missing metadata bundle or a thrown lookup
                    // leaves halving disabled. The catch below swallows any lookup failure.
                    enableSmallScreenHalfBitmap = false;
                    ApplicationInfo ai = imageView.getContext().getPackageManager().getApplicationInfo(
                            imageView.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        enableSmallScreenHalfBitmap = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Halving needs both the metadata flag and a display no wider than 800 px, and a
                // panorama then doubles the result. Example: width 256 on a 720 px device with the
                // flag on gives 128, and a 3000x1000 panorama doubles that back to 256. Without
                // the flag, the same panorama gets 512.
                int halvedWidth = (enableSmallScreenHalfBitmap && isLowResolutionDevice(imageView.getContext())) ? width / 2 : width;
                final int newWidth = isPanoramaImage(imageView.getContext(), filePath) ? (halvedWidth * 2) : halvedWidth;
                Log.i(TAG, "setImage: newWidth: " + newWidth + ", filePath: " + filePath);

                // Chooses the correction engine that the worker below will use: the V8 call when
                // the auto-correct metadata flag is true, AutoCorrect.process otherwise. A failed
                // lookup leaves it false.
                enableAthentechAutoCorrect = false;
                try {
                    ApplicationInfo ai = imageView.getContext().getPackageManager().getApplicationInfo(
                            imageView.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (ai.metaData != null)
                        enableAthentechAutoCorrect = ai.metaData.getBoolean("athentech.autocorrect.enable", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set before any async work. The worker and the UI post compare against this tag,
                // so a view reused for another file ignores this load's result.
                imageView.setTag(R.id.current_image_filepath, filePath);
                // Key rule shared with the worker's push: the file id, then "-" and the width
                // unless the width is exactly 512, then "-autocorrect" when requested. Example:
                // width 256 with auto-correct gives id + "-256-autocorrect"; width 512 without it
                // gives the bare id.
                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                if (enableAutoCorrect) {
                    idForFile = idForFile + "-autocorrect";
                }
                FullImageCache cache = getImageCache(imageView.getContext());
                // Synchronous lookup on the calling thread. A non-null result is shown immediately
                // and nothing is queued.
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "setImage: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                if (bitmap != null) {
                    Log.i(TAG, "setImage: setImageBitmap with cached bitmap: filePath: " + filePath);
                    imageView.setImageBitmap(bitmap);
                } else {
                    // Clears the old picture so a recycled view does not keep showing the previous
                    // file while the worker decodes.
                    imageView.setImageBitmap(null);
                    ThreadFactory.post("ImageViewUtils", new Runnable() {
                        @Override
                        public void run() {

                            // First staleness check, made before the costly decode. If the view
                            // has since been tagged with another path, the task ends without
                            // decoding or caching.
                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {

                                //Try to decode the file.
                                final Bitmap decodeImageFile = MediaUtils.decodeImageFile(imageView.getContext(), filePath, newWidth);
                                //Try to update the cache with the decoded file.
                                String idForFile = FullImageCache.createIdForFile(filePath);
                                // Rebuilds only the width part of the key. The "-autocorrect"
                                // suffix is added further down, and only when a corrected bitmap
                                // is actually produced.
                                if (newWidth != 512) {
                                    idForFile = idForFile + "-" + newWidth;
                                }
                                final Bitmap finalAutoCorrectedBitmap;
                                // Correction runs only on a successful decode. A null decode skips
                                // it and is pushed under the plain key as null.
                                if (enableAutoCorrect && decodeImageFile != null) {
                                    if (enableAthentechAutoCorrect) {
                                        finalAutoCorrectedBitmap = V8.AthentechAutoCorrect(imageView.getContext(), decodeImageFile, false);
                                    } else {
                                        finalAutoCorrectedBitmap = AutoCorrect.process(decodeImageFile, AutoCorrect.Method.Default, true, true);
                                    }
                                    // If the engine returns null, the plain decode is cached under
                                    // the key without "-autocorrect". A later auto-correct request
                                    // at the same width then misses the cache and decodes again.
                                    if (finalAutoCorrectedBitmap != null) {
                                        String idForFileNew = idForFile + "-autocorrect";
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFileNew, newWidth, finalAutoCorrectedBitmap);
                                    } else {
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                    }
                                } else {
                                    finalAutoCorrectedBitmap = null;
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                }
                                // Second check after decoding. Work finished for a view that has
                                // moved on is still cached, but it is never posted to the view.
                                if (imageView.getTag(R.id.current_image_filepath).equals(filePath))
                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //make sure this imageview hasn't been reused for another file.
                                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                                //if auto correct is enabled and the file was decoded.
                                                if (enableAutoCorrect && decodeImageFile != null) {
                                                    // The corrected bitmap replaces the decode on
                                                    // screen. The decode is recycled only when it is a
                                                    // different object and not already recycled, so the
                                                    // shown bitmap stays alive if the engine handed back
                                                    // its input.
                                                    if (finalAutoCorrectedBitmap != null) {
                                                        imageView.setImageBitmap(finalAutoCorrectedBitmap);
                                                        if (!decodeImageFile.isRecycled() && decodeImageFile != finalAutoCorrectedBitmap) {
                                                            decodeImageFile.recycle();
                                                        }
                                                    } else {
                                                        imageView.setImageBitmap(decodeImageFile);
                                                    }
                                                } else {
                                                    imageView.setImageBitmap(decodeImageFile);
                                                }
                                            }
                                        }
                                    });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Decides halving for the filter, callback and matrix setImage overloads and for the Filter
     * overload. It returns true only when the metadata flag is on, the display is at most 800 px
     * wide and the image is not a panorama. Unlike the four-argument setImage, a panorama is never
     * doubled here; it keeps the requested width. As a side effect it rewrites the shared
     * enableSmallScreenHalfBitmap field.
     */
    public static boolean isEnableSmallBitmapForLowResDevices(Context context, String filePath) {
        boolean enableSmallBitmap;
        try {
            enableSmallScreenHalfBitmap = false;
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                enableSmallScreenHalfBitmap = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: flag on, a 720 px display and a 4000x3000 photo give true, so a 512 request
        // becomes 256. The same device with a 4000x1500 photo gives false, because 4000/1500 is at
        // least 2.
        enableSmallBitmap = (enableSmallScreenHalfBitmap && isLowResolutionDevice(context)) && !isPanoramaImage(context, filePath);
        return enableSmallBitmap;
    }

    /**
     * Filter overload. The key carries the filter name unless the name is null or NONE, and the
     * filter is applied through MvEffects on a worker. With clearBeforeAdding false, the previous
     * picture stays up until the new one arrives. Null view or path does nothing.
     */
    public static void setImage(final ImageView imageView, final String filePath, final int width, final String filterName, final boolean clearBeforeAdding) {

        if (imageView != null && filePath != null) {
            try {
                final int newWidth = isEnableSmallBitmapForLowResDevices(imageView.getContext(), filePath) ? width / 2 : width;
                Log.i(TAG, "setImage: newWidth: " + newWidth + ", filePath: " + filePath + ", filterName: " + filterName);

                // The path tag is the one the staleness checks compare. The filter name and clear
                // flag are stored beside it on the view.
                imageView.setTag(R.id.current_image_filepath, filePath);
                imageView.setTag(R.id.current_image_filter_name, filterName);
                imageView.setTag(R.id.current_image_clear_before_adding, clearBeforeAdding);
                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                // Example: width 256 and filter name F give id + "-256-F". NONE in any letter
                // case, or a null name, adds nothing.
                if (filterName != null && !filterName.equalsIgnoreCase(Type.NONE.getName())) {
                    idForFile = idForFile + "-" + filterName;
                }
                FullImageCache cache = getImageCache(imageView.getContext());
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "setImage: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                if (bitmap != null) {
                    Log.i(TAG, "setImage: setImageBitmap with cached bitmap: filePath: " + filePath);
                    imageView.setImageBitmap(bitmap);
                } else {
                    // When false, the view keeps its current bitmap during the decode, so the
                    // change happens in one step when the post runs.
                    if (clearBeforeAdding) {
                        imageView.setImageBitmap(null);
                    }
                    ThreadFactory.post("ImageViewUtils", new Runnable() {
                        @Override
                        public void run() {

                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {

                                //Try to decode the file.
                                Bitmap decodeImageFile = MediaUtils.decodeImageFile(imageView.getContext(), filePath, newWidth);
                                //Try to update the cache with the decoded file.
                                String idForFile = FullImageCache.createIdForFile(filePath);
                                if (newWidth != 512) {
                                    idForFile = idForFile + "-" + newWidth;
                                }
                                Bitmap bitmapWithFilter = null;
                                // A null filterName skips all filter work and caches the plain
                                // decode. A NONE name still enters this block but skips the resize
                                // below.
                                if (decodeImageFile != null && filterName != null) {
                                    if (!filterName.equalsIgnoreCase(Type.NONE.getName())) {
                                        Log.d(TAG, "setImage: MvEffects: decodeImageFile size: " + decodeImageFile.getWidth() + " " + decodeImageFile.getHeight());
                                        // MvEffects needs both sides within its maximum surface
                                        // width. If either side is larger, the file is decoded
                                        // again from disk at a coarser sample size.
                                        int maxEGLSupportedWidth = MvEffects.getMaxSurfaceWidthSupported();
                                        Log.d(TAG, "setImage: MvEffects: maxEGLSupportedWidth: " + maxEGLSupportedWidth);

                                        if (decodeImageFile.getWidth() > maxEGLSupportedWidth || decodeImageFile.getHeight() > maxEGLSupportedWidth) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            options.inJustDecodeBounds = true;
                                            // With inJustDecodeBounds set, decodeFile only fills
                                            // outWidth and outHeight for the current sample size
                                            // and allocates no pixels.
                                            BitmapFactory.decodeFile(filePath, options);

                                            // Bounds-only probes double inSampleSize from 2 until
                                            // the size fits. Example: a 5000x3000 file with a
                                            // limit of 2048 gives 2500x1500 at sample 2, still too
                                            // wide, so sample 4 gives 1250x750 and that size is
                                            // decoded.
                                            while (options.outWidth > maxEGLSupportedWidth || options.outHeight > maxEGLSupportedWidth) {
                                                options.inSampleSize *= 2;
                                                BitmapFactory.decodeFile(filePath, options);
                                            }

                                            // Real decode at the chosen sample size, read straight
                                            // from the file. It replaces the MediaUtils result,
                                            // which is recycled right after.
                                            options.inJustDecodeBounds = false;
                                            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                                            Log.i(TAG, "setImage: MvEffects: decodeFile: " + bitmap.getWidth() + " " + bitmap.getHeight());

                                            decodeImageFile.recycle();
                                            decodeImageFile = bitmap;
                                        }
                                    }
                                    // Only AUTOFIX, GRAYSCALE and SEPIA are applied, matched
                                    // ignoring case. Any other name leaves bitmapWithFilter null,
                                    // and the plain decode is cached under the key without the
                                    // filter suffix.
                                    if (filterName.equalsIgnoreCase(Type.AUTOFIX.getName())) {
                                        Log.d(TAG, "setImage: AUTO MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.AUTOFIX);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: AUTO MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.GRAYSCALE.getName())) {
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.GRAYSCALE);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.SEPIA.getName())) {
                                        Log.d(TAG, "setImage: SEPIA MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.SEPIA);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: SEPIA MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    }
                                    //cache
                                    if (bitmapWithFilter != null) {
                                        idForFile = idForFile + "-" + filterName;
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, bitmapWithFilter);
                                    } else {
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                    }
                                } else {
                                    Log.i(TAG, "setImage: run: >> Cache, idForFile " + idForFile + ", filePath: " + filePath);
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                }

                                // Same post-decode staleness check as the auto-correct overload.
                                // The final copies exist because the posted runnable may capture
                                // only effectively final locals.
                                if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                    final Bitmap finalDecodeImageFile = decodeImageFile;
                                    final Bitmap finalBitmapWithFilter = bitmapWithFilter;
                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //make sure this imageview hasn't been reused for another file.
                                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                                //if we have a decoded image file and a filter was requested.
                                                if (finalDecodeImageFile != null && filterName != null) {
                                                    // Shows the filtered result and recycles the decode
                                                    // if it is a distinct, still-live object. Otherwise
                                                    // the decode itself is shown.
                                                    if (finalBitmapWithFilter != null) {
                                                        imageView.setImageBitmap(finalBitmapWithFilter);
                                                        if (!finalDecodeImageFile.isRecycled() && finalDecodeImageFile != finalBitmapWithFilter) {
                                                            finalDecodeImageFile.recycle();
                                                        }
                                                    } else {
                                                        imageView.setImageBitmap(finalDecodeImageFile);
                                                    }
                                                } else {
                                                    // Also reached when the decode failed, in which case
                                                    // the view is set to null.
                                                    imageView.setImageBitmap(finalDecodeImageFile);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Receives the view and path once a bitmap has been set: on the calling thread for a cache
     * hit, or inside the runnable posted to the view after a decode. It is not called when the
     * worker skipped the file or the view changed path before the post ran.
     */
    public interface BitmapCallback {
        void onSetBitmap(ImageView imageView, String currentPath);
    }

    /**
     * Same flow as the filter overload with a completion callback added. A null bitmapCallback is
     * allowed and simply skipped.
     */
    public static void setImage(final ImageView imageView, final String filePath, final int width, final String filterName, final boolean clearBeforeAdding, final BitmapCallback bitmapCallback) {

        if (imageView != null && filePath != null) {
            try {
                final int newWidth = isEnableSmallBitmapForLowResDevices(imageView.getContext(), filePath) ? width / 2 : width;
                Log.i(TAG, "setImage: newWidth: " + newWidth + ", filePath: " + filePath + ", filterName: " + filterName);

                imageView.setTag(R.id.current_image_filepath, filePath);
                imageView.setTag(R.id.current_image_filter_name, filterName);
                imageView.setTag(R.id.current_image_clear_before_adding, clearBeforeAdding);
                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                if (filterName != null && !filterName.equalsIgnoreCase(Type.NONE.getName())) {
                    idForFile = idForFile + "-" + filterName;
                }
                FullImageCache cache = getImageCache(imageView.getContext());
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "setImage: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                if (bitmap != null) {
                    Log.i(TAG, "setImage: setImageBitmap with cached bitmap: filePath: " + filePath);
                    imageView.setImageBitmap(bitmap);
                    // Fires on the caller's thread right after the cached bitmap is set, before
                    // this method returns.
                    if (bitmapCallback != null) {
                        bitmapCallback.onSetBitmap(imageView, filePath);
                    }
                } else {
                    if (clearBeforeAdding) {
                        imageView.setImageBitmap(null);
                    }
                    ThreadFactory.post("ImageViewUtils", new Runnable() {
                        @Override
                        public void run() {

                            // The steps from here to the post repeat the filter overload exactly:
                            // staleness check, decode, resize for MvEffects, filter, then cache
                            // under the matching key.
                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {

                                //Try to decode the file.
                                Bitmap decodeImageFile = MediaUtils.decodeImageFile(imageView.getContext(), filePath, newWidth);
                                //Try to update the cache with the decoded file.
                                String idForFile = FullImageCache.createIdForFile(filePath);
                                if (newWidth != 512) {
                                    idForFile = idForFile + "-" + newWidth;
                                }
                                Bitmap bitmapWithFilter = null;
                                // A null filterName skips the resize and filtering and caches the
                                // plain decode.
                                if (decodeImageFile != null && filterName != null) {
                                    if (!filterName.equalsIgnoreCase(Type.NONE.getName())) {
                                        Log.d(TAG, "setImage: MvEffects: decodeImageFile size: " + decodeImageFile.getWidth() + " " + decodeImageFile.getHeight());
                                        int maxEGLSupportedWidth = MvEffects.getMaxSurfaceWidthSupported();
                                        Log.d(TAG, "setImage: MvEffects: maxEGLSupportedWidth: " + maxEGLSupportedWidth);

                                        if (decodeImageFile.getWidth() > maxEGLSupportedWidth || decodeImageFile.getHeight() > maxEGLSupportedWidth) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(filePath, options);

                                            while (options.outWidth > maxEGLSupportedWidth || options.outHeight > maxEGLSupportedWidth) {
                                                options.inSampleSize *= 2;
                                                BitmapFactory.decodeFile(filePath, options);
                                            }

                                            options.inJustDecodeBounds = false;
                                            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                                            Log.i(TAG, "setImage: MvEffects: decodeFile: " + bitmap.getWidth() + " " + bitmap.getHeight());

                                            decodeImageFile.recycle();
                                            decodeImageFile = bitmap;
                                        }
                                    }
                                    if (filterName.equalsIgnoreCase(Type.AUTOFIX.getName())) {
                                        Log.d(TAG, "setImage: AUTO MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.AUTOFIX);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: AUTO MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.GRAYSCALE.getName())) {
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.GRAYSCALE);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.SEPIA.getName())) {
                                        Log.d(TAG, "setImage: SEPIA MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.SEPIA);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: SEPIA MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    }
                                    //cache
                                    if (bitmapWithFilter != null) {
                                        idForFile = idForFile + "-" + filterName;
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, bitmapWithFilter);
                                    } else {
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                    }
                                } else {
                                    Log.i(TAG, "setImage: run: >> Cache, idForFile " + idForFile + ", filePath: " + filePath);
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                }

                                // Checked again before posting. If the path changed, the callback
                                // never fires for this load.
                                if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                    final Bitmap finalDecodeImageFile = decodeImageFile;
                                    final Bitmap finalBitmapWithFilter = bitmapWithFilter;
                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //make sure this imageview hasn't been reused for another file.
                                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                                //if we have a decoded image file and a filter was requested.
                                                if (finalDecodeImageFile != null && filterName != null) {
                                                    if (finalBitmapWithFilter != null) {
                                                        imageView.setImageBitmap(finalBitmapWithFilter);
                                                        // Called after the filtered bitmap is set but before
                                                        // the decode is recycled, so both bitmaps are still
                                                        // valid while the callback runs.
                                                        if (bitmapCallback != null) {
                                                            bitmapCallback.onSetBitmap(imageView, filePath);
                                                        }
                                                        if (!finalDecodeImageFile.isRecycled() && finalDecodeImageFile != finalBitmapWithFilter) {
                                                            finalDecodeImageFile.recycle();
                                                        }
                                                    } else {
                                                        imageView.setImageBitmap(finalDecodeImageFile);
                                                        if (bitmapCallback != null) {
                                                            bitmapCallback.onSetBitmap(imageView, filePath);
                                                        }
                                                    }
                                                } else {
                                                    // Also reached with a null decode, so the callback
                                                    // can fire after the view has been set to null.
                                                    imageView.setImageBitmap(finalDecodeImageFile);
                                                    if (bitmapCallback != null) {
                                                        bitmapCallback.onSetBitmap(imageView, filePath);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the bitmap instead of showing it, with all decoding and filtering done on the
     * calling thread. Halving and panorama doubling follow the four-argument setImage, not
     * isEnableSmallBitmapForLowResDevices. It returns null for a null path, a failed decode or any
     * caught exception.
     */
    public static Bitmap getBitmap(final Context context, final String filePath, final int width, final String filterName) {
        Bitmap decodeImageFile = null;
        if (filePath != null) {
            try {
                try {
                    enableSmallScreenHalfBitmap = false;
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        enableSmallScreenHalfBitmap = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int newWidth = (enableSmallScreenHalfBitmap && isLowResolutionDevice(context)) ? width / 2 : width;
                // Example: a 512 request for a 3000x1000 panorama becomes 1024, so the key ends in
                // "-1024".
                newWidth = isPanoramaImage(context, filePath) ? (newWidth * 2) : newWidth;
                Log.i(TAG, "getBitmap: newWidth: " + newWidth + ", filePath: " + filePath + ", filterName: " + filterName);

                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                if (filterName != null && !filterName.equalsIgnoreCase(Type.NONE.getName())) {
                    idForFile = idForFile + "-" + filterName;
                }
                FullImageCache cache = getImageCache(context);
                // A hit returns at once, without touching the file or MvEffects.
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "getBitmap: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                if (bitmap != null) {
                    Log.i(TAG, "getBitmap: setImageBitmap with cached bitmap: filePath: " + filePath);
                    return bitmap;
                } else {
                    //Try to decode the file.
                    decodeImageFile = MediaUtils.decodeImageFile(context, filePath, newWidth);
                    //Try to update the cache with the decoded file.
                    String idForFile2 = FullImageCache.createIdForFile(filePath);
                    // Same key rule as the setImage paths, so a bitmap cached here can satisfy a
                    // later setImage call with the same width and filter, and the reverse.
                    if (newWidth != 512) {
                        idForFile2 = idForFile2 + "-" + newWidth;
                    }
                    Bitmap bitmapWithFilter = null;
                    if (decodeImageFile != null && filterName != null) {
                        if (!filterName.equalsIgnoreCase(Type.NONE.getName())) {
                            Log.d(TAG, "getBitmap: MvEffects: decodeImageFile size: " + decodeImageFile.getWidth() + " " + decodeImageFile.getHeight());
                            int maxEGLSupportedWidth = MvEffects.getMaxSurfaceWidthSupported();
                            Log.d(TAG, "getBitmap: MvEffects: maxEGLSupportedWidth: " + maxEGLSupportedWidth);

                            // Same resize rule as the setImage overloads: re-decode from disk,
                            // doubling inSampleSize from 2 until both sides fit.
                            if (decodeImageFile.getWidth() > maxEGLSupportedWidth || decodeImageFile.getHeight() > maxEGLSupportedWidth) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(filePath, options);

                                while (options.outWidth > maxEGLSupportedWidth || options.outHeight > maxEGLSupportedWidth) {
                                    options.inSampleSize *= 2;
                                    BitmapFactory.decodeFile(filePath, options);
                                }

                                options.inJustDecodeBounds = false;
                                Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, options);
                                Log.i(TAG, "getBitmap: MvEffects: decodeFile: " + bitmap1.getWidth() + " " + bitmap1.getHeight());

                                decodeImageFile.recycle();
                                decodeImageFile = bitmap1;
                            }
                        }
                        // Only AUTOFIX, GRAYSCALE and SEPIA produce a filtered bitmap.
                        if (filterName.equalsIgnoreCase(Type.AUTOFIX.getName())) {
                            Log.d(TAG, "getBitmap: AUTO MvEffects: start");
                            long startTime = System.currentTimeMillis();
                            bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.AUTOFIX);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, "getBitmap: AUTO MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                        } else if (filterName.equalsIgnoreCase(Type.GRAYSCALE.getName())) {
                            Log.d(TAG, "getBitmap: GRAYSCALE MvEffects: start");
                            long startTime = System.currentTimeMillis();
                            bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.GRAYSCALE);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, "getBitmap: GRAYSCALE MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                        } else if (filterName.equalsIgnoreCase(Type.SEPIA.getName())) {
                            Log.d(TAG, "getBitmap: SEPIA MvEffects: start");
                            long startTime = System.currentTimeMillis();
                            bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.SEPIA);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, "getBitmap: SEPIA MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                        }
                        //cache
                        if (bitmapWithFilter != null) {
                            idForFile2 = idForFile2 + "-" + filterName;
                            ImageViewUtils.getImageCache(context).push(idForFile2, newWidth, bitmapWithFilter);
                        } else {
                            ImageViewUtils.getImageCache(context).push(idForFile2, newWidth, decodeImageFile);
                        }
                    } else {
                        Log.i(TAG, "getBitmap: run: >> Cache, idForFile " + idForFile2 + ", filePath: " + filePath);
                        ImageViewUtils.getImageCache(context).push(idForFile2, newWidth, decodeImageFile);
                    }

                    // Return order is the filtered bitmap if one was made, then the plain decode,
                    // then null.
                    if (bitmapWithFilter != null && filterName != null) {
                        Log.i(TAG, "getBitmap: return bitmapWithFilter!");
                        return bitmapWithFilter;
                    } else if (decodeImageFile != null) {
                        Log.i(TAG, "getBitmap: return decodeImageFile!");
                        return decodeImageFile;
                    } else {
                        return null;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a null path or after a caught exception.
        return null;
    }

    /**
     * Same load and filter flow as the filter variant. The bitmap is shown with ScaleType.MATRIX,
     * using a matrix from IxriTraUiEngine built from the bitmap size, orientationAngle,
     * fixOrientation, sourceRect and the view's measured size. If the view is not measured yet,
     * the aspect ratio passed is Infinity or NaN, because float division by zero does not throw.
     */
    public static void setImage(final ImageView imageView, final String filePath, final int width, final String filterName, final boolean clearBeforeAdding, final float orientationAngle, final boolean fixOrientation, final RectF sourceRect) {

        if (imageView != null && filePath != null) {
            try {
                // Halving follows isEnableSmallBitmapForLowResDevices, so panoramas keep the
                // requested width here.
                final int newWidth = isEnableSmallBitmapForLowResDevices(imageView.getContext(), filePath) ? width / 2 : width;
                Log.i(TAG, "setImage: newWidth: " + newWidth + ", filePath: " + filePath + ", filterName: " + filterName);

                imageView.setTag(R.id.current_image_filepath, filePath);
                imageView.setTag(R.id.current_image_filter_name, filterName);
                imageView.setTag(R.id.current_image_clear_before_adding, clearBeforeAdding);
                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                if (filterName != null && !filterName.equalsIgnoreCase(Type.NONE.getName())) {
                    idForFile = idForFile + "-" + filterName;
                }
                FullImageCache cache = getImageCache(imageView.getContext());
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "setImage: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                if (bitmap != null) {
                    Log.i(TAG, "setImage: setImageBitmap with cached bitmap: filePath: " + filePath);
                    // Logging is wrapped on its own because sourceRect may be null. A throw here
                    // is printed, and the bitmap is still set below.
                    try {
                        Log.i(TAG, "setImage: sourceRect: (" + sourceRect.left + ", " + sourceRect.top + ", " + sourceRect.right + ", " + sourceRect.bottom + ")");
                        Log.i(TAG, "setImage: rotation: " + orientationAngle + ", flip: " + fixOrientation);
                        Log.i(TAG, "setImage: imageView.getMeasuredWidth(): " + imageView.getMeasuredWidth() + ", imageView.getMeasuredHeight(): " + imageView.getMeasuredHeight());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // MATRIX is set so the view draws with the matrix applied below instead of one
                    // of its fitting modes.
                    imageView.setScaleType(ScaleType.MATRIX);
                    imageView.setImageBitmap(bitmap);
                    // The source rect is first adjusted for the bitmap size, the orientation and
                    // the view's aspect ratio, then turned into a matrix that maps it into the
                    // measured view size. Example: a 400x300 measured view passes a ratio of
                    // 1.333.
                    Matrix transformMatrix = IxriTraUiEngine.prepareMatrix(
                            IxriTraUiEngine.prepareSourceRect(sourceRect,
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    orientationAngle, (imageView.getMeasuredWidth() * 1.0f) / imageView.getMeasuredHeight()),
                            bitmap.getWidth(), bitmap.getHeight(),
                            orientationAngle, fixOrientation,
                            imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                    imageView.setImageMatrix(transformMatrix);
                } else {
                    if (clearBeforeAdding) {
                        imageView.setImageBitmap(null);
                    }
                    ThreadFactory.post("ImageViewUtils", new Runnable() {
                        @Override
                        public void run() {

                            // Worker steps up to the post match the filter overload: check,
                            // decode, resize for MvEffects, filter, cache.
                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {

                                //Try to decode the file.
                                Bitmap decodeImageFile = MediaUtils.decodeImageFile(imageView.getContext(), filePath, newWidth);
                                //Try to update the cache with the decoded file.
                                String idForFile = FullImageCache.createIdForFile(filePath);
                                if (newWidth != 512) {
                                    idForFile = idForFile + "-" + newWidth;
                                }
                                Bitmap bitmapWithFilter = null;
                                // A null filterName skips filtering and caches the plain decode
                                // under the base key.
                                if (decodeImageFile != null && filterName != null) {
                                    if (!filterName.equalsIgnoreCase(Type.NONE.getName())) {
                                        Log.d(TAG, "setImage: MvEffects: decodeImageFile size: " + decodeImageFile.getWidth() + " " + decodeImageFile.getHeight());
                                        int maxEGLSupportedWidth = MvEffects.getMaxSurfaceWidthSupported();
                                        Log.d(TAG, "setImage: MvEffects: maxEGLSupportedWidth: " + maxEGLSupportedWidth);

                                        if (decodeImageFile.getWidth() > maxEGLSupportedWidth || decodeImageFile.getHeight() > maxEGLSupportedWidth) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inSampleSize = 2;
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(filePath, options);

                                            while (options.outWidth > maxEGLSupportedWidth || options.outHeight > maxEGLSupportedWidth) {
                                                options.inSampleSize *= 2;
                                                BitmapFactory.decodeFile(filePath, options);
                                            }

                                            options.inJustDecodeBounds = false;
                                            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                                            Log.i(TAG, "setImage: MvEffects: decodeFile: " + bitmap.getWidth() + " " + bitmap.getHeight());

                                            decodeImageFile.recycle();
                                            decodeImageFile = bitmap;
                                        }
                                    }
                                    if (filterName.equalsIgnoreCase(Type.AUTOFIX.getName())) {
                                        Log.d(TAG, "setImage: AUTO MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.AUTOFIX);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: AUTO MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.GRAYSCALE.getName())) {
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.GRAYSCALE);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: GRAYSCALE MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    } else if (filterName.equalsIgnoreCase(Type.SEPIA.getName())) {
                                        Log.d(TAG, "setImage: SEPIA MvEffects: start");
                                        long startTime = System.currentTimeMillis();
                                        bitmapWithFilter = MvEffects.applyFilter(decodeImageFile, Type.SEPIA);
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "setImage: SEPIA MvEffects: timeTaken: " + (endTime - startTime) + " ms");
                                    }
                                    //cache
                                    if (bitmapWithFilter != null) {
                                        idForFile = idForFile + "-" + filterName;
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, bitmapWithFilter);
                                    } else {
                                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                    }
                                } else {
                                    Log.i(TAG, "setImage: run: >> Cache, idForFile: " + idForFile + ", filePath: " + filePath);
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                }

                                if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                    final Bitmap finalDecodeImageFile = decodeImageFile;
                                    final Bitmap finalBitmapWithFilter = bitmapWithFilter;
                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //make sure this imageview hasn't been reused for another file.
                                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                                //if we have a decoded image file and a filter was requested.
                                                if (finalDecodeImageFile != null && filterName != null) {
                                                    if (finalBitmapWithFilter != null) {
                                                        // The matrix is built from the bitmap actually
                                                        // shown, so the mapping matches its pixel size.
                                                        Matrix transformMatrix = IxriTraUiEngine.prepareMatrix(
                                                                IxriTraUiEngine.prepareSourceRect(sourceRect,
                                                                        finalBitmapWithFilter.getWidth(), finalBitmapWithFilter.getHeight(),
                                                                        orientationAngle, (imageView.getMeasuredWidth() * 1.0f) / imageView.getMeasuredHeight()),
                                                                finalBitmapWithFilter.getWidth(), finalBitmapWithFilter.getHeight(),
                                                                orientationAngle, fixOrientation,
                                                                imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                                                        imageView.setScaleType(ScaleType.MATRIX);
                                                        imageView.setImageBitmap(finalBitmapWithFilter);
                                                        imageView.setImageMatrix(transformMatrix);

                                                        // The decode is recycled only after the filtered
                                                        // bitmap and its matrix are in place, and only if it
                                                        // is a distinct, live object.
                                                        if (!finalDecodeImageFile.isRecycled() && finalDecodeImageFile != finalBitmapWithFilter) {
                                                            finalDecodeImageFile.recycle();
                                                        }
                                                    } else {
                                                        // Filtering returned nothing, so the decode is shown
                                                        // with the same MATRIX scale type and a matrix built
                                                        // from its own size.
                                                        imageView.setScaleType(ScaleType.MATRIX);
                                                        imageView.setImageBitmap(finalDecodeImageFile);
                                                        Matrix transformMatrix = IxriTraUiEngine.prepareMatrix(
                                                                IxriTraUiEngine.prepareSourceRect(sourceRect,
                                                                        finalDecodeImageFile.getWidth(), finalDecodeImageFile.getHeight(),
                                                                        orientationAngle, (imageView.getMeasuredWidth() * 1.0f) / imageView.getMeasuredHeight()),
                                                                finalDecodeImageFile.getWidth(), finalDecodeImageFile.getHeight(),
                                                                orientationAngle, fixOrientation,
                                                                imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                                                        imageView.setImageMatrix(transformMatrix);
                                                    }
                                                } else {
                                                    // Unfiltered path: the same matrix steps, using the
                                                    // decoded bitmap's size.
                                                    imageView.setScaleType(ScaleType.MATRIX);
                                                    imageView.setImageBitmap(finalDecodeImageFile);
                                                    Matrix transformMatrix = IxriTraUiEngine.prepareMatrix(
                                                            IxriTraUiEngine.prepareSourceRect(sourceRect,
                                                                    finalDecodeImageFile.getWidth(), finalDecodeImageFile.getHeight(),
                                                                    orientationAngle, (imageView.getMeasuredWidth() * 1.0f) / imageView.getMeasuredHeight()),
                                                            finalDecodeImageFile.getWidth(), finalDecodeImageFile.getHeight(),
                                                            orientationAngle, fixOrientation,
                                                            imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                                                    imageView.setImageMatrix(transformMatrix);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Overload keyed by a CollectionMediaDescriptorDatabase.Filter. It always clears the view and
     * queues a decode, even when the lookup returns a bitmap. Only Filter.AUTO produces a changed
     * bitmap, through the V8 call or AutoCorrect.process according to the auto-correct metadata
     * flag.
     */
    public static void setImage(final ImageView imageView, final String filePath, final int width, final CollectionMediaDescriptorDatabase.Filter filter) {

        if (imageView != null && filePath != null) {
            try {
                final int newWidth = isEnableSmallBitmapForLowResDevices(imageView.getContext(), filePath) ? width / 2 : width;
                Log.i(TAG, "setImage: newWidth: " + newWidth + ", filePath: " + filePath);

                // Reset before each lookup, so a failed read leaves the worker using
                // AutoCorrect.process.
                enableAthentechAutoCorrect = false;
                try {
                    ApplicationInfo ai = imageView.getContext().getPackageManager().getApplicationInfo(
                            imageView.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (ai.metaData != null)
                        enableAthentechAutoCorrect = ai.metaData.getBoolean("athentech.autocorrect.enable", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the path tag is set here; the staleness checks in the worker and the post
                // compare against it.
                imageView.setTag(R.id.current_image_filepath, filePath);
                String idForFile = FullImageCache.createIdForFile(filePath);
                if (newWidth != 512) {
                    idForFile = idForFile + "-" + newWidth;
                }
                if (filter != null && filter.name() != null && filter.name().equalsIgnoreCase(Type.NONE.getName())) {
                    idForFile = idForFile + "-" + filter.name();
                }
                Log.i(TAG, "setImage: filter.name: " + filter.name());
                FullImageCache cache = getImageCache(imageView.getContext());
                Bitmap bitmap = cache.getSync(idForFile, newWidth);
                Log.d(TAG, "setImage: idForFile: " + idForFile + ", bitmap: " + bitmap + " filePath: " + filePath);

                // The view stays empty until the worker's post sets either the decode or the
                // corrected bitmap.
                imageView.setImageBitmap(null);
                ThreadFactory.post("ImageViewUtils", new Runnable() {
                    @Override
                    public void run() {

                        if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {

                            //Try to decode the file.
                            final Bitmap decodeImageFile = MediaUtils.decodeImageFile(imageView.getContext(), filePath, newWidth);
                            //Try to update the cache with the decoded file.
                            String idForFile = FullImageCache.createIdForFile(filePath);
                            if (newWidth != 512) {
                                idForFile = idForFile + "-" + newWidth;
                            }
                            Bitmap bitmapWithFilter = null;
                            // NONE and a null decode both skip correction and cache the plain
                            // decode. Any filter other than NONE and AUTO also ends with the plain
                            // decode cached.
                            if (filter != CollectionMediaDescriptorDatabase.Filter.NONE && decodeImageFile != null) {
                                if (filter == CollectionMediaDescriptorDatabase.Filter.AUTO) {
                                    if (enableAthentechAutoCorrect) {
                                        bitmapWithFilter = V8.AthentechAutoCorrect(imageView.getContext(), decodeImageFile, false);
                                    } else {
                                        bitmapWithFilter = AutoCorrect.process(decodeImageFile, AutoCorrect.Method.Default, true, true);
                                    }
                                }
                                //cache
                                if (bitmapWithFilter != null) {
                                    // The stored key ends with the enum constant's name, since
                                    // name() returns it. Example: width 256 with AUTO gives id +
                                    // "-256-AUTO".
                                    idForFile = idForFile + "-" + filter.name();
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, bitmapWithFilter);
                                } else {
                                    ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                                }
                            } else {
                                Log.i(TAG, "setImage: run: >> Cache, idForFile: " + idForFile + ", filePath: " + filePath);
                                ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, newWidth, decodeImageFile);
                            }

                            // Results for a view that has moved to another path are cached but not
                            // posted.
                            if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                final Bitmap finalBitmapWithFilter = bitmapWithFilter;
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //make sure this imageview hasn't been reused for another file.
                                        if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                                            //if a filter is set and the file was decoded.
                                            if (filter != CollectionMediaDescriptorDatabase.Filter.NONE && decodeImageFile != null) {
                                                if (finalBitmapWithFilter != null) {
                                                    imageView.setImageBitmap(finalBitmapWithFilter);
                                                } else {
                                                    imageView.setImageBitmap(decodeImageFile);
                                                }
                                            } else {
                                                imageView.setImageBitmap(decodeImageFile);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the single cache in the app files directory under FOLDER_IMAGE_CACHE, limited to
     * CACHE_MAX_SIZE. The result of mkdirs is ignored. Later calls return the same cache whatever
     * context they pass.
     */
    public static FullImageCache getImageCache(final Context context) {
        if (fullImageCache == null) {
            File cacheFolder = new File(context.getFilesDir(), FOLDER_IMAGE_CACHE);
            cacheFolder.mkdirs();
            fullImageCache = new FullImageCache(cacheFolder.getAbsolutePath(), CACHE_MAX_SIZE);
        }
        return fullImageCache;
    }

    /**
     * Reads the EXIF orientation through MediaUtils. On failure the tag stays ORIENTATION_NORMAL,
     * which maps to 0 degrees.
     */
    public static void setThumbImage(final ImageView imageView, final String filePath) {
        int orientationTag = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientationTag = MediaUtils.getOrientation(imageView.getContext(), filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setThumbImage(imageView, filePath, orientationTag);
    }

    /**
     * Only the three pure rotations map to angles. Normal, flipped, transposed and undefined tags
     * all give 0.
     */
    public static void setThumbImage(final ImageView imageView, final String filePath, final int orientationTag) {
        float angle = 0f;
        switch (orientationTag) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270f;
                break;
        }
        setThumbImage(imageView, filePath, angle);
    }

    public static void setThumbImage(final ImageView imageView, final String filePath, final float orientationAngle) {
        // The tag is set even for a null or missing path, so any pending load for an earlier path
        // sees the change and drops its result.
        imageView.setTag(R.id.current_image_filepath, filePath);

        // A null path, or a file that does not exist, clears the view and stops.
        if (filePath == null || !new File(filePath).exists()) {
            imageView.setImageBitmap(null);
            return;
        }

        FullImageCache cache = getImageCache(imageView.getContext());
        String idForFile = FullImageCache.createIdForFile(filePath);
        // Thumbnails are looked up under the bare file id with width 128.
        final Bitmap bitmap = cache.getSync(idForFile, 128);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Rotation is applied only below Q (API 29). It is set on the view itself, and only
            // the panorama path below resets it to 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imageView.setRotation(orientationAngle);
            }
        } else {
            imageView.setImageBitmap(null);
            if (ImageViewUtils.isPanoramaImage(imageView.getContext(), filePath)) {
                Log.i(TAG, "setThumbImage: " + filePath + " is panorama!");
                imageView.setRotation(0f);
                // Panoramas go through setImage at IMAGE_WIDTH, which doubles to 512 and so uses
                // the bare id. If the small-screen halving applies, the width is 256 and the key
                // is id + "-256". Any rotation left from a previous path is reset to 0.
                setImage(imageView, filePath, false);
            } else {
                // Non-panorama files go through ThumbnailExtractor. The listener shows the bitmap
                // only if the tag still matches, but it caches the bitmap under the bare id at
                // width 128 either way.
                ThumbnailExtractor.getInstance().asyncLoadThumbnail(imageView.getContext(), filePath, new ThumbnailExtractedListener() {
                    @Override
                    public void onThumbnailExtracted(final String filePath, final Bitmap bitmap) {
                        // This filePath is the listener's own parameter, which shadows the outer
                        // argument.
                        if (imageView.getTag(R.id.current_image_filepath).equals(filePath)) {
                            imageView.setImageBitmap(bitmap);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                imageView.setRotation(orientationAngle);
                            }
                        }
                        String idForFile = FullImageCache.createIdForFile(filePath);
                        ImageViewUtils.getImageCache(imageView.getContext()).push(idForFile, 128, bitmap);
                    }
                });
            }
        }

    }

    /**
     * The Toast is built with the application context of the first call and reused, so each call replaces its
     * text instead of creating a new Toast.
     */
    public static void showToast(final Context context, final String msg) {
        // Failures while creating or showing the toast are caught and printed, so callers never
        // see an exception from here.
        try {
            if (null == mMakeToast) {
                mMakeToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
            }
            mMakeToast.setText(msg);
            mMakeToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the corrected bitmap, or the input itself when the input is null or
     * AutoCorrect.process returns null. The input is never recycled here, so a caller that gets a
     * new bitmap still owns the old one.
     */
    public static Bitmap autoCorrect(Bitmap bitmap) {
        Log.i(TAG, "getImage: bitmap: " + bitmap);
        Bitmap autoCorrectedBitmap = null;
        if (bitmap != null) {
            long startTime = System.currentTimeMillis();
            autoCorrectedBitmap = AutoCorrect.process(bitmap, AutoCorrect.Method.Default, true, true);
            // Elapsed time is logged only when a corrected bitmap was produced.
            if (autoCorrectedBitmap != null) {
                long endTime = System.currentTimeMillis();
                Log.i(TAG, "getImage: taken time for AutoCorrect: " + (endTime - startTime) + "ms");
                bitmap = autoCorrectedBitmap;
            } else {
                Log.i(TAG, "getImage: AutoCorrect not needed");
            }
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees the same way as the int setThumbImage
     * overload, and returns 0 if reading it throws.
     */
    public static float getRotationAngle(final Context context, final String filePath) {
        float rotationAngle = 0f;
        try {
            int exifOrientation = MediaUtils.getOrientation(context, filePath);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270f;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotationAngle;
    }

    /**
     * Returns a new bitmap rotated with filtering on. createBitmap sizes the result to the rotated
     * bounds, so 90 or 270 swaps the sides, for example 400x300 becomes 300x400. A null source
     * returns null.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Log.i(TAG, "rotateImage: angle: " + angle);
        if (source == null) {
            Log.i(TAG, "rotateImage: source bitmap is null!");
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Builds a bitmapWidth x bitmapHeight image of a map around the first geotagged media in the
     * IxriTra's source collection, with a white panel of location text on its left, and delivers
     * it to storyMapBitmapListener. Every failure delivers null. Work starts on a ThreadFactory
     * worker, and geocoding and the map come through AlbumStoryUtils callbacks. Text layout runs
     * in a runnable on the UI thread, so context must be an Activity for the location branches.
     */
    public static void getBitmapForMapAndLocationText(Context context, IxriTra ixriTra, int bitmapWidth, int bitmapHeight, int picPadding, StoryMapBitmapListener storyMapBitmapListener) {
        Log.i(TAG, "getBitmapForMapAndLocationText: bitmapWidth: " + bitmapWidth + ", bitmapHeight: " + bitmapHeight + ", padding: " + picPadding);
        ThreadFactory.post("getBitmapForMapAndLocationText", new Runnable() {
            @Override
            public void run() {
                // Exceptions thrown synchronously inside this block report null to the listener.
                // Code inside the later callbacks runs outside this try.
                try {
                    // The ixritra id and the width are joined with no separator, for example id
                    // 7 and width 600 give "7600_map".
                    String idForFile = ixriTra.getIxriTraId() + bitmapWidth + "_map";
                    // A cached composite goes straight to the listener from the worker thread,
                    // with no geocoding.
                    Bitmap bitmap = getImageCache(context).getSync(idForFile, bitmapWidth);
                    if (bitmap != null) {
                        Log.i(TAG, "getBitmapForMapAndLocationText: already has cached bitmap");
                        storyMapBitmapListener.onComplete(bitmap);
                    } else {
                        // Media come from the collection database. Their coordinates come from
                        // each media's MediaDescriptorDatabase entry, looked up by file path.
                        List<CollectionMediaDescriptorDatabase.Media> mediaList = CollectionMediaDescriptorDatabase.Medias.queryAll(context, ixriTra.getSourceCollectionId());
                        // Only a non-empty list goes on to geocoding; a null or empty list reports
                        // null.
                        if (mediaList != null && (mediaList == null || mediaList.size() > 0)) {
                            // Stops at the first media with both coordinates non-zero. If none
                            // qualifies, the locals keep the values from the last media checked.
                            double latitude = 0;
                            double longitude = 0;
                            for (int i = 0; i < mediaList.size(); i++) {
                                // Each media costs a separate database query by file path, so the
                                // loop stops as early as it can.
                                MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaList.get(i).getMedia(context).getFilePath());
                                latitude = media.getLatitude().floatValue();
                                longitude = media.getLongitude().floatValue();
                                Log.i(TAG, "getBitmapForMapAndLocationText: latitude: " + latitude + ", longitude: " + longitude);
                                // Both coordinates must be non-zero to stop, so a point exactly on
                                // the equator or on the prime meridian is passed over.
                                if (latitude != 0 && longitude != 0) {
                                    break;
                                }
                            }
                            // Only both values zero counts as missing. If the last media checked
                            // has one non-zero coordinate, its values are still used.
                            if (latitude == 0 && longitude == 0) {
                                Log.i(TAG, "getBitmapForMapAndLocationText: latitude and longitude are 0");
                                storyMapBitmapListener.onComplete(null);
                                return;
                            }
                            // Copied into final locals because the nested callbacks may capture
                            // only effectively final values.
                            final double storyLatitude = latitude;
                            final double storyLongitude = longitude;
                            AlbumStoryUtils.getStoryLocationInfo(context, latitude, longitude, new AlbumStoryUtils.StoryLocationInfoListener() {
                                @Override
                                public void onComplete(final StoryLocationInfo storyLocationInfo) {
                                    Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: from getStoryLocationInfo()");
                                    // A null info, or an info without a description, reports null
                                    // to the listener directly from the geocoding callback.
                                    if (storyLocationInfo != null) {
                                        if (storyLocationInfo.getDescription() != null) {
                                            // A description with neither locality nor country is
                                            // reported as not found, on the UI thread.
                                            if (storyLocationInfo.getLocality() == null && storyLocationInfo.getCountryName() == null) {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Log.i(TAG, "getBitmapForMapAndLocationText: run: : Can't find location.");
                                                        storyMapBitmapListener.onComplete(null);
                                                    }
                                                });
                                                return;
                                            }
                                            // Place text is the country alone, the locality alone,
                                            // the locality once when both are equal, and otherwise
                                            // "locality, country". Example: Lyon and France give
                                            // "Lyon, France"; Monaco and Monaco give "Monaco".
                                            String locationPlace = null;
                                            if (storyLocationInfo.getLocality() == null) {
                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: getLocality() == null!");
                                                locationPlace = storyLocationInfo.getCountryName();
                                            } else if (storyLocationInfo.getCountryName() == null) {
                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: getCountryName() == null!");
                                                locationPlace = storyLocationInfo.getLocality();
                                            } else if (storyLocationInfo.getLocality() != null && storyLocationInfo.getLocality().equals(storyLocationInfo.getCountryName())) {
                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: getLocality() and getCountryName() are same.");
                                                locationPlace = storyLocationInfo.getLocality();
                                            } else {
                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: normal case.");
                                                locationPlace = storyLocationInfo.getLocality() + ", " + storyLocationInfo.getCountryName();
                                            }
                                            final String location = locationPlace;
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Html.fromHtml parses the bold tag and toString
                                                    // keeps just the characters, so the result is the
                                                    // place, a space and the description as plain text.
                                                    final String resultLocationText = Html.fromHtml("<b>" + location + "</b> " + storyLocationInfo.getDescription()).toString();
                                                    Log.i(TAG, "getBitmapForMapAndLocationText: run: resultLocationText: " + resultLocationText);
                                                    Log.i(TAG, "getBitmapForMapAndLocationText: run: latitude: " + storyLatitude + ", longitude: " + storyLongitude + ", bitmapWidth: " + bitmapWidth + ", bitmapHeight: " + bitmapHeight);
                                                    // The map is always requested at 640x640 and then
                                                    // stretched into the padded output rectangle,
                                                    // whatever the output's aspect ratio.
                                                    int mapWidth = 640;
                                                    int mapHeight = 640;
                                                    Log.i(TAG, "getBitmapForMapAndLocationText: run: mapWidth: " + mapWidth + ", mapHeight: " + mapHeight);
                                                    AlbumStoryUtils.getStoryMapBitmap(context, storyLatitude, storyLongitude, mapWidth, mapHeight, new AlbumStoryUtils.StoryMapBitmapListener() {
                                                        @Override
                                                        public void onComplete(final Bitmap mapBitmap) {
                                                            Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: from getStoryMapBitmap() ");
                                                            if (mapBitmap != null) {
                                                                // Example with a 600x400 output and padding 10: the
                                                                // white panel is (10,40,240,360) and the text area
                                                                // is (30,60,210,340), so lines wrap at 180 px.
                                                                Rect backgroundRects = new Rect(picPadding, (int) (bitmapHeight * 0.1), (int) (bitmapWidth * 0.40), (int) (bitmapHeight * 0.90));
                                                                Rect locationTextRect = new Rect((int) (bitmapWidth * 0.05), (int) (bitmapHeight * 0.15), (int) (bitmapWidth * 0.35), (int) (bitmapHeight * 0.85));
                                                                // A fresh ARGB_8888 bitmap starts fully transparent,
                                                                // so the padding border around the map stays
                                                                // transparent.
                                                                Bitmap finalBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                                                                Canvas canvas = new Canvas(finalBitmap);

                                                                Paint paint = new Paint();
                                                                paint.setAntiAlias(true);
                                                                Paint paintWhite = new Paint();
                                                                paintWhite.setAntiAlias(true);
                                                                paintWhite.setColor(Color.WHITE);
                                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: bitmap.getWidth: " + mapBitmap.getWidth() + ", bitmap.getheight: " + mapBitmap.getHeight());
                                                                // The whole map is scaled into the rectangle inset
                                                                // by picPadding on each side, for example
                                                                // (10,10,590,390) for 600x400 with padding 10. The
                                                                // white panel is drawn over it afterwards.
                                                                canvas.drawBitmap(mapBitmap, new Rect(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight()), new Rect(picPadding, picPadding, bitmapWidth - picPadding, bitmapHeight - picPadding), paint);
                                                                canvas.drawRect(backgroundRects, paintWhite);

                                                                TextPaint textPaint = new TextPaint();
                                                                textPaint.setColor(Color.BLACK);
                                                                // Text size is one thirtieth of the output width,
                                                                // using integer division: 600 gives 20.
                                                                textPaint.setTextSize(bitmapWidth / 30);
                                                                // Lines wrap to the text area's width and are
                                                                // centred horizontally. includepad true adds font
                                                                // padding above and below.
                                                                StaticLayout staticLayout = new StaticLayout(resultLocationText, textPaint, locationTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
                                                                // save and restore bracket the translate, so later
                                                                // drawing on the canvas would use the original
                                                                // origin.
                                                                canvas.save();

                                                                int numberOfTextLines = staticLayout.getLineCount();
                                                                Log.i(TAG, "getBitmapForMapAndLocationText: " + "text: " + resultLocationText + ", textPaint.getTextSize(): " + textPaint.getTextSize() + ", textBounds.height: " + locationTextRect.height() + ", numberOfTextLines: " + numberOfTextLines);
                                                                Rect result = new Rect();
                                                                // These text bounds are only logged; placement uses
                                                                // the layout height.
                                                                textPaint.getTextBounds(resultLocationText, 0, resultLocationText.length(), result);
                                                                Log.i(TAG, "getBitmapForMapAndLocationText: " + "result: " + result.height() + ", textPaint.getTextSize(): " + textPaint.getTextSize() + ", textBounds.exactCenterY(): " + locationTextRect.exactCenterY());
                                                                // Centres the block vertically in the text area:
                                                                // with a centre y of 200 and a layout 60 px tall,
                                                                // drawing starts at 170. A block taller than the
                                                                // area extends past it, since nothing clips the
                                                                // canvas.
                                                                float textYCoordinate = locationTextRect.exactCenterY() - (staticLayout.getHeight() / 2);
                                                                canvas.translate(locationTextRect.left, textYCoordinate);
                                                                staticLayout.draw(canvas);
                                                                canvas.restore();

                                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: >> cache bitmap id: " + idForFile + ", finalBitmap.getWidth(): " + finalBitmap.getWidth());
                                                                // Cached under the same key checked at the start, at
                                                                // width bitmapWidth, before being handed to the
                                                                // listener.
                                                                getImageCache(context).push(idForFile, bitmapWidth, finalBitmap);
                                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: finalBitmap.getWidth(): " + finalBitmap.getWidth() + ", finalBitmap.getHeight(): " + finalBitmap.getHeight());
                                                                storyMapBitmapListener.onComplete(finalBitmap);
                                                            } else {
                                                                Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: map bitmap is null!");
                                                                storyMapBitmapListener.onComplete(null);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: storyLocationInfo.getDescription is null!");
                                            storyMapBitmapListener.onComplete(null);
                                        }
                                    } else {
                                        Log.i(TAG, "getBitmapForMapAndLocationText: onComplete: storyLocationInfo is null!");
                                        storyMapBitmapListener.onComplete(null);
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG, "getBitmapForMapAndLocationText: mediaList is null or 0");
                            storyMapBitmapListener.onComplete(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "getBitmapForMapAndLocationText: exception occurred during get bitmap");
                    storyMapBitmapListener.onComplete(null);
                }
            }
        });
    }

    /**
     * The key is photoList.toString(), so the same paths in a different order give a different
     * key. For example, a list of a.jpg and b.jpg becomes "[a.jpg, b.jpg]", which also serves as
     * the view's tag.
     */
    public static void setMapImage(final ImageView imageView, List<String> photoList, final int width) {
        final String filePath = photoList.toString();
        imageView.setTag(R.id.current_image_filepath, filePath);
        // A hit is shown synchronously, with no map request.
        Bitmap bitmap = getImageCache(imageView.getContext()).getSync(filePath, width);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // AlbumStoryUtils draws the map as a width x width square. The view's context must be
            // an Activity so the result can be posted to the UI thread.
            AlbumStoryUtils.createMapBitmap(imageView.getContext(), photoList, width, width, new AlbumStoryUtils.StoryMapBitmapListener() {
                @Override
                public void onComplete(final Bitmap bitmap) {
                    if (bitmap != null) {
                        ((Activity) imageView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compares in this order so that a null tag simply fails the
                                // match.
                                if (filePath.equals(imageView.getTag(R.id.current_image_filepath))) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                    // Whatever came back, null included, is pushed on the callback's thread,
                    // whether or not the view still wants it.
                    getImageCache(imageView.getContext()).push(filePath, width, bitmap);
                }
            });
        }
    }

    /**
     * Judges by the current widthPixels, which follows the orientation, so one device can count as
     * low resolution in portrait and not in landscape. Example: 720 px gives true and 1080 px
     * gives false. Any failure gives false.
     */
    public static boolean isLowResolutionDevice(Context context) {
        boolean isLowResolution = false;
        try {
            int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
            if (displayWidth <= 800) {
                isLowResolution = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isLowResolution;
    }

    /**
     * Reads only the image size through MediaUtils and counts the image as a panorama when its
     * long side is at least twice its short side. Example: 4000x2000 is exactly 2.0 and counts,
     * while 4000x2100 does not. A null size or any failure gives false.
     */
    public static boolean isPanoramaImage(Context context, String filePath) {
        boolean isPanoramaImage = false;
        try {
            RectF rectF = MediaUtils.decodeImageFileForSize(context, filePath);
            if (rectF != null) {
                float aspectRatio = 2.0f;
                if (rectF.height() / rectF.width() >= aspectRatio || rectF.width() / rectF.height() >= aspectRatio) {
                    isPanoramaImage = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isPanoramaImage;
    }

    /**
     * Only logs the device model and Android version, this app's PSS and the device's total and
     * available memory, each step guarded on its own. It changes no state.
     */
    public static void doSomethingMemoryIntensive(Context context, String filePath) {
        Log.i(TAG, "doSomethingMemoryIntensive: ---------------   " + filePath + "   ---------------");
        // Log phone model name
        try {
            String phoneModel = android.os.Build.MODEL;
            String androidVersion = android.os.Build.VERSION.RELEASE;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            Log.i(TAG, "doSomethingMemoryIntensive: model: " + phoneModel + ", android version: " + androidVersion + " (SDK  " + sdkVersion + ")");
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // Log app memory usage
        try {
            int pid = android.os.Process.myPid();
            long memory = 0L;
            // getTotalPss is in kilobytes, so dividing by 1024 gives megabytes. With one pid the
            // loop sees one entry; for example, 153600 KB logs as 150 MB.
            for (Debug.MemoryInfo mi : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(new int[]{pid})) {
                memory = mi.getTotalPss();
                memory /= 1024;
            }
            Log.i(TAG, "doSomethingMemoryIntensive: appMemoryUsage: " + memory + " MB");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Log device memory usage
        try {
            ActivityManager.MemoryInfo memoryInfo = getAvailableMemory(context);
            // totalMem and availMem are in bytes, and dividing by 1048576 gives megabytes, so
            // 4294967296 bytes logs as 4096 MB. A null memoryInfo throws here and is caught.
            long totalMem = memoryInfo.totalMem / 1048576L;
            long availMem = memoryInfo.availMem / 1048576L;
            Log.i(TAG, "doSomethingMemoryIntensive: memoryInfo.totalMem: " + totalMem + " MB");
            Log.i(TAG, "doSomethingMemoryIntensive: memoryInfo.availMem: " + availMem + " MB");
            Log.i(TAG, "doSomethingMemoryIntensive: memoryInfo.lowMemory: " + memoryInfo.lowMemory);
            Log.i(TAG, "doSomethingMemoryIntensive: isLowResolutionDevice: " + isLowResolutionDevice(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.i(TAG, "doSomethingMemoryIntensive: --------------------------------------------------------------------------------");
    }

    /**
     * Returns a filled MemoryInfo, or null if the service lookup throws. If getMemoryInfo itself
     * throws, the new, unfilled object is returned.
     */
    private static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = null;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return memoryInfo;
    }

}
