/*
 * Caches bitmaps in two tiers, keyed by a caller id and a target size. The first tier is an
 * in-memory map of weak references. The second is one FullImageCacheFile per size, stored under
 * cacheFolder in a file whose name carries the shared prefix and that size. Construction posts a
 * scan of the folder that registers existing cache files, and push writes to both tiers. getSync
 * and getAsync try memory first, then fall back to the file for that size and copy any file hit
 * back into memory; each map is guarded by locking on the map itself.
 */
package com.dranoto.vs.imagecache;

import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.LooperThread;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FullImageCache {

    private static final String TAG = FullImageCache.class.getSimpleName();
    private static final String IMAGE_CACHE_FILE_PREFIX = "com.dranoto.dsg.image.cache.file";
    private static final String IMAGE_CACHE_THREAD = "com.dranoto.dsg.image.cache.thread";
    private static final int ID_STRING_SIZE = 128;
    private static final int DEFAULT_MAX_CACHE_COUNT = 1000;
    /**
     * Values are weak references, so an entry yields a bitmap only while something else still
     * holds it; lookups therefore check for cleared or recycled bitmaps.
     */
    private Map<String, WeakReference<Bitmap>> memoryCache = new HashMap<>();
    /**
     * Keyed by cache file name, which FullImageCacheFile.getId returns, so there is at most one
     * file object per size.
     */
    private Map<String, FullImageCacheFile> imageCacheFiles = new HashMap<>();
    private String cacheFolder;
    /**
     * Passed to each FullImageCacheFile as its number of slots.
     */
    private int maxSize;

    public FullImageCache(String cacheFolder) {
        this.cacheFolder = cacheFolder;
        this.maxSize = DEFAULT_MAX_CACHE_COUNT;
        load();
    }

    public FullImageCache(String cacheFolder, int maxSize) {
        this.cacheFolder = cacheFolder;
        this.maxSize = maxSize;
        load();
    }

    private void load() {
        Log.d(TAG, "load: ");
        // The name includes this instance's hash code. The scan is posted rather than run here, so
        // push may register a file for a size before the scan reaches that same file.
        final String threadName = IMAGE_CACHE_THREAD + hashCode();
        LooperThread.post(threadName, new Runnable() {
            @Override
            public void run() {
                if (cacheFolder != null) {
                    File cacheDir = new File(cacheFolder);
                    if (cacheDir.exists()) {
                        File[] files = cacheDir.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.startsWith(IMAGE_CACHE_FILE_PREFIX);
                            }
                        });
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                FullImageCacheFile.BitmapInfo bitmapInfo = getBitmapInfoForFileName(file.getName());
                                if (bitmapInfo != null) {
                                    synchronized (imageCacheFiles) {
                                        // Skips files push has already registered, so a file
                                        // object that may still have queued writes is not
                                        // replaced.
                                        if (!imageCacheFiles.containsKey(file.getName())) {
                                            FullImageCacheFile fullImageCacheFile = new FullImageCacheFile(file.getAbsolutePath(), maxSize, bitmapInfo, new FullImageCacheFile.IdInfo());
                                            imageCacheFiles.put(fullImageCacheFile.getId(), fullImageCacheFile);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        });
        LooperThread.quit(threadName);
    }

    /**
     * For "com.dranoto.dsg.image.cache.file.512.tmp" the parts are com, dranoto, dsg, image, cache,
     * file, 512, tmp, so parts[6] gives width 512.
     */
    private FullImageCacheFile.BitmapInfo getBitmapInfoForFileName(String fileNamePrifixed) {
        // Fewer than seven dot-separated parts returns null, which tells load to skip the file; a
        // non-numeric seventh part makes Integer.valueOf throw NumberFormatException.
        String[] parts = fileNamePrifixed.split("\\.");
        FullImageCacheFile.BitmapInfo bitmapInfo = new FullImageCacheFile.BitmapInfo();
        if (parts.length > 6) {
            bitmapInfo.width = Integer.valueOf(parts[6]);
            return bitmapInfo;
        }
        return null;
    }

    public void push(String id, int size, Bitmap bitmap) {
        Log.d(TAG, "push: ");
        // Null ids, sizes of zero or less, and null or recycled bitmaps are ignored without any
        // error.
        if (id != null && size > 0 && bitmap != null && !bitmap.isRecycled()) {
            synchronized (memoryCache) {
                String cacheId = craeteId(id, size);
                memoryCache.put(cacheId, new WeakReference<>(bitmap));
            }
            synchronized (imageCacheFiles) {
                String cacheFileName = createFileName(size);
                Log.d(TAG, "push: "+cacheFileName);
                FullImageCacheFile fullImageCacheFile = imageCacheFiles.get(cacheFileName);
                // The first push for a size creates its file object with that size as the slot
                // width, so stored bitmaps are scaled to fit it.
                if (fullImageCacheFile == null) {
                    FullImageCacheFile.BitmapInfo bitmapInfo = new FullImageCacheFile.BitmapInfo();
                    bitmapInfo.width = size;
                    File cacheFile = new File(cacheFolder, cacheFileName);
                    fullImageCacheFile = new FullImageCacheFile(cacheFile.getAbsolutePath(), maxSize, bitmapInfo, new FullImageCacheFile.IdInfo());
                    imageCacheFiles.put(fullImageCacheFile.getId(), fullImageCacheFile);
                }
                // FullImageCacheFile queues the write, so the image may not be readable from the
                // file yet when push returns.
                fullImageCacheFile.push(id, bitmap);
            }
        }
    }

    private String craeteId(String id, int size) {
        // The key is the id followed by the size, e.g. photo.jpg with 256 gives photo.jpg256; only
        // the last 128 characters are kept.
        String cacheId = id + size;
        cacheId = cacheId.length() > ID_STRING_SIZE ? cacheId.substring(cacheId.length() - ID_STRING_SIZE) : cacheId;
        return cacheId;
    }

    private String createFileName(int size) {
        Log.d(TAG, "createFileName: ");
        // For size 512 this gives com.dranoto.dsg.image.cache.file.512.tmp, the same form that
        // getBitmapInfoForFileName parses back to width 512.
        String cacheFileName = IMAGE_CACHE_FILE_PREFIX + "." + size + ".tmp";
        return cacheFileName;
    }

    public boolean getAsync(String id, int size, final OnResultListener onResultListener) {
        final String cacheId = craeteId(id, size);
        synchronized (memoryCache) {
            WeakReference<Bitmap> bitmapWeakReference = memoryCache.get(cacheId);
            // On a hit the listener runs synchronously on the caller's thread before true is
            // returned.
            if (bitmapWeakReference != null && bitmapWeakReference.get() != null && !bitmapWeakReference.get().isRecycled()) {
                if (onResultListener != null) onResultListener.onResultReady(bitmapWeakReference.get());
                return true;
            }
        }
        synchronized (imageCacheFiles) {
            String cacheFileName = createFileName(size);
            FullImageCacheFile fullImageCacheFile = imageCacheFiles.get(cacheFileName);
            if (fullImageCacheFile != null) {
                // Wraps the listener so a bitmap read from the file is also put into the memory
                // tier. The result is true once the read is queued, and false when the id is not
                // indexed or the lookup throws.
                return fullImageCacheFile.getAsync(id, new OnResultListener() {
                    @Override
                    public void onResultReady(Bitmap bitmap) {
                        if (onResultListener != null) onResultListener.onResultReady(bitmap);
                        synchronized (memoryCache) {
                            memoryCache.put(cacheId, new WeakReference<>(bitmap));
                        }
                    }
                });
            } else return false;
        }
    }

    public Bitmap getSync(String id, int size) {
        String cacheId = craeteId(id, size);
        synchronized (memoryCache) {
            WeakReference<Bitmap> bitmapWeakReference = memoryCache.get(cacheId);
            if (bitmapWeakReference != null && bitmapWeakReference.get() != null && !bitmapWeakReference.get().isRecycled()) {
                return bitmapWeakReference.get();
            }
        }
        synchronized (imageCacheFiles) {
            String cacheFileName = createFileName(size);
            FullImageCacheFile fullImageCacheFile = imageCacheFiles.get(cacheFileName);
            if (fullImageCacheFile != null) {
                // getSync may return null; storing a reference to null is harmless because later
                // lookups check get() for null.
                Bitmap bitmap = fullImageCacheFile.getSync(id);
                synchronized (memoryCache) {
                    memoryCache.put(cacheId, new WeakReference<>(bitmap));
                }
                return bitmap;
            } else return null;
        }
    }

    public static String createIdForFile(String filePath) {
        File f = new File(filePath);
        // Path, byte length and last-modified time are concatenated, so a file whose size or
        // timestamp changes gets a new id and misses the cache.
        return f.getAbsolutePath() + f.length() + f.lastModified()+"-1";
    }

    /**
     * From getAsync this may run on the caller's thread for a memory hit, or on a looper used by
     * FullImageCacheFile for a file hit.
     */
    public interface OnResultListener {
        void onResultReady(Bitmap bitmap);
    }

}
