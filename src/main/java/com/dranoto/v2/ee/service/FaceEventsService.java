/*
 * Finds new DCIM camera images and runs face recognition on each one. A start command posts
 * perform() to a named ThreadFactory thread, with JobLogger running around it. perform() calls
 * addMediasForFaces for JPEG images. addMediasForFaces reads images taken after the last date it
 * saved and scans the accepted ones. It writes a rounded percentage to a shared preference and
 * reruns FaceClusterEngine at multiples of 5. When progress reaches 100 it builds two collections
 * for the detected owner: a yearbook of this year's face photos and a flipbook of this year's
 * selfies. Both go through prepareEvent and createCollection. Two preference keys hold the shared
 * state: the progress value and the last processed date. getCurrentFacesProgress lets other code
 * read the progress and get a one-time callback when it changes.
 */
package com.dranoto.v2.ee.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.ma.service.task.FaceRecognizerScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mvfacerecognizer.FaceClusterEngine;
import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.mvfacerecognizer.facedb.FaceDBHelper;
import com.dranoto.mvfacerecognizer.ownerdetection.selfie.Selfie;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceEventsService extends Service {
    private static final boolean ENABLE_SEGMENT_PROCESS = true;
    static final String TAG = "FaceEventsService";
    /**
     * The progress preference is -1 once a scan begins, the rounded percentage from 0 to 100 while
     * it runs, and 101 after it ends. Every value is stored as a string.
     */
    public static final String KEY_ADD_MEDIAS_FACES_PROGRESS = "key.add.medias.faces.progress";
    /**
     * Key for the DATE_TAKEN of the newest accepted image, in milliseconds. The next scan only
     * asks MediaStore for rows taken after this value.
     */
    public static final String KEY_LAST_MEDIA_FACES_DATE_TIME = "key.last.media.faces.date.time";
    private static final String FACE_THREAD = "face.thread";
    private static final int SEGMENT_MAX = 100;
    /**
     * Looked up by file path in createCollection. A match fills in date, duration and location for
     * files that have no media database entry yet.
     */
    private static final Map<String, MediaItem> MEDIA_ITEM_MAP = new HashMap<String, MediaItem>();

    private HandlerThread handlerThreadYearBook;
    private Handler handlerYearBook;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ManualVideoStoryEngineApi.logBuildVersion();

        // The current job is fetched only so it can be logged.
        EventEngine.Job job = EventEngine.getCurrentJob(getApplicationContext());
        Log.d(TAG, "onStartCommand: " + job);

        // The scan and face recognition are handed to ThreadFactory instead of running inside
        // onStartCommand, which Android calls on the main thread.
        performInBackground("default", intent);

        // START_STICKY asks the system to recreate the service after it is killed. On such a
        // restart the intent may be null, which does no harm because perform never reads it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void performInBackground(final String jobType, final Intent intent) {
        ThreadFactory.post(FACE_THREAD, new Runnable() {
            @Override
            public void run() {
                // The job runs between JobLogger.start and JobLogger.stop, with the log going to
                // the output file path given by AlbumStoryUtils.
                JobLogger.start(AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath());

                JobLogger.log(TAG, jobType);
                perform(jobType, intent);

                JobLogger.stop();
            }
        });
    }

    final void perform(String jobType, Intent intent) {
        Log.d(TAG, "perform: +");
        // Only image/jpeg rows from the external image store are handled. The jobType and intent
        // arguments are not used.
        addMediasForFaces(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE,
                new String[]{"image/jpeg"});
        Log.d(TAG, "perform: -");
    }

    /**
     * Loads any stored collection with this ID and rebuilds it from fileList. Passing -1 for both
     * times makes createCollection work out the event span from the media dates.
     */
    private static void prepareEvent(final Context context, String collectionID, List<String> fileList, String collectionTitle) {
        long TimeTaken = System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context, collectionID);
        collection = createCollection(context, fileList, -1L, -1L, collectionID, collection, collectionTitle);
        Log.d(TAG, "prepareEvent: - 01 TimeTaken=" + (System.currentTimeMillis() - TimeTaken));
    }


    public static CollectionMediaDescriptorDatabase.Collection createCollection(final Context context, List<String> fileList, long eventStartTime, long eventEndTime, String collectionID, CollectionMediaDescriptorDatabase.Collection collection, String title) {
        long TimeTaken = System.currentTimeMillis();
        // A missing collection is created by the collection database helper with the given times.
        // An existing one keeps its stored span, and the loop below can only widen it.
        if (collection == null) {
            collection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(context,eventStartTime,eventEndTime,collectionID);
            collection.setCollectionId(collectionID);
        }

        //subtitle is the current year
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String subtitle = Integer.toString(c.get(Calendar.YEAR));
        // Title and subtitle are overwritten on every call, so a stored collection always shows
        // the current year.
        collection.setTitle(title);
        collection.setSubtitle(subtitle);


        //set cover photo
        String collectionCoverPhoto = AlbumStoryUtils.getCoverPhotoList(context, fileList).get(0);
        Log.i(TAG, "createCollection: collectionCoverPhoto: " + collectionCoverPhoto);
        collection.setCoverPhoto(collectionCoverPhoto);

        // The photo count is the size of this call's list, not the size of the collection's media
        // list after the appends below.
        collection.setNumberOfPhotos((long) fileList.size());
        Log.d(TAG, "createCollection: 00 " + (System.currentTimeMillis() - TimeTaken));
        for (String mediafile : fileList) {
            CollectionMediaDescriptorDatabase.Media collectionMedia;
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediafile);
            // A known media entry with no date gets an EXIF scan. It is then read back so the
            // scanned values are included, given bitmap data, and saved.
            if (media != null) {
                if (media.getDateTime() == null) {
                    new ExifScanner(context, mediafile).run();
                    media = MediaDescriptorDatabase.Medias.query(context, mediafile);
                    BitmapFactoryScanner.scan(media);
                    MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);
                }
                collectionMedia = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), mediafile);

                Log.d(TAG, "createCollection: " + eventStartTime);
                //collection start time
                if (eventStartTime < 0 && collectionMedia.getMedia(context).getDateTime() != null) {
                    if (collection.getEventStartTime() < 0) {
                        collection.setEventStartTime(collectionMedia.getMedia(context).getDateTime());
                    } else if (collection.getEventStartTime() > collectionMedia.getMedia(context).getDateTime()) {
                        collection.setEventStartTime(collectionMedia.getMedia(context).getDateTime());
                    }
                }
                //collection end time
                if (eventEndTime < 0 && collectionMedia.getMedia(context).getDateTime() != null) {
                    if (collection.getEventEndTime() < 0) {
                        collection.setEventEndTime(collectionMedia.getMedia(context).getDateTime());
                    } else if (collection.getEventEndTime() < collectionMedia.getMedia(context).getDateTime()) {
                        collection.setEventEndTime(collectionMedia.getMedia(context).getDateTime());
                    }
                }
                Log.d(TAG, "createCollection: 01 " + (System.currentTimeMillis() - TimeTaken));
            } else {
                // A file unknown to the media database gets a new entry built from its path. That
                // entry takes any MEDIA_ITEM_MAP values for the path, then EXIF and bitmap scans,
                // and is saved after the span update.
                media = MediaDescriptorDatabase.Media.createFromFile(mediafile);
                MediaItem mediaItem = MEDIA_ITEM_MAP.get(media.getFilePath());
                if (mediaItem != null) {
                    media.setDateTime(mediaItem.getTimestamp());
                    media.setDuration(mediaItem.getDuration());
                    media.setLatitude((float) mediaItem.getLatitude());
                    media.setLongitude((float) mediaItem.getLongitude());
                }

                ExifScanner.scan(media);
                BitmapFactoryScanner.scan(media);

                Log.d(TAG, "createCollection: " + eventStartTime);

                //collection start time
                if (eventStartTime < 0 && media.getDateTime() != null) {
                    if (collection.getEventStartTime() < 0) {
                        collection.setEventStartTime(media.getDateTime());
                    } else if (collection.getEventStartTime() > media.getDateTime()) {
                        collection.setEventStartTime(media.getDateTime());
                    }
                }

                //collection end time
                if (eventEndTime < 0 && media.getDateTime() != null) {
                    if (collection.getEventEndTime() < 0) {
                        collection.setEventEndTime(media.getDateTime());
                    } else if (collection.getEventEndTime() < media.getDateTime()) {
                        collection.setEventEndTime(media.getDateTime());
                    }
                }

                MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);

                collectionMedia = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), mediafile);
                Log.d(TAG, "createCollection: 02 " + (System.currentTimeMillis() - TimeTaken));
            }
            // Entries are appended to whatever media list the collection already holds.
            collection.getMediaList().add(collectionMedia);
            Log.d(TAG, "createCollection: 03 " + (System.currentTimeMillis() - TimeTaken));
        }
        Log.d(TAG, "createCollection: 04 " + (System.currentTimeMillis() - TimeTaken));
        // All media link rows are written before the collection row itself.
        for (CollectionMediaDescriptorDatabase.Media collectionMedia : collection.getMediaList()) {
            CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, collectionMedia);
            Log.d(TAG, "createCollection: 05 " + (System.currentTimeMillis() - TimeTaken));
        }
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        Log.d(TAG, "createCollection: 06 " + (System.currentTimeMillis() - TimeTaken));
        return collection;
    }

    /**
     * Builds a FACE_EVENT collection in memory only; it is not saved here. The event type reuses
     * the ID, the title is fixed, and the subtitle is the current year.
     */
    public static CollectionMediaDescriptorDatabase.Collection createNewCollection(Context context, long eventStartTime, long eventEndTime,String collectionID) {
        Log.i(TAG, "createNewCollection: ++" );
        CollectionMediaDescriptorDatabase.Collection collection;
        //subtitle is the current year
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String subtitle = Integer.toString(c.get(Calendar.YEAR));
        collection = new CollectionMediaDescriptorDatabase.Collection();
        collection.setCollectionId(collectionID);
        collection.setType(CollectionMediaDescriptorDatabase.Type.FACE_EVENT);
        collection.setEventStartTime(eventStartTime);
        collection.setEventEndTime(eventEndTime);
        collection.setEventType(collectionID);

        collection.setTitle("My Life");
        collection.setSubtitle(subtitle);
        Log.i(TAG, "createNewCollection: FaceEvent startTime: " + collection.getEventStartTime() + ", endTime:" + collection.getEventEndTime() + ", title:" + collection.getTitle() + ", subTitle" + collection.getSubtitle() + ", ID:" + collection.getCollectionId());
        Log.i(TAG, "createNewCollection: --" );
        return collection;
    }

    private static void createYearBook(final Context context, int owner) {
        long TimeTaken = System.currentTimeMillis();

        List<String> yearbookFilePathList = new ArrayList<String>();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        // The year in the ID gives each calendar year its own yearbook. Runs within the same year
        // update that one collection.
        String collectionID = "collection.faceevents.owner.yearbook." + Integer.toString(year);
        String collectionTitle = "My Life";
        Log.i(TAG, "createYearBook: collectionID" + collectionID);
        Date endDate = c.getTime();

        // A fresh calendar is set to January 1 at 00:00:00 of this year. The search window runs
        // from there to the moment captured above.
        c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, 1);//set first day of year
        c.set(Calendar.HOUR_OF_DAY, 0);//set first hour of day
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        Date startDate = c.getTime();
        Log.i(TAG, "createYearBook: startDate:" + startDate + ", endDate:" + endDate);
        // The image path of every face in the owner's cluster inside the window becomes a yearbook
        // entry.
        List<Face> faceList = FaceDBHelper.getInstance(context).getFacesByClusterRangeTime(owner, startDate, endDate);
        Log.i(TAG, "createYearBook: found faces :" + faceList.size());
        for (Face face : faceList) {
            yearbookFilePathList.add(face.getImagePath());
        }

        Log.d(TAG, "createYearBook: TimeTaken " + (System.currentTimeMillis() - TimeTaken) + " , fileList in Range: " + yearbookFilePathList.size());

        // With no matching faces, no collection is created or changed.
        if (yearbookFilePathList.size() > 0) {
            prepareEvent(context, collectionID, yearbookFilePathList, collectionTitle);
        } else {
            Log.d(TAG, "createYearBook: found owner selfies: " + yearbookFilePathList.size() + "");
        }
        Log.d(TAG, "createYearBook: -");
    }

    private static void createFlipBook(final Context context, int owner) {
        long TimeTaken = System.currentTimeMillis();

        List<String> flipbookFilePathList = new ArrayList<String>();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);

        Date endDate = c.getTime();

        c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, 1);//set first day of year
        c.set(Calendar.HOUR_OF_DAY, 0);//set first hour of day
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        Date startDate = c.getTime();
        Log.i(TAG, "createFlipBook: startDate:" + startDate + ", endDate:" + endDate);
        List<Face> faceList = FaceDBHelper.getInstance(context).getFacesByClusterRangeTime(owner, startDate, endDate);
        Log.i(TAG, "createFlipBook: found faces :" + faceList.size());
        // The selfie resolution is set before any isSelfie test. A CameraAccessException is
        // printed, and the filtering below still runs.
        try {
            Selfie.SetSelfieResolution(context);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Uses the same window and owner faces as the yearbook, but keeps only paths that Selfie
        // reports as selfies.
        for (Face face : faceList) {
            if(Selfie.isSelfie(face.getImagePath()))
            flipbookFilePathList.add(face.getImagePath());
        }

        Log.d(TAG, "createFlipBook: TimeTaken " + (System.currentTimeMillis() - TimeTaken) + " , fileList in Range: " + flipbookFilePathList.size());

        if (flipbookFilePathList.size() > 0) {
            // Unlike the yearbook, this ID has no year in it, so every run rebuilds the same
            // flipbook collection.
            String collectionID = "collection.faceevents.owner.flipbook.$DT";
            String collectionTitle = "My FlipBook";
            prepareEvent(context, collectionID, flipbookFilePathList, collectionTitle);
        } else {
            Log.d(TAG, "createFlipBook: created flipbook for owner selfies: " + flipbookFilePathList.size() + "");
        }
        Log.d(TAG, "createFlipBook: -");
    }

    /**
     * Set from outside through setActivityPaused. In this class it appears only in log output.
     */
    private static boolean activityPaused = false;

    public static boolean isActivityPaused() {
        return activityPaused;
    }

    public static void setActivityPaused(boolean activityPaused) {
        FaceEventsService.activityPaused = activityPaused;
    }

    public static void addMediasForFaces(Context context, Uri externalContentUri, MediaDescriptorDatabase.MediaType mediaType, String[] mimeTypes) {
        Log.d(TAG, "addMediasForFaces: +");

        // Returns 0 when no date was saved, so the first scan takes every matching image with
        // DATE_TAKEN above 0.
        long lastMediaDateTime = getLastMediaFacesDateTime(context);

        SharedPreferences.Preference progresPreferance = new SharedPreferences.Preference();
        progresPreferance.setKey(KEY_ADD_MEDIAS_FACES_PROGRESS);
        progresPreferance.setType("int");
        // -1 is written before the query, so observers can tell that a scan has begun before any
        // percentage exists.
        progresPreferance.setValue("-1");
        SharedPreferences.Preferences.insertOrUpdate(context, progresPreferance);

        ContentResolver cr = context.getContentResolver();

        query:
        {
            // A row matches when its lowercased path contains the lowercased DCIM folder name
            // anywhere. Rows come oldest first, so lastMediaDateTime only moves forward and ends
            // at the newest accepted date.
            Cursor query = cr.query(externalContentUri,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN},
                    "LOWER(" + MediaStore.MediaColumns.DATA + ") LIKE ? AND " + MediaStore.MediaColumns.DATE_TAKEN + " > ?",
                    new String[]{"%" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase() + "%", lastMediaDateTime + ""},
                    MediaStore.MediaColumns.DATE_TAKEN + " ASC");

            // A null cursor skips straight to the completion marker, and the saved date is written
            // back unchanged.
            if (query == null) {
                break query;
            }

            Log.d(TAG, "addMediasForFaces: " + query.getCount() + ", activityPaused: " + activityPaused);
            if (query.moveToFirst()) {
                int count = 0;
                int progres = -1;
                do {
                    count++;
                    long mediaId = query.getLong(query.getColumnIndex(MediaStore.MediaColumns._ID));
                    String mediaName = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATA));
                    String mimeType = query.getString(query.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    long previousMediaDateTime = lastMediaDateTime;
                    lastMediaDateTime = query.getLong(query.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));

                    Log.d(TAG, "addMediasForFaces: " + mediaName + " " + new Date(lastMediaDateTime));

                    // skipped media do not advance the last processed date
                    if (mimeTypes != null && !Arrays.asList(mimeTypes).contains(mimeType)) {
                        lastMediaDateTime = previousMediaDateTime;
                    } else {
                        Log.d(TAG, "addMediasForFaces: ++");

                        if (mediaName.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                            Log.d(TAG, "addMediasForFaces: +++");
                            long TimeTaken = System.currentTimeMillis();
                            new FaceRecognizerScanner(context, mediaName, false).run();
                            Log.d(TAG, "addMediasForFaces: --- timeTaken: " + (System.currentTimeMillis() - TimeTaken) + "ms");
                        } else {
                            lastMediaDateTime = previousMediaDateTime;
                        }

                        Log.d(TAG, "addMediasForFaces: --");
                    }
                    // Every row counts toward progress, skipped or not. Example with 40 rows: row
                    // 2 gives 5.0, which is written and reruns clustering. Row 3 gives 7.5, which
                    // rounds to 8 and is written without clustering. With more than 100 rows,
                    // several rows share a rounded value and only the first of them writes.
                    float fProgress = (count * 100.0f) / query.getCount();

                    Log.i(TAG, "addMediasForFaces: count: " + count + ", query.getCount(): " + query.getCount());
                    Log.d(TAG, "addMediasForFaces: " + progres + " " + Math.round(fProgress) + " " + fProgress);

                    if (progres != Math.round(fProgress)) {
                        progres = Math.round(fProgress);
                        progresPreferance.setValue("" + progres);
                        SharedPreferences.Preferences.insertOrUpdate(context, progresPreferance);

                        // Clustering runs only on a changed value that is a multiple of 5. With 3
                        // rows, progress goes 33, 67, 100, so clustering runs once, at the end.
                        if (Math.round(fProgress) % 5 == 0 || Math.round(fProgress) == 100) {
                            Log.i(TAG, "addMediasForFaces: >> FaceClusterEngine() Math.round(fProgress): " + Math.round(fProgress));
                            FaceClusterEngine fce = FaceClusterEngine.getInstance();
                            fce.init(context);
                            fce.process(context);
                            // Both collections are built the first time rounded progress reaches
                            // 100. With 300 rows, row 299 gives 99.67, which rounds to 100, so
                            // they are built there. Row 300 leaves progress unchanged and does not
                            // repeat the step.
                            if (Math.round(fProgress) == 100) {
                                int owner = fce.getOwner(context);
                                Log.i(TAG, "addMediasForFaces:found owner :" + owner);
                                createYearBook(context, owner);
                                Log.i(TAG, "addMediasForFaces: createYearBook--");
                                createFlipBook(context, owner);
                                Log.i(TAG, "addMediasForFaces: createYearBook--");
                            }
                        }
                    }

                    Log.i(TAG, "addMediasForFaces: while activityPaused: " + activityPaused);

                } while (query.moveToNext());
            }

            // The recognizer is closed once after all rows, before the cursor is closed.
            FaceRecognizerScanner.close();
            query.close();
        }

        progresPreferance.setValue("101"); // value above 100 marks completion
        SharedPreferences.Preferences.insertOrUpdate(context, progresPreferance);

        // If no row was accepted, this writes back the date read at the start.
        setLastMediaFacesDateTime(context, lastMediaDateTime);

        Log.d(TAG, "addMediasForFaces: -");
    }

    /**
     * Returns the stored progress at call time. The Runnable runs once, the first time the stored
     * value differs from that snapshot.
     */
    public static int getCurrentFacesProgress(final Context context, final Runnable r) {
        final SharedPreferences.Preference preference = SharedPreferences.Preferences.query(context, KEY_ADD_MEDIAS_FACES_PROGRESS);
        // The observer watches the whole preferences URI and its descendants, so writes to other
        // keys also wake it. Each wake compares against the snapshot taken before registration.
        context.getContentResolver().registerContentObserver(SharedPreferences.Preferences.URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("AMFacesProgress")) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                final SharedPreferences.Preference preferenceNew = SharedPreferences.Preferences.query(context, KEY_ADD_MEDIAS_FACES_PROGRESS);

                // The callback fires when the key appears after being absent, or when its integer
                // value differs from the snapshot. The observer then unregisters itself, so r runs
                // at most once per call. Example: the call returns 40; unrelated writes are
                // ignored while the value stays 40, and a write of 41 runs r once.
                if (preference != null || preferenceNew != null) {
                    if (preference == null && preferenceNew != null) {
                        context.getContentResolver().unregisterContentObserver(this);
                        if (r != null) {
                            r.run();
                        }
                    } else {
                        if (Integer.valueOf(preference.getValue()).intValue() != Integer.valueOf(preferenceNew.getValue()).intValue()) {
                            context.getContentResolver().unregisterContentObserver(this);
                            if (r != null) {
                                r.run();
                            }
                        }
                    }
                }
            }
        });
        // Also returns -1 when the key is absent, the same value a scan writes as it begins.
        return preference != null ? Integer.valueOf(preference.getValue()) : -1;
    }

    private static void setLastMediaFacesDateTime(Context context, long lastMediaDateTime) {
        SharedPreferences.Preference preference = new SharedPreferences.Preference();
        preference.setKey(KEY_LAST_MEDIA_FACES_DATE_TIME);
        preference.setType("long");
        preference.setValue("" + lastMediaDateTime);
        SharedPreferences.Preferences.insertOrUpdate(context, preference);
    }

    /**
     * The date is stored as a string and parsed back. A missing key gives 0.
     */
    private static long getLastMediaFacesDateTime(Context context) {
        SharedPreferences.Preference preferenceQuery = SharedPreferences.Preferences.query(context, KEY_LAST_MEDIA_FACES_DATE_TIME);
        if (preferenceQuery != null) {
            return Long.valueOf(preferenceQuery.getValue());
        }
        return 0;
    }

}
