/*
 * Stores bitmaps of one width in a single memory-mapped file used as a ring of maxSize slots, and
 * keeps an in-memory map from stored id to slot number. Each slot holds idBytesSize bytes of
 * zero-padded id, a 4-byte width and a 4-byte height, then room for a width-by-width image in the
 * configured pixel format. The constructor queues a scan that rebuilds the index from the file.
 * push scales and converts a bitmap on a looper and writes it over the next slot; getSync reads on
 * the caller's thread and getAsync on a looper, all while holding the lock on indexMap.
 */
package com.dranoto.vs.imagecache;

import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.dsg.mmap.api.boom.image.LooperThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class FullImageCacheFile {

    private static final String TAG = FullImageCacheFile.class.getCanonicalName();

    private static final String IMAGE_CACHE_FILE_THREAD = "com.dranoto.dsg.image.cache.file.thread";
    private static final String IMAGE_CACHE_FILE_READ_THREAD = "com.dranoto.dsg.image.cache.file.read.thread";
    private static final String IMAGE_CACHE_ON_RESULT = "com.dranoto.dsg.image.cache.on.result";

    /**
     * Maps prefixed id to slot number; each slot has at most one id, because push removes the old
     * entry for the slot it overwrites.
     */
    private Map<String, Integer> indexMap = new HashMap<>();
    private String cacheFile;
    private int maxSize;
    /**
     * The next slot push writes to, wrapping from maxSize - 1 back to 0.
     */
    private int lastWriteIndex;
    private IdInfo idInfo;
    private RandomAccessFile randomAccessFileReadWrite;
    private RandomAccessFile randomAccessFileReadOnly;
    /**
     * Gives the slot width and pixel format, from which both the write path and the read path
     * compute slot sizes.
     */
    private BitmapInfo bitmapInfo;

    public FullImageCacheFile(String cacheFile, int maxSize, BitmapInfo bitmapInfo, IdInfo idInfo) {
        this.cacheFile = cacheFile;
        this.maxSize = maxSize;
        this.bitmapInfo = bitmapInfo;
        this.idInfo = idInfo;
        load();
    }

    public RandomAccessFile getRandomAccessFileReadWrite() throws FileNotFoundException {
        // Opens a new read-write handle on every call; the scan and the write close it in their
        // finally blocks.
        randomAccessFileReadWrite = new RandomAccessFile(cacheFile, "rw");
        return randomAccessFileReadWrite;
    }

    public void cloaseRandomAccessFileReadWrite() {
        if (randomAccessFileReadWrite != null) {
            try {
                randomAccessFileReadWrite.close();
                randomAccessFileReadWrite = null;
            } catch (IOException e) {
                randomAccessFileReadWrite = null;
            }
        }
    }

    public RandomAccessFile getRandomAccessFileReadOnly() throws FileNotFoundException {
        // The read-only handle is reused until closed, and each read closes it afterwards.
        if (randomAccessFileReadOnly == null) {
            randomAccessFileReadOnly = new RandomAccessFile(cacheFile, "r");
        }
        return randomAccessFileReadOnly;
    }

    public void cloaseRandomAccessFileReadOnly() {
        if (randomAccessFileReadOnly != null) {
            try {
                randomAccessFileReadOnly.close();
                randomAccessFileReadOnly = null;
            } catch (IOException e) {
                randomAccessFileReadOnly = null;
            }
        }
    }

    private void load() {
        try {
            // push builds the same thread name from this object's hash code, so the scan and the
            // writes share a name.
            final String threadName = IMAGE_CACHE_FILE_THREAD + hashCode();
            LooperThread.removeQuit(threadName);
            LooperThread.post(threadName, new Runnable() {
                @Override
                public void run() {
                    try {
                        loadCache();
                        LooperThread.quit(threadName);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadCache() {
        // Holds the index lock for the whole scan, so writes and reads wait until the index is
        // rebuilt.
        synchronized (indexMap) {
            try {
                File cache = new File(cacheFile);
                if (cache.exists()) {
                    RandomAccessFile randomAccessFile = getRandomAccessFileReadWrite();
                    // Reads slots in order from 0 and stops at the first one without the id
                    // prefix, because push fills slots in order from 0 until it wraps.
                    for (int i = 0; i < maxSize; i++) {
                        try {
                            // Maps only the id field of slot i; a READ_WRITE mapping that reaches
                            // past the end of the file extends the file.
                            MappedByteBuffer mappedByteBufferId = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE,
                                    i * calculateSizeIdWidthHeightBitmap(), idInfo.idBytesSize);
                            byte[] bytesId = new byte[idInfo.idBytesSize];
                            mappedByteBufferId.get(bytesId);
                            // trim strips the zero padding that push writes after the id, since it
                            // removes characters up to and including the space.
                            String cacheString = new String(bytesId).trim();
                            if (cacheString.startsWith(idInfo.idPrefix)) {
                                indexMap.put(cacheString, i);
                                // Ends one past the last valid slot: with maxSize 1000 and slots 0
                                // to 41 valid this gives 42, and if all 1000 are valid it wraps to
                                // 0.
                                lastWriteIndex = (i + 1) % maxSize;
                            } else break;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Closes the handle opened above whether or not the scan completed.
                cloaseRandomAccessFileReadWrite();
            }
        }
    }

    public String getId() {
        // The file name, which FullImageCache uses as its map key.
        return new File(cacheFile).getName();
    }

    public void push(final String imageLocation, final Bitmap bitmap) {
        try {
            Log.d(TAG, "push: ");
            final String threadName = IMAGE_CACHE_FILE_THREAD + hashCode();
            LooperThread.removeQuit(threadName);
            LooperThread.post(threadName, new Runnable() {
                @Override
                public void run() {
                    // Early returns call quit with the thread name, as the end of the task does.
                    if (bitmap == null) {
                        LooperThread.quit(threadName);
                        return;
                    }
                    if (bitmap.isRecycled()) {
                        LooperThread.quit(threadName);
                        return;
                    }
                    Bitmap bitmapSave = bitmap;
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // Scales so the longer side equals the slot width and keeps the aspect ratio
                    // with integer division: 1024x768 into width 512 gives 512x384. If scaling
                    // throws, the unscaled bitmap carries on.
                    if (Math.max(bitmapWidth, bitmapHeight) != bitmapInfo.width) {
                        try {
                            if (bitmapWidth >= bitmapHeight) {
                                bitmapSave = Bitmap.createScaledBitmap(bitmap, bitmapInfo.width, bitmapInfo.width * bitmapHeight / bitmapWidth, true);
                            } else {
                                bitmapSave = Bitmap.createScaledBitmap(bitmap, bitmapInfo.width * bitmapWidth / bitmapHeight, bitmapInfo.width, true);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // Converts to the slot's pixel format so the stored bytes match the config
                    // that reads decode with; if copy returns null the push is dropped.
                    if (bitmapSave.getConfig() != bitmapInfo.config) {
                        bitmapSave = bitmapSave.copy(bitmapInfo.config, false);
                        if (bitmapSave == null) {
                            LooperThread.quit(threadName);
                            return;
                        }
                    }
                    synchronized (indexMap) {
                        try {
                            // An int index times a long slot size is long arithmetic. For width
                            // 512 in ARGB_8888 a slot is 256 + 8 + 512*512*4 = 1,048,840 bytes, so
                            // slot 3 starts at 3,146,520.
                            long offSet = lastWriteIndex * calculateSizeIdWidthHeightBitmap();
                            long sizeIdWidthHeightBitmap = calculateSizeIdWidthHeightBitmap();
                            RandomAccessFile randomAccessFile = getRandomAccessFileReadWrite();
                            MappedByteBuffer mappedByteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE,
                                    offSet, sizeIdWidthHeightBitmap);
                            mappedByteBuffer.position(0);
                            String cacheId = createId(imageLocation);
                            // A zero-filled field of fixed length; the id's bytes are copied in
                            // and cut off if they are longer, so every slot's id field is the same
                            // size.
                            byte[] cacheIdAllocated = new byte[idInfo.idBytesSize];
                            byte[] cacheIdBytes = cacheId.getBytes();
                            System.arraycopy(cacheIdBytes, 0, cacheIdAllocated, 0, Math.min(cacheIdBytes.length, idInfo.idBytesSize));
                            mappedByteBuffer.put(cacheIdAllocated);
                            mappedByteBuffer.position(idInfo.idBytesSize);
                            mappedByteBuffer.putInt(bitmapSave.getWidth());
                            mappedByteBuffer.putInt(bitmapSave.getHeight());
                            // Pixels start after the 8 bytes of width and height. The region is
                            // sized for a square of the slot width, so any image scaled to that
                            // longest side fits.
                            mappedByteBuffer.position(idInfo.idBytesSize + 8);
                            bitmapSave.copyPixelsToBuffer(mappedByteBuffer);
                            // Drops the index entry of whichever id held this slot before, so the
                            // overwritten image cannot be read under its old id.
                            indexMap.values().remove(lastWriteIndex);
                            indexMap.put(cacheId, lastWriteIndex);
                            // Advancing and wrapping makes the file a ring: with maxSize 1000, the
                            // 1001st push overwrites slot 0.
                            lastWriteIndex++;
                            if (lastWriteIndex >= maxSize) lastWriteIndex = 0;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            cloaseRandomAccessFileReadWrite();
                        }
                    }
                    LooperThread.quit(threadName);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is looked up on the caller's thread and again when the read runs. The read runs on a separate looper and the
     * listener on a third one. Returns true once the read is queued, even if the read later fails
     * and the listener is never called.
     */
    public boolean getAsync(String id, final FullImageCache.OnResultListener onResultListener) {
        try {
            synchronized (indexMap) {
                final String cacheId = createId(id);
                final Integer index = indexMap.get(cacheId);
                if (index != null) {
                    final String threadName = IMAGE_CACHE_FILE_READ_THREAD + hashCode();
                    LooperThread.removeQuit(threadName);
                    LooperThread.post(threadName, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (indexMap) {
                                // Looks the id up again under the lock, because a push may have
                                // moved the id to another slot or overwritten its slot after the
                                // caller's lookup.
                                final Integer current = indexMap.get(cacheId);
                                if (current == null) {
                                    LooperThread.quit(threadName);
                                    return;
                                }
                                // hashCode here is the anonymous Runnable's own, so each read
                                // posts its result under a name of its own.
                                final String quitId = IMAGE_CACHE_ON_RESULT + hashCode();
                                try {
                                    // The mapping starts just after the id field and spans width,
                                    // height and pixels, so position 0 holds the width.
                                    long startPosition = current * calculateSizeIdWidthHeightBitmap() + idInfo.idBytesSize;
                                    long endPosition = calculateSizeWidthHeightBitmap();
                                    RandomAccessFile randomAccessFile = getRandomAccessFileReadOnly();
                                    MappedByteBuffer mappedByteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY,
                                            startPosition, endPosition);
                                    mappedByteBuffer.position(0);
                                    int bufferWdith = mappedByteBuffer.getInt();
                                    int bufferHeight = mappedByteBuffer.getInt();
                                    // Decodes with the stored width and height;
                                    // copyPixelsFromBuffer continues from position 8, after the
                                    // two getInt calls.
                                    final Bitmap bitmap = Bitmap.createBitmap(bufferWdith, bufferHeight, bitmapInfo.config);
                                    bitmap.copyPixelsFromBuffer(mappedByteBuffer);
                                    if (onResultListener != null) {
                                        LooperThread.post(quitId, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (onResultListener != null) onResultListener.onResultReady(bitmap);
                                            }
                                        });
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                } finally {
                                    cloaseRandomAccessFileReadOnly();
                                    LooperThread.quit(quitId);
                                }
                            }
                            LooperThread.quit(threadName);
                        }
                    });
                    return true;
                } else return false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the slot on the caller's thread while holding the indexMap lock, so it waits for any
     * scan or write in progress; any failure returns null.
     */
    public Bitmap getSync(String id) {
        try {
            synchronized (indexMap) {
                String cacheId = createId(id);
                Integer index = indexMap.get(cacheId);
                if (index != null) {
                    Bitmap bitmap;
                    try {
                        long startPosition = index * calculateSizeIdWidthHeightBitmap() + idInfo.idBytesSize;
                        long endPosition = calculateSizeWidthHeightBitmap();
                        RandomAccessFile randomAccessFile = getRandomAccessFileReadOnly();
                        MappedByteBuffer mappedByteBuffer = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY,
                                startPosition, endPosition);
                        mappedByteBuffer.position(0);
                        int bufferWdith = mappedByteBuffer.getInt();
                        int bufferHeight = mappedByteBuffer.getInt();
                        bitmap = Bitmap.createBitmap(bufferWdith, bufferHeight, bitmapInfo.config);
                        bitmap.copyPixelsFromBuffer(mappedByteBuffer);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return null;
                    } finally {
                        cloaseRandomAccessFileReadOnly();
                    }
                    return bitmap;
                } else return null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private String createId(String id) {
        try {
            // With the defaults, 256 / 2 - 9 = 119, so the last 119 characters of the id are kept
            // and prefix plus id is at most 128 characters, leaving 2 bytes per character in the
            // 256-byte field.
            int maxId = idInfo.idBytesSize / 2 - idInfo.idPrefix.length();
            id = id.length() > maxId ? id.substring(id.length() - maxId) : id;
            String cacheId = idInfo.idPrefix + id;
            return cacheId;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Full slot length, made of the id field plus width, height and pixel area; it is 0 when
     * idInfo is null.
     */
    private long calculateSizeIdWidthHeightBitmap() {
        try {
            return idInfo != null ? idInfo.idBytesSize + calculateSizeWidthHeightBitmap() : 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    private long calculateSizeWidthHeightBitmap() {
        try {
            // The 8 bytes hold the two int dimensions that precede the pixels.
            return bitmapInfo != null ? 8 + bitmapInfo.getBitmapSize() : 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    public static class IdInfo {
        /**
         * Bytes reserved for the id at the start of each slot.
         */
        public int idBytesSize = 256;
        /**
         * A slot whose id does not start with this prefix ends the scan in loadCache.
         */
        public String idPrefix = "cache.id:";
    }

    public static class BitmapInfo {
        public int width;
        /**
         * config and pixelBytesSize must agree, and setConfig keeps them in step.
         */
        private Bitmap.Config config = Bitmap.Config.ARGB_8888;
        private int pixelBytesSize = 4;

        public long getBitmapSize() {
            // Widened to long before multiplying so large widths do not overflow int: width 512 at
            // 4 bytes per pixel gives 1,048,576.
            long expectedBytes = width;
            expectedBytes = expectedBytes * expectedBytes * pixelBytesSize;
            return expectedBytes;
        }

        public Bitmap.Config getConfig() {
            return config;
        }

        public void setConfig(Bitmap.Config config) {
            this.config = config;
            setPixelBytesSizeFor(config);
        }

        private void setPixelBytesSizeFor(Bitmap.Config config) {
            // Bytes per pixel for each config; any config not listed counts as 4.
            switch (config) {
                case ARGB_8888:
                    pixelBytesSize = 4;
                    break;
                case RGB_565:
                    pixelBytesSize = 2;
                    break;
                case ARGB_4444:
                    pixelBytesSize = 2;
                    break;
                case ALPHA_8:
                    pixelBytesSize = 1;
                    break;
                default:
                    pixelBytesSize = 4;
                    break;
            }
        }
    }
}
