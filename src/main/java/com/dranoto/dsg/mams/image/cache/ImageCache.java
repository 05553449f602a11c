/*
 * Caches bitmaps at two levels: a map of weak references keyed by id plus size, and one
 * ImageCacheFile per bitmap size stored under cacheFolder. push writes to both levels, while
 * getAsync and getSync check memory first, then fall back to the file for the requested size and
 * put what they get back into memory. Construction scans the folder on a LooperThread to register
 * cache files already on disk. Whenever both locks are held, imageCacheFiles is taken before
 * memoryCache.
 */
package com.dranoto.dsg.mams.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.LooperThread;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    private static final String IMAGE_CACHE_FILE_PREFIX = "com.dranoto.dsg.image.cache.file";
    private static final String IMAGE_CACHE_THREAD = "com.dranoto.dsg.image.cache.thread";
    /**
     * Default entry limit handed to each ImageCacheFile when the constructor gets no maxSize.
     */
    private static final int DEFAULT_MAX_CACHE_COUNT = 1000;
    /**
     * Longest id kept by craeteId; longer ids keep their last 128 characters.
     */
    private static final int ID_STRING_SIZE = 128;
    private int maxSize;

    private Map<String, ImageCacheFile> imageCacheFiles = new HashMap<>();
    /**
     * Weak references do not keep bitmaps alive, so a hit also needs the referent still present
     * and not recycled.
     */
    private Map<String, WeakReference<Bitmap>> memoryCache = new HashMap<>();
    private String cacheFolder;

    public interface OnResultListener {

        void onResultReady(Bitmap bitmap);
    }

    public ImageCache(String folder) {
        this.cacheFolder = folder;
        this.maxSize = DEFAULT_MAX_CACHE_COUNT;
        load();
    }

    /**
     * maxSize is passed unchanged to every ImageCacheFile this cache creates.
     */
    public ImageCache(String folder, int maxSize) {
        this.cacheFolder = folder;
        this.maxSize = maxSize;
        load();
    }

    private void load() {
        // Adding hashCode gives each instance its own thread name.
        String threadId = IMAGE_CACHE_THREAD + hashCode();
        LooperThread.post(threadId, new Runnable() {
            @Override
            public void run() {
                if (cacheFolder != null) {
                    File folder = new File(cacheFolder);
                    if (folder.exists()) {
                        // Only files whose names start with the cache prefix are considered, and
                        // their size is read back from the name.
                        File[] cacheFiles = folder.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith(IMAGE_CACHE_FILE_PREFIX);
                            }
                        });

                        if (cacheFiles != null && cacheFiles.length > 0) {
                            for (File cacheFile : cacheFiles) {
                                ImageCacheFile.BitmapInfo bitmapInfo = getBitmapInfoForFileName(cacheFile.getName());

                                if (bitmapInfo != null) {
                                        synchronized (imageCacheFiles) {
                                            if (!imageCacheFiles.containsKey(cacheFile.getName())) {
                                                ImageCacheFile imageCacheFile = new ImageCacheFile(cacheFile.getAbsolutePath(),
                                                        maxSize, bitmapInfo,
                                                        new ImageCacheFile.IdInfo());
                                                imageCacheFiles.put(imageCacheFile.getId(), imageCacheFile);
                                            }
                                        }
                                }
                            }
                        }
                    }
                }
            }
        });


        LooperThread.quit(threadId);
    }

    private ImageCacheFile.BitmapInfo getBitmapInfoForFileName(String fileName) {
        // For example, "com.dranoto.dsg.image.cache.file.320.240.tmp" splits into nine parts: part 6
        // is the width 320 and part 7 is the height 240.
        String[] fileNameSplit = fileName.split("\\.");
        ImageCacheFile.BitmapInfo bitmapInfo = new ImageCacheFile.BitmapInfo();
        if (fileNameSplit.length > 6) {
            // Integer.valueOf throws NumberFormatException if these parts are not numbers.
            bitmapInfo.width = Integer.valueOf(fileNameSplit[6]);
            bitmapInfo.height = Integer.valueOf(fileNameSplit[7]);
        } else {
            return null;
        }

        return bitmapInfo;
    }

    public void push(String id, int bitmapWidth, int bitmapHeight, Bitmap bitmap) {
        // Invalid input is ignored silently rather than reported.
        if (id == null || bitmapWidth <= 0 || bitmapHeight <= 0 || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        synchronized (memoryCache) {
            // Memory keys include the size, so one id at two sizes gives two entries.
            String cacheId = craeteId(id, bitmapWidth, bitmapHeight);
            memoryCache.put(cacheId, new WeakReference<Bitmap>(bitmap));
        }

        synchronized (imageCacheFiles) {
            // Cache files are per size: all 320x240 bitmaps go to
            // com.dranoto.dsg.image.cache.file.320.240.tmp in cacheFolder, made on the first push
            // of that size.
            String cacheFileName = createFileName(bitmapWidth, bitmapHeight);
            ImageCacheFile cacheFile = imageCacheFiles.get(cacheFileName);
            if (cacheFile == null) {
                ImageCacheFile.BitmapInfo bitmapInfo = new ImageCacheFile.BitmapInfo();
                bitmapInfo.width = bitmapWidth;
                bitmapInfo.height = bitmapHeight;
                File file = new File(cacheFolder, cacheFileName);
                cacheFile = new ImageCacheFile(file.getAbsolutePath(), maxSize, bitmapInfo, new ImageCacheFile.IdInfo());
                imageCacheFiles.put(cacheFile.getId(), cacheFile);
            }

            // The file level gets the plain id, since the size is already fixed by which file is
            // chosen.
            cacheFile.push(id, bitmap);
        }
    }

    private String craeteId(String id, int bitmapWidth, int bitmapHeight) {
        // Id "a", width 320 and height 240 give "a_320x240".
        String cacheId = id + "_" + bitmapWidth + "x" + bitmapHeight;
        if (cacheId.length() > ID_STRING_SIZE) {
            // Cutting from the front keeps the size suffix, so ids that differ only in size stay
            // distinct.
            cacheId = cacheId.substring(cacheId.length() - ID_STRING_SIZE);
        }
        return cacheId;
    }

    private String createFileName(int bitmapWidth, int bitmapHeight) {
        return IMAGE_CACHE_FILE_PREFIX + "." + bitmapWidth + "." + bitmapHeight + ".tmp";
    }

    public boolean getAsync(String id, int bitmapWidth, int bitmapHeight, final OnResultListener onResultListener) {
        final String cacheId = craeteId(id, bitmapWidth, bitmapHeight);
        synchronized (memoryCache) {
            WeakReference<Bitmap> weakCache = memoryCache.get(cacheId);
            // A memory hit calls the listener on the calling thread and returns true at once.
            if (weakCache != null && weakCache.get() != null && !weakCache.get().isRecycled()) {
                if (onResultListener != null) {
                    onResultListener.onResultReady(weakCache.get());
                }
                return true;
            }
        }

        synchronized (imageCacheFiles) {
            String cacheFileName = createFileName(bitmapWidth, bitmapHeight);
            ImageCacheFile cacheFile = imageCacheFiles.get(cacheFileName);
            if (cacheFile != null) {
                // The wrapper forwards the result and then puts it back into the memory cache
                // under the size-qualified id.
                boolean result = cacheFile.getAsync(id, new OnResultListener() {
                    @Override
                    public void onResultReady(Bitmap bitmap) {
                        if (onResultListener != null) {
                            onResultListener.onResultReady(bitmap);
                        }

                        synchronized (memoryCache) {
                            memoryCache.put(cacheId, new WeakReference<>(bitmap));
                        }
                    }
                });

                return result;
            }
        }

        // Reached only when no cache file exists for this size, so the listener is not called.
        return false;
    }

    public Bitmap getSync(String id, int bitmapWidth, int bitmapHeight) {
        final String cacheId = craeteId(id, bitmapWidth, bitmapHeight);

        synchronized (memoryCache) {
            WeakReference<Bitmap> weakCache = memoryCache.get(cacheId);
            if (weakCache != null && weakCache.get() != null && !weakCache.get().isRecycled()) {
                return weakCache.get();
            }
        }

        synchronized (imageCacheFiles) {
            Bitmap bitmap;
            String cacheFileName = createFileName(bitmapWidth, bitmapHeight);
            ImageCacheFile cacheFile = imageCacheFiles.get(cacheFileName);
            if (cacheFile != null) {
                bitmap = cacheFile.getSync(id);
                synchronized (memoryCache) {
                    memoryCache.put(cacheId, new WeakReference<>(bitmap));
                }
                return bitmap;
            }
        }

        return null;
    }

    public static String createIdForFile(String absolutePath) {
        File file = new File(absolutePath);
        // Path, byte length and last-modified time are joined, so rewriting or resizing the file
        // yields a new id.
        String fileHash = file.getAbsolutePath() + file.length() + file.lastModified() + "-1";
        return fileHash;
    }

    /**
     * Returns a power of two that keeps halving the image while the halved area is still at least
     * reqWidth * reqHeight * offsetRatio.
     */
    public static int getInSampleSize(String path, int reqWidth, int reqHeight, float offsetRatio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Calculate inSampleSize
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        Log.i(TAG, "getInSampleSize:: options.Width: " + options.outWidth + " options.Height: " + options.outHeight);
        // Example: a 4000x3000 image with request 1000x750 and ratio 1.0 targets 750,000;
        // 2000*1500 passes so the size becomes 2, 1000*750 passes so it becomes 4, and 500*375 =
        // 187,500 fails, so 4 is returned. Integer division rounds each side down first.
        while ((options.outWidth / (options.inSampleSize*2)) * (options.outHeight / (options.inSampleSize*2)) >= reqWidth * reqHeight * offsetRatio) {
            options.inSampleSize *= 2;
            Log.i(TAG, "getInSampleSize:: options.inSampleSize: " + options.inSampleSize);
        }
        return options.inSampleSize;
    }
}
