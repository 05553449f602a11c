/*
 * Scans the device's images on a background thread and records qualifying camera photos as post
 * cards, keyed by file path. The cards live in one static map that is persisted as JSON in a
 * preference stored under KEY_POST_CARD_MAP. Both perform and getPostCard reload the map from that
 * preference before using it, and every change is saved back at once. perform adds cards that pass
 * the quality and face checks. getPostCard hands out one of the least-shown cards and raises its
 * show count, so repeated calls rotate through the set.
 */
package com.dranoto.postcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.face.FaceDetectionEngine;
import com.dranoto.ma.service.task.FastLabelScanner;
import com.dranoto.ma.service.task.FastQualityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCardProcess {
    public static final String KEY_POST_CARD_MAP = "post.card.map";
    private static final String TAG = PostCardProcess.class.getName();
    private static final Random RANDOM = new Random();
    /**
     * Created together on the first start and reused by every later call.
     */
    private static Handler handler;
    private static HandlerThread handlerThread;
    /**
     * Reloads, saves and insertions synchronize on this map, because the scan thread and
     * getPostCard callers share it.
     */
    private static Map<String, PostCard> postCardMap = new HashMap<>();

    /**
     * Each call queues one more perform on the single looper thread, so scans run one after
     * another and never in parallel.
     */
    public static void start(final Context context) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("PostCardProcess");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                perform(context);
            }
        });
    }

    private static void perform(final Context context) {
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] aProjection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,};
        final String aSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        int c = 0;
        int cc = 0;
        String[] whiteList = {"image/jpeg"};

        // Loading first means that images already recorded by earlier runs are skipped below.
        loadPostCardMap(context);
        Cursor cursor = context.getContentResolver().query(uri, aProjection, null, null, aSortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String mineType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    // Inside a do-while, continue jumps to the loop condition, so rows skipped
                    // here do not increase c.
                    if (!Arrays.asList(whiteList).contains(mineType) || postCardMap.containsKey(filePath)) {
                        continue;
                    }
                    // Only paths containing the DCIM directory's name, compared
                    // case-insensitively, are analysed.
                    if (filePath != null && filePath.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                        // Reuses a stored descriptor when one exists, and otherwise builds a fresh
                        // one from the file.
                        MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(context, filePath);
                        if (m == null) {
                            m = MediaDescriptorDatabase.Media.createFromFile(filePath);
                        }
                        // Both scanners run synchronously on this thread before the quality and
                        // labels are read below.
                        new FastLabelScanner(context, m).run();
                        new FastQualityScanner(context, m).run();
                        Log.d(TAG, "perform: " + m.getQuality() + " " + m.getLabelList());
                        // A card is added only when quality is above 80, memoPicState is 0 and
                        // face detection finds no faces.
                        if (m.getQuality() > 80.0 && m.getMemoPicState() == 0) {
                            Log.i(TAG, "perform: " + "m.getQuality(): " + m.getQuality() + ", " + "m.getWidth(): " + m.getWidth() + ", " + "m.getHeight(): " + m.getHeight());
                            FaceDetectionEngine.getInstance();
                            if (!FaceDetectionEngine.isFaces(context, m.getFilePath())) {
                                synchronized (postCardMap) {
                                    postCardMap.put(filePath, new PostCard().setFilePath(filePath));
                                }
                                cc++;
                                // Saving after each accepted card keeps the stored map current
                                // even if the scan stops early.
                                savePostCardMap(context);
                            }
                        }
                    }
                    c++;
                } while ((c <= 15 || postCardMap.size() <= 5) && cursor.moveToNext() && cc < 6);
            }
            cursor.close();
        }
    }

    /**
     * Writes the whole map as one JSON object keyed by path, with each value holding filePath and
     * showCount. A JSONException is printed and the stored preference is left unchanged.
     */
    private static void savePostCardMap(Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            synchronized (postCardMap) {
                for (String filePath : postCardMap.keySet()) {
                    jsonObject.put(filePath, postCardMap.get(filePath).toJson());
                }
            }
            SharedPreferences.Preference preference = new SharedPreferences.Preference().setKey(KEY_POST_CARD_MAP).setValue(jsonObject.toString());
            Log.d(TAG, "savePostCardMap: " + preference);
            SharedPreferences.Preferences.insertOrUpdate(context, preference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the in-memory map with the stored contents. When no preference or value is stored,
     * the current map is kept.
     */
    private static void loadPostCardMap(Context context) {
        synchronized (postCardMap) {
            SharedPreferences.Preference preference = SharedPreferences.Preferences.query(context, KEY_POST_CARD_MAP);
            Log.d(TAG, "loadPostCardMap: " + preference);
            if (preference != null && preference.getValue() != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(preference.getValue());
                    postCardMap.clear();
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String filePath = iterator.next();
                        postCardMap.put(filePath, new PostCard().fromJson(jsonObject.getJSONObject(filePath)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when there are no cards. A single card is returned without changing its count.
     * Otherwise one card is chosen at random among those with the lowest show count, its count is
     * raised by one and the change is saved.
     */
    public static String getPostCard(Context context) {
        loadPostCardMap(context);
        synchronized (postCardMap) {
            List<PostCard> postCardList = new ArrayList<>(postCardMap.values());
            Collections.sort(postCardList, new Comparator<PostCard>() {
                @Override
                public int compare(PostCard o1, PostCard o2) {
                    return o1.getShowCount() - o2.getShowCount();
                }
            });
            Log.d(TAG, "getPostCard: " + postCardList);
            switch (postCardList.size()) {
                case 0:
                    return null;
                case 1:
                    return postCardList.get(0).getFilePath();
                default:
                    // Pick randomly among the least shown cards
                    int compare = postCardList.get(0).getShowCount();
                    for (int k = 1; k < postCardList.size(); k++) {
                        if (postCardList.get(k).getShowCount() != compare) {
                            PostCard postCard = postCardList.get(RANDOM.nextInt(k));
                            postCard.setShowCount(postCard.getShowCount() + 1);
                            savePostCardMap(context);
                            Log.d(TAG, "getPostCard: " + postCard);
                            return postCard.getFilePath();
                        }
                    }
                    // Reached only when every card has the same count, so any card may be picked.
                    PostCard postCard = postCardList.get(RANDOM.nextInt(postCardList.size()));
                    postCard.setShowCount(postCard.getShowCount() + 1);
                    savePostCardMap(context);
                    Log.d(TAG, "getPostCard: " + postCard);
                    return postCard.getFilePath();
            }
        }
    }

    /**
     * One recorded image and the number of times getPostCard has returned it.
     */
    public static class PostCard {
        private String filePath;
        private int showCount;

        public String getFilePath() {
            return filePath;
        }

        public PostCard setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public int getShowCount() {
            return showCount;
        }

        public PostCard setShowCount(int showCount) {
            this.showCount = showCount;
            return this;
        }

        /**
         * Both keys must be present, because getString and getInt throw JSONException when a key
         * is missing.
         */
        public PostCard fromJson(JSONObject jsonObject) throws JSONException {
            setFilePath(jsonObject.getString("filePath"));
            setShowCount(jsonObject.getInt("showCount"));
            return this;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filePath", getFilePath());
            jsonObject.put("showCount", getShowCount());
            return jsonObject;
        }

        @Override
        public String toString() {
            return "PostCard{" + "filePath='" + filePath + '\'' + ", showCount=" + showCount + '}';
        }
    }
}
