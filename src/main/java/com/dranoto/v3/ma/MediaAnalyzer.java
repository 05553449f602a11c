/*
 * Runs media analysis for single files on one background thread, and computes a face-centred crop
 * for a frame. get() loads a Media record from the descriptor database, or builds one from the
 * file when none exists. It then runs the scanners picked by the Property list in a fixed order
 * and passes that same Media to the callback. calculateAoi() uses the face regions such a scan
 * stores. It returns a rectangle, in fractions of the image, that has the frame's aspect ratio.
 */
package com.dranoto.v3.ma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.service.task.AccurateSalientScanner;
import com.dranoto.ma.service.task.RemoveBorderScanner;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.Medias;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaAnalyzer {
    private static final String TAG = MediaAnalyzer.class.getName();

    private static final MediaAnalyzer INSTANCE = new MediaAnalyzer();

    /**
     * Created lazily inside the posted task the first time a quality score is needed, then reused;
     * it is only touched from the handler thread.
     */
    private static MVImageAnalyser imageAnalyser;

    /**
     * Every get() request is queued on this handler, so requests run one at a time, in posting
     * order, on the MEDIA_ANALYZER_01 thread.
     */
    private final Handler handler;

    public static MediaAnalyzer getInstance() {
        return INSTANCE;
    }

    private MediaAnalyzer() {
        HandlerThread thread = new HandlerThread("MEDIA_ANALYZER_01");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public enum Property {
        FACE,
        LABEL,
        QUALITY,
        BORDER
    }

    public interface CallBack {
        void onValue(Media media);
    }

    /**
     * Returns at once. The callback, when non-null, runs later on the handler thread rather than
     * on the caller's thread.
     */
    public void get(final Context context, final String filePath, final List<Property> propertyList, final CallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Media media = Medias.query(context, filePath);
                if (media == null) {
                    media = Media.createFromFile(filePath);
                }

                // QUALITY is honoured only when FACE is also requested, because the quality score
                // is computed from the salient face regions that the face scan has just filled in.
                if (propertyList.contains(Property.FACE)) {
                    new AccurateSalientScanner(context, media, false).run();

                    if (propertyList.contains(Property.QUALITY)) {
                        Bitmap contentBitmap = MediaUtils.getImage(context, filePath);

                        // If the image cannot be decoded, the quality is not updated and the
                        // request still goes on to the border step and the callback.
                        if (contentBitmap != null) {
                            if (imageAnalyser == null) {
                                imageAnalyser = new MVImageAnalyser(context);
                            }

                            Log.d(TAG, "salient face list: " + media.getSalientFaceRegionList());
                            media.setQuality(imageAnalyser.getAccurateQualityScore(contentBitmap, Media.Rect.createToRectList(media.getSalientFaceRegionList(), contentBitmap)));
                        }
                    }
                }

                // The border scan runs whether or not FACE was requested.
                if (propertyList.contains(Property.BORDER)) {
                    new RemoveBorderScanner(context, media).run();
                }

                if (callBack != null) {
                    callBack.onValue(media);
                }
            }
        });
    }

    /**
     * Returns a 0..1 rectangle with the frame's aspect ratio, as large as the image allows,
     * centred on as many of the largest faces as fit. With no faces it returns the whole image
     * (0,0,1,1). Face rects are read as fractions of the image: their bounds start at 1 and 0, and
     * their spans are scaled by the decoded width and height.
     */
    public RectF calculateAoi(Context context, Media media, RectF frameRect) {
        RectF aoi = new RectF(0f, 0f, 1f, 1f);
        List<Media.Rect> faceRegionRectList = media.getSalientFaceRegionList();
        RectF contentResolution = MediaUtils.decodeImageFileForSize(context, media.getFilePath());

        if (faceRegionRectList == null || faceRegionRectList.isEmpty()) {
            return aoi;
        }

        float minX = 1f;
        float minY = 1f;
        float maxX = 0f;
        float maxY = 0f;

        float targetWidth = contentResolution.width();
        float targetHeight = contentResolution.height();

        // Fits the frame's aspect ratio into the image at full size along the limiting side. For
        // example, a 4000x3000 image and a 1000x1000 frame give 1.0 < 1.33, so the height stays
        // 3000 and the width becomes 3000, which makes an AOI of 0.75 x 1.0.
        if (frameRect.width() / frameRect.height() >= contentResolution.width() / contentResolution.height()) {
            targetWidth = contentResolution.width();
            targetHeight = frameRect.height() / frameRect.width() * targetWidth;
        } else {
            targetHeight = contentResolution.height();
            targetWidth = frameRect.width() / frameRect.height() * targetHeight;
        }

        // largest faces first
        Collections.sort(faceRegionRectList, new Comparator<Media.Rect>() {
            @Override
            public int compare(Media.Rect lhs, Media.Rect rhs) {
                return Double.compare(lhs.width * lhs.height, rhs.width * rhs.height) * -1;
            }
        });

        // Grows the union of face boxes one face at a time, largest first, and stops before the
        // first face that would make the union bigger than the target crop. The sort above
        // reorders the Media's own face list in place.
        for (Media.Rect faceRegionRect : faceRegionRectList) {
            float nextMinX = minX > faceRegionRect.x ? (float) faceRegionRect.x : minX;
            float nextMinY = minY > faceRegionRect.y ? (float) faceRegionRect.y : minY;
            float nextMaxX = maxX < faceRegionRect.x + faceRegionRect.width ? (float) (faceRegionRect.x + faceRegionRect.width) : maxX;
            float nextMaxY = maxY < faceRegionRect.y + faceRegionRect.height ? (float) (faceRegionRect.y + faceRegionRect.height) : maxY;

            if ((targetWidth < contentResolution.width() * (nextMaxX - nextMinX)) ||
                    (targetHeight < contentResolution.height() * (nextMaxY-nextMinY))) {
                // With several faces, if even the largest one alone exceeds the target, the loop
                // breaks with the bounds still at their start values (min 1, max 0). Their
                // midpoint is 0.5, so the crop ends up centred on the image.
                if (faceRegionRectList.size() == 1) {
                    // a single face larger than the target: keep its centre
                    if (targetWidth < contentResolution.width() * (nextMaxX - nextMinX)) {
                        // Shrinks the span to the target width around the face centre. For
                        // example, a face spanning 0.2..1.0 of a 4000-wide image with a 3000
                        // target gives 0.2 + (3200-3000)*0.5/4000 = 0.225, up to 0.975.
                        float nextMinX1 = nextMinX + ((nextMaxX - nextMinX) * contentResolution.width() - targetWidth) * 0.5f / contentResolution.width();
                        float nextMaxX1 = nextMinX1 + targetWidth / contentResolution.width();

                        nextMinX = nextMinX1;
                        nextMaxX = nextMaxX1;
                    }

                    if (targetHeight < contentResolution.height() * (nextMaxY-nextMinY)) {
                        float nextMinY1 = nextMinY + ((nextMaxY - nextMinY) * contentResolution.height() - targetHeight) * 0.5f / contentResolution.height();
                        float nextMaxY1 = nextMinY1 + targetHeight / contentResolution.height();

                        nextMinY = nextMinY1;
                        nextMaxY = nextMaxY1;
                    }
                } else {
                    break;
                }
            }

            minX = nextMinX;
            minY = nextMinY;
            maxX = nextMaxX;
            maxY = nextMaxY;
        }

        float aoiWidth = targetWidth / contentResolution.width();
        float aoiHeight = targetHeight / contentResolution.height();
        // Centres the AOI on the middle of the face union. The AOI is never wider or taller than
        // 1, so a single shift per side brings it back inside the image. For example, a width of
        // 0.75 centred at 0.2 gives left = -0.175, which is shifted to 0..0.75.
        aoi.left = (maxX + minX) / 2 - aoiWidth / 2;
        aoi.top = (maxY + minY) / 2 - aoiHeight / 2;
        aoi.right = (maxX + minX) / 2 + aoiWidth / 2;
        aoi.bottom = (maxY + minY) / 2 + aoiHeight / 2;

        if (aoi.left < 0) {
            aoi.offset(-aoi.left, 0f);
        }

        if (aoi.top < 0) {
            aoi.offset(0f, -aoi.top);
        }

        if (aoi.right > 1f) {
            aoi.offset(1f - aoi.right, 0f);
        }

        if (aoi.bottom > 1f) {
            aoi.offset(0f, 1f - aoi.bottom);
        }

        return aoi;
    }
}
