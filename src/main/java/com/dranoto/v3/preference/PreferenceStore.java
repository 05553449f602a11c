/*
 * Caches image URLs and preview URLs in the Room database from PreferenceDatabase, through one
 * shared instance. Every push is an upsert: it looks a row up by its key, inserts a new row if
 * none exists, and otherwise overwrites the fields and updates the row. Image URLs use a text key
 * built from a prefix and an id. Preview URLs use the pair of book id and a page string. Each
 * getter must build exactly the same key as the matching push.
 */
package com.dranoto.v3.preference;

import android.content.Context;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v3.preference.database.ImageUrlDao;
import com.dranoto.v3.preference.database.PreferenceDatabase;
import com.dranoto.v3.preference.database.PreviewUrlDao;

public class PreferenceStore {

    private static final PreferenceStore INSTANCE = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    public ImageUrl pushImageUrl(Context context, Page page, int width, int height, int orientation, String imageUrl) {
        // The key is "page:" plus the page id; for example, id 7 gives "page:7", which getImageUrl
        // rebuilds to read the row back.
        return createInsert(context, width, height, orientation, imageUrl, page.getFilePath(), "page:" + page.getId());
    }

    /**
     * id is the lookup key stored in the page_id column, not the row id; the row id comes from the
     * insert or from the record already found.
     */
    private ImageUrl createInsert(Context context, int width, int height, int orientation, String imageUrl, String filePath, String id) {
        ImageUrlDao imageUrlDao = PreferenceDatabase.getDatabase(context).getImageUrlDao();
        ImageUrl imageUrlRecord = imageUrlDao.getImageUrl(id);
        if (imageUrlRecord == null) {
            imageUrlRecord = new ImageUrl();
            imageUrlRecord.setFilePath(filePath);
            imageUrlRecord.setPageId(id);
            imageUrlRecord.setWidth(width);
            imageUrlRecord.setHeight(height);
            imageUrlRecord.setOrientation(orientation);
            imageUrlRecord.setImageUrl(imageUrl);
            // The row id returned by insert is set on the record, so the returned record can later
            // be matched by id in an update.
            imageUrlRecord.setId(imageUrlDao.insert(imageUrlRecord));
        } else {
            // The found record keeps its row id, which update uses to match the row. All other
            // fields are replaced, so a push never merges with the old values.
            imageUrlRecord.setFilePath(filePath);
            imageUrlRecord.setPageId(id);
            imageUrlRecord.setWidth(width);
            imageUrlRecord.setHeight(height);
            imageUrlRecord.setOrientation(orientation);
            imageUrlRecord.setImageUrl(imageUrl);
            imageUrlDao.update(imageUrlRecord);
        }
        return imageUrlRecord;
    }


    public ImageUrl getImageUrl(Context context, Page page) {
        ImageUrlDao imageUrlDao = PreferenceDatabase.getDatabase(context).getImageUrlDao();
        ImageUrl imageUrl = imageUrlDao.getImageUrl("page:" + page.getId());
        return imageUrl;
    }

    public ImageUrl pushCoverImageUrl(Context context, IxriTra ixriTra, int width, int height, int orientation, String imageUrl) {
        // The stored file path is whatever getBookCoverPhoto returns for index 0, and the key is
        // "cover:" plus the book id.
        return createInsert(context, width, height, orientation, imageUrl, ixriTra.getBookCoverPhoto(context, 0), "cover:" + ixriTra.getIxriTraId());
    }

    public ImageUrl getCoverImageUrl(Context context, IxriTra ixriTra) {
        ImageUrlDao imageUrlDao = PreferenceDatabase.getDatabase(context).getImageUrlDao();
        return imageUrlDao.getImageUrl("cover:" + ixriTra.getIxriTraId());
    }

    public ImageUrl pushCoverTextImageUrl(Context context, IxriTra ixriTra, String pageId, int width, int height, int orientation, String imageUrl) {
        // The key is pageId with the book id appended and no separator; for example, "title" and
        // "42" give "title42". getCoverTextImageUrl must be passed the same pageId.
        return createInsert(context, width, height, orientation, imageUrl, ixriTra.getBookCoverPhoto(context, 0), pageId + ixriTra.getIxriTraId());
    }

    public ImageUrl getCoverTextImageUrl(Context context, IxriTra ixriTra, String pageId) {
        ImageUrlDao imageUrlDao = PreferenceDatabase.getDatabase(context).getImageUrlDao();
        return imageUrlDao.getImageUrl(pageId + ixriTra.getIxriTraId());
    }

    /**
     * Upsert keyed by the (ixriTraId, page) pair; a second push for the same pair overwrites the
     * URL.
     */
    public PreviewUrl pushPreviewUrl(Context context, String ixriTraId, String page, String previewUrl) {
        // Unlike image URLs, preview rows are found by two columns, so the same page string under
        // two different books gives two rows.
        PreviewUrlDao previewUrlDao = PreferenceDatabase.getDatabase(context).getPreviewUrlDao();
        PreviewUrl previewUrlRecord = previewUrlDao.getPreviewUrl(ixriTraId, page);
        if (previewUrlRecord == null) {
            previewUrlRecord = new PreviewUrl();
            previewUrlRecord.setPage(page);
            previewUrlRecord.setIxriTraId(ixriTraId);
            previewUrlRecord.setPreviewUrl(previewUrl);
            previewUrlRecord.setId(previewUrlDao.insert(previewUrlRecord));
        } else {
            previewUrlRecord.setPage(page);
            previewUrlRecord.setIxriTraId(ixriTraId);
            previewUrlRecord.setPreviewUrl(previewUrl);
            previewUrlDao.update(previewUrlRecord);
        }
        return previewUrlRecord;
    }

    public PreviewUrl pushPreviewUrl(Context context, String ixriTraId, int page, String previewUrl) {
        // A numeric page becomes "Page:" plus the number, with a capital P unlike the image keys;
        // for example, 3 gives "Page:3", which getPreviewUrl(Context, IxriTra, int) also builds.
        return pushPreviewUrl(context, ixriTraId, "Page:" + page, previewUrl);
    }

    public PreviewUrl pushPagePreviewUrl(Context context, Page page, String previewUrl) {
        // getPageIndex() is unboxed here, so a page with a null index throws a
        // NullPointerException.
        return pushPreviewUrl(context, page.getIxriTraId(), page.getPageIndex().intValue(), previewUrl);
    }

    public PreviewUrl pushPagePreviewUrl(Context context, IxriTra ixriTra, int page, String previewUrl) {
        return pushPreviewUrl(context, ixriTra.getIxriTraId(), page, previewUrl);
    }

    public PreviewUrl getPreviewUrl(Context context, IxriTra ixriTra, int page) {
        return getPreviewUrl(context, ixriTra, "Page:" + page);
    }

    public PreviewUrl getPreviewUrl(Context context, IxriTra ixriTra, String page) {
        PreviewUrlDao previewUrlDao = PreferenceDatabase.getDatabase(context).getPreviewUrlDao();
        return previewUrlDao.getPreviewUrl(ixriTra.getIxriTraId(), page);
    }

    public PreviewUrl pushPreviewUrl(Context context, IxriTra ixriTra, String page, String previewUrl) {
        return pushPreviewUrl(context, ixriTra.getIxriTraId(), page, previewUrl);
    }
}
