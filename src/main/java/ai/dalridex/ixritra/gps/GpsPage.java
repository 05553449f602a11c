/*
 * Wraps one collection page and yields the image file to upload for it: the replacement path if
 * set, otherwise the original path, or a filtered JPEG copy when the page names a known filter.
 * Filtered copies are cached in a Filters folder under the app's files directory, named by an MD5
 * of the source path plus the filter name, so repeat calls reuse the file. The static
 * generateFileWithEffect follows the same steps but takes the filter name and size limit as
 * arguments and catches any Throwable.
 */
package ai.dalridex.ixritra.gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class GpsPage {

    private static final String TAG = GpsPage.class.getName();

    private CollectionMediaDescriptorDatabase.Page page;

    public GpsPage(CollectionMediaDescriptorDatabase.Page page) {
        this.page = page;
    }

    public CollectionMediaDescriptorDatabase.Page getPage() {
        return page;
    }

    /**
     * A non-null replacement path wins over the original file path.
     */
    public String getFilePath(Context context) {
        if (page.getReplacePath() != null) {
            return page.getReplacePath();
        }

        return page.getFilePath();
    }

    /**
     * Falls back to the unfiltered path whenever generateFileWithEffect returns null: no filter,
     * an unknown filter name, a null MvEffects, a failed decode or a failed write.
     */
    public String getUploadFilePath(Context context, MvEffects mvEffects) {
        Log.i(TAG, "getUploadFilePath: ");
        String filePath = getFilePath(context);

        // Apply filter
        String newFilePath = generateFileWithEffect(context, filePath, mvEffects);
        if (newFilePath != null) {
            return newFilePath;
        }

        return filePath;
    }

    public String generateFileWithEffect(Context context, String assetPath, MvEffects mvEffects) {
        String filterName = page.getFilter();
        Log.i(TAG, "generateFileWithEffect: " + filterName);

        // The literal text "null" counts as no filter, the same as a real null.
        if (filterName == null || filterName.equals("null")) {
            return null;
        }

        // The mkdirs result is not checked; if the folder cannot be made, the failure shows up
        // later as a FileNotFoundException on write.
        File filterDir = new File(context.getFilesDir(), "Filters");
        filterDir.mkdirs();

        // The key depends only on the source path, not its contents, so an edited file at the same
        // path keeps returning the old filtered copy. If MD5 is unavailable the key falls back to
        // the current time, so every call then makes a new file.
        String uniqueString;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(assetPath.getBytes());
            uniqueString = Base64.encodeToString(md.digest(), 11);
        } catch (Exception e) {
            e.printStackTrace();
            uniqueString = "" + System.currentTimeMillis();
        }

        Log.i(TAG, "generateFileWithEffect: " + uniqueString);

        // Example: a path hashing to key K with filter sepia gives Filters/K_sepia.jpg; if that
        // file exists it is returned without decoding anything.
        File newFilterFile = new File(filterDir, uniqueString + "_" + filterName + ".jpg");
        Log.i(TAG, "generateFileWithEffect: " + newFilterFile);
        if (newFilterFile.exists()) {
            return newFilterFile.getAbsolutePath();
        }

        Bitmap workingBitmap = null;
        Bitmap mutableBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Bounds-only decodes read just width and height; with inSampleSize set, outWidth and
        // outHeight report the subsampled size, which the loops below compare.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(assetPath, options);

        boolean isPanoramaImage = ImageViewUtils.isPanoramaImage(context, assetPath);
        final int MAX_SIZE = isPanoramaImage ? 2048 : 1024;
        // Doubles the sample size until width fits MAX_SIZE and height fits 1024. Example: a
        // 4000x3000 photo gives 2000x1500 at 2 and 1000x750 at 4, where the loop stops; the next
        // step halves it back to 2.
        while (options.outWidth > MAX_SIZE || options.outHeight > 1024) {
            options.inSampleSize *= 2;
            BitmapFactory.decodeFile(assetPath, options);
        }
        if (options.inSampleSize > 1)
            options.inSampleSize /= 2;
        try {

            BitmapFactory.decodeFile(assetPath, options);

            // Do not surpass EOS maxxtex
            if (mvEffects != null) {
                // Keeps doubling while either side exceeds the largest surface MvEffects reports
                // it can render, so the filter pass is not given a bitmap over that limit.
                int MAX_SIZE_EOS = mvEffects.getMaxSurfaceWidthSupportedForRendering();
                while (options.outWidth > MAX_SIZE_EOS || options.outHeight > MAX_SIZE_EOS) {
                    options.inSampleSize *= 2;
                    BitmapFactory.decodeFile(assetPath, options);
                }
            }

            options.inJustDecodeBounds = false;
            // Only this decode allocates pixels; it returns null for an unreadable file, which
            // ends in a null result.
            workingBitmap = BitmapFactory.decodeFile(assetPath, options);

            if (workingBitmap != null) {
                if (mvEffects != null) {
                    // Only AUTOFIX, GRAYSCALE and SEPIA are recognised, matched case-insensitively
                    // against each type's name; any other filter leaves mutableBitmap null and the
                    // method returns null.
                    if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                        mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.AUTOFIX);
                    } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                        mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.GRAYSCALE);
                    } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                        mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.SEPIA);
                    }
                }

                // The source bitmap is freed unless the filter handed back the same object, since
                // recycling it then would destroy the result.
                if (!workingBitmap.isRecycled() && workingBitmap != mutableBitmap) {
                    workingBitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mutableBitmap != null) {
            FileOutputStream newFilterOutputStream;
            try {
                newFilterOutputStream = new FileOutputStream(newFilterFile);
                // Quality 100 keeps the filtered output as close to lossless as JPEG allows; a
                // false return deletes the partial file so the cache check does not return it
                // later.
                boolean compressed = mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newFilterOutputStream);
                newFilterOutputStream.close();
                if (!compressed) {
                    newFilterFile.delete();
                    return null;
                }
                // Bitmap.compress writes no EXIF data, so the source's orientation tag is copied
                // across to keep the copy displayed the same way.
                ExifInterface subjectExif = new ExifInterface(assetPath);
                ExifInterface resultExif = new ExifInterface(newFilterFile.getAbsolutePath());
                resultExif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        subjectExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                resultExif.saveAttributes();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                newFilterFile.delete();
                return null;
            }

            if (!mutableBitmap.isRecycled()) {
                mutableBitmap.recycle();
            }
            return newFilterFile.getAbsolutePath();
        }
        return null;
    }


    /**
     * Static variant for callers without a GpsPage: the filter name arrives as an argument and
     * MAX_SURFACE_SIZE replaces the fixed 1024 limit, doubled for panoramas, with the same cache
     * folder and naming. The whole body sits inside a Throwable catch, so even an OutOfMemoryError
     * ends in a null return.
     */
    public static String generateFileWithEffect(Context context, String assetPath, MvEffects mvEffects, String filterName, int MAX_SURFACE_SIZE) {
        try {
            Log.i(TAG, "generateFileWithEffect: " + filterName + ", filterName: " + filterName + ", maxSupportedSize: " + MAX_SURFACE_SIZE);

            if (filterName == null || filterName.equals("null")) {
                return null;
            }

            File filterDir = new File(context.getFilesDir(), "Filters");
            filterDir.mkdirs();

            String uniqueString;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(assetPath.getBytes());
                uniqueString = Base64.encodeToString(md.digest(), 11);
            } catch (Exception e) {
                e.printStackTrace();
                uniqueString = "" + System.currentTimeMillis();
            }

            Log.i(TAG, "generateFileWithEffect: " + uniqueString);

            File newFilterFile = new File(filterDir, uniqueString + "_" + filterName + ".jpg");
            Log.i(TAG, "generateFileWithEffect: " + newFilterFile);
            if (newFilterFile.exists()) {
                return newFilterFile.getAbsolutePath();
            }

            Bitmap workingBitmap = null;
            Bitmap mutableBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(assetPath, options);

            boolean isPanoramaImage = ImageViewUtils.isPanoramaImage(context, assetPath);
            final int MAX_SIZE = isPanoramaImage ? MAX_SURFACE_SIZE * 2 : MAX_SURFACE_SIZE;
            // Example with MAX_SURFACE_SIZE 1500 and an 8000x2000 panorama: the width limit is
            // 3000, so sample sizes 1 and 2 fail on width and 4 gives 2000x500, which fits.
            while (options.outWidth > MAX_SIZE || options.outHeight > MAX_SURFACE_SIZE) {
                options.inSampleSize *= 2;
                BitmapFactory.decodeFile(assetPath, options);
            }
            if (options.inSampleSize > 1)
                options.inSampleSize /= 2;
            try {

                BitmapFactory.decodeFile(assetPath, options);

                // Do not surpass EOS maxxtex
                if (mvEffects != null) {
                    int MAX_SIZE_EOS = mvEffects.getMaxSurfaceWidthSupportedForRendering();
                    while (options.outWidth > MAX_SIZE_EOS || options.outHeight > MAX_SIZE_EOS) {
                        options.inSampleSize *= 2;
                        BitmapFactory.decodeFile(assetPath, options);
                    }
                }

                options.inJustDecodeBounds = false;
                workingBitmap = BitmapFactory.decodeFile(assetPath, options);

                if (workingBitmap != null) {
                    if (mvEffects != null) {
                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            mutableBitmap = mvEffects.applyFilterForRendering(workingBitmap, MvEffects.Type.SEPIA);
                        }
                    }

                    if (!workingBitmap.isRecycled() && workingBitmap != mutableBitmap) {
                        workingBitmap.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mutableBitmap != null) {
                FileOutputStream newFilterOutputStream;
                try {
                    newFilterOutputStream = new FileOutputStream(newFilterFile);
                    boolean compressed = mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newFilterOutputStream);
                    newFilterOutputStream.close();
                    if (!compressed) {
                        newFilterFile.delete();
                        return null;
                    }
                    ExifInterface subjectExif = new ExifInterface(assetPath);
                    ExifInterface resultExif = new ExifInterface(newFilterFile.getAbsolutePath());
                    resultExif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            subjectExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                    resultExif.saveAttributes();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    newFilterFile.delete();
                    return null;
                }

                if (!mutableBitmap.isRecycled()) {
                    mutableBitmap.recycle();
                }
                return newFilterFile.getAbsolutePath();
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
