package com.dranoto.v2.ixritra;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import com.dranoto.internal.as.ai.api.curation.CurationEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class IxriTraEngine {
    private static final String TAG;
    
    List<CollectionMediaDescriptorDatabase.IxriTraParameters> PHOTO_BOOK_PARAMETERS_LIST;

    private Handler handlerPerform;
    /**
     * Queues a curation run on handlerPerform for each collection that has a photo book record.
     */
    public void performAllCollection(final Context context) {
        List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionList = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(context);
        if (collectionList != null) {
            Log.i(TAG, "performAllCollection: collectionList size: " + collectionList.size());
            for (final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : collectionList) {
                Runnable taskPerform = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i(TAG, "performAllCollection: ++ 1");
                            // The permission is checked per task at run time. Without it the
                            // collection is only logged and skipped.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                // The collection is re-read when the task runs, so the photo book
                                // check sees state as of run time, not as of the initial query.
                                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
                                if (collectionWithIxriTra != null) {
                                    Log.i(TAG, "performAllCollection: ++ 2");
                                    // Curation starts when the collection has no photo book yet.
                                    // It also starts when its parameters ask to save by power
                                    // connection and no saved book exists.
                                    if (collectionWithIxriTra.getIxriTra() == null ||
                                            (collectionWithIxriTra.getIxriTra() != null &&
                                                    collectionWithIxriTra.getIxriTra().getIxriTraParameters() != null &&
                                                    collectionWithIxriTra.getIxriTra().getIxriTraParameters().isSaveBookByPowerConnection()
                                                    && collectionWithIxriTra.getSavedIxriTra() == null)) {
                                        Log.i(TAG, "performAllCollection: ++ 3");
                                        CurationEngine curationEngine = new CurationEngine();
                                        curationEngine.setContext(context);
                                        // The request time is stamped before curation starts.
                                        collection.getCollection().editor().updateCurrentRequestTime(context, System.currentTimeMillis());
                                        // The engine receives the collection snapshot from the
                                        // initial query, not the one re-read above.
                                        curationEngine.setCollection(collection.getCollection());
                                        curationEngine.setIxriTraParametersList(loadIxriTraParameters(context, PHOTO_BOOK_PARAMETERS_LIST));
                                        curationEngine.start();
                                    }
                                } else {
                                    Log.i(TAG, "performAllCollection: run: collectionWithIxriTra is null!");
                                }
                            } else {
                                android.util.Log.i(TAG, "performAllCollection: run: permission denied!");
                            }
                        } catch (Throwable error) {
                            Log.i(TAG, "performAllCollection: exception!");
                            error.printStackTrace();
                            Log.printStackTrace(error);
                        }
                    }
                };
                // One task is posted per collection, so handlerPerform must be non-null before
                // this method is called.
                handlerPerform.post(taskPerform);
            }

        } else {
            Log.i(TAG, "performAllCollection: collection list is null!");
        }
    }


    public static boolean runLabel() {
        Log.d(TAG, "runLabel: " + Build.MODEL);
        // startsWith matches every model whose name begins with these prefixes, not just the exact
        // names.
        if (Build.MODEL.startsWith("SM-G900")) {
            return false;
        }
        if (Build.MODEL.startsWith("SM-G901")) {
            return false;
        }
        if (Build.MODEL.startsWith("CPH1701")) {
            return false;
        }
        return true;
    }

    private void sendNotification(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.d(TAG, "sendNotification: +");
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // Nothing is shown unless the manifest meta-data enables single notifications.
            if (bundle != null && bundle.getBoolean("notification.single.enable")) {
                int icon = bundle.getInt("notification.single.id.small.icon");
                int color = bundle.getInt("notification.single.id.color");
                int colorValue = context.getResources().getColor(color);
                String format_title = bundle.getString("notification.single.format.title");
                int format_title_id = bundle.getInt("notification.single.id.format.title");
                // A resource id greater than zero overrides the literal string. A missing int key
                // reads as 0 and keeps the literal.
                if (format_title_id > 0) {
                    format_title = context.getString(format_title_id);
                }
                String string_action = bundle.getString("notification.single.string.action");
                int string_action_id = bundle.getInt("notification.single.id.string.action");
                if (string_action_id > 0) {
                    string_action = context.getString(string_action_id);
                }

                String action_class = bundle.getString("notification.single.action.class");

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(icon)
                                .setColor(colorValue)
                                .setContentTitle(String.format(format_title, ixriTra.getTitle(), ixriTra.getSubtitle()))
                                .setContentText(string_action)
                                .setGroup("smartphoto");
                Intent resultIntent = new Intent();
                resultIntent.setClassName(context, action_class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                resultIntent.putExtra("collection.id", ixriTra.getIxriTraId());
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
                // "collection.id" extra is replaced by the latest book's id.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Single and group notifications share id 10001, so each replaces the other rather
                // than stacking.
                mNotifyMgr.notify(10001, mBuilder.build());
                if (ixriTra != null) {
                    Log.i(TAG, "sendNotification: >> single notify! : " + ixriTra.getIxriTraId());
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
            Log.printStackTrace(error);
        }
        Log.d(TAG, "sendNotification: -");
    }

    private void sendNotification(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int countIxriTra) {
        Log.d(TAG, "sendNotification: + " + countIxriTra);
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null && bundle.getBoolean("notification.group.enable")) {
                int icon = bundle.getInt("notification.group.id.small.icon");
                int color = bundle.getInt("notification.group.id.color");
                int colorValue = context.getResources().getColor(color);
                String format_title = bundle.getString("notification.group.format.title");
                int format_title_id = bundle.getInt("notification.group.id.format.title");
                if (format_title_id > 0) {
                    format_title = context.getString(format_title_id);
                }
                String string_action = bundle.getString("notification.group.string.action");
                int string_action_id = bundle.getInt("notification.group.id.string.action");
                if (string_action_id > 0) {
                    string_action = context.getString(string_action_id);
                }

                String action_class = bundle.getString("notification.group.action.class");

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(icon)
                                .setColor(colorValue)
                                .setContentTitle(String.format(format_title, countIxriTra))
                                .setContentText(string_action)
                                .setGroup("smartphoto");
                Intent resultIntent = new Intent();
                resultIntent.setClassName(context, action_class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                resultIntent.putExtra("collection.id", ixriTra.getIxriTraId());
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // This uses the same id as the single notification, so a group notice replaces a
                // shown single one.
                mNotifyMgr.notify(10001, mBuilder.build());
                if (ixriTra != null) {
                    Log.i(TAG, "sendNotification: >> group notify! : " + ixriTra.getIxriTraId());
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
            Log.printStackTrace(error);
        }
        Log.d(TAG, "sendNotification: -");
    }

    /**
     * Builds a localized date-range subtitle from the collection's event start and end times.
     * Errors are swallowed, so callers always get a non-null string.
     */
    public static String createSubTitle(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        String strSubTitle = "";
        try {
            Date startDate = new Date(collection.getEventStartTime());
            Date endDate = new Date(collection.getEventEndTime());
            android.util.Log.d(TAG, "createSubTitle:  > start = " + startDate + " end = " + endDate);
            try {
                String formatEndDateTmp = android.text.format.DateFormat.format("dd MMM yyyy", endDate).toString();
                String formatStartDate = android.text.format.DateFormat.format("dd MMM yyyy", startDate).toString();
                // The end date is only adjusted when start and end fall on different calendar
                // days. Days are compared as "dd MMM yyyy" strings in the default time zone.
                if (!formatEndDateTmp.equals(formatStartDate)) {
                    List<Long> allCollectionsStartTimeList = CollectionMediaDescriptorDatabase.Collections.getAllCollectionStartTimeList(context);
                    if (allCollectionsStartTimeList != null && !allCollectionsStartTimeList.isEmpty()) {
                        for (Long aLong : allCollectionsStartTimeList) {
                            if (aLong != null) {
                                Date oldStartDate = new Date(aLong);
                                android.util.Log.d(TAG, "createSubTitle:  >> end = " + endDate + " old Start = " + oldStartDate);
                                String s1 = android.text.format.DateFormat.format("dd MMM yyyy", endDate).toString();
                                String s2 = android.text.format.DateFormat.format("dd MMM yyyy", oldStartDate).toString();

                                // End on the day before another collection starts on the same day
                                if (s1.equals(s2)) {

                                    Calendar c2 = Calendar.getInstance();
                                    c2.setTime(new Date(aLong));
                                    c2.add(Calendar.DATE, -1);
                                    endDate = c2.getTime();

                                    android.util.Log.d(TAG, "createSubTitle: >> >> " + endDate);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                Calendar calendarStartDate = Calendar.getInstance();
                calendarStartDate.setTime(startDate);
                int year = calendarStartDate.get(Calendar.YEAR);
                // A start year of 1970 is taken as an unset start time, so the subtitle collapses
                // to the end date alone.
                if (year == 1970) {
                    startDate = endDate;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

            String formatStartDate = "";
            String formatEndDate = "";
            try {
                formatStartDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(startDate);
                formatEndDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(endDate);

                android.util.Log.d(TAG, "createSubTitle:  >>> startDate: " + startDate + ", endDate: " + endDate + ", strStartDate: " + formatStartDate + ", strEndDate: " + formatEndDate);
                // The output is "start ~ end" when the two medium-format dates differ, and one
                // date when they match. Any failure leaves the empty string.
                if (!formatStartDate.equals(formatEndDate)) {
                    strSubTitle = formatStartDate + " ~ " + formatEndDate;
                } else {
                    strSubTitle = formatStartDate;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return strSubTitle;
    }

    public static List<CollectionMediaDescriptorDatabase.Collection> unGroupCollection(Context context, String collectionId) {
        // The main collection and every sub-collection must exist; the returned collections are
        // used without a null check.
        CollectionMediaDescriptorDatabase.Collection mainCollection = CollectionMediaDescriptorDatabase.Collections.query(context, collectionId);
        List<CollectionMediaDescriptorDatabase.Collection> allCollection = new ArrayList<>();

        // Only a grouped collection, meaning one with sub-collection ids, is split. Its subs
        // become visible again and it is marked DELETE. A plain collection is returned alone and
        // left unchanged.
        if (mainCollection.getSubCollectionIdList() != null && !mainCollection.getSubCollectionIdList().isEmpty()) {
            for (String subCollectionId : mainCollection.getSubCollectionIdList()) {
                CollectionMediaDescriptorDatabase.Collection subCollection = CollectionMediaDescriptorDatabase.Collections.query(context, subCollectionId);
                subCollection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DEFAULT);
                CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, subCollection);
                allCollection.add(subCollection);
            }
            mainCollection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DELETE);
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, mainCollection);
        } else {
            allCollection.add(mainCollection);
        }

        return allCollection;
    }

    public static CollectionMediaDescriptorDatabase.Collection groupCollectionsById(Context context, List<String> collectionIdList) {
        List<CollectionMediaDescriptorDatabase.Collection> allCollections = CollectionMediaDescriptorDatabase.Collections.queryAll(context, collectionIdList);
        return groupCollections(context, allCollections);
    }

    /**
     * Merges the collections into a new saved collection. It keeps the first non-null event type
     * and cover photo, in list order.
     */
    public static CollectionMediaDescriptorDatabase.Collection groupCollections(Context context, List<CollectionMediaDescriptorDatabase.Collection> collectionList) {
        List<String> allCollectionSubCollectionId = new ArrayList<>();

        long eventStartTime = -1;
        long eventEndTime = -1;
        String eventType = null;
        int numberOfPhotos = 0;
        String coverPhoto = null;

        // The TreeSet sorts the titles and drops duplicates. For example, "Park", "Beach", "Park"
        // becomes "Beach, Park".
        Set<String> treeSet = new TreeSet<>();

        for (CollectionMediaDescriptorDatabase.Collection collection : collectionList) {
            Log.d(TAG, "groupCollections: " + collection.getEventStartTime() + " " + collection.getEventEndTime());

            // -1 marks "not yet set". The first collection seeds start and end, and later ones
            // widen the range to the earliest start and latest end. An empty list leaves both at
            // -1.
            if (eventStartTime < 0)
                eventStartTime = collection.getEventStartTime();
            if (eventEndTime < 0)
                eventEndTime = collection.getEventEndTime();

            if (eventStartTime > collection.getEventStartTime())
                eventStartTime = collection.getEventStartTime();

            if (eventEndTime < collection.getEventEndTime())
                eventEndTime = collection.getEventEndTime();

            if (eventType == null && collection.getEventType() != null)
                eventType = collection.getEventType();

            // A null photo count counts as zero toward the sum.
            numberOfPhotos += (collection.getNumberOfPhotos() != null) ? collection.getNumberOfPhotos() : 0;

            if (coverPhoto == null && collection.getCoverPhoto() != null) {
                coverPhoto = collection.getCoverPhoto();
            }
            if (collection.getTitle() != null) {
                treeSet.add(collection.getTitle());
            } else {
                try {
                    // An untitled collection takes its title from the default title adapter of the
                    // first photo book parameters. The adapter class is loaded by name. Any
                    // failure here is swallowed, and that collection then adds no title.
                    List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context, new ArrayList<CollectionMediaDescriptorDatabase.IxriTraParameters>());
                    if (ixriTraParametersList != null && ixriTraParametersList.size() > 0) {
                        CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters = ixriTraParametersList.get(0);
                        if (ixriTraParameters.getDefaultTitleAdapter() != null) {
                            CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter titleAdapter = (CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
                            treeSet.add(titleAdapter.getTitle(context));
                            android.util.Log.i(TAG, "groupCollections: titleAdapter.getTitle(context): " + titleAdapter.getTitle(context));
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            allCollectionSubCollectionId.add(collection.getCollectionId());
            // Each source collection is hidden and saved, and its id is recorded as a
            // sub-collection so unGroupCollection can restore it.
            collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.HIDE);
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        }

        StringBuilder sb = new StringBuilder();
        for (String value : treeSet) {
            sb.append(value).append(", ");
        }

        Log.d(TAG, "groupCollections: " + allCollectionSubCollectionId);

        CollectionMediaDescriptorDatabase.Collection newCollection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(context, eventStartTime, eventEndTime, eventType);
        // The subtitle is computed from the new collection's merged start and end times, before
        // its title is set.
        String subtitle = createSubTitle(context, newCollection);
        String title = sb.toString();
        // The loop always appends a trailing ", ", so the last separator is the trailing one and
        // cutting there removes it. With no titles the result is "".
        int titleEnd = title.lastIndexOf(", ");
        newCollection.setTitle(titleEnd >= 0 ? title.substring(0, titleEnd) : title);
        newCollection.setSubtitle(subtitle);
        newCollection.setNumberOfPhotos((long) numberOfPhotos);
        newCollection.setSubCollectionIdList(allCollectionSubCollectionId);
        newCollection.setCoverPhoto(coverPhoto);

        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, newCollection);

        return newCollection;
    }

    public CollectionMediaDescriptorDatabase.Collection hideCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.HIDE);

        // Only the id and view state are set on the object handed to insertOrUpdate. The caller's
        // object also gets the new state and is returned.
        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    public CollectionMediaDescriptorDatabase.Collection unHideCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DEFAULT);

        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    public CollectionMediaDescriptorDatabase.Collection deleteCollection(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        collection.setViewState(CollectionMediaDescriptorDatabase.ViewState.DELETE);

        CollectionMediaDescriptorDatabase.Collection updateCollection = new CollectionMediaDescriptorDatabase.Collection();
        updateCollection.setCollectionId(collection.getCollectionId());
        updateCollection.setViewState(collection.getViewState());
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, updateCollection);

        return collection;
    }

    public CollectionMediaDescriptorDatabase.IxriTra addPageSpread(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage, String[] fileList) {

        List<Integer> shiftPages = new ArrayList<>();

        // Every page from startPage + 2 to the end is queried, because all of them move up by two
        // to make room for the new spread.
        for (int index = startPage + 2; index < ixriTra.getNumberOfPages(); index++) {
            shiftPages.add(index);
        }

        int[] indexS = new int[shiftPages.size()];
        for (int index = 0; index < shiftPages.size(); index++) {
            indexS[index] = shiftPages.get(index);
        }

        List<CollectionMediaDescriptorDatabase.Page> shiftPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), indexS);

        // +2
        long now = System.currentTimeMillis();
        // Existing pages are moved before the new ones are inserted. If this ran after the
        // inserts, the new pages at startPage + 2 and + 3 would be shifted too.
        for (CollectionMediaDescriptorDatabase.Page page : shiftPageList) {
            if (page.getPageIndex() > startPage + 1) {
                page.setPageIndex(page.getPageIndex() + 2L);
            }

            page.setLastUpdate(now);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }

        // The page count grows by two even when fileList is null or empty, so the book gains an
        // empty two-page spread.
        ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() + 2L);

        if (fileList != null && fileList.length > 0) {
            List<File> files = new ArrayList<>();
            for (String fileAdd : fileList) {
                File file = new File(fileAdd);
                files.add(file);
            }

            // Files are ordered oldest first by modification time, so earlier photos land on the
            // left page.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            });
            boolean disproportionateWhitePages = false;
            // The size > 1 guard is needed because a single file would make the neighbour lookups
            // use index -1 and 1 in a one-element list. Only odd counts have a real middle photo
            // to place.
            if (files.size() > 1 && files.size() % 2 == 1) {
                File middleImages = files.get(files.size() / 2);
                File beforeMiddleImages = files.get(files.size() / 2 - 1);
                File afterMiddleImages = files.get(files.size() / 2 + 1);

                long middleImagesVsBeforeMiddleImagesTimestamp = Math.abs(middleImages.lastModified() - beforeMiddleImages.lastModified());
                long middleImagesVsAfterMiddleImagesTimestamp = Math.abs(middleImages.lastModified() - afterMiddleImages.lastModified());
                if (middleImagesVsAfterMiddleImagesTimestamp > middleImagesVsBeforeMiddleImagesTimestamp) {
                    disproportionateWhitePages = true;
                }

            }
            for (int index = 0; index < files.size(); index++) {

                CollectionMediaDescriptorDatabase.Page pageInsert = new CollectionMediaDescriptorDatabase.Page();
                pageInsert.setIxriTraId(ixriTra.getIxriTraId());
                pageInsert.setFilePath(files.get(index).getAbsolutePath());

                boolean leftPage = false;

                if (disproportionateWhitePages) {
                    // With an odd count above one, the middle photo joins whichever neighbour is
                    // closer in time. For example, with 5 files, size / 2 = 2: if the middle file
                    // lies nearer the one before it, indices 0..2 go left and 3..4 go right;
                    // otherwise indices 0..1 go left and 2..4 go right.
                    leftPage = index <= (files.size() / 2);
                } else {
                    leftPage = index < (files.size() / 2);
                }

                if (leftPage) {
                    pageInsert.setPageIndex(startPage + 2L);
                } else {
                    pageInsert.setPageIndex(startPage + 1L + 2L);
                }
                // With one file, size / 2 is 0, so the loop above puts it on the right page. A
                // panorama is moved back to the left page with spread 2, so it covers both pages.
                if (files.size() == 1) {
                    if (isPanorama(context, fileList[0])) {
                        pageInsert.setSpread(2L);
                        pageInsert.setPageIndex(startPage + 2L);
                    } else {
                        pageInsert.setSpread(1L);
                    }
                } else {
                    pageInsert.setSpread(1L);
                }
                pageInsert.setLastUpdate(now);
                pageInsert.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, pageInsert);
            }
        }
        ixriTra.editor().updateFirstEmptyPage(context);
        return ixriTra;

    }

    public CollectionMediaDescriptorDatabase.IxriTra deletePageSpread(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage) {

        // The matching pages are deleted before the shift. Otherwise shifted pages could land on
        // indices that still hold the old spread.
        int[] deleteIndex = getPageIndexList(startPage);
        List<CollectionMediaDescriptorDatabase.Page> deletePages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), deleteIndex);

        for (CollectionMediaDescriptorDatabase.Page deletePage : deletePages) {
            Log.d(TAG, "deletePageSpread: ++ " + deletePage.getPageIndex());
            CollectionMediaDescriptorDatabase.Pages.delete(context, deletePage.getId());
        }

        List<Integer> shiftPages = new ArrayList<>();

        for (int index = startPage + 2; index < ixriTra.getNumberOfPages(); index++) {
            shiftPages.add(index);
        }

        int[] indexS = new int[shiftPages.size()];
        for (int index = 0; index < shiftPages.size(); index++) {
            indexS[index] = shiftPages.get(index);
        }

        List<CollectionMediaDescriptorDatabase.Page> shiftPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), indexS);

        long now = System.currentTimeMillis();
        // Pages after the removed spread move down by two to close the gap. The page count and
        // first empty page are then recomputed.
        for (CollectionMediaDescriptorDatabase.Page page : shiftPageList) {
            if (page.getPageIndex() > startPage) {
                page.setPageIndex(page.getPageIndex() - 2L);
            }
            page.setLastUpdate(now);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }
        ixriTra.editor().updateNumberOfPages(context, ixriTra.getNumberOfPages() - 2L);
        ixriTra.editor().updateFirstEmptyPage(context);
        return ixriTra;

    }
}
