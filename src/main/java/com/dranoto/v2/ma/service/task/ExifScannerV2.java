/*
 * Reads EXIF metadata from an image file into a media record: capture time, orientation and GPS
 * position. As a scanner task, scan() builds a record for the file as an image, fills it through
 * the static scan(Media) and writes it to the database with insertOrUpdate. The static form can
 * also be called directly on an existing record. Records that already have an orientation are
 * returned untouched, so media that were scanned before are skipped.
 */
package com.dranoto.v2.ma.service.task;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import com.dranoto.common.utils.MediaDateTimeUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.service.task.SingleFileScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifScannerV2 extends SingleFileScanner {

    private static final String TAG = ExifScannerV2.class.getSimpleName();
    /**
     * Matches the colon-separated layout that EXIF uses for its date tags. It is one instance
     * shared by every scan.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public static final String ANALYZER_NAME = "exif.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";

    private static final String THREAD_NAME = "thread.name.exif.scanner";

    public ExifScannerV2(Context context, String mediaPath) {
        super(context, mediaPath);
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }
    
    @Override
    protected void scan() {
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(), MediaDescriptorDatabase.MediaType.IMAGE);
        scan(media);
        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
    }
    
    public static void scan(MediaDescriptorDatabase.Media media) {
        try {
            Log.i(TAG, "scan: media: " + media.getFilePath() + ", media.getOrientation(): " + media.getOrientation());
            // A non-null orientation marks the record as already scanned. Any exception thrown by
            // this check is only printed, and scanning carries on.
            if (media != null && media.getOrientation() != null) {
                //immediately return!
                return;
            }
            Log.i(TAG, "scan: no orientation data!");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            long timeStarted = System.currentTimeMillis();
            ExifInterface exifInterface = new ExifInterface(media.getFilePath());
            File f = new File(media.getFilePath());
            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            String dateTimeOriginal = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            String dateTimeDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            // Capture time falls back in order: first the EXIF DateTime tag, then a date parsed
            // from the file name, then the file's last-modified time. If the tag is present but
            // fails to parse, it takes the same fallback path as a missing tag.
            if(dateTime != null) {
                try {
                    Date date = SIMPLE_DATE_FORMAT.parse(dateTime);
                    media.setDateTime(date.getTime());
                } catch (Throwable t) {
                    t.printStackTrace();
                    Date date = MediaDateTimeUtils.fileNameToDate(f.getName());
                    if(date != null) {
                        media.setDateTime(date.getTime());
                    } else {
                        media.setDateTime(f.lastModified());
                    }
                }
            } else {
                Date date = MediaDateTimeUtils.fileNameToDate(f.getName());
                if(date != null) {
                    media.setDateTime(date.getTime());
                } else {
                    media.setDateTime(f.lastModified());
                }
            }
            try {
                Log.d(TAG, "scan: "
                        + dateTime
                        + " "
                        + dateTimeOriginal
                        + " "
                        + dateTimeDigitized
                        + " "
                        + SIMPLE_DATE_FORMAT.format(new Date(f.lastModified())));
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // When the orientation tag is missing, the value 1 is stored, so every record that
            // reaches this line gets an orientation value even without the tag.
            media.setOrientation(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
            float[] latAndLong = new float[2];
            // getLatLong returns false when the file has no GPS data, and latitude and longitude
            // are then left as they were.
            if (exifInterface.getLatLong(latAndLong)) {
                media.setLatitude(latAndLong[0]);
                media.setLongitude(latAndLong[1]);
            }
            try {
                Log.i(TAG, "scan: media.getFilePath(): " + media.getFilePath() + ", timeTaken: " + (System.currentTimeMillis() - timeStarted) + " ms");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception ex) {
            // Failures such as an unreadable file are only printed, and any fields already set on
            // the record stay in place.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isSupported(MediaDescriptorDatabase.MediaType mediaType) {
        return mediaType == MediaDescriptorDatabase.MediaType.IMAGE;
    }

    @Override
    protected String getThreadName() {
        return THREAD_NAME;
    }
}
