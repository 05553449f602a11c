/*
 * Reads EXIF metadata from an image into a Media record and saves that record. scan() builds a new
 * image Media from the file path, fills it through the static scan(Media), and then inserts or
 * updates it in the database. The static overload can also be called directly on a Media held
 * elsewhere. It returns without reading the file when that record already has an orientation. The
 * date comes from a date in the file name if one is found, otherwise from the EXIF DateTime tag,
 * otherwise from the file's last-modified time; orientation and GPS coordinates are read from EXIF
 * after that.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import com.dranoto.common.utils.MediaDateTimeUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifScanner extends SingleFileScanner {
    private static final String TAG = ExifScanner.class.getSimpleName();
    /**
     * The pattern follows the EXIF date layout and parses in the default time zone; for example
     * "2019:05:04 13:22:10" becomes 13:22:10 local time on that day.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public static final String ANALYZER_NAME = "exif.scanner";
    private static final String ANALYZER_VERSION = "1.0.0";
    private static final String ANALYZER_EXTRA = "";
    private static final String THREAD_NAME = "thread.name.exif.scanner";

    public ExifScanner(Context context, String imageFilePath) {
        super(context, imageFilePath);
    }

    @Override
    protected void setAnalyzerInfo(MediaAnalyzer.Status status) {
        status.setAnalyzerName(ANALYZER_NAME);
        status.setAnalyzerVersion(ANALYZER_VERSION);
        status.setAnalyzerExtra(ANALYZER_EXTRA);
    }

    @Override
    protected void scan() {
        // The record is saved only after the static scan has filled it in, so one database write
        // carries date, orientation and location together.
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(getFilePath(),
                MediaDescriptorDatabase.MediaType.IMAGE);
        scan(media);

        MediaDescriptorDatabase.Medias.insertOrUpdate(getContext(), media);
    }

    /**
     * Changes the given Media in place and never saves it, so callers must persist it. Errors are
     * printed and swallowed, so a failing file keeps whichever fields were set before the failure.
     */
    public static void scan(MediaDescriptorDatabase.Media media) {
        try {
            Log.i(TAG,
                "scan: media: " + media.getFilePath() + ", media.getOrientation(): " + media.getOrientation());
            // Media that already has an orientation has been read before
            if (media == null || media.getOrientation() == null) {
                Log.i(TAG, "scan: no orientation data!");
            } else {
                return;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // If the ExifInterface constructor throws, for example because the file cannot be read,
        // the rest of this block is skipped and the record keeps its earlier values.
        try {
            long timeTaken = System.currentTimeMillis();
            ExifInterface exifInterface = new ExifInterface(media.getFilePath());
            File file = new File(media.getFilePath());

            // A date in the file name takes precedence over the EXIF date
            Date date = MediaDateTimeUtils.fileNameToDate(file.getName());
            if (date != null) {
                media.setDateTime(date.getTime());
            } else {
                String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                String dateTimeOriginal = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                String dateTimeDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);


                if (dateTime != null) {
                    // An unparsable date falls back to the file's modification time, so orientation
                    // and location are still set.
                    try {
                        Date date1 = SIMPLE_DATE_FORMAT.parse(dateTime);
                        media.setDateTime(date1.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        media.setDateTime(file.lastModified());
                    }
                } else {
                    // With no DateTime tag, the file's modification time is used; the Original and
                    // Digitized tags are only logged below.
                    media.setDateTime(file.lastModified());
                }

                Log.d(TAG, "scan: " + dateTime + " " + dateTimeOriginal + " " + dateTimeDigitized
                    + " " + SIMPLE_DATE_FORMAT.format(new Date(file.lastModified())));
            }

            // A missing orientation tag yields ORIENTATION_NORMAL, so a successful pass always
            // passes a value here. That value is what the early-return check reads on later calls.
            media.setOrientation(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));
            float latLong[] = new float[2];
            // getLatLong fills the array as {latitude, longitude} and returns false when the GPS
            // tags are absent; in that case the record's location is left unchanged.
            if (exifInterface.getLatLong(latLong)) {
                media.setLatitude(latLong[0]);
                media.setLongitude(latLong[1]);
            }

            try {
                Log.i(TAG, "scan: media.getFilePath(): " + media.getFilePath() + ", timeTaken: "
                    + (System.currentTimeMillis() - timeTaken) + " ms");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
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
