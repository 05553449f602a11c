/*
 * Extracts per-file facts about one image and keeps them in fields that the getters read: pixel
 * size and MIME type, EXIF date, orientation and location, a quality score, face rectangles and
 * classification labels. A caller sets the context, the file path and a bitmask of ANALYSER_*
 * flags, then calls start(). start() runs the selected scans in a fixed order: bitmap, EXIF,
 * quality, face, label. The MVImageAnalyser and the model architecture are static, so they are
 * created once and shared by every instance in the process. A scan that cannot load its image
 * leaves its fields at their earlier values.
 */
package ai.ixritra.internal.media;

import ai.ixritra.api.common.PRectangle;
import ai.ixritra.internal.common.Label;
import ai.ixritra.internal.common.Rectangle;
import ai.ixritra.internal.common.Size;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.common.utils.MediaDateTimeUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.mvimageanalyser.tensorflow.TFClassifiedObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.core.Rect;

public class MediaAnalyserEngine {

    private static final String TAG = MediaAnalyserEngine.class.getName();

    // static with individual analysers
    private static MVImageAnalyser imageAnalyser;

    // list of analysers
    private int analyserList = 0;

    // list of result from analysers
    private long dateTime;
    private String mimeType;
    private List<Label> labelList;
    private List<PRectangle> faceRectangleList;
    private Size size;
    private int orientation;
    /**
     * Stay 0 unless ExifInterface.getLatLong finds GPS data in the file.
     */
    private float latitude;
    private float longitude;
    private double qualityScore;

    private Context context;
    private String filePath;

    /**
     * Matches the colon-separated EXIF date layout; no time zone is set, so parsing uses the
     * device's default zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * Set once per process by loadModelArchitecture, to either "v1" or "v2".
     */
    private static String modelArchitecture;

    // From below, it's analyser list

    public static int ANALYSER_BITMAP =  0x0001;
    /**
     * Each flag is a distinct bit, so flags combine with OR; ANALYSER_EXIF | ANALYSER_FACE is
     * 0x000A and runs only scanExif, then scanFace.
     */
    public static int ANALYSER_EXIF =  0x0002;
    public static int ANALYSER_QUALITY =  0x0004;
    public static int ANALYSER_FACE = 0x0008;
    public static int ANALYSER_LABEL = 0x0010;

    /**
     * start the individual analysers
     */
    public void start() {

        // Each test checks its own bit, so the run order stays the same however the mask was
        // built.
        if ((analyserList & ANALYSER_BITMAP) == ANALYSER_BITMAP) {
            scanBitmap();
        }

        if ((analyserList & ANALYSER_EXIF) == ANALYSER_EXIF) {
            scanExif();
        }

        if ((analyserList & ANALYSER_QUALITY) == ANALYSER_QUALITY) {
            scanQuality();
        }

        if ((analyserList & ANALYSER_FACE) == ANALYSER_FACE) {
            scanFace();
        }

        if ((analyserList & ANALYSER_LABEL) == ANALYSER_LABEL) {
            scanLabel();
        }

    }

    /**
     * Set the context
     *
     * @param ctx
     */
    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Set file path
     *
     * @param filePath
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Set list of handlers
     *
     * @param list
     */
    public void setAnalyserList(int list) {
        this.analyserList = list;
    }

    /**
     * Leaves qualityScore at its previous value, 0 on a fresh instance, when the image cannot be
     * loaded.
     */
    public void scanQuality() {
        Bitmap bitmap = MediaUtils.getImage(context, filePath);
        if (bitmap != null) {
            if(imageAnalyser == null)
                imageAnalyser = new MVImageAnalyser(context);
            qualityScore = imageAnalyser.getAccurateQualityScore(bitmap, null);
        }
    }


    /**
     * Timestamp as milliseconds since January 1, 1970
     *
     * @return
     */
    public long getDateTime() {
        return dateTime;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public double getQualityScore() {
        return qualityScore;
    }

    public List<PRectangle> getFaceRectangleList() {
        return faceRectangleList;
    }

    public Size getSize() {
        return size;
    }

    public void scanBitmap() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated; decodeFile returns null in
        // this mode, and size and type are taken from options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        size = new Size(options.outWidth, options.outHeight);
        mimeType = options.outMimeType;
    }

    public void scanExif() {
        try {
            ExifInterface ei = new ExifInterface(filePath);

            File file = new File(filePath);


            String dateTimeExif = ei.getAttribute(ExifInterface.TAG_DATETIME);
            String dateTimeOriginalExif = ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            String dateTimeDigitizedExif = ei.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
            // Used only in the debug log below.
            String lastModifiedTime = SIMPLE_DATE_FORMAT.format(new Date(file.lastModified()));

            // Date precedence is DateTime tag, then a date parsed from the file name, then the
            // file's modified time. The Original and Digitized tags are only logged. A
            // DateTime tag that cannot be parsed falls back to the next source.
            Date exifDate = null;
            if(dateTimeExif != null) {
                try {
                    exifDate = SIMPLE_DATE_FORMAT.parse(dateTimeExif);
                } catch (ParseException e) {
                    Log.w(TAG, "scan: unparsable DateTime tag " + dateTimeExif, e);
                }
            }
            // exifDate is null both when the tag is missing and when parsing failed, so either
            // case falls through to the file name.
            if(exifDate != null) {
                dateTime = exifDate.getTime();
            }
            else
            {
                Date date = MediaDateTimeUtils.fileNameToDate(file.getName());
                if(date != null) {
                    dateTime = date.getTime();
                } else
                {
                    // File.lastModified returns 0 when the file does not exist, which gives a
                    // timestamp at the epoch.
                    dateTime = file.lastModified();
                }
            }

            Log.d(TAG, "scan: " + dateTimeExif + " " + dateTimeOriginalExif + " " + dateTimeDigitizedExif + " " + lastModifiedTime);

            // Falls back to ORIENTATION_NORMAL when the tag is absent.
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            float[] latLong = new float[2];
            // getLatLong returns false when there are no GPS tags, which keeps the coordinates
            // from any earlier scan.
            if(ei.getLatLong(latLong)) {
                this.latitude = latLong[0];
                this.longitude = latLong[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // add other analysers here


    protected void scanFace() {
        // Loads the image in AnalysisMode.FAST, unlike the quality and label scans.
        Bitmap bitmap = MediaUtils.getImage(context, filePath, AnalysisMode.FAST);
        if (bitmap != null) {
            if(imageAnalyser == null)
                imageAnalyser = new MVImageAnalyser(context);

            List<Rect> salientFaceRegionList = imageAnalyser.getSalientFaceRegionList(bitmap);
            // A null region list leaves faceRectangleList unchanged, which is null on a fresh
            // instance; an empty list yields an empty result.
            if (salientFaceRegionList != null) {
                faceRectangleList = new ArrayList<>();
                for (Rect rect : salientFaceRegionList) {
                    // Each OpenCV Rect is converted together with the bitmap it was found in.
                    faceRectangleList.add(Rectangle.from(rect, bitmap));
                }
            }
        }
    }

    /**
     * Resolves the label model once per process from the manifest meta-data key
     * "documents.model.version". "v2" in any letter case selects v2; any other value, missing
     * meta-data or a failed lookup gives v1.
     */
    public static void loadModelArchitecture(Context context) {
        if (modelArchitecture == null) {
            try {
                // Assigned before the lookup so that modelArchitecture is non-null after this call
                // even if the lookup throws; scanLabel relies on this. Because the value is then
                // set, a failed lookup is not retried.
                modelArchitecture = "v1";
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    String modelVersion = ai.metaData.getString("documents.model.version", "v1");
                    if (modelVersion.equalsIgnoreCase("v2")) {
                        modelArchitecture = "v2";
                    }
                } else {
                    Log.i(TAG, "AccurateLabelScanner: metaData is null");
                }

                Log.i(TAG, "AccurateLabelScanner: modelArchitecture: " + modelArchitecture);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void scanLabel() {
        // Must run before the equalsIgnoreCase calls below, which need a non-null architecture.
        loadModelArchitecture(this.context);

        Bitmap bitmap = MediaUtils.getImage(context, filePath);
        if (bitmap != null) {
            List<TFClassifiedObject> tfClassifiedObjectList = null;

            if(imageAnalyser == null)
                imageAnalyser = new MVImageAnalyser(context);

            if (modelArchitecture.equalsIgnoreCase("v2")) {
                tfClassifiedObjectList = imageAnalyser.getImageClassificationLabels(bitmap, MVImageAnalyser.ModelArchitecture.MOBILENET_V2);
            } else {
                tfClassifiedObjectList = imageAnalyser.getImageClassificationLabels(bitmap, MVImageAnalyser.ModelArchitecture.MOBILENET_V1);
            }

            // Reset to an empty list even when the classifier returns null; if the image cannot be
            // loaded, the previous labels remain.
            labelList = new ArrayList<>();
            if (tfClassifiedObjectList != null) {
                for (TFClassifiedObject object : tfClassifiedObjectList) {
                    Label label = new Label();
                    label.setLabel(object.getLabel());
                    label.setConfidence(object.getConfidence());
                    if (modelArchitecture.equalsIgnoreCase("v2")) {
                        // A cutoff is stored with each label: 0.8 for v2 results, 0.6 for v1.
                        label.setConfidenceLevelLowerLimit(0.8);
                    } else {
                        label.setConfidenceLevelLowerLimit(0.6);
                    }
                    labelList.add(label);
                }
            }
        }

    }


    /**
     * True as soon as any label reports food; false when there are no labels, including before
     * scanLabel has run.
     */
    public boolean isFood() {
        if(labelList != null) {
            for (Label label : labelList) {
                if (label.isFood())
                    return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isFood, using each label's document check.
     */
    public boolean isDocument() {
        if(labelList != null) {
            for (Label label : labelList) {
                if (label.isDocument())
                    return true;
            }
        }
        return false;
    }

}
