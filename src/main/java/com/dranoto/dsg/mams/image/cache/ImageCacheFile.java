package com.dranoto.dsg.mams.image.cache;

import com.dranoto.vs.imagecache.FullImageCache;
import com.dranoto.vs.imagecache.FullImageCacheFile;

/**
 * One cache file of ImageCache for one width by height pair: the slot file of FullImageCacheFile,
 * with slots sized for the larger of the two sides.
 */
public class ImageCacheFile extends FullImageCacheFile {

    public ImageCacheFile(String cacheFile, int maxSize, BitmapInfo bitmapInfo, IdInfo idInfo) {
        super(cacheFile, maxSize, bitmapInfo.toLongestSide(), idInfo);
    }

    public boolean getAsync(String id, final ImageCache.OnResultListener onResultListener) {
        return getAsync(id, onResultListener == null ? null : (FullImageCache.OnResultListener) onResultListener::onResultReady);
    }

    public static class BitmapInfo extends FullImageCacheFile.BitmapInfo {
        public int height;

        private BitmapInfo toLongestSide() {
            width = Math.max(width, height);
            return this;
        }
    }

    public static class IdInfo extends FullImageCacheFile.IdInfo {
    }
}
