/*
 * Loads image files as reduced, orientation-corrected bitmaps and handles related media-store
 * tasks. Three getImage overloads share one static FullImageCache, which is created lazily under
 * the app's external files directory. Each looks in the cache first; on a miss it calls
 * decodeImageFile and pushes the result back. decodeImageFile reads the orientation through
 * getOrientation (media database first, then EXIF), subsamples the file with decodeFile, and
 * rotates or mirrors the result with a Matrix. Some paths pass the bitmap through an auto-correct
 * step chosen by an app manifest flag. For output videos, addToMediaStore inserts a MediaStore
 * row, and sendNewVideoBroadcast announces the returned URI.
 */
package com.dranoto.common.media.utils;

import PerfectlyClear.V8;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.dranoto.athena.AutoCorrect;
import com.dranoto.dsg.mmap.api.mediareader.MediaReader;
import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.vs.imagecache.FullImageCache;

import java.io.File;

public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * Stays null until one of the cached getImage overloads runs and creates it, so callers need
     * no setup step.
     */
    private static FullImageCache fullImageCache = null;

    public static final String FOLDER_IMAGE_CACHE = "EngineImageCache";
    public static final int MAX_CACHE_SIZE = 200;
    /**
     * Default target size for decodeFile. It is also the size key for cache entries made by the
     * overloads that take no explicit size.
     */
    public static final int BITMAP_WIDTH = 512;

    /**
     * decode file, subsampled by powers of two down to about the given size
     */
    private static Bitmap decodeFile(String filePath, int size) {
        Bitmap bmp = null;
        try {
            // A null, empty or absent path returns null. Any Throwable from decoding, including
            // OutOfMemoryError, is printed and also yields null.
            if (!isImageFileExists(filePath)) {
                return null;
            }
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, o);

            Log.d(TAG, "decodeFile: ++ " + filePath + " " + size + " " + o.outWidth + " " + o.outHeight);
            //Find the correct scale value.
            o.inSampleSize = 1;

            // Doubles the sample size until one more halving would bring either side to size or
            // below. For 4000x3000 with size 512: 1 becomes 2 (2000, 1500), 2 becomes 4 (1000,
            // 750), then 4000/8 = 500 <= 512 stops at 4. If the bounds decode failed, outWidth is
            // -1, -1/2 is 0, and the loop ends at once.
            while (true) {

                if (o.outWidth / (o.inSampleSize * 2) <= size
                        || o.outHeight / (o.inSampleSize * 2) <= size) {
                    break;
                } else {
                    o.inSampleSize *= 2;
                }
            }

            // The real decode uses the chosen power-of-two sample. outWidth and outHeight now hold
            // the sampled size, which the next log line shows.
            o.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(filePath, o);
            Log.d(TAG, "decodeFile: -- " + filePath + " " + size + " " + o.outWidth + " " + o.outHeight);
            return bmp;

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * FAST prefers the small MediaStore thumbnail. ACCURATE always uses the cached full decode.
     */
    public static Bitmap getImage(Context context, String imagePath, AnalysisMode analysisMode) {
        switch (analysisMode) {
            case FAST:
                try {
                    Bitmap thumb = getThumbnail(context, imagePath);
                    if (thumb != null) {
                        return thumb;
                    }
                    // Falls back to the cached full decode when there is no MediaStore row, no
                    // thumbnail, or the lookup throws.
                    return getImage(context, imagePath);
                } catch (Exception e) {
                    return getImage(context, imagePath);
                }
            case ACCURATE:
                return getImage(context, imagePath);
        }
        // Reached only when analysisMode matches neither case.
        return null;
    }

    private static Bitmap getThumbnail(Context context, String imagePath) {

        ContentResolver cr = context.getContentResolver();
        long id = getId(cr, imagePath);
        if (id == -1) {
            Log.d(TAG, "getThumbnail: Image [" + imagePath + "] not found");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, halving the thumbnail's memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap thumb = Thumbnails.getThumbnail(cr, id, Thumbnails.MINI_KIND, options);
        return thumb;
    }


    /**
     * Looks up the MediaStore row whose DATA column equals path exactly. It returns -1 when the
     * cursor is null or has no rows. Only the first matching row is used.
     */
    private static long getId(ContentResolver cr, String path) {
        Cursor imageCursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{Images.Media._ID},
                Images.Media.DATA + " = ?",
                new String[]{path}, null);

        long id = -1;
        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) { // if path exist
                int idCol = imageCursor.getColumnIndex(Images.Media._ID);
                id = imageCursor.getLong(idCol);
            }
            imageCursor.close();
        }
        return id;
    }
    
    public static Bitmap getImage(Context context, final String imagePath) {
        // The directory is made before the cache is built over it. The same lazy block appears in
        // each cached overload, so whichever runs first creates the cache.
        if(fullImageCache == null) {
            File fileCache = new File(context.getExternalFilesDir(null), FOLDER_IMAGE_CACHE);
            fileCache.mkdirs();
            fullImageCache = new FullImageCache(fileCache.getAbsolutePath(), MAX_CACHE_SIZE);
        }

        // The cache key is derived from the path, and the second argument to getSync and push
        // keeps entries of different sizes apart.
        String imageId = FullImageCache.createIdForFile(imagePath);
        Bitmap image = fullImageCache.getSync(imageId, BITMAP_WIDTH);
        Log.d(TAG, "getImage: " + image + " " + imagePath);

        if (image == null){
            image = decodeImageFile(context, imagePath);
            if (image != null) {
                fullImageCache.push(imageId, BITMAP_WIDTH, image);
            }
        }
        return image;
    }

    /**
     * inSampleSize is not a sample factor here. It is passed to decodeImageFile as the target size
     * for decodeFile, and it is also the cache's size key.
     */
    public static Bitmap getImage(Context context, final String imagePath, final int inSampleSize) {
        if(fullImageCache == null) {
            File fileCache = new File(context.getExternalFilesDir(null), FOLDER_IMAGE_CACHE);
            fileCache.mkdirs();
            fullImageCache = new FullImageCache(fileCache.getAbsolutePath(), MAX_CACHE_SIZE);
        }

        String imageId = FullImageCache.createIdForFile(imagePath);
        Bitmap image = fullImageCache.getSync(imageId, inSampleSize);
        Log.d(TAG, "getImage: " + image + " " + imagePath);

        if (image == null){
            image = decodeImageFile(context, imagePath, inSampleSize);
            if (image != null) {
                fullImageCache.push(imageId, inSampleSize, image);
            }
        }
        return image;
    }

    public static Bitmap getImage(Context context, final String imagePath, boolean enableAutoCorrect) {
        boolean useAthentech;
        // Reads the boolean manifest meta-data flag to choose the correction engine. A missing
        // meta-data bundle, a missing key or any lookup error all mean false.
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                useAthentech = app.metaData.getBoolean("athentech.autocorrect.enable", false);
            } else {
                useAthentech = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            useAthentech = false;
        }


        if(fullImageCache == null) {
            File fileCache = new File(context.getExternalFilesDir(null), FOLDER_IMAGE_CACHE);
            fileCache.mkdirs();
            fullImageCache = new FullImageCache(fileCache.getAbsolutePath(), MAX_CACHE_SIZE);
        }

        String imageId = FullImageCache.createIdForFile(imagePath);
        Bitmap image = fullImageCache.getSync(imageId, BITMAP_WIDTH);
        Log.d(TAG, "getImage: " + image + " " + imagePath);

        // The cache holds only the uncorrected bitmap, so auto-correction is run again on every
        // call that asks for it.
        if (image == null){
            image = decodeImageFile(context, imagePath);
            if (image != null) {
                fullImageCache.push(imageId, BITMAP_WIDTH, image);
            }
        }

        Log.i(TAG, "getImage: bitmap: " + image + ", enableAutoCorrect: " + enableAutoCorrect);
        // Skips correction when it is off or when decoding produced nothing.
        if(!enableAutoCorrect || image == null) {
            return image;
        }

        Bitmap autoCorrectedImage;
        long autoCorrectTakenTime = System.currentTimeMillis();

        if (useAthentech){
            autoCorrectedImage = V8.AthentechAutoCorrect(context, image, false);
        }else{
            autoCorrectedImage = AutoCorrect.process(image, AutoCorrect.Method.Default, true, true);
        }

        // A null result from either engine is treated as "no correction needed", and the
        // uncorrected bitmap is returned.
        if (autoCorrectedImage != null) {
            Log.i(TAG, "getImage: taken time for AutoCorrect: " + (System.currentTimeMillis() - autoCorrectTakenTime) + "ms");
            return autoCorrectedImage;
        }

        Log.i(TAG, "getImage: AutoCorrect not needed");
        return image;
    }

    /**
     * Bypasses the cache and decodes from disk on every call. inSampleSize is used as the target
     * size for decodeFile.
     */
    public static Bitmap getImageForRendering(Context context, final String imagePath,
                                                boolean enableAutoCorrect, int inSampleSize) {
        boolean useAthentech;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                useAthentech = app.metaData.getBoolean("athentech.autocorrect.enable", false);
            } else {
                useAthentech = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            useAthentech = false;
        }

        Log.i(TAG, "getImageForRendering: filePath: " + imagePath + ", enableAutoCorrect: " +
                enableAutoCorrect + ", targetWidth: " + inSampleSize);

        if (enableAutoCorrect){
            Bitmap autoCorrectedImage = null;
            // The timer starts before decoding, so the logged AutoCorrect time includes the
            // decode.
            long autoCorrectTakenTime = System.currentTimeMillis();
            Bitmap image = decodeImageFile(context, imagePath, inSampleSize);
            if (image != null){
                if (useAthentech){
                    autoCorrectedImage = V8.AthentechAutoCorrect(context, image, false);
                }else{
                    autoCorrectedImage = AutoCorrect.process(image, AutoCorrect.Method.Default, true, true);
                }
                if (autoCorrectedImage != null) {
                    Log.i(TAG, "getImageForRendering: taken time for AutoCorrect: " +
                            (System.currentTimeMillis() - autoCorrectTakenTime) + "ms");
                    return autoCorrectedImage;
                }
            }
            return image;
        } else {
            return decodeImageFile(context, imagePath, inSampleSize);
        }
    }

    /**
     * decode file & handle image's rotation
     */
    public static Bitmap decodeImageFile(Context context, String path) {
        return decodeImageFile(context, path, BITMAP_WIDTH);
    }

    /**
     * decode file & handle image's rotation
     */
    public static Bitmap decodeImageFile(Context context, String path, int BITMAP_WIDTH) {
        // If the orientation lookup throws, the image is treated as upright.
        int orient = ExifInterface.ORIENTATION_NORMAL;
        try {
            orient = getOrientation(context, path);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        Bitmap bmp = decodeFile(path, BITMAP_WIDTH);
        if (bmp == null) {
            return null;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int neww = Math.max(w, h);
        int newh = Math.max(w, h);
        // Both values are always 1, since each is a number divided by itself over a decoded
        // bitmap's positive size. The postScale calls therefore only mirror (-1) or leave an axis
        // unchanged.
        float ww = (float) neww / neww;
        float wh = (float) newh / newh;
        Matrix m = new Matrix();
        // Rotations pivot on the bitmap centre. An orientation value matching no case leaves the
        // matrix as identity.
        switch (orient) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED: {
                m.postScale(ww, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                m.setScale(ww * -1, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                m.setRotate(180, w / 2, h / 2);
                m.postScale(ww, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                m.setRotate(180, w / 2, h / 2);
                m.postScale(ww * -1, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                m.setRotate(90, w / 2, h / 2);
                m.postScale(ww * -1, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                m.setRotate(90, w / 2, h / 2);
                m.postScale(ww, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                m.setRotate(-90, w / 2, h / 2);
                m.postScale(ww * -1, wh, w / 2, h / 2);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                m.setRotate(-90, w / 2, h / 2);
                m.postScale(ww, wh, w / 2, h / 2);
                break;
            }
        }
        // createBitmap places the transformed bounds at the new origin, so a ROTATE_90 image of
        // 1000x750 comes out 750x1000. Passing true enables filtering during the transform.
        Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
        Log.d(TAG, "decodeImageFile: " + tmp.getWidth() + " " + tmp.getHeight() + " " + bmp.getWidth() + " " + bmp.getHeight() + " " + orient + " " + tmp + " " + bmp);
        // createBitmap can return the source itself when the matrix changes nothing. The source is
        // recycled only when a separate bitmap was produced.
        if (!bmp.isRecycled() && bmp != tmp) {
            bmp.recycle();
        }
        return tmp;
    }

    /**
     * A value stored in the media database wins. Otherwise the EXIF orientation tag is read,
     * defaulting to ORIENTATION_NORMAL. A null path, or any failure, also gives
     * ORIENTATION_NORMAL.
     */
    public static int getOrientation(Context context, String filePath) {
        long targetTime = System.currentTimeMillis();
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            Log.i(TAG, "getOrientation: filePath: " + filePath);
            if (filePath != null) {
                try {
                    // Database failures are caught here so that the EXIF fallback below still
                    // runs.
                    MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, filePath);
                    if (media != null) {
                        if (media.getOrientation() != null) {
                            Log.i(TAG, "getOrientation: media.getOrientation(): " + media.getOrientation() + ", timeTaken: " + (System.currentTimeMillis() - targetTime));
                            return media.getOrientation();
                        } else {
                            Log.i(TAG, "getOrientation: >> ExifInterface media.getOrientation is null!" );
                        }
                    } else {
                        Log.i(TAG, "getOrientation: >> ExifInterface media is null!" );
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final ExifInterface exifInterface = new ExifInterface(filePath);
                rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        Log.i(TAG, "getOrientation: timeTaken: " + (System.currentTimeMillis() - targetTime));
        return rotation;
    }

    public static Uri addToMediaStore(Context context, String videoFilename) {
        long dateTaken = System.currentTimeMillis();
        File videoFile = new File(videoFilename);
        StreamInfo streamInfo = new StreamInfo();
        new MediaReader().getStreamInfo(videoFilename, streamInfo);
        // Strips the last extension, so "clip.v2.mp4" gives the title "clip.v2". The name must
        // contain a dot; otherwise lastIndexOf returns -1 and substring throws.
        String title = videoFile.getName().substring(0, videoFile.getName().lastIndexOf("."));
        // The initial capacity matches the eleven values put below.
        ContentValues values = new ContentValues(11);
        values.put(Video.Media.TITLE, title);
        values.put(Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(Video.Media.DATE_TAKEN, dateTaken);
        // MediaStore keeps DATE_TAKEN in milliseconds but DATE_MODIFIED in seconds, hence the
        // division by 1000.
        values.put(Video.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(Video.Media.MIME_TYPE, "video/mp4");
        values.put(Video.Media.DATA, videoFilename);
        // Width, height and duration come from streamInfo after getStreamInfo has been given the
        // file.
        values.put(Video.Media.WIDTH, streamInfo.videoFrameWidth);
        values.put(Video.Media.HEIGHT, streamInfo.videoFrameHeight);
        values.put(Video.Media.RESOLUTION, streamInfo.videoFrameWidth + "x" + streamInfo.videoFrameHeight);
        values.put(Video.Media.DURATION, streamInfo.videoDuration);
        values.put(Video.Media.SIZE, videoFile.length());
        Log.i(TAG, "::addToMediaStore values = " + values);
        // ContentResolver.insert can return null. The caller passes this URI on to
        // sendNewVideoBroadcast.
        Uri uri = context.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, values);
        Log.i(TAG, "::addToMediaStore uri = " + uri);
        return uri;
    }

    static String EXTRA_SAVED_FROM = "com.dranoto.extra.SAVED_FROM";

    public static void sendNewVideoBroadcast(Context context, Uri uri) {
        Intent intent = new Intent();
        // This is the value of the platform's Camera.ACTION_NEW_VIDEO. The extra tells receivers
        // which package saved the video.
        intent.setAction("android.hardware.action.NEW_VIDEO");
        intent.setDataAndType(uri, "video/mp4");
        intent.putExtra(EXTRA_SAVED_FROM, context.getPackageName());
        Log.i(TAG, "::BoardcastNewVideo: intent -> " + intent);
        Log.i(TAG, "::BoardcastNewVideo: intent.extras -> " + intent.getExtras());
        context.sendBroadcast(intent);
    }

    /**
     * Despite the name, this checks only that the path exists, so a directory also returns true. A
     * null or empty path returns false.
     */
    public static boolean isImageFileExists(String filePath) {
        try{
            if(filePath != null && !filePath.isEmpty()) {
                File f = new File(filePath);
                Log.i(TAG, "isImageFileExists: filePath: " + filePath + ", file.exists(): " + f.exists());
                return f.exists();
            }else {
                Log.i(TAG, "isImageFileExists: filePath is null or empty!");
            }
        }catch(Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isImageFileExists: something wrong, return false!" );
        return false;
    }

    /**
     * Returns the displayed size as a RectF from the origin. A missing file or any failure gives
     * an all-zero rectangle.
     */
    public static RectF decodeImageFileForSize(Context context, String filePath) {
        try {
            if(!isImageFileExists(filePath)) {
                return new RectF(0, 0, 0, 0);
            }
            int rotation = ExifInterface.ORIENTATION_NORMAL;
            int w = 0;
            int h = 0;
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, filePath);
            // Uses database dimensions only when both are present and positive. Otherwise it reads
            // them with a bounds-only decode.
            if (media == null || media.getWidth() == null || media.getHeight() == null || media.getWidth() <= 0 || media.getHeight() <= 0) {
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, o);

                w = o.outWidth;
                h = o.outHeight;
                Log.i(TAG, "decodeImageFileForSize: filePath: " + filePath + ", options.outWidth: " + o.outWidth + ", options.outHeight: " + o.outHeight);
            } else {
                w = (int)(media.getWidth());
                h = (int)(media.getHeight());
                Log.i(TAG, "decodeImageFileForSize: filePath: " + filePath + ", media.getWidth(): " + media.getWidth() + ", media.getHeight(): " + media.getHeight());
            }
            try {
                rotation = getOrientation(context, filePath);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            final RectF retVal;
            // Only ROTATE_90 and ROTATE_270 swap the sides, so 4000x3000 with ROTATE_90 yields
            // RectF(0, 0, 3000, 4000).
            switch (rotation)
            {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    retVal = new RectF(0, 0, w, h);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    retVal = new RectF(0, 0, h, w);
                    break;
                // An orientation value outside the listed constants, such as one stored in the
                // database, yields a zero-size rectangle.
                default:
                    retVal = new RectF(0, 0, 0, 0);
            }
            return retVal;

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new RectF(0, 0, 0, 0);
    }

    public static String getDateTaken(String filePath) {
        String dateTaken = null;
        try {
            final ExifInterface exifInterface = new ExifInterface(filePath);
            // Returns the raw EXIF DateTime text as stored. The result is null when the tag is
            // absent or the file cannot be read, including a null path.
            dateTaken = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return dateTaken;
    }

}
