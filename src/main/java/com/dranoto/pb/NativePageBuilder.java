/*
 * Sends photo-book build settings and per-media metadata to a native library as JSON, and copies
 * the result back into the same Java objects. The static build(BuildParams) method serializes a
 * BuildParams, including its Media list, with toJsonObject. It then calls the native build(String)
 * and splits the returned text on '|'. The first part is parsed back into the BuildParams with
 * fromJson, and the second part replaces the media list with new Media objects. The OPERATION_
 * constants are bit flags that callers combine into BuildParams.operation. The other mode
 * constants are plain values or flags passed through unchanged in the JSON.
 */
package com.dranoto.pb;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePageBuilder {
    private static final String TAG = NativePageBuilder.class.getName();

    static {
        // Runs once, when the class is first initialized, so the native method is bound before any
        // call. If the library cannot be loaded, UnsatisfiedLinkError is thrown at class
        // initialization and no member of the class can be used.
        System.loadLibrary("page_builder");
    }

    /**
     * The OPERATION_ values are single-bit flags, so any set of them can be combined into one
     * operation int. The default operation of BuildParams is this value, 1. The flags 0x10 and
     * 0x20 are declared out of numeric order but occupy distinct bits.
     */
    public static final int OPERATION_PAGE_BULDING_V_1 = 1;
    public static final int OPERATION_TIME_GROUPING = 0x2;
    public static final int OPERATION_LOCATION_CORRECTION = 0x4;
    public static final int OPERATION_LOCATION_GROPING = 0x8;
    public static final int OPERATION_CALCULATE_MEDIAN = 0x20;
    public static final int OPERATION_SUB_COLLECTION = 0x10;
    public static final int OPERATION_PAGE_BUILDING_V_2_BY_SUB_COLLECTION = 0x100;
    public static final int OPERATION_PAGE_BUILDING_V_2_ALL = 0x200;
    public static final int OPERATION_CHOOSE_COVER_CONDIDATE_BY_SUB_COLLECTION = 0x40;
    public static final int OPERATION_CHOOSE_COVER_CONDIDATE_ALL = 0x80;
    public static final int OPERATION_PAGE_BUILDING_V_3 = 0x400;

    /**
     * Adding distinct single-bit flags gives the same result as OR-ing them:
     * 0x2+0x4+0x8+0x10+0x20+0x200+0x80 = 0x2BE (702). Adding the same flag twice would carry into
     * another bit, so each flag must appear only once.
     */
    public static final int OPERATION_ALL_V2 =
            OPERATION_TIME_GROUPING
                    + OPERATION_LOCATION_CORRECTION
                    + OPERATION_LOCATION_GROPING
                    + OPERATION_SUB_COLLECTION
                    + OPERATION_CALCULATE_MEDIAN
                    + OPERATION_PAGE_BUILDING_V_2_ALL
                    + OPERATION_CHOOSE_COVER_CONDIDATE_ALL;

    /**
     * Same set as OPERATION_ALL_V2, but with OPERATION_PAGE_BUILDING_V_3 (0x400) in place of
     * OPERATION_PAGE_BUILDING_V_2_ALL. The sum is 0x4BE (1214).
     */
    public static final int OPERATION_ALL_V3 =
            OPERATION_TIME_GROUPING
                    + OPERATION_LOCATION_CORRECTION
                    + OPERATION_LOCATION_GROPING
                    + OPERATION_SUB_COLLECTION
                    + OPERATION_CALCULATE_MEDIAN
                    + OPERATION_CHOOSE_COVER_CONDIDATE_ALL
                    + OPERATION_PAGE_BUILDING_V_3;

    /**
     * Sent to the native side as its ordinal, so REGULAR_BOOK is 0 and YEAR_BOOK is 1. Reordering
     * or inserting constants changes the numbers the native code receives.
     */
    public enum CollectionType {
        REGULAR_BOOK, YEAR_BOOK
    }

    /**
     * Takes the JSON text produced by BuildParams.toJsonObject. The wrapper below expects the
     * returned text to hold a BuildParams JSON object, then '|', then a JSON array of media
     * objects.
     */
    public static native String build(String jsonString);

    /**
     * Runs the native page builder on the given parameters and replaces their
     * fields and media list with the native result.
     */
    public static BuildParams build(BuildParams buildParams) {
        // Logging only; any failure while logging is caught so that it cannot stop the build.
        try {
            if ((buildParams != null) && (buildParams.getMediaList() != null)) {
                Log.i("CheckMedia", "PAGETEST 1 build: buildParams.getMediaList().size: " + buildParams.getMediaList().size());
            }
        } catch (Throwable tr) { tr.printStackTrace(); }
        // Every media's spread is set to -1 before serialization, so the native call never
        // receives spread values left over from an earlier build.
        for (Media media : buildParams.getMediaList()) {
            media.setSpread(-1);
            try {
                Log.i("CheckMedia", "PAGETEST 2 build: mediaId: " + media.mediaId +
                        ", pageIndex: " + media.pageIndex +
                        ", spread: " + media.spread +
                        ", qualityScore: " + media.qualityScore +
                        ", isDocument: " + media.isDocument +
                        ", isLandscape: " + media.isLandscape +
                        ", isPanorama: " + media.isPanorama +
                        ", similarityGroupIndex: " + media.similarityGroupIndex +
                        ", isFood: " + media.isFood
                );
            } catch (Throwable tr) { tr.printStackTrace(); }
        }
        // Start time for the elapsed-milliseconds log written after the native call.
        long debugTime = System.currentTimeMillis();

        // Serialization, the native call and parsing share one catch for Throwable. On any failure
        // the stack trace is printed and buildParams is returned in whatever state it reached. For
        // example, if the result has no '|', the fields are already updated from part 0 but the
        // media list is not replaced from part 1.
        try {
            String jsonString = buildParams.toJsonObject().toString();
            Log.d(TAG, "build: 00 " + jsonString);
            // split takes a regular expression, so the pipe must be escaped; an unescaped "|"
            // would split between every character. split also drops trailing empty strings, so
            // text without a '|' gives a one-element array, and reading index 1 then throws into
            // the outer catch.
            String[] resultArray = NativePageBuilder.build(jsonString)
                    .split("\\|");
            // Result[0]: BuildParams JSON
            buildParams.fromJson(new JSONObject(resultArray[0]));
            // Result[1]: Media List JSON
            JSONArray mediaArray = new JSONArray(resultArray[1]);
            // fromJson has just refilled this list from the "mediaList" key of part 0. Clearing it
            // here means the final list holds only the media from part 1.
            buildParams.getMediaList().clear();
            for (int idx = 0; idx < mediaArray.length(); ++idx) {
                try {
                    Log.i(TAG, "build: PAGETEST 3 mediaArray.getJSONObject(i): " + mediaArray.getJSONObject(idx));
                } catch (Throwable tr) { tr.printStackTrace(); }

                // Each element is parsed in its own try. An element that fails in Media.fromJson
                // is skipped, because the exception comes before add. The rebuilt list can
                // therefore be shorter than the returned array.
                try {
                    buildParams.getMediaList()
                            .add(new Media().fromJson(mediaArray.getJSONObject(idx)));
                } catch (Throwable tr) { tr.printStackTrace(); }
            }
        }
        catch (Throwable tr) { tr.printStackTrace(); }
        try {
            Log.d(TAG, "build: PAGETEST 6 " + (System.currentTimeMillis() - debugTime));
        } catch (Throwable tr) { tr.printStackTrace(); }

        // The same instance that was passed in is returned, mutated in place.
        return buildParams;
    }

    /**
     * Values for BuildParams.coverCandidateMode; they are sent to the native side unchanged.
     */
    public static final int COVER_CANDIDATE_MODE_DEFAULT = 0;
    public static final int COVER_CANDIDATE_MODE_FACE_FIRST = 1;
    public static final int COVER_CANDIDATE_MODE_FACE_R2N_LANDSCAPE = 2;

    /**
     * Values for BuildParams.mediaSelectionMode; the default is 0.
     */
    public static final int MEDIA_SELECTION_MODE_DEFAULT = 0;
    public static final int MEDIA_SELECTION_MODE_SELECT_ALL = 1;


    /**
     * Bit flags for BuildParams.pageGropingMode; the default is PAGE_GROUPING_MODE_REVENUE (0x01).
     */
    public static final int PAGE_GROUPING_MODE_REVENUE      = 0x01;
    public static final int PAGE_GROUPING_MODE_HIGHLIGHT    = 0x02;
    public static final int PAGE_GROUPING_MODE_FIXED        = 0x04;

    /**
     * Values for BuildParams.medianCalculationMode; the default is
     * MEDIAN_CAL_MODE_BY_MOMENT_TOTAL.
     */
    public static final int MEDIAN_CAL_MODE_BY_MOMENT_TOTAL = 0x1;
    public static final int MEDIAN_CAL_MODE_BY_ROUGH_SIMILARITY = 0x2;

    /**
     * Holds the inputs and outputs of one native build. Most setters return this so calls can be
     * chained, but some return void. Apart from mediaGroupList, the fields written by toJsonObject
     * are the ones fromJson reads back under the same keys. The native result must therefore
     * contain every key that fromJson reads with a strict getter.
     */
    public static class BuildParams {
        private List<Media> mediaList = new ArrayList<>();
        private CollectionType collectionType = CollectionType.REGULAR_BOOK;
        /// cut-off for quality scoring
        private float qualityScoreLimit = 40;
        /// TRUE to drop photos marked as document style
        private boolean ignoreDocument = true;
        /// TRUE to drop low resolution photos
        private boolean ignoreLowResolution = true;
        /// Total page number limit
        private int maximumPages = 80;
        /// Total page minimum limit
        private int minimumPages = 20;
        /// The preferable number of pages
        private int sweetSpotPages = 40;
        /// The maximum sweet spot pages
        private int maximumSweetSpotPages = 80;
        /// The minimum sweet spot pages
        private int minimumSweetSpotPages = 20;
        /// Duplicate page related, average number of photos per page
        private int averagePhotosPrePage = -1;

        /// minimum amount of photos to render album with collages
        private int collagePageMinimum = 4;
        /// maximum amount of photos to render album with collages
        private int collagePageMaximum = 9;
        /// minimum amount of photos to render album with spread collages
        private int collagePageSpreadMinimum = 13;
        /// maximum amount of photos to render album with spread collages
        private int collagePageSpreadMaximum = 18;
        /// Maximum allowed photos on dissimilar pages
        private int dissimilarPageMaximumPhotos = 4;
        /**
         * A bit mask of OPERATION_ flags that selects what the native build does. It is written
         * and read back as a plain int.
         */
        private int operation = OPERATION_PAGE_BULDING_V_1;
        /// The sub collection index
        private int operationSubCollectionIndex = -1;
        /**
         * Sent to the native side and overwritten from its result by fromJson.
         */
        private int nextPage = 0;
        private int medianCalculationMode = MEDIAN_CAL_MODE_BY_MOMENT_TOTAL;
        /**
         * Not written to or read from JSON, and MediaGroup declares no fields, so this list is
         * never updated by a native build.
         */
        private List<MediaGroup> mediaGroupList = new ArrayList<>();
        /// The total number of time group
        private int totalTimeGroups = 0;
        /// The total number of location group
        private int totalLocationGroups = 0;
        /// The total number of sub collections
        private int totalSubCollection = 0;
        /// The number of sub collection sizes
        private List<Integer> subCollectionSizeList = new ArrayList<>();
        /**
         * Serialized as a JSON array of ints. fromJson clears and refills this same list object.
         */
        private List<Integer> sortedSubCollectionIndexList = new ArrayList<>();
        /// Median of media amount per sub collection
        private long medianSubCollection = 0;

        /// Minimize locale group page allocation by ratio
        private float photoRetentionRate = 0.3f;

        /**
         * Default 2; it is passed through to the native side unchanged.
         */
        private int applySubCollectionMode = 2;

        private int pageGropingMode = PAGE_GROUPING_MODE_REVENUE;
        private boolean startWithSinglePage = true;
        private boolean endWithSinglePage = true;
        private boolean checkNeedExtraMerge;

        private int mediaSelectionMode = MEDIA_SELECTION_MODE_DEFAULT;

        /**
         * One of the COVER_CANDIDATE_MODE_ values.
         */
        private int coverCandidateMode = COVER_CANDIDATE_MODE_DEFAULT;
        private boolean splitSpreadCollage = false;
        private boolean supportFoodSpreadCollage = true;
        private boolean mergingSinglePhoto = true;
        /**
         * Zero means unset. toJsonObject leaves the key out when this value is 0, and fromJson
         * overwrites it only with a nonzero returned value.
         */
        private float targetPhotosPerPage = 0;
        private boolean spreadFacingPages = false;

        public BuildParams() {
        }

        /**
         * Returns the live list, not a copy. Later calls to build or fromJson clear and refill it
         * under any caller holding this reference.
         */
        public List<Media> getMediaList() {
            return mediaList;
        }

        /**
         * Stores the caller's list object itself, so build and fromJson later clear and refill
         * that same list.
         */
        public BuildParams setMediaList(List<Media> mediaList) {
            this.mediaList = mediaList;
            return this;
        }

        public float getQualityScoreLimit() {
            return qualityScoreLimit;
        }

        public BuildParams setQualityScoreLimit(float qualityScoreLimit) {
            this.qualityScoreLimit = qualityScoreLimit;
            return this;
        }

        public boolean isIgnoreDocument() {
            return ignoreDocument;
        }

        public BuildParams setIgnoreDocument(boolean ignoreDocument) {
            this.ignoreDocument = ignoreDocument;
            return this;
        }

        public int getMaximumPages() {
            return maximumPages;
        }

        public BuildParams setMaximumPages(int maximumPages) {
            this.maximumPages = maximumPages;
            return this;
        }

        public int getMinimumPages() {
            return minimumPages;
        }

        public BuildParams setMinimumPages(int minimumPages) {
            this.minimumPages = minimumPages;
            return this;
        }

        public int getSweetSpotPages() {
            return sweetSpotPages;
        }

        public BuildParams setSweetSpotPages(int sweetSpotPages) {
            this.sweetSpotPages = sweetSpotPages;
            return this;
        }

        public int getMaximumSweetSpotPages() {
            return maximumSweetSpotPages;
        }

        public BuildParams setMaximumSweetSpotPages(int maximumSweetSpotPages) {
            this.maximumSweetSpotPages = maximumSweetSpotPages;
            return this;
        }

        public int getMinimumSweetSpotPages() {
            return minimumSweetSpotPages;
        }

        public BuildParams setMinimumSweetSpotPages(int minimumSweetSpotPages) {
            this.minimumSweetSpotPages = minimumSweetSpotPages;
            return this;
        }

        public int getAveragePhotosPrePage() {
            return averagePhotosPrePage;
        }

        public BuildParams setAveragePhotosPrePage(int averagePhotosPrePage) {
            this.averagePhotosPrePage = averagePhotosPrePage;
            return this;
        }

        public int getCollagePageMinimum() {
            return collagePageMinimum;
        }

        public BuildParams setCollagePageMinimum(int collagePageMinimum) {
            this.collagePageMinimum = collagePageMinimum;
            return this;
        }

        public int getCollagePageMaximum() {
            return collagePageMaximum;
        }

        public BuildParams setCollagePageMaximum(int collagePageMaximum) {
            this.collagePageMaximum = collagePageMaximum;
            return this;
        }

        public int getCollagePageSpreadMinimum() {
            return collagePageSpreadMinimum;
        }

        public BuildParams setCollagePageSpreadMinimum(int collagePageSpreadMinimum) {
            this.collagePageSpreadMinimum = collagePageSpreadMinimum;
            return this;
        }

        public int getCollagePageSpreadMaximum() {
            return collagePageSpreadMaximum;
        }

        public BuildParams setCollagePageSpreadMaximum(int collagePageSpreadMaximum) {
            this.collagePageSpreadMaximum = collagePageSpreadMaximum;
            return this;
        }

        public int getOperation() {
            return operation;
        }

        /**
         * Combine flags with bitwise OR, for example OPERATION_TIME_GROUPING |
         * OPERATION_SUB_COLLECTION gives 0x12.
         */
        public BuildParams setOperation(int operation) {
            this.operation = operation;
            return this;
        }

        public int getOperationSubCollectionIndex() {
            return operationSubCollectionIndex;
        }

        public BuildParams setOperationSubCollectionIndex(int operationSubCollectionIndex) {
            this.operationSubCollectionIndex = operationSubCollectionIndex;
            return this;
        }

        public int getNextPage() {
            return nextPage;
        }

        public BuildParams setNextPage(int nextPage) {
            this.nextPage = nextPage;
            return this;
        }

        /**
         * The list is never sent to or filled by the native build.
         */
        public List<MediaGroup> getMediaGroupList() {
            return mediaGroupList;
        }

        public BuildParams setMediaGroupList(List<MediaGroup> mediaGroupList) {
            this.mediaGroupList = mediaGroupList;
            return this;
        }

        public int getTotalTimeGroups() {
            return totalTimeGroups;
        }

        public BuildParams setTotalTimeGroups(int totalTimeGroups) {
            this.totalTimeGroups = totalTimeGroups;
            return this;
        }

        public int getTotalLocationGroups() {
            return totalLocationGroups;
        }

        public BuildParams setTotalLocationGroups(int totalLocationGroups) {
            this.totalLocationGroups = totalLocationGroups;
            return this;
        }

        public int getTotalSubCollection() {
            return totalSubCollection;
        }

        public BuildParams setTotalSubCollection(int totalSubCollection) {
            this.totalSubCollection = totalSubCollection;
            return this;
        }

        public long getMedianSubCollection() {
            return medianSubCollection;
        }

        public BuildParams setMedianSubCollection(long medianSubCollection) {
            this.medianSubCollection = medianSubCollection;
            return this;
        }

        public float getPhotoRetentionRate() {
            return photoRetentionRate;
        }

        public BuildParams setPhotoRetentionRate(float photoRetentionRate) {
            this.photoRetentionRate = photoRetentionRate;
            return this;
        }

        public int getMedianCalculationMode() {
            return medianCalculationMode;
        }

        public BuildParams setMedianCalculationMode(int medianCalculationMode) {
            this.medianCalculationMode = medianCalculationMode;
            return this;
        }

        public List<Integer> getSubCollectionSizeList() {
            return subCollectionSizeList;
        }

        public BuildParams setSubCollectionSizeList(List<Integer> subCollectionSizeList) {
            this.subCollectionSizeList = subCollectionSizeList;
            return this;
        }

        public List<Integer> getSortedSubCollectionIndexList() {
            return sortedSubCollectionIndexList;
        }

        /**
         * Returns void, unlike most setters here, so it cannot be chained.
         */
        public void setSortedSubCollectionIndexList(List<Integer> sortedSubCollectionIndexList) {
            this.sortedSubCollectionIndexList = sortedSubCollectionIndexList;
        }

        public CollectionType getCollectionType() {
            return collectionType;
        }

        public BuildParams setCollectionType(CollectionType collectionType) {
            this.collectionType = collectionType;
            return this;
        }

        public int getDissimilarPageMaximumPhotos() {
            return dissimilarPageMaximumPhotos;
        }

        public BuildParams setDissimilarPageMaximumPhotos(int dissimilarPageMaximumPhotos) {
            this.dissimilarPageMaximumPhotos = dissimilarPageMaximumPhotos;
            return this;
        }

        public int getApplySubCollectionMode() {
            return applySubCollectionMode;
        }

        public BuildParams setApplySubCollectionMode(int applySubCollectionMode) {
            this.applySubCollectionMode = applySubCollectionMode;
            return this;
        }

        public int getPageGropingMode() {
            return pageGropingMode;
        }

        /**
         * Expects PAGE_GROUPING_MODE_ flags. Like the setters after it, it returns void and cannot
         * be chained.
         */
        public void setPageGropingMode(int pageGropingMode) {
            this.pageGropingMode = pageGropingMode;
        }

        public boolean isStartWithSinglePage() {
            return startWithSinglePage;
        }

        public void setStartWithSinglePage(boolean startWithSinglePage) {
            this.startWithSinglePage = startWithSinglePage;
        }

        public boolean isEndWithSinglePage() {
            return endWithSinglePage;
        }

        public void setEndWithSinglePage(boolean endWithSinglePage) {
            this.endWithSinglePage = endWithSinglePage;
        }

        public boolean isCheckNeedExtraMerge() {
            return checkNeedExtraMerge;
        }

        public void setCheckNeedExtraMerge(boolean checkNeedExtraMerge) {
            this.checkNeedExtraMerge = checkNeedExtraMerge;
        }

        public int getMediaSelectionMode() {
            return mediaSelectionMode;
        }

        public void setMediaSelectionMode(int mediaSelectionMode) {
            this.mediaSelectionMode = mediaSelectionMode;
        }

        public int getCoverCandidateMode() {
            return coverCandidateMode;
        }

        public void setCoverCandidateMode(int coverCandidateMode) {
            this.coverCandidateMode = coverCandidateMode;
        }

        public boolean isSplitSpreadCollage() {
            return splitSpreadCollage;
        }

        public void setSplitSpreadCollage(boolean splitSpreadCollage) {
            this.splitSpreadCollage = splitSpreadCollage;
        }

        public boolean isSupportFoodSpreadCollage() {
            return supportFoodSpreadCollage;
        }

        public void setSupportFoodSpreadCollage(boolean supportFoodSpreadCollage) {
            this.supportFoodSpreadCollage = supportFoodSpreadCollage;
        }

        public boolean isMergingSinglePhoto() {
            return mergingSinglePhoto;
        }

        public void setMergingSinglePhoto(boolean mergingSinglePhoto) {
            this.mergingSinglePhoto = mergingSinglePhoto;
        }

        public float getTargetPhotosPerPage() {
            return targetPhotosPerPage;
        }

        public void setTargetPhotosPerPage(float targetPhotosPerPage) {
            this.targetPhotosPerPage = targetPhotosPerPage;
        }

        public boolean isSpreadFacingPages() {
            return spreadFacingPages;
        }

        public void setSpreadFacingPages(boolean spreadFacingPages) {
            this.spreadFacingPages = spreadFacingPages;
        }

        /**
         * Key names must match the names read by the native code and by fromJson. collectionType
         * is written as an ordinal, and each media is written through Media.toJsonObject in list
         * order.
         */
        public JSONObject toJsonObject() throws  JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("qualityScoreLimit", qualityScoreLimit);
            jsonObject.put("ignoreDocument", ignoreDocument);
            jsonObject.put("ignoreLowResolution", ignoreLowResolution);
            jsonObject.put("maximumPages", maximumPages);
            jsonObject.put("minimumPages", minimumPages);
            jsonObject.put("sweetSpotPages", sweetSpotPages);
            jsonObject.put("maximumSweetSpotPages", maximumSweetSpotPages);
            jsonObject.put("minimumSweetSpotPages", minimumSweetSpotPages);
            jsonObject.put("averagePhotosPrePage", averagePhotosPrePage);
            jsonObject.put("collagePageMinimum", collagePageMinimum);
            jsonObject.put("collagePageMaximum", collagePageMaximum);
            jsonObject.put("collagePageSpreadMinimum", collagePageSpreadMinimum);
            jsonObject.put("collagePageSpreadMaximum", collagePageSpreadMaximum);
            jsonObject.put("dissimilarPageMaximumPhotos",dissimilarPageMaximumPhotos);
            jsonObject.put("checkNeedExtraMerge", checkNeedExtraMerge);

            jsonObject.put("operation", operation);
            jsonObject.put("operationSubCollectionIndex", operationSubCollectionIndex);
            jsonObject.put("nextPage", nextPage);
            jsonObject.put("totalTimeGroups", totalTimeGroups);
            jsonObject.put("totalLocationGroups", totalLocationGroups);
            jsonObject.put("totalSubCollection", totalSubCollection);
            jsonObject.put("medianSubCollection", medianSubCollection);
            jsonObject.put("photoRetentionRate", photoRetentionRate);
            jsonObject.put("medianCalculationMode", medianCalculationMode);

            // Ordinal, not name: REGULAR_BOOK is written as 0 and YEAR_BOOK as 1.
            jsonObject.put("collectionType", collectionType.ordinal());

            jsonObject.put("applySubCollectionMode", applySubCollectionMode);
            jsonObject.put("pageGropingMode", pageGropingMode);
            jsonObject.put("startWithSinglePage", startWithSinglePage);
            jsonObject.put("endWithSinglePage", endWithSinglePage);

            jsonObject.put("mediaSelectionMode", mediaSelectionMode);

            jsonObject.put("coverCandidateMode", coverCandidateMode);
            jsonObject.put("splitSpreadCollage", splitSpreadCollage);
            jsonObject.put("supportFoodSpreadCollage", supportFoodSpreadCollage);
            jsonObject.put("mergingSinglePhoto", mergingSinglePhoto);
            // Leaves the key out when the value is 0. For example, 0 writes no
            // "targetPhotosPerPage" entry, while 2.5 writes 2.5. Any failure here is caught, so
            // the remaining keys are still written.
            try {
                Log.i(TAG, "toJsonObject: targetPhotosPerPage: " + targetPhotosPerPage);
                if (targetPhotosPerPage != 0) {
                    Log.i(TAG, "toJsonObject: put targetPhotosPerPage");
                    jsonObject.put("targetPhotosPerPage", targetPhotosPerPage);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            jsonObject.put("spreadFacingPages", spreadFacingPages);

            JSONArray mediaArray = new JSONArray();
            // Serializes the media in list order; a Media whose toJsonObject throws makes this
            // whole method throw.
            for (int i = 0, ie = mediaList.size(); i < ie; ++i) {
                mediaArray.put(mediaList.get(i).toJsonObject());
            }
            jsonObject.put("mediaList", mediaArray);

            // Copies the Integer list into a JSON array; the same is done for
            // sortedSubCollectionIndexList below.
            JSONArray subCollectionSizeArray = new JSONArray();
            for (int i = 0, ie = subCollectionSizeList.size(); i < ie; ++i) {
                subCollectionSizeArray.put(subCollectionSizeList.get(i));
            }
            jsonObject.put("subCollectionSizeList", subCollectionSizeArray);

            JSONArray sortedSubSollectionIndexArray = new JSONArray();
            for (int i = 0, ie = sortedSubCollectionIndexList.size(); i < ie; ++i) {
                sortedSubSollectionIndexArray.put(sortedSubCollectionIndexList.get(i));
            }
            jsonObject.put("sortedSubCollectionIndexList", sortedSubSollectionIndexArray);

            return jsonObject;
        }

        /**
         * Each strict getter throws JSONException when its key is missing or of the wrong type.
         * The fields assigned before that point stay changed and the rest keep their old values.
         * Fractional values are narrowed from double to float where the field is a float.
         */
        public BuildParams fromJson(JSONObject jsonObject) throws JSONException {
            qualityScoreLimit = new Double(jsonObject.getDouble("qualityScoreLimit")).floatValue();
            ignoreDocument = jsonObject.getBoolean("ignoreDocument");
            ignoreLowResolution = jsonObject.getBoolean("ignoreLowResolution");
            maximumPages = jsonObject.getInt("maximumPages");
            minimumPages = jsonObject.getInt("minimumPages");
            sweetSpotPages = jsonObject.getInt("sweetSpotPages");
            maximumSweetSpotPages = jsonObject.getInt("maximumSweetSpotPages");
            minimumSweetSpotPages = jsonObject.getInt("minimumSweetSpotPages");
            averagePhotosPrePage = jsonObject.getInt("averagePhotosPrePage");
            collagePageMinimum = jsonObject.getInt("collagePageMinimum");
            collagePageMaximum = jsonObject.getInt("collagePageMaximum");
            collagePageSpreadMinimum = jsonObject.getInt("collagePageSpreadMinimum");
            collagePageSpreadMaximum = jsonObject.getInt("collagePageSpreadMaximum");
            dissimilarPageMaximumPhotos = jsonObject.getInt("dissimilarPageMaximumPhotos");

            operation = jsonObject.getInt("operation");
            operationSubCollectionIndex = jsonObject.getInt("operationSubCollectionIndex");
            nextPage = jsonObject.getInt("nextPage");
            totalTimeGroups = jsonObject.getInt("totalTimeGroups");
            totalLocationGroups = jsonObject.getInt("totalLocationGroups");
            totalSubCollection = jsonObject.getInt("totalSubCollection");
            medianSubCollection = jsonObject.getInt("medianSubCollection");
            photoRetentionRate = new Double(jsonObject.getDouble("photoRetentionRate")).floatValue();
            medianCalculationMode = jsonObject.getInt("medianCalculationMode");

            applySubCollectionMode = jsonObject.getInt("applySubCollectionMode");
            pageGropingMode = jsonObject.getInt("pageGropingMode");
            startWithSinglePage = jsonObject.getBoolean("startWithSinglePage");
            endWithSinglePage = jsonObject.getBoolean("endWithSinglePage");
            mediaSelectionMode = jsonObject.getInt("mediaSelectionMode");
            coverCandidateMode = jsonObject.getInt("coverCandidateMode");
            splitSpreadCollage = jsonObject.getBoolean("splitSpreadCollage");
            supportFoodSpreadCollage = jsonObject.getBoolean("supportFoodSpreadCollage");
            mergingSinglePhoto = jsonObject.getBoolean("mergingSinglePhoto");
            // The key is optional. If it is absent, getDouble throws, the exception is caught and
            // the current value is kept. A returned 0 also keeps the current value, so a value of
            // 3 set earlier survives a result of 0.
            try {
                if (new Double(jsonObject.getDouble("targetPhotosPerPage")).floatValue() != 0) {
                    Log.i(TAG, "fromJson: set this.targetPhotosPerPage");
                    targetPhotosPerPage = new Double(jsonObject.getDouble("targetPhotosPerPage")).floatValue();
                }
                Log.i(TAG, "fromJson: targetPhotosPerPage: " + targetPhotosPerPage);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            spreadFacingPages = jsonObject.getBoolean("spreadFacingPages");

            // The existing list objects are cleared and refilled in place, so references obtained
            // from the getters see the new contents. The Media entries are new instances, so
            // earlier Media references are not updated.
            mediaList.clear();
            JSONArray mediaArray = jsonObject.getJSONArray("mediaList");
            for (int i = 0, ie = mediaArray.length(); i < ie; ++i) {
                mediaList.add(new Media().fromJson(mediaArray.getJSONObject(i)));
            }
            subCollectionSizeList.clear();
            JSONArray subCollectionSizeArray = jsonObject.getJSONArray("subCollectionSizeList");
            for (int i = 0, ie = subCollectionSizeArray.length(); i < ie; ++i) {
                subCollectionSizeList.add(subCollectionSizeArray.getInt(i));
            }
            sortedSubCollectionIndexList.clear();
            JSONArray sortedSubCollectionIndexArray = jsonObject.getJSONArray("sortedSubCollectionIndexList");
            for (int i = 0, ie = sortedSubCollectionIndexArray.length(); i < ie; ++i) {
                sortedSubCollectionIndexList.add(sortedSubCollectionIndexArray.getInt(i));
            }
            return this;
        }
    }

    /**
     * Has no fields and no JSON mapping.
     */
    public static class MediaGroup {

    }

    /**
     * Metadata for one photo or video, plus the grouping, page and spread values the native build
     * assigns. It is serialized with toJsonObject and rebuilt with fromJson from the same keys.
     * toCsv gives a one-line text dump of selected fields.
     */
    public static class Media {
        /// Media ID
        private String mediaId;
        /// Media's date time in milliseconds unix time
        private long dateTimeMs = 0;
        /// Media's duration
        private long duration = 0;
        /// Media's location latitude
        private double latitude = 0;
        /// Media's location longitude
        private double longitude = 0;
        /// Media's quality score. Default 0.
        private float qualityScore = 0;
        /// TRUE if the media consider as document style.
        private boolean isDocument = false;
        /// TRUE if the media consider as food style.
        private boolean isFood = false;
        /// TRUE if the media is road to no where
        private boolean isRoadToNowhere = false;
        /// TRUE if the media is a panorama image
        private boolean isPanorama = false;
        /// TRUE if the media is landscape aspect ratio.
        private boolean isLandscape = false;
        /// TRUE if the media is passed for low resolution filter
        private boolean isLowResolutionPassed = true;

        /**
         * Both are sent to the native side and read back by fromJson.
         */
        private int faceCount = 0;
        private double faceArea = 0;


        /// Media's similarity group index, -1 by default
        private int similarityGroupIndex = -1;
        /// Media's rough similarity group index, -1 by default
        private int roughSimilarityGroupIndex = -1;
        /// Media's location group index, -1 by default.
        private int locationGroupIndex = -1;
        /// Media's time group index, -1 by default.
        private int microTimeGroupIndex = -1;
        /// Media's sub-collection index, -1 by default.
        private int subCollectionIndex = -1;
        /// Media's assigned page index, -1 by default.
        private int pageIndex = -1;
        /// Cover Candidate ranking to cover media
        private int coverCandidateRank = 0;
        /// Spread index
        private int spread = 1;
        /**
         * Defaults to 0; it is exchanged with the native side like the other indices.
         */
        private int layoutHint;

        public Media() {
        }

        /**
         * org.json's put removes the key when the value is null. A Media without a mediaId is
         * therefore written without "mediaId", and fromJson's getString would then throw.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("mediaId", mediaId);
            jsonObject.put("dateTimeMs", dateTimeMs);
            jsonObject.put("duration", duration);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("qualityScore", qualityScore);
            jsonObject.put("isDocument", isDocument);
            jsonObject.put("isFood", isFood);
            jsonObject.put("isRoadToNowhere", isRoadToNowhere);
            jsonObject.put("isPanorama", isPanorama);
            jsonObject.put("isLandscape", isLandscape);
            jsonObject.put("isLowResolutionPassed", isLowResolutionPassed);
            jsonObject.put("faceCount", faceCount);
            jsonObject.put("faceArea", faceArea);
            jsonObject.put("similarityGroupIndex", similarityGroupIndex);
            jsonObject.put("roughSimilarityGroupIndex", roughSimilarityGroupIndex);
            jsonObject.put("locationGroupIndex", locationGroupIndex);
            jsonObject.put("microTimeGroupIndex", microTimeGroupIndex);
            jsonObject.put("subCollectionIndex", subCollectionIndex);
            jsonObject.put("pageIndex", pageIndex);
            jsonObject.put("spread", spread);
            jsonObject.put("coverCandidateRank", coverCandidateRank);
            jsonObject.put("layoutHint", layoutHint);

            // Date parts of dateTimeMs
            JSONObject dateTimeObject = new JSONObject();
            // Calendar.getInstance uses the device's default time zone, and MONTH is zero-based.
            // For example, dateTimeMs 0 gives year 1970, month 0, day 1 in UTC, but 1969, 11, 31
            // in a zone west of UTC. fromJson does not read this "dateTime" object back.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(dateTimeMs));
            dateTimeObject.put("year", calendar.get(Calendar.YEAR));
            dateTimeObject.put("month", calendar.get(Calendar.MONTH));
            dateTimeObject.put("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH));
            jsonObject.put("dateTime", dateTimeObject);

            return jsonObject;
        }

        /**
         * Every listed key is required; a missing key throws JSONException and leaves the earlier
         * fields assigned. The derived "dateTime" object is ignored.
         */
        public Media fromJson(JSONObject jsonObject) throws JSONException {
            mediaId = jsonObject.getString("mediaId");
            dateTimeMs = jsonObject.getLong("dateTimeMs");
            duration = jsonObject.getLong("duration");
            latitude = jsonObject.getDouble("latitude");
            longitude = jsonObject.getDouble("longitude");
            qualityScore = new Double(jsonObject.getDouble("qualityScore")).floatValue();
            isDocument = jsonObject.getBoolean("isDocument");
            isFood = jsonObject.getBoolean("isFood");
            isRoadToNowhere = jsonObject.getBoolean("isRoadToNowhere");
            isPanorama = jsonObject.getBoolean("isPanorama");
            Log.v("CheckIsPanorama",String.valueOf(isPanorama));
            isLandscape = jsonObject.getBoolean("isLandscape");
            isLowResolutionPassed = jsonObject.getBoolean("isLowResolutionPassed");
            faceCount = jsonObject.getInt("faceCount");
            faceArea = jsonObject.getDouble("faceArea");
            similarityGroupIndex = jsonObject.getInt("similarityGroupIndex");
            roughSimilarityGroupIndex = jsonObject.getInt("roughSimilarityGroupIndex");
            locationGroupIndex = jsonObject.getInt("locationGroupIndex");
            microTimeGroupIndex = jsonObject.getInt("microTimeGroupIndex");
            subCollectionIndex = jsonObject.getInt("subCollectionIndex");
            pageIndex = jsonObject.getInt("pageIndex");
            spread = jsonObject.getInt("spread");
            coverCandidateRank = jsonObject.getInt("coverCandidateRank");
            layoutHint = jsonObject.getInt("layoutHint");

            return this;
        }

        public String getMediaId() {
            return mediaId;
        }

        public Media setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public long getDateTimeMs() {
            return dateTimeMs;
        }

        public Media setDateTimeMs(long dateTimeMs) {
            this.dateTimeMs = dateTimeMs;
            return this;
        }

        public long getDuration() {
            return duration;
        }

        public Media setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public double getLatitude() {
            return latitude;
        }

        public Media setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public double getLongitude() {
            return longitude;
        }

        public Media setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public float getQualityScore() {
            return qualityScore;
        }

        public Media setQualityScore(float qualityScore) {
            this.qualityScore = qualityScore;
            return this;
        }

        public boolean isDocument() {
            return isDocument;
        }

        public Media setDocument(boolean document) {
            isDocument = document;
            return this;
        }

        public boolean isFood() {
            return isFood;
        }

        public Media setFood(boolean food) {
            isFood = food;
            return this;
        }

        public boolean isPanorama() {
            return isPanorama;
        }

        public Media setPanorama(boolean panorama) {
            isPanorama = panorama;
            return this;
        }

        public int getSimilarityGroupIndex() {
            return similarityGroupIndex;
        }

        public Media setSimilarityGroupIndex(int similarityGroupIndex) {
            this.similarityGroupIndex = similarityGroupIndex;
            return this;
        }

        public int getLocationGroupIndex() {
            return locationGroupIndex;
        }

        public Media setLocationGroupIndex(int locationGroupIndex) {
            this.locationGroupIndex = locationGroupIndex;
            return this;
        }

        public int getMicroTimeGroupIndex() {
            return microTimeGroupIndex;
        }

        public Media setMicroTimeGroupIndex(int microTimeGroupIndex) {
            this.microTimeGroupIndex = microTimeGroupIndex;
            return this;
        }

        public int getSubCollectionIndex() {
            return subCollectionIndex;
        }

        public Media setSubCollectionIndex(int subCollectionIndex) {
            this.subCollectionIndex = subCollectionIndex;
            return this;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public Media setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
            return this;
        }

        public int getSpread() {
            return spread;
        }

        public Media setSpread(int spread) {
            this.spread = spread;
            return this;
        }

        public int getFaceCount() {
            return faceCount;
        }

        public Media setFaceCount(int faceCount) {
            this.faceCount = faceCount;
            return this;
        }

        public double getFaceArea() {
            return faceArea;
        }

        public void setFaceArea(double faceArea) {
            this.faceArea = faceArea;
        }

        public int getRoughSimilarityGroupIndex() {
            return roughSimilarityGroupIndex;
        }

        public Media setRoughSimilarityGroupIndex(int roughSimilarityGroupIndex) {
            this.roughSimilarityGroupIndex = roughSimilarityGroupIndex;
            return this;
        }

        public int getCoverCandidateRank() {
            return coverCandidateRank;
        }

        public Media setCoverCandidateRank(int coverCandidateRank) {
            this.coverCandidateRank = coverCandidateRank;
            return this;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean landscape) {
            isLandscape = landscape;
        }

        public boolean isRoadToNowhere() {
            return isRoadToNowhere;
        }

        public void setRoadToNowhere(boolean roadToNowhere) {
            isRoadToNowhere = roadToNowhere;
        }

        public int getLayoutHint() {
            return layoutHint;
        }

        public void setLayoutHint(int layoutHint) {
            this.layoutHint = layoutHint;
        }

        public boolean isLowResolutionPassed() {
            return isLowResolutionPassed;
        }

        public void setLowResolutionPassed(boolean lowResolutionPassed) {
            isLowResolutionPassed = lowResolutionPassed;
        }

        /**
         * Writes 16 comma-separated fields, followed by a trailing comma and a newline.
         * Locale.ROOT keeps the decimal separator as '.', so a score of 40 is printed as
         * "40.000000", because %f always prints six decimals.
         */
        public String toCsv() {
            return String.format(Locale.ROOT, "%s,%d,%f,%f,%f,%d,%d,%d,%b,%b,%b,%d,%d,%d,%b,%b,\n",
                    mediaId,
                    dateTimeMs,
                    qualityScore,
                    latitude,
                    longitude,
                    similarityGroupIndex,
                    locationGroupIndex,
                    microTimeGroupIndex,
                    isDocument,
                    isFood,
                    isPanorama,
                    roughSimilarityGroupIndex,
                    pageIndex,
                    spread,
                    isLandscape,
                    isRoadToNowhere
            );
        }
    }
}
