/*
 * Describes stored media: the Media row model with its nested value types, the column-name
 * interfaces, and the Medias helper that reads and writes rows through a content provider. Each
 * stored Media field carries a @Column annotation naming a constant reachable through
 * Medias.MediaColumns, which inherits every column interface. DBUtils receives the annotated model
 * to produce ContentValues and to load a row from a Cursor, and receives MediaColumns itself to
 * build the create and alter queries, so field annotations and column constants must stay in step.
 * Rows are looked up by FILE_PATH: insertOrUpdate, query, delete and the video-story lookup all
 * select with "file_path = ?". Fields marked SerializeType.JSON map to TEXT columns, and helpers
 * such as isPanorama, isPortrait and isFood derive classifications from the loaded fields.
 */
package com.dranoto.mddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.cm.MVMediaItem;
import com.dranoto.ma.adaptor.FaceDetectorAdaptor;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.database.PrimaryKey;
import com.dranoto.mddb.database.SerializeType;
import com.dranoto.mddb.provider.ColumnTypeEnum;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class MediaDescriptorDatabase {
    private static final String TAG = MediaDescriptorDatabase.class.getSimpleName();

    /**
     * One row of the media table plus some values computed at runtime. Setters return this so
     * calls can be chained, and a missing column value stays null because the stored fields use
     * boxed types.
     */
    public static class Media {
        // BaseColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns._ID)
        private Long _id;

        // FileColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.FILE_PATH)
        private String filePath;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.FILE_SIZE)
        private Long fileSize;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.FILE_LAST_MODIFIED)
        private Long fileLastModified;

        // CommonMediaColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.MEDIA_TYPE)
        private MediaType mediaType;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.MIME_TYPE)
        private String mimeType;

        // FrameColumns, plus the date time of CommonMediaColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.WIDTH)
        private Integer width;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.HEIGHT)
        private Integer height;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.ORIENTATION)
        private Integer orientation;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.DATE_TIME)
        private Long dateTime;

        // LocationColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.LATITUDE)
        private Float latitude;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.LONGITUDE)
        private Float longitude;

        // QualityColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.SHARPNESS)
        private Integer sharpness;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.EXPOSURE)
        private Integer exposure;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.QUALITY)
        private Double quality;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.TEXT_STATE_INDEX)
        private Integer memoPicState;

        // ExtraInfoColumns
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.USED_IN_LIST)
        private String usedInList;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.CREATED_BY)
        private String createdBy;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.THUMB_IMAGE)
        private String thumbImage;
        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.VIDEO_STORY_MEDIA_CLUSTER)
        private MediaCluster videoStoryMediaCluster;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.VIDEO_STORY_THEME_PATH)
        private String videoStoryThemePath;
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.VIDEO_STORY_REJECTED_DETAIL)
        private String videoStoryRejectedDetail;
        private int mediaClusterIndex;
        private Mat orbDescriptorMat;
        private float faceQualityScore;

        public float getFaceQualityScore() {
            return faceQualityScore;
        }

        public Media setFaceQualityScore(float faceQualityScore) {
            this.faceQualityScore = faceQualityScore;
            return this;
        }

        /**
         * The constructor is private, so code outside MediaDescriptorDatabase gets instances from
         * createFromCursor or createFromFile.
         */
        private Media() {
        }

        public Long get_id() {
            return _id;
        }

        public Media set_id(Long _id) {
            this._id = _id;
            return this;
        }

        public void setOrbDescriptorMat(Mat orbDescriptorMat) {
            this.orbDescriptorMat = orbDescriptorMat;
        }

        public Mat getOrbDescriptorMat() {
            return orbDescriptorMat;
        }

        public String getFilePath() {
            return filePath;
        }

        public Media setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public Media setFileSize(Long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Long getFileLastModified() {
            return fileLastModified;
        }

        public Media setFileLastModified(Long fileLastModified) {
            this.fileLastModified = fileLastModified;
            return this;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public Media setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public String getMimeType() {
            return mimeType;
        }

        public Media setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Integer getWidth() {
            return width;
        }

        public Media setWidth(Integer width) {
            this.width = width;
            return this;
        }

        public Integer getHeight() {
            return height;
        }

        public Media setHeight(Integer height) {
            this.height = height;
            return this;
        }

        public Integer getOrientation() {
            return orientation;
        }

        public Media setOrientation(Integer orientation) {
            this.orientation = orientation;
            return this;
        }

        public Long getDateTime() {
            return dateTime;
        }

        public Media setDateTime(Long dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        public Float getLatitude() {
            return latitude;
        }

        public Media setLatitude(Float latitude) {
            this.latitude = latitude;
            return this;
        }

        public Float getLongitude() {
            return longitude;
        }

        public Media setLongitude(Float longitude) {
            this.longitude = longitude;
            return this;
        }

        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        public Integer getSharpness() {
            return sharpness;
        }

        public Media setSharpness(Integer sharpness) {
            this.sharpness = sharpness;
            return this;
        }

        public Integer getExposure() {
            return exposure;
        }

        public Media setExposure(Integer exposure) {
            this.exposure = exposure;
            return this;
        }

        public Double getQuality() {
            return quality;
        }

        public Media setQuality(Double quality) {
            this.quality = quality;
            return this;
        }

        public String getUsedInList() {
            return usedInList;
        }

        public Media setUsedInList(String usedInList) {
            this.usedInList = usedInList;
            return this;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public Media setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public String getThumbImage() {
            return thumbImage;
        }

        public Media setThumbImage(String thumbImage) {
            this.thumbImage = thumbImage;
            return this;
        }

        public Long getDuration() {
            return duration;
        }

        /**
         * Converts milliseconds to seconds, e.g. 2500 becomes 2.5f. The Long is unboxed here, so
         * duration must be set before calling.
         */
        public float getDurationSec() {
            return duration * 1f / 1000f;
        }

        public Media setDuration(Long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Stored in milliseconds, as the TimedMediaColumns javadoc states; getDurationSec depends
         * on that unit.
         */
        @com.dranoto.mddb.database.Column(Medias.MediaColumns.DURATION)
        private Long duration;

        /**
         * Fills a new Media from the row the cursor points at. The caller positions the cursor
         * first and keeps ownership of it, since this method never moves or closes it.
         */
        public static Media createFromCursor(Cursor cursor) {
            Media media = new Media();
            DBUtils.setFieldsFromCursor(cursor, media, Medias.MediaColumns.class);
            return media;
        }

        public Float getBitRate() {
            return bitRate;
        }

        public Media setBitRate(Float bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Float getFrameRate() {
            return frameRate;
        }

        public Media setFrameRate(Float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Integer getChannelCount() {
            return channelCount;
        }

        public Media setChannelCount(Integer channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Integer getSampleRate() {
            return sampleRate;
        }

        public Media setSampleRate(Integer sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Integer getMemoPicState() {
            return memoPicState;
        }

        public Media setMemoPicState(Integer memoPicState) {
            this.memoPicState = memoPicState;
            return this;
        }

        public MediaCluster getVideoStoryMediaCluster() {
            return videoStoryMediaCluster;
        }

        public Media setVideoStoryMediaCluster(MediaCluster videoStoryMediaCluster) {
            this.videoStoryMediaCluster = videoStoryMediaCluster;
            return this;
        }

        public String getVideoStoryThemePath() {
            return videoStoryThemePath;
        }

        public Media setVideoStoryThemePath(String videoStoryThemePath) {
            this.videoStoryThemePath = videoStoryThemePath;
            return this;
        }

        public String getVideoStoryRejectedDetail() {
            return videoStoryRejectedDetail;
        }

        public Media setVideoStoryRejectedDetail(String videoStoryRejectedDetail) {
            this.videoStoryRejectedDetail = videoStoryRejectedDetail;
            return this;
        }

        @com.dranoto.mddb.database.Column(Medias.MediaColumns.BIT_RATE)
        private Float bitRate;

        @com.dranoto.mddb.database.Column(Medias.MediaColumns.FRAME_RATE)
        private Float frameRate;

        @com.dranoto.mddb.database.Column(Medias.MediaColumns.CHANNEL_COUNT)
        private Integer channelCount;

        @com.dranoto.mddb.database.Column(Medias.MediaColumns.SAMPLE_RATE)
        private Integer sampleRate;

        /**
         * Stored as JSON text in FACE_LIST. isSingleFace and isMultiFace count entries here, and a
         * null list counts as no faces.
         */
        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.FACE_LIST)
        private List<Face> faceList;

        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.LABEL_LIST)
        private List<Label> labelList;

        public List<Face> getFaceList() {
            return faceList;
        }

        public Media setFaceList(List<Face> faceList) {
            this.faceList = faceList;
            return this;
        }

        public List<Label> getLabelList() {
            return labelList;
        }

        /**
         * Joins every label that passes isConfidenceEnough, each followed by a comma. For "cat" at
         * 0.9 and "dog" at 0.2, both with limit 0.5, the result is "cat,", trailing comma
         * included. A null or empty list gives "".
         */
        public String getShortLabelList() {
            StringBuilder builder = new StringBuilder();
            if (labelList != null && !labelList.isEmpty()) {
                for (Label label : labelList) {
                    if (label.isConfidenceEnough()) {
                        builder.append(label.getLabel());
                        builder.append(",");
                    }
                }
            }
            return builder.toString();
        }

        public Media setLabelList(List<Label> labelList) {
            this.labelList = labelList;
            return this;
        }

        public List<Rect> getSalientObjectRegionList() {
            return salientObjectRegionList;
        }

        public Media setSalientObjectRegionList(List<Rect> salientObjectRegionList) {
            this.salientObjectRegionList = salientObjectRegionList;
            return this;
        }

        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.SALIENT_OBJECT_REGION_LIST)
        private List<Rect> salientObjectRegionList;

        public List<Rect> getSalientFaceRegionList() {
            return salientFaceRegionList;
        }

        /**
         * Adds up width times height of each salient face rect. Rects from Rect.createFromRect are
         * fractions of the bitmap, so two rects of 0.2x0.5 and 0.1x0.1 give 0.11 of the image. A
         * null list gives 0.
         */
        public double getFaceArea() {
            double faceArea = 0;
            if(salientFaceRegionList != null){
                for(Rect rect:salientFaceRegionList){
                    faceArea += rect.area();
                }
            }
            return faceArea;
        }

        public Media setSalientFaceRegionList(List<Rect> salientFaceRegionList) {
            this.salientFaceRegionList = salientFaceRegionList;
            return this;
        }

        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.SALIENT_FACE_REGION_LIST)
        private List<Rect> salientFaceRegionList;

        /**
         * Stored as JSON text in SIMILARITY_SCORE, with a score for each string key.
         */
        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.SIMILARITY_SCORE)
        private Map<String, Double> similarityScore;

        public Map<String, MediaCluster> getVideoStoryMediaClusterMap() {
            return videoStoryMediaClusterMap;
        }

        public Media setVideoStoryMediaClusterMap(Map<String, MediaCluster> videoStoryMediaClusterMap) {
            this.videoStoryMediaClusterMap = videoStoryMediaClusterMap;
            return this;
        }

        /**
         * The field name says video story while its column is ALBUM_STORY_MEDIA_CLUSTER_MAP; code
         * reading the raw column must use that column name.
         */
        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.ALBUM_STORY_MEDIA_CLUSTER_MAP)
        private Map<String, MediaCluster> videoStoryMediaClusterMap;

        /**
         * Derives the type from the file extension through MediaType.fromFilePath, so a file with
         * an unknown extension becomes UNKNOWN.
         */
        public static Media createFromFile(String path) {
            return createFromFile(path, MediaType.fromFilePath(path));
        }

        /**
         * Fills only path, size, modified time and type; all other fields stay null. File.length
         * and File.lastModified return 0 for a missing file, so no exception is thrown here.
         */
        public static Media createFromFile(String path, MediaType mediaType) {
            Media media = new Media();
            File f = new File(path);
            media.setFilePath(path);
            media.setFileSize(f.length());
            media.setFileLastModified(f.lastModified());
            media.setMediaType(mediaType);
            return media;
        }

        /**
         * A null location leaves latitude and longitude unchanged. The longitude sign is found by
         * searching for the last '-' past the first character and then the last '+'. A string with
         * neither gives index -1 and substring throws StringIndexOutOfBoundsException.
         */
        public void setLocation(String location) {
            if (location != null) {
                // Worked cases: "+37.4-122.1" has its last '-' at 5, giving latitude "+37.4" and
                // longitude "-122.1". "-33.8+151.2" has its only '-' at 0, so the '+' at 5 is
                // used, giving "-33.8" and "+151.2".
                int index = location.lastIndexOf('-');  // longitude start with - (e.g: -122.0)
                if (index <= 0) {
                    index = location.lastIndexOf('+'); // longitude start with + (e.g: +168.9)
                }
                float latitude = Float.parseFloat(location.substring(0, index));
                float longitude = Float.parseFloat(location.substring(index));
                this.setLatitude(latitude);
                this.setLongitude(longitude);
            }
        }

        public Map<String, Double> getSimilarityScore() {
            return similarityScore;
        }

        public Media setSimilarityScore(Map<String, Double> similarityScore) {
            this.similarityScore = similarityScore;
            return this;
        }

        public List<Segment> getSegmentList() {
            return segmentList;
        }

        public Media setSegmentList(List<Segment> segmentList) {
            this.segmentList = segmentList;
            return this;
        }

        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.SEGMENT_LIST)
        private List<Segment> segmentList;

        /**
         * Copies the fields into an MVMediaItem exactly as they are, nulls included. getMediaItems
         * below skips null values instead.
         */
        public MVMediaItem getMvMediaItems() {
            MVMediaItem mediaItem = new MVMediaItem();
            mediaItem.setFilePath(getFilePath());
            mediaItem.setTimestamp(getDateTime());
            mediaItem.setDuration(getDuration());
            mediaItem.setLatitude(getLatitude());
            mediaItem.setLongitude(getLongitude());
            return mediaItem;
        }

        /**
         * Sets timestamp, duration and coordinates only when each is non-null, so missing values
         * leave whatever the new MediaItem already holds.
         */
        public com.dranoto.mediaclustering.MediaItem getMediaItems() {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFilePath(getFilePath());
            if (getDateTime() != null) {
                mediaItem.setTimestamp(getDateTime());
            }
            if (getDuration() != null) {
                mediaItem.setDuration(getDuration());
            }
            if (getLatitude() != null) {
                mediaItem.setLatitude(getLatitude());
            }
            if (getLongitude() != null) {
                mediaItem.setLongitude(getLongitude());
            }

            return mediaItem;
        }

        /**
         * A face box given by its center (positionX, positionY) and its full width and height. It
         * is stored as JSON inside FACE_LIST.
         */
        public static class Face {
            private double positionX;
            private double positionY;
            private double height;
            private double width;

            public double getPositionX() {
                return positionX;
            }

            public Face setPositionX(double positionX) {
                this.positionX = positionX;
                return this;
            }

            public double getPositionY() {
                return positionY;
            }

            public Face setPositionY(double positionY) {
                this.positionY = positionY;
                return this;
            }

            public double getHeight() {
                return height;
            }

            public Face setHeight(double height) {
                this.height = height;
                return this;
            }

            public double getWidth() {
                return width;
            }

            public Face setWidth(double width) {
                this.width = width;
                return this;
            }

            @Override
            public String toString() {
                return "Face{" +
                        "positionX=" + positionX +
                        ", positionY=" + positionY +
                        ", height=" + height +
                        ", width=" + width +
                        '}';
            }

            /**
             * Copies the four values from the detector's face one by one; the detector object is
             * not kept.
             */
            public static Face createFromAdaptorFace(FaceDetectorAdaptor.Face face) {
                Face aFace = new Face();
                aFace.positionX = face.getPositionX();
                aFace.positionY = face.getPositionY();
                aFace.width = face.getWidth();
                aFace.height = face.getHeight();
                return aFace;
            }

            /**
             * Turns center and size into left, top, right, bottom. A face centered at (0.5, 0.5)
             * with width 0.2 and height 0.4 gives (0.4, 0.3, 0.6, 0.7).
             */
            public RectF getRectF() {
                return new RectF((float) (getPositionX() - getWidth() / 2.),
                        (float) (getPositionY() - getHeight() / 2.),
                        (float) (getPositionX() + getWidth() / 2.),
                        (float) (getPositionY() + getHeight() / 2.));
            }
        }

        /**
         * A classifier label with its confidence and the lower limit it must beat. The is* checks
         * all go through isConfidenceEnough first.
         */
        public static class Label {
            private String label;
            private Double confidence;
            private Double confidenceLevelLowerLimit;
            private List<Float> features;

            public String getLabel() {
                return label;
            }

            public Label setLabel(String label) {
                this.label = label;
                return this;
            }

            public Double getConfidence() {
                return confidence;
            }

            public Label setConfidence(Double confidence) {
                this.confidence = confidence;
                return this;
            }

            public Label setConfidenceLevelLowerLimit(Double confidenceLevelLowerLimit) {
                this.confidenceLevelLowerLimit = confidenceLevelLowerLimit;
                return this;
            }

            public List<Float> getFeatures() {
                return features;
            }

            public Label setFeatures(List<Float> features) {
                this.features = features;
                return this;
            }

            /**
             * A strict comparison, so 0.5 against a limit of 0.5 is false. Both Doubles are
             * unboxed, so confidence and its lower limit must both be set.
             */
            public boolean isConfidenceEnough() {
                return confidence > confidenceLevelLowerLimit;
            }

            /**
             * Requires the exact label "document". The checks below match a substring instead, so
             * "street food" counts as food.
             */
            public boolean isMemoPic() {
                return isConfidenceEnough() && label.equals("document");
            }

            public boolean isFood() {
                return isConfidenceEnough() && label.contains("food");
            }

            public boolean isRoadToNowhere() {
                return isConfidenceEnough() && label.contains("road to nowhere");
            }

            public boolean isLandscape() {
                return isConfidenceEnough() && label.contains("landscape");
            }

            @Override
            public String toString() {
                return "Label{" +
                        "label='" + label + '\'' +
                        ", confidence=" + confidence +
                        '}';
            }
        }

        /**
         * A time span inside a video in microseconds, with scores computed over that span. Stored
         * as JSON in SEGMENT_LIST.
         */
        public static class Segment {
            private long startTimeUs;
            private long endTimeUs;
            private double averageQuality;
            private double averageSimilarityIndex;

            public double getFaceDensityIndex() {
                return faceDensityIndex;
            }

            public Segment setFaceDensityIndex(double faceDensityIndex) {
                this.faceDensityIndex = faceDensityIndex;
                return this;
            }

            private double faceDensityIndex;

            public Segment() {
            }

            public Segment(long startTimeUs, long endTimeUs) {
                this.startTimeUs = startTimeUs;
                this.endTimeUs = endTimeUs;
            }

            public Segment(long startTimeUs, long endTimeUs, double averageQuality, double averageSimilarityIndex, double faceDensityIndex) {
                this.startTimeUs = startTimeUs;
                this.endTimeUs = endTimeUs;
                this.averageQuality = averageQuality;
                this.averageSimilarityIndex = averageSimilarityIndex;
                this.faceDensityIndex = faceDensityIndex;
            }

            public long getStartTimeUs() {
                return startTimeUs;
            }

            public Segment setStartTimeUs(long startTimeUs) {
                this.startTimeUs = startTimeUs;
                return this;
            }

            public long getEndTimeUs() {
                return endTimeUs;
            }

            public Segment setEndTimeUs(long endTimeUs) {
                this.endTimeUs = endTimeUs;
                return this;
            }

            public double getAverageQuality() {
                return averageQuality;
            }

            public Segment setAverageQuality(double averageQuality) {
                this.averageQuality = averageQuality;
                return this;
            }

            public double getAverageSimilarityIndex() {
                return averageSimilarityIndex;
            }

            public Segment setAverageSimilarityIndex(double averageSimilarityIndex) {
                this.averageSimilarityIndex = averageSimilarityIndex;
                return this;
            }

            /**
             * Can be negative when endTimeUs is earlier than startTimeUs; the code does not check
             * the order.
             */
            public long getDurationUs() {
                return endTimeUs - startTimeUs;
            }

            /**
             * Converts microseconds to seconds, e.g. 1,500,000 becomes 1.5f.
             */
            public float getDurationSec() {
                return getDurationUs() * 1f / 1000000f;
            }

            /**
             * Integer division truncates, so 1,999 microseconds gives 1 ms.
             */
            public Long getStartTimeMilliSec() {
                return startTimeUs / 1000;
            }

            public Long getEndTimeMilliSec() {
                return endTimeUs / 1000;
            }

            @Override
            public String toString() {
                return "Segment{" +
                        "faceDensityIndex=" + faceDensityIndex +
                        ", averageSimilarityIndex=" + averageSimilarityIndex +
                        ", averageQuality=" + averageQuality +
                        ", endTimeUs=" + endTimeUs +
                        ", startTimeUs=" + startTimeUs +
                        '}';
            }

            /**
             * The midpoint by integer division, e.g. 1,000,000 and 3,000,000 give 2,000,000.
             */
            public long getMidUs() {
                return (startTimeUs + endTimeUs) / 2;
            }
        }

        /**
         * A thin wrapper over a raw cursor from queryAll with a where clause. The caller owns it
         * and must call close.
         */
        public static class MediaCursor {
            private Cursor cursor;

            public MediaCursor(Cursor cursor) {
                this.cursor = cursor;
            }

            public void close() {
                cursor.close();
            }

            public boolean moveToFirst() {
                return cursor.moveToFirst();
            }

            public int getCount() {
                return cursor.getCount();
            }

            public boolean moveToPosition(int position) {
                return cursor.moveToPosition(position);
            }

            public String getThumbImage() {
                return getString(Medias.MediaColumns.THUMB_IMAGE);
            }

            /**
             * Looks up the column index by name each time. A name missing from the projection
             * gives index -1 from getColumnIndex.
             */
            public String getString(String columnName) {
                int columnIndex = cursor.getColumnIndex(columnName);
                return cursor.getString(columnIndex);
            }

            public String getFilePath() {
                return getString(Medias.MediaColumns.FILE_PATH);
            }
        }

        /**
         * Holds the list reference it is given; it makes no copy.
         */
        public static class MediaGroup {
            private List<Media> mediaList;

            public List<Media> getMediaList() {
                return mediaList;
            }

            public MediaGroup setMediaList(List<Media> mediaList) {
                this.mediaList = mediaList;
                return this;
            }
        }

        /**
         * A rectangle whose coordinates are stored as fractions of a bitmap's width and height, so
         * it stays valid when the image is resized. Used for the salient regions and photoRect.
         */
        public static class Rect {
            public double x;

            public double getX() {
                return x;
            }

            public Rect setX(double x) {
                this.x = x;
                return this;
            }

            public double getY() {
                return y;
            }

            public Rect setY(double y) {
                this.y = y;
                return this;
            }

            public double getWidth() {
                return width;
            }

            public Rect setWidth(double width) {
                this.width = width;
                return this;
            }

            public double getHeight() {
                return height;
            }

            public Rect setHeight(double height) {
                this.height = height;
                return this;
            }

            public double y;
            public double width;
            public double height;

            /**
             * Divides pixel coordinates by the bitmap size in float math. x=100 in a
             * 400-pixel-wide bitmap gives 0.25, and width 200 gives 0.5.
             */
            public static Rect createFromRect(org.opencv.core.Rect salientObjectRegion, Bitmap orientationBitmap) {
                return new Rect().setX(salientObjectRegion.x * 1.f / orientationBitmap.getWidth())
                        .setY(salientObjectRegion.y * 1.f / orientationBitmap.getHeight())
                        .setWidth(salientObjectRegion.width * 1.f / orientationBitmap.getWidth())
                        .setHeight(salientObjectRegion.height * 1.f / orientationBitmap.getHeight());
            }

            /**
             * The reverse of createFromRect: it multiplies by the bitmap size and casts to int,
             * which truncates. 0.25 of 400 returns to 100, while fractions that land between
             * pixels round down.
             */
            public static org.opencv.core.Rect createToRect(Rect salientObjectRegion, Bitmap orientationBitmap) {
                org.opencv.core.Rect rect = new org.opencv.core.Rect();
                rect.x = (int) (salientObjectRegion.x * orientationBitmap.getWidth());
                rect.y = (int) (salientObjectRegion.y * orientationBitmap.getHeight());
                rect.width = (int) (salientObjectRegion.width * orientationBitmap.getWidth());
                rect.height = (int) (salientObjectRegion.height * orientationBitmap.getHeight());
                return rect;
            }


            /**
             * A null input list gives an empty list instead of null. The order of the input is
             * kept.
             */
            public static List<Rect> createFromRectList(List<org.opencv.core.Rect> salientObjectRegion, Bitmap orientationBitmap) {
                List<Rect> salientObjectRegionList = new ArrayList<>();
                if (salientObjectRegion != null) {
                    for (org.opencv.core.Rect rect:salientObjectRegion ) {
                        salientObjectRegionList.add(createFromRect(rect, orientationBitmap));
                    }
                }
                return salientObjectRegionList;
            }
            /**
             * The same null handling and ordering as createFromRectList, converting in the other
             * direction.
             */
            public static List<org.opencv.core.Rect> createToRectList(List<Rect> salientObjectRegion, Bitmap orientationBitmap) {
                List<org.opencv.core.Rect> rectList = new ArrayList<>();
                if (salientObjectRegion != null) {
                    for (Rect rect:salientObjectRegion ) {
                        rectList.add(createToRect(rect, orientationBitmap));
                    }
                }
                return rectList;
            }

            /**
             * In fraction units this is a share of the bitmap area, e.g. 0.5 x 0.4 = 0.2.
             */
            public double area() {
                return width * height;
            }
        }

        /**
         * Stored as JSON text in PHOTO_RECT.
         */
        @Column(serializeType = SerializeType.JSON, value = Medias.MediaColumns.PHOTO_RECT)
        private Rect photoRect;

        public Rect getPhotoRect() {
            return photoRect;
        }

        public Media setPhotoRect(Rect photoRect) {
            this.photoRect = photoRect;
            return this;
        }

        /**
         * Checks the disk each time it is called. The result is not cached.
         */
        public boolean exists() {
            return new File(getFilePath()).exists();
        }

        /**
         * Only images qualify. Orientation 6 and 8 return false at once, and null orientation
         * counts as 0. For the other listed values the ratio must exceed 9/4: 4000x1600 gives 2.5,
         * so true.
         */
        public boolean isPanorama() {
            if (mediaType == MediaType.IMAGE) {
                int value = orientation != null ? orientation : 0;
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        // Width and height are unboxed here, so both must be non-null for these
                        // orientations.
                        float proportion = width * 1f / height;
                        return proportion > 9f / 4;
                    default:
                        return false;
                }
            }
            return false;
        }

        /**
         * Same as isPanorama() but with the caller's ratio limit. A limit of 9f/4 behaves the same
         * as the no-argument version.
         */
        public boolean isPanorama(float limit) {
            if (mediaType == MediaType.IMAGE) {
                int value = orientation != null ? orientation : 0;
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        float proportion = width * 1f / height;
                        return proportion > limit;
                    default:
                        return false;
                }
            }
            return false;
        }

        /**
         * Returns false for non-images and for orientation values outside 0 to 8. Orientation 6
         * and 8 always count as portrait. The other listed values compare height against width.
         */
        public boolean isPortrait() {
            boolean isPortrait = false;
            if (mediaType == MediaType.IMAGE) {
                int value = orientation != null ? orientation : 0;
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        // Null sizes count as 0, so an image with no stored size is portrait (0 >=
                        // 0). 3000 wide and 4000 high is portrait, and a square image is portrait
                        // too.
                        isPortrait = (height != null ? height : 0) >= (width != null ? width : 0);
                        break;
                    case 6:
                    case 8:
                        isPortrait = true;
                        break;
                }
            }
            // Logs on every call, including for non-images.
            Log.d(TAG, "isPortrait: " + filePath + " orientation = " + orientation + " width = " + width + " height = " + height + " " + isPortrait);
            return isPortrait;
        }

        /**
         * A null faceList counts as zero faces, so both face checks return false for it.
         */
        public boolean isSingleFace() {
            return faceList != null && faceList.size() == 1;
        }

        public boolean isMultiFace() {
            return faceList != null && faceList.size() > 1;
        }

        /**
         * True as soon as any label passes Label.isFood. The two methods below use the same scan
         * with their own label checks.
         */
        public boolean isFood() {
            if (labelList != null) {
                for (Label label : labelList) {
                    if (label.isFood()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isRoadToNowhere() {
            if (labelList != null) {
                for (Label label : labelList) {
                    if (label.isRoadToNowhere()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isLandscape() {
            if (labelList != null) {
                for (Label label : labelList) {
                    if (label.isLandscape()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public int getMediaClusterIndex() {
            return mediaClusterIndex;
        }

        public Media setMediaClusterIndex(int mediaClusterIndex) {
            this.mediaClusterIndex = mediaClusterIndex;
            return this;
        }


        @Override
        public String toString() {
            return "Media{" +
                    "_id=" + _id +
                    ", filePath='" + filePath + '\'' +
                    ", fileSize=" + fileSize +
                    ", fileLastModified=" + fileLastModified +
                    ", mediaType=" + mediaType +
                    ", mimeType='" + mimeType + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", orientation=" + orientation +
                    ", dateTime=" + dateTime +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", sharpness=" + sharpness +
                    ", exposure=" + exposure +
                    ", quality=" + quality +
                    ", usedInList='" + usedInList + '\'' +
                    ", createdBy='" + createdBy + '\'' +
                    ", thumbImage='" + thumbImage + '\'' +
                    ", duration=" + duration +
                    ", bitRate=" + bitRate +
                    ", frameRate=" + frameRate +
                    ", channelCount=" + channelCount +
                    ", sampleRate=" + sampleRate +
                    ", memoPicState=" + memoPicState +
                    ", similarityScore=" + similarityScore +
                    ", segmentList=" + segmentList +
                    ", videoStoryMediaCluster=" + videoStoryMediaCluster +
                    ", videoStoryThemePath='" + videoStoryThemePath + '\'' +
                    ", videoStoryRejectedDetail='" + videoStoryRejectedDetail + '\'' +
                    ", faceList=" + faceList +
                    ", labelList=" + labelList +
                    ", salientObjectRegion=" + salientObjectRegionList +
                    ", salientFaceRegion=" + salientFaceRegionList +
                    '}';
        }
    }

    /**
     * fromMimeType only returns IMAGE, VIDEO, AUDIO or UNKNOWN, so COLLAGE must be set explicitly
     * through setMediaType.
     */
    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO,
        COLLAGE,
        UNKNOWN;

        /**
         * Builds a file URI, takes its extension and looks up the MIME type. "clip.MP4" gives
         * extension "MP4", which is lowercased to "mp4" and maps to "video/mp4", so VIDEO.
         */
        public static MediaType fromFilePath(String filePath) {
            String mime = null;
            try {
                Uri uri = Uri.fromFile(new File(filePath));
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // Lowercasing matters because the extension lookup is case-sensitive, so "JPG"
                // would otherwise find no type.
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                Log.i(TAG, "::fromFilePath: uri: " + uri + ", extensionFromUrl: " + extension + ", mimeTypeFromExtension: " + mime);
            } catch (Throwable e) {
                // Any failure, such as a null path, leaves mime null, and the result is UNKNOWN
                // instead of an exception.
                e.printStackTrace();
            }

            return fromMimeType(mime);
        }

        /**
         * Matches only the prefix of the MIME type, so "image/png" and "image/heic" both give
         * IMAGE. A null or unmatched type gives UNKNOWN.
         */
        public static MediaType fromMimeType(String mime) {
            if (mime != null) {
                if (mime.startsWith("image")) {
                    return IMAGE;
                } else if (mime.startsWith("video")) {
                    return VIDEO;
                } else if (mime.startsWith("audio")) {
                    return AUDIO;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The column interfaces below hold only name constants. Their ColumnType annotations give each
     * column's storage type when the table is built from MediaColumns.
     */
    public interface BaseColumns {
        /**
         * The unique ID for a row.
         * <P>Type: INTEGER (long)</P>
         */
        @PrimaryKey
        @ColumnType(ColumnTypeEnum.INTEGER)
        String _ID = "_id";
    }

    /**
     * Size and modified time act with FILE_PATH as the change check in insertOrUpdate.
     */
    public interface FileColumns {
        /**
         * The path of the file
         * <P>Type: TEXT</P>
         */
        @ColumnType(ColumnTypeEnum.TEXT)
        String FILE_PATH = "file_path";
        /**
         * The file size in bytes
         * <P>Type: INTEGER</P>
         */
        @ColumnType(ColumnTypeEnum.INTEGER)
        String FILE_SIZE = "file_size";


        @ColumnType(ColumnTypeEnum.INTEGER)
        String FILE_LAST_MODIFIED = "file_last_modified";
    }

    /**
     * DATE_TIME is an INTEGER column that maps to Media.dateTime.
     */
    public interface CommonMediaColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        String DATE_TIME = "date_time";

        /**
         * The type of the media.
         * <P>Type: TEXT</P>
         */
        @ColumnType(ColumnTypeEnum.TEXT)
        String MEDIA_TYPE = "media_type";

        @ColumnType(ColumnTypeEnum.TEXT)
        String MIME_TYPE = "mime_type";
    }

    /**
     * BIT_RATE sits here while Media groups it with the timed fields; only its place in
     * MediaColumns matters for the table.
     */
    public interface FrameColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        String WIDTH = "width";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String HEIGHT = "height";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String ORIENTATION = "orientation";
        @ColumnType(ColumnTypeEnum.REAL)
        String BIT_RATE = "bit_rate";
    }

    public interface LocationColumns {
        @ColumnType(ColumnTypeEnum.REAL)
        String LATITUDE = "latitude";
        @ColumnType(ColumnTypeEnum.REAL)
        String LONGITUDE = "longitude";
    }

    public interface FaceDetectionColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String FACE_LIST = "face_list";
    }

    public interface SimilarityInfo {
        @ColumnType(ColumnTypeEnum.TEXT)
        String SIMILARITY_SCORE = "similarity_score";
    }

    public interface VideoFrameAnalyser {
        @ColumnType(ColumnTypeEnum.TEXT)
        String SEGMENT_LIST = "segment_list";
    }

    public interface QualityColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        String SHARPNESS = "sharpness";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String EXPOSURE = "exposure";
        @ColumnType(ColumnTypeEnum.REAL)
        String QUALITY = "quality";

        @ColumnType(ColumnTypeEnum.INTEGER)
        String TEXT_STATE_INDEX = "text_state_index";
    }

    public interface ExtraInfoColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String USED_IN_LIST = "used_in_list";
        @ColumnType(ColumnTypeEnum.TEXT)
        String CREATED_BY = "created_by";
        @ColumnType(ColumnTypeEnum.TEXT)
        String THUMB_IMAGE = "thumb_image";
        @ColumnType(ColumnTypeEnum.TEXT)
        String VIDEO_STORY_MEDIA_CLUSTER = "video_story_media_cluster";
        @ColumnType(ColumnTypeEnum.TEXT)
        String VIDEO_STORY_THEME_PATH = "video_story_theme_path";
        @ColumnType(ColumnTypeEnum.TEXT)
        String VIDEO_STORY_REJECTED_DETAIL = "video_story_rejected_detail";
        @ColumnType(ColumnTypeEnum.TEXT)
        String ALBUM_STORY_MEDIA_CLUSTER_MAP = "album_story_media_cluster_map";
    }

    public interface LabelColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String LABEL_LIST = "label_list";
    }

    public interface PhotoRectColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String PHOTO_RECT = "photo_rect";
    }

    public interface SalientObjectColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String SALIENT_OBJECT_REGION_LIST = "salient_object_region_list";
    }

    public interface SalientFaceColumns {
        @ColumnType(ColumnTypeEnum.TEXT)
        String SALIENT_FACE_REGION_LIST = "salient_face_region_list";
    }

    public interface TimedMediaColumns {
        /**
         * The duration of the media, in ms
         * <P>Type: INTEGER (long)</P>
         */
        @ColumnType(ColumnTypeEnum.INTEGER)
        String DURATION = "duration";
        @ColumnType(ColumnTypeEnum.REAL)
        String FRAME_RATE = "frame_rate";
    }

    /**
     * The interfaces for each media type only regroup constants. A constant reached through
     * several paths, such as _ID, is the same field, but two different constants with one name
     * would make the name ambiguous in MediaColumns.
     */
    public interface ImageColumns extends BaseColumns, FileColumns, CommonMediaColumns, FrameColumns, LocationColumns, FaceDetectionColumns, QualityColumns, SimilarityInfo, LabelColumns, SalientObjectColumns, SalientFaceColumns, PhotoRectColumns {

    }

    public interface VideoColumns extends BaseColumns, FileColumns, CommonMediaColumns, FrameColumns, LocationColumns, QualityColumns, TimedMediaColumns, VideoFrameAnalyser {
    }

    /**
     * CHANNEL_COUNT and SAMPLE_RATE are declared here directly rather than in a shared interface.
     */
    public interface AudioColumns extends BaseColumns, FileColumns, CommonMediaColumns, TimedMediaColumns {
        @ColumnType(ColumnTypeEnum.INTEGER)
        String CHANNEL_COUNT = "channel_count";
        @ColumnType(ColumnTypeEnum.INTEGER)
        String SAMPLE_RATE = "sample_rate";
    }

    /**
     * Static helpers for the media table. Each one goes through the ContentResolver with the URI
     * from the ProviderConfig below, so they need a Context but no open database handle.
     */
    public static class Medias {
        public static final int DB_VERSION = 4;
        public static final String MEDIA_TABLE_NAME = "media";
        /**
         * Pairs the provider name with the table name. getContentUri(context) is called for each
         * operation.
         */
        public static final ProviderConfig URI = new ProviderConfig("MediaDescriptorDatabaseProvider", MEDIA_TABLE_NAME);

        /**
         * The combined set of every column. Create and alter queries and cursor loading all take
         * this interface, so a new column has to be reachable from here.
         */
        public interface MediaColumns extends ImageColumns, VideoColumns, AudioColumns, ExtraInfoColumns {
        }

        /**
         * The column list and types come from the MediaColumns constants and their ColumnType
         * annotations.
         */
        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
        }

        /**
         * Built from the same MediaColumns set as getCreateQuery and returned as a list of
         * statements.
         */
        public static List<String> getAlterCreateQuery() {
            return DBUtils.getAlterCreateQuery(MediaColumns.class, MEDIA_TABLE_NAME);
        }

        /**
         * Removes every row whose path matches exactly; a different spelling of the same path does
         * not match.
         */
        public static void delete(Context context, String filePath) {
            context.getContentResolver().delete(URI.getContentUri(context), MediaColumns.FILE_PATH + " = ?", new String[]{filePath});
        }

        /**
         * Reads the stored media cluster of the row for an output file and lists the file path of
         * each source Media in it, in director-item order. A missing row or a null cursor gives an
         * empty list.
         */
        public static List<String> querySourceMediaListForVideoStoryOutputFile(Context context, String videoStoryOutputFile) {
            List<String> sourceMediaList = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), new String[]{MediaColumns.VIDEO_STORY_MEDIA_CLUSTER}, MediaColumns.FILE_PATH + " = ?", new String[]{videoStoryOutputFile}, null);
            if (cursor != null) {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    String mediaClusterStr = cursor.getString(cursor.getColumnIndex(MediaColumns.VIDEO_STORY_MEDIA_CLUSTER));
                    try {
                        JSONObject videoStoryMediaCluster = new JSONObject(mediaClusterStr);
                        // The stored JSON wraps each object under its class's canonical name:
                        // {"com.dranoto.ee.MediaCluster": {"directorItems":
                        // [{"com.dranoto.director.item.DirectorItem": {"mediaList":
                        // [{"com.dranoto.mddb.MediaDescriptorDatabase.Media": {"filePath":
                        // ...}}]}}]}}. Renaming or moving any of these three classes changes the
                        // keys looked up here.
                        JSONArray directorItems = videoStoryMediaCluster.getJSONObject(MediaCluster.class.getCanonicalName()).getJSONArray("directorItems");
                        for (int i = 0; i < directorItems.length(); i++) {
                            JSONArray mediaList = directorItems.getJSONObject(i).getJSONObject(DirectorItem.class.getCanonicalName()).getJSONArray("mediaList");
                            for (int j = 0; j < mediaList.length(); j++) {
                                JSONObject media = mediaList.getJSONObject(j).getJSONObject(Media.class.getCanonicalName());
                                String filePath = media.getString("filePath");
                                sourceMediaList.add(filePath);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops the walk, but paths collected before it stay in the
                        // returned list.
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            Log.d(TAG, "querySourceMediaListForVideoStoryOutputFile: " + sourceMediaList);
            return sourceMediaList;
        }

        /**
         * Runs insertOrUpdate on a background thread posted under a fixed name and returns at
         * once. The Media is captured by reference, so changes made to it before the task runs are
         * written too.
         */
        public static void postInsertOrUpdate(final Context context, final Media media, final Object... args) {
            ThreadFactory.post("MediaDescriptorDatabase_insertOrUpdate", new Runnable() {
                @Override
                public void run() {
                    insertOrUpdate(context, media, args);
                }
            });
        }

        /**
         * Inserts a new row for the path or updates the existing one. Passing any args makes an
         * update conditional on a change in size or modified time. A null cursor falls through to
         * an insert.
         */
        public static void insertOrUpdate(Context context, Media media, Object... args) {
            // A null projection loads every column, which createFromCursor needs to fill the
            // comparison fields.
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, MediaColumns.FILE_PATH + " = ?", new String[]{media.getFilePath()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (args != null && args.length > 0) { // skip the update when path, size and last modified are unchanged
                        Media outputMediaDB = Media.createFromCursor(cursor);
                        // Any non-empty args array turns on this check; the values inside args are
                        // never read. For example, 2,048 bytes against 2,048 bytes with equal
                        // modified times returns without writing.
                        if (outputMediaDB.getFilePath().equals(media.getFilePath())
                                && outputMediaDB.getFileSize().equals(media.getFileSize())
                                && outputMediaDB.getFileLastModified().equals(media.getFileLastModified())) {
                            cursor.close();
                            return;
                        }
                    }
                    // The update targets every row with this path and writes the values built from
                    // the given Media.
                    context.getContentResolver().update(URI.getContentUri(context), media.getContentValues(), MediaColumns.FILE_PATH + " = ?", new String[]{media.getFilePath()});
                } else {
                    context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
                }
                cursor.close();
            } else {
                // With no cursor the method cannot tell whether a row exists and inserts without
                // checking.
                context.getContentResolver().insert(URI.getContentUri(context), media.getContentValues());
            }
        }

        /**
         * Returns the first row for the path, or null when the path is null, no row matches, or
         * any Throwable is raised along the way.
         */
        public static Media query(Context context, String filePath) {
            try {
                if (filePath != null) {
                    Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, MediaColumns.FILE_PATH + " = ? ", new String[]{filePath}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            Media media = Media.createFromCursor(cursor);
                            cursor.close();
                            return media;
                        }
                        cursor.close();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Loads every row into memory at once. A null cursor or an empty table gives an empty
         * list.
         */
        public static List<Media> queryAll(Context context) {
            List<Media> mediaList = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mediaList.add(Media.createFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return mediaList;
        }

        /**
         * Only values containing "label" select anything: then rows with a non-empty label list
         * are returned. Any other value gives an empty list even when rows exist.
         */
        public static List<Media> queryAll(Context context, String value) {
            List<Media> mediaList = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Media media = Media.createFromCursor(cursor);
                        if (value.contains("label")) {
                            if (media != null && media.getLabelList() != null && media.getLabelList().size() > 0) {
                                // Builds a second Media from the same cursor row instead of adding
                                // the one checked above; both hold the same values.
                                mediaList.add(Media.createFromCursor(cursor));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return mediaList;
        }

        /**
         * Unlike the other queries this returns the cursor unread and unclosed, wrapped in
         * MediaCursor. The where text and its arguments go to the provider unchanged.
         */
        public static Media.MediaCursor queryAll(Context context, String where, String[] selectionArgs) {
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, where, selectionArgs, null);

            return new Media.MediaCursor(cursor);
        }
    }
}
