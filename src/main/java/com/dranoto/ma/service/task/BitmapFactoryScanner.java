/*
 * A SingleFileScanner that records an image's pixel width, height and MIME type in the media
 * database, and accepts only image media. The instance scan() creates a Media for the file path,
 * fills it through the static scan(Media), and stores it with insertOrUpdate. The static form
 * reads just the image header, because inJustDecodeBounds makes decodeFile skip allocating pixels.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

public class BitmapFactoryScanner extends SingleFileScanner {
    public static final String ANALYZER_NAME = "bitmap.factory.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "widthheight";

    private static final String THREAD_NAME = "thread.name.bitmap.factory";

    public BitmapFactoryScanner(Context context, String filePath) {
        super(context, filePath);
    }

    @Override
    protected void scan() {
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);

        scan(media);

        // Stored even when the static scan changed nothing, for example when the file is missing.
        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.IMAGE;
    }

    @Override
    protected String getThreadName() {
        return BitmapFactoryScanner.THREAD_NAME;
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    public static void scan(MediaDescriptorDatabase.Media media) {
        try {
            // A null media or a missing file leaves the media unchanged.
            if(media != null && MediaUtils.isImageFileExists(media.getFilePath())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, decodeFile returns null and only fills the out
                // fields. If the header can't be decoded, the sizes come back as -1 and the MIME
                // type as null.
                BitmapFactory.decodeFile(media.getFilePath(), options);

                media.setWidth(options.outWidth);
                media.setHeight(options.outHeight);
                media.setMimeType(options.outMimeType);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
