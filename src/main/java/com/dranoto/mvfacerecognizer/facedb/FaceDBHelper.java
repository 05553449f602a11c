/*
 * Keeps detected faces in one SQLite table, one row per face box found in an image file, holding
 * its path, cluster number, person name, embedding text, box edges, scores, gender, age and a
 * modified flag. Callers get a shared helper from getInstance and add rows with addFace, which
 * skips a box already stored for the same path. They read rows back as Face objects by id, path,
 * cluster, file list, EXIF capture time or modified flag. The Face readers map columns by
 * position, so the column order set in onCreate must stay in step with every index they read. Most
 * methods catch and print exceptions and return an empty, null or zero result instead of throwing.
 */
package com.dranoto.mvfacerecognizer.facedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.ExifInterface;
import android.util.ArrayMap;
import android.util.Log;

import com.dranoto.mvfacerecognizer.util.FileUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * SQLiteOpenHelper opens the database lazily on the first getReadableDatabase or
 * getWritableDatabase call. It runs onCreate when no database exists yet, and onUpgrade when the
 * stored version is older than DATABASE_VERSION.
 */
public class FaceDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "FaceDBHelper";

    // Database Version
    private static final int DATABASE_VERSION = 6;

    // Database Name
    private static final String DATABASE_NAME = "Face";

    // Face table name
    private static final String TABLE_FACES = "faceDB";

    // Face table column names
    private static final String KEY_ID = "id";
    /**
     * Full path of the image file the face was found in. getFacesByClusterRangeTime opens this
     * path as a file to read its EXIF data, so it must point to a readable image for that method.
     */
    private static final String KEY_IMAGEPATH = "imagePath";
    /**
     * Cluster number the face is grouped under. It is read back with Integer.parseInt, so a row
     * whose cluster is NULL fails to parse in every Face reader.
     */
    private static final String KEY_CLUSTER = "cluster";
    private static final String KEY_PERSONNAME = "personName";
    /**
     * Embedding vector stored as one TEXT value. getAllEmbeddings turns it back into floats
     * through FileUtils.convertStringToArray, and getAllFaces skips rows where it is NULL.
     */
    private static final String KEY_EMBEDDINGS = "embeddings";
    private static final String KEY_RECT_LEFT = "left";
    private static final String KEY_RECT_TOP = "top";
    private static final String KEY_RECT_RIGHT = "right";
    private static final String KEY_RECT_BOTTOM = "bottom";
    private static final String KEY_FRONTAL_SCORE = "frontalScore";
    private static final String KEY_SMILE_SCORE = "smileScore";
    private static final String KEY_EYES_OPEN_SCORE = "eyesOpenScore";
    private static final String KEY_EYES_GAZE_SCORE = "eyesGazeScore";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_AGE = "age";
    /**
     * Set to 1 by addFace and setModified, and reset to 0 for every row by clearModified. It is
     * only used as a filter in getModifiedFaces and is never copied into a Face.
     */
    private static final String KEY_MODIFIED = "modified";

    /**
     * Same order as the table created in onCreate. getFace(int) reads indexes 0 to 14 from this
     * projection, so reordering it without changing those reads would put values into the wrong
     * setters. Index 15, modified, is fetched but not read.
     */
    private static final String COLUMNS[] = {  KEY_ID, KEY_IMAGEPATH, KEY_CLUSTER, KEY_PERSONNAME,
            KEY_EMBEDDINGS, KEY_RECT_LEFT, KEY_RECT_TOP, KEY_RECT_RIGHT, KEY_RECT_BOTTOM, KEY_FRONTAL_SCORE,
            KEY_SMILE_SCORE, KEY_EYES_OPEN_SCORE, KEY_EYES_GAZE_SCORE, KEY_GENDER, KEY_AGE,
            KEY_MODIFIED};

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    private static FaceDBHelper instance;

    /**
     * Only the first call's context is used to build the helper. Later calls return that same
     * helper and ignore their argument.
     */
    public static FaceDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FaceDBHelper(context);
        }
        return instance;
    }

    /**
     * A null cursor factory makes SQLiteDatabase use its default cursors. Because the constructor
     * is public, code can also build extra helpers that are separate from the shared instance.
     */
    public FaceDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The colon-separated date pattern matches the EXIF date-time layout read in
     * getFacesByClusterRangeTime. It parses in the device's default time zone, and this one static
     * instance is shared by every call.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    /**
     * Column order here fixes the positions 0 to 15 that every SELECT * reader relies on.
     * AUTOINCREMENT gives each new row an id larger than any id used before, so ids of deleted
     * rows are not reused.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // build the faces table statement
        String CREATE_FACES_TABLE = "CREATE TABLE " + TABLE_FACES + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_IMAGEPATH + " TEXT, " + KEY_CLUSTER + " INTEGER, " + KEY_PERSONNAME + " TEXT, " +
                KEY_EMBEDDINGS + " TEXT, " +
                KEY_RECT_LEFT + " INTEGER, " + KEY_RECT_TOP + " INTEGER, " +
                KEY_RECT_RIGHT + " INTEGER, " + KEY_RECT_BOTTOM + " INTEGER, " +
                KEY_FRONTAL_SCORE + " INTEGER, " + KEY_SMILE_SCORE + " INTEGER, " +
                KEY_EYES_OPEN_SCORE + " INTEGER, " + KEY_EYES_GAZE_SCORE + " INTEGER, " +
                KEY_GENDER + " TEXT, " + KEY_AGE + " INTEGER, " + KEY_MODIFIED + " INTEGER" + " );";

        // create faces table
        db.execSQL(CREATE_FACES_TABLE);
    }

    /**
     * Runs when DATABASE_VERSION is raised above the version stored on the device.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        Log.i(TAG, "onUpgrade: oldVersion: "+oldVersion+", newVersion: "+newVersion);
        // No data is migrated: every stored face is dropped and the table is rebuilt empty.
        // Raising DATABASE_VERSION therefore wipes the face data on every device that updates.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACES);

        // create fresh faces table
        this.onCreate(db);
    }
    //---------------------------------------------------------------------

    /**
     * CRUD operations (create "add", read "get", update, delete) on faces
     */

    public void addFace(Face face) {
        // face.toString() runs before the try, so a null face throws to the caller here.
        Log.d(TAG, "addFace: face: " + face.toString());
        // check if exists in DB
        if (!isImageAdded(face.getImagePath(),face.getLeft(),face.getTop(),face.getRight(),face.getBottom())){
            // Any failure while building or inserting the row is printed and ignored, and the
            // caller gets no signal.
            try {
                // create ContentValues to add key "column"/value
                ContentValues values = new ContentValues();
                values.put(KEY_IMAGEPATH, face.getImagePath());
                values.put(KEY_CLUSTER, face.getCluster());
                values.put(KEY_PERSONNAME, face.getPersonName());
                values.put(KEY_EMBEDDINGS, face.getEmbeddings());
                values.put(KEY_RECT_LEFT, face.getLeft());
                values.put(KEY_RECT_TOP, face.getTop());
                values.put(KEY_RECT_RIGHT, face.getRight());
                values.put(KEY_RECT_BOTTOM, face.getBottom());
                values.put(KEY_FRONTAL_SCORE, face.getFrontalScore());
                values.put(KEY_SMILE_SCORE, face.getSmileScore());
                values.put(KEY_EYES_OPEN_SCORE, face.getEyesOpenScore());
                values.put(KEY_EYES_GAZE_SCORE, face.getEyesGazeScore());
                values.put(KEY_GENDER, face.getGender());
                values.put(KEY_AGE, face.getAge());
                // New rows start flagged as modified, so getModifiedFaces returns them until
                // clearModified runs.
                values.put(KEY_MODIFIED, 1);
                // insert
                SQLiteDatabase db = this.getWritableDatabase();
                // insert returns the new row id, or -1 on failure, but the result is discarded.
                // The generated id is therefore not written back to face, and face.getId() keeps
                // whatever value it had before.
                db.insert(TABLE_FACES, // table
                        null, //null column hack
                        values); // key/value -> keys = column names/ values = col values
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // The duplicate check matches the path plus all four box edges. A second face at a
            // different box in the same image is still added; only an identical path and box is
            // skipped.
            Log.i(TAG, "addFace: already exist in table!");
        }
    }

    /**
     * Rewrites every column except id and modified on the row whose id equals face.getId(). It
     * returns the number of rows changed: 1 on a match, and 0 when no row has that id or the
     * update throws. The modified flag is left unchanged; setModified sets it separately.
     */
    public int updateFace(Face face) {
        Log.d(TAG, "updateFace: face: " + face.toString());
        int result = 0;
        try {
            // create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(KEY_IMAGEPATH, face.getImagePath());
            values.put(KEY_CLUSTER, face.getCluster());
            values.put(KEY_PERSONNAME, face.getPersonName());
            values.put(KEY_EMBEDDINGS, face.getEmbeddings());
            values.put(KEY_RECT_LEFT, face.getLeft());
            values.put(KEY_RECT_TOP, face.getTop());
            values.put(KEY_RECT_RIGHT, face.getRight());
            values.put(KEY_RECT_BOTTOM, face.getBottom());
            values.put(KEY_FRONTAL_SCORE, face.getFrontalScore());
            values.put(KEY_SMILE_SCORE, face.getSmileScore());
            values.put(KEY_EYES_OPEN_SCORE, face.getEyesOpenScore());
            values.put(KEY_EYES_GAZE_SCORE, face.getEyesGazeScore());
            values.put(KEY_GENDER, face.getGender());
            values.put(KEY_AGE, face.getAge());

            // updating row
            SQLiteDatabase db = this.getWritableDatabase();
            // The id is bound as a string, and SQLite's INTEGER affinity on the id column converts
            // it for the comparison.
            result = db.update(TABLE_FACES, values,
                    KEY_ID + " = ?",
                    new String[]{String.valueOf(face.getId())});
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "updateFace: result: " + result);
        return result;
    }

    /**
     * Marks every row as not modified in one UPDATE with no WHERE clause. After this call
     * getModifiedFaces returns an empty list until addFace or setModified flags rows again.
     */
    public void clearModified(){
        Log.d(TAG, "clearModified:");
        try {
            // create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(KEY_MODIFIED, 0);
            // updating all rows
            SQLiteDatabase db = this.getWritableDatabase();
            db.update(TABLE_FACES, values,
                    null,
                    null);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Flags the single row with face's id. It returns 1 when that row exists and 0 when it does
     * not or the update fails.
     */
    public int setModified(Face face){
        Log.d(TAG, "setModified: face: " + face.toString());
        int result = 0;
        try {
            // create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(KEY_MODIFIED, 1);
            // updating row
            SQLiteDatabase db = this.getWritableDatabase();
            result = db.update(TABLE_FACES, values,
                    KEY_ID + " = ?",
                    new String[]{String.valueOf(face.getId())});

        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The delete count is only logged; the caller cannot tell whether a row was removed. A missing
     * id deletes nothing.
     */
    public void deleteFace(Face face) {
        Log.d(TAG, "deleteFace: face: " + face.toString());
        int result = 0;
        try {
            // get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();
            // delete
            result = db.delete(TABLE_FACES,
                    KEY_ID + " = ?",
                    new String[]{String.valueOf(face.getId())});
            Log.i(TAG, "deleteFace: result: "+result);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one face row has exactly this path. It also returns false when
     * the query fails, so an error looks the same as "not stored".
     */
    public boolean isImageAdded(String title) {
        Log.d(TAG, "isImageAdded: title: " + title);
        // 1. build the query
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_IMAGEPATH + "=?;";
        Cursor cursor = null;
        try {
            // 2. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, new String[]{title});

            Log.d(TAG, "isImageAdded: count: " + cursor.getCount());
            if (cursor.getCount() > 0) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * The path is bound as a parameter, while the four edges are written into the SQL as quoted
     * text. For left 10 and top 20 the query reads left='10' AND top='20'. SQLite's INTEGER
     * affinity on those columns turns '10' into 10, so the match is numeric. addFace uses this
     * method to skip exact duplicates.
     */
    public boolean isImageAdded(String title, int left, int top, int right, int bottom) {
        Log.d(TAG, "isImageAdded: title: " + title + " left: " + left + " top: " + top);
        // 1. build the query
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_IMAGEPATH + "=?" +
                " AND " + KEY_RECT_LEFT + "='" + left + "'" +
                " AND " + KEY_RECT_TOP + "='" + top + "'" +
                " AND " + KEY_RECT_RIGHT + "='" + right + "'" +
                " AND " + KEY_RECT_BOTTOM + "='" + bottom + "'" +
                ";";
        Cursor cursor = null;
        try {
            // 2. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, new String[]{title});

            Log.d(TAG, "isImageAdded: count: " + cursor.getCount());
            // Any matching row is enough; the count itself is only logged.
            if (cursor.getCount() > 0) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }



    /**
     * Returns null when no row has this id or the query fails. Columns are read as strings and
     * parsed with Integer.parseInt, so a NULL or non-numeric value throws partway through. That
     * exception is caught, and the caller then gets a Face filled only up to the failing column.
     */
    public Face getFace(int id) {
        Log.d(TAG, "getFace: id: " + id);
        // 1. prepare result and cursor
        Face face = null;
        Cursor cursor = null;
        try {
            // 2. get reference to readable DB
            SQLiteDatabase db = this.getReadableDatabase();

            // 3. build query
            cursor =
                    db.query(TABLE_FACES, // a. table
                            COLUMNS, // b. column names
                            " id= ?", // c. selections
                            new String[]{String.valueOf(id)}, // d. selections args
                            null, // e. group by
                            null, // f. having
                            null, // g. order by
                            null); // h. limit

            // 4. if we got results get the first one
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is used; id is the primary key, so there is at most one.
                cursor.moveToFirst();

                face = new Face();
                // Positions follow COLUMNS: 0 id, 1 path, 2 cluster, 3 name, 4 embeddings, 5 to 8
                // left, top, right, bottom, 9 to 12 scores, 13 gender, 14 age.
                face.setId(Integer.parseInt(cursor.getString(0)));
                face.setImagePath(cursor.getString(1));
                face.setCluster(Integer.parseInt(cursor.getString(2)));
                face.setPersonName(cursor.getString(3));
                face.setEmbeddings(cursor.getString(4));
                face.setLeft(Integer.parseInt(cursor.getString(5)));
                face.setTop(Integer.parseInt(cursor.getString(6)));
                face.setRight(Integer.parseInt(cursor.getString(7)));
                face.setBottom(Integer.parseInt(cursor.getString(8)));
                face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                face.setGender(cursor.getString(13));
                face.setAge(Integer.parseInt(cursor.getString(14)));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return face;
    }


    /**
     * Returns every face stored for this exact path, in the order the cursor yields them. The list
     * is empty when none match or the query fails.
     */
    public List<Face> getFace(String title) {
        // 1. build the query
        List<Face> faces = new LinkedList<Face>();
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_IMAGEPATH + "=?;";
        Cursor cursor = null;
        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, new String[]{title});
            // 4. go over each row, build face and add it to list
            try {
                // The inner catch stops the scan at a row that fails to parse, but faces already
                // added stay in the returned list.
                if (cursor.moveToFirst()) {
                    do {
                        Face face = new Face();
                        face.setId(Integer.parseInt(cursor.getString(0)));
                        face.setImagePath(cursor.getString(1));
                        face.setCluster(Integer.parseInt(cursor.getString(2)));
                        face.setPersonName(cursor.getString(3));
                        face.setEmbeddings(cursor.getString(4));
                        face.setLeft(Integer.parseInt(cursor.getString(5)));
                        face.setTop(Integer.parseInt(cursor.getString(6)));
                        face.setRight(Integer.parseInt(cursor.getString(7)));
                        face.setBottom(Integer.parseInt(cursor.getString(8)));
                        face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                        face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                        face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                        face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                        face.setGender(cursor.getString(13));
                        face.setAge(Integer.parseInt(cursor.getString(14)));

                        // Add face to faces
                        faces.add(face);
                    } while (cursor.moveToNext());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getFace: found faces: " + faces.size());
        return faces;
    }


    /**
     * Counts the distinct cluster values, not the highest cluster number. Values 0, 3, 3 and 7
     * give 3, and by SQL rules NULL clusters are not counted. It returns 0 for an empty table or
     * on error.
     */
    public int getTotalNumClusters() {
        int totalNumClusters = 0;

        Cursor cursor = null;
        String query = "SELECT count(DISTINCT cluster) FROM " + TABLE_FACES + ";";

        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();
            // 3. read the count from the result
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // The aggregate query yields a single row, so the loop body runs once.
                    totalNumClusters = Integer.parseInt(cursor.getString(0));
                } while (cursor.moveToNext());
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getTotalNumClusters: totalNumClusters: " + totalNumClusters);
        return totalNumClusters;
    }

    /**
     * Runs one query per file name and groups the faces of all the files into one map keyed by
     * cluster. If file A has faces in clusters 2 and 5 and file B one face in cluster 2, the
     * result is {2: [A's face, B's face], 5: [A's face]}. Files with no rows add nothing. A null
     * list throws before any query, since the loop is outside the try.
     */
    public ArrayMap<Integer, List<Face>> getFacesByFileList(List<String> fileNames) {
        // 1. build the query
        Cursor cursor = null;

        ArrayMap<Integer, List<Face>> facesMap = new ArrayMap<>();
        // Reused for each face to hold the list of that face's cluster.
        List <Face> faces = null;

        for (String fileName : fileNames) {
            String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_IMAGEPATH + "=?;";
            // Each file has its own try, so a failure drops that file's remaining rows but the
            // loop goes on to the next file. The finally block closes that file's cursor before
            // the next query.
            try {
                // 2. get reference to writable DB
                SQLiteDatabase db = this.getWritableDatabase();

                // 3. run the query
                cursor = db.rawQuery(query, new String[]{fileName});

                // 4. go over each row, build face and add it to its cluster
                if (cursor.moveToFirst()) {
                    do {
                        Face face = new Face();
                        face.setId(Integer.parseInt(cursor.getString(0)));
                        face.setImagePath(cursor.getString(1));
                        face.setCluster(Integer.parseInt(cursor.getString(2)));
                        face.setPersonName(cursor.getString(3));
                        face.setEmbeddings(cursor.getString(4));
                        face.setLeft(Integer.parseInt(cursor.getString(5)));
                        face.setTop(Integer.parseInt(cursor.getString(6)));
                        face.setRight(Integer.parseInt(cursor.getString(7)));
                        face.setBottom(Integer.parseInt(cursor.getString(8)));
                        face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                        face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                        face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                        face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                        face.setGender(cursor.getString(13));
                        face.setAge(Integer.parseInt(cursor.getString(14)));
                        // Group faces by cluster
                        faces = facesMap.get(face.getCluster());
                        // The first face seen for a cluster creates its list. Later faces of the
                        // same cluster, from any file, append to it in the order they are read.
                        if (faces == null){
                            faces = new ArrayList<>();
                            facesMap.put(face.getCluster(), faces);
                        }
                        faces.add(face);
                    } while (cursor.moveToNext());
                }

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return facesMap;
    }

    /**
     * Returns all faces whose cluster equals the argument, which is written into the SQL as quoted
     * text and compared numerically through INTEGER affinity. The list is empty when none match or
     * the query fails. If a row fails to parse, the faces read before it are still returned.
     */
    public List<Face> getFacesByCluster(int cluster) {
        // 1. build the query
        List<Face> listFace = new LinkedList<>();
        Cursor cursor = null;
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_CLUSTER + "='" + cluster + "';";
        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, null);

            // 4. go over each row, build face and add it to list
            if (cursor.moveToFirst()) {
                do {
                    Face face = new Face();
                    face.setId(Integer.parseInt(cursor.getString(0)));
                    face.setImagePath(cursor.getString(1));
                    face.setCluster(Integer.parseInt(cursor.getString(2)));
                    face.setPersonName(cursor.getString(3));
                    face.setEmbeddings(cursor.getString(4));
                    face.setLeft(Integer.parseInt(cursor.getString(5)));
                    face.setTop(Integer.parseInt(cursor.getString(6)));
                    face.setRight(Integer.parseInt(cursor.getString(7)));
                    face.setBottom(Integer.parseInt(cursor.getString(8)));
                    face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                    face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                    face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                    face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                    face.setGender(cursor.getString(13));
                    face.setAge(Integer.parseInt(cursor.getString(14)));

                    // Add face to list
                    listFace.add(face);

                } while (cursor.moveToNext());
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        return listFace;
    }


    /**
     * Gives every face in the cluster the new name by reading each row and writing it back through
     * updateFace, one UPDATE per row. The other columns are written back with the values just
     * read, so only personName changes, and the modified flag is untouched. There is no
     * transaction, so a failure partway leaves earlier rows renamed and later ones unchanged.
     */
    public void updatePersonNameOfCluster(int cluster, String personName) {
        Log.i(TAG, "updatePersonNameOfCluster: ++ cluster: " + cluster + ", personName: " + personName);
        long startTime = System.currentTimeMillis();

        // 1. build the query
        Cursor cursor = null;
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_CLUSTER + "='" + cluster + "';";
        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, null);

            // 4. go over each row, rebuild face with the new person name
            if (cursor.moveToFirst()) {
                do {
                    Face face = new Face();
                    face.setId(Integer.parseInt(cursor.getString(0)));
                    face.setImagePath(cursor.getString(1));
                    face.setCluster(Integer.parseInt(cursor.getString(2)));
                    // Only the name comes from the argument; every other field is copied from the
                    // row.
                    face.setPersonName(personName);
                    face.setEmbeddings(cursor.getString(4));
                    face.setLeft(Integer.parseInt(cursor.getString(5)));
                    face.setTop(Integer.parseInt(cursor.getString(6)));
                    face.setRight(Integer.parseInt(cursor.getString(7)));
                    face.setBottom(Integer.parseInt(cursor.getString(8)));
                    face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                    face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                    face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                    face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                    face.setGender(cursor.getString(13));
                    face.setAge(Integer.parseInt(cursor.getString(14)));

                    // update db
                    updateFace(face);

                } while (cursor.moveToNext());
            }

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        Log.i(TAG, "updatePersonNameByCluster: -- timeTaken: " + (System.currentTimeMillis() - startTime) + "ms");
    }


    /**
     * Builds a Date from text laid out as yyyy:MM:dd HH:mm:ss by splitting it rather than parsing
     * it with SIMPLE_DATE_FORMAT. A month of 3 becomes Calendar index 2 because Calendar months
     * count from 0. Nothing is caught here: null input, a missing part or a non-numeric field
     * throws to the caller.
     */
    public static Date getDate(String strDate) {

        // Exactly one space is expected between the date part and the time part. With no space,
        // arrayDateTime[1] throws ArrayIndexOutOfBoundsException.
        String[] arrayDateTime = strDate.split(" ");

        String[] arrayDate = arrayDateTime[0].split(":");
        String[] arrayTime = arrayDateTime[1].split(":");

        // Calendar.getInstance() starts at the current time, and set(...) leaves MILLISECOND as
        // is. The returned Date therefore carries the current clock's milliseconds, so two calls
        // on the same text can differ by under a second.
        Calendar cal = Calendar.getInstance();

        cal.set(Integer.parseInt(arrayDate[0]),
                Integer.parseInt(arrayDate[1])-1,
                Integer.parseInt(arrayDate[2]),
                Integer.parseInt(arrayTime[0]),
                Integer.parseInt(arrayTime[1]),
                Integer.parseInt(arrayTime[2]));

        return cal.getTime();
    }

    /**
     * Takes the faces in a cluster and keeps those whose image was taken between beginDate and
     * endDate, both ends included. The time comes from the EXIF DateTimeOriginal tag of the file
     * at each row's path. Rows whose file has no such tag, or a tag that fails to parse, are left
     * out. Unlike the other readers, this method catches only EXIF and date errors. Query and
     * number-parse failures reach the caller after the cursor is closed, and null bounds throw
     * once a date is compared.
     */
    public List<Face> getFacesByClusterRangeTime(int cluster, Date beginDate, Date endDate) {
        // 1. build the query
        List<Face> listFace = new LinkedList<Face>();

        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_CLUSTER + "='" + cluster + "';";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 3. run the query
        Cursor cursor = db.rawQuery(query, null);

        try {
            // 4. go over each row, keep faces whose photo was taken within the range
            if (cursor.moveToFirst()) {
                do {
                    // Check date orig of file by EXIF
                    String tag;
                    Date originTime = null;
                    // An IOException here, such as a missing file, leaves this face out and the
                    // scan goes on to the next row.
                    ExifInterface exif;
                    try {
                        // Each row opens and reads its image file, so this method costs one file
                        // read per face in the cluster.
                        exif = new ExifInterface(cursor.getString(1));
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // Only DateTimeOriginal is checked; an image that carries just the plain
                    // DateTime tag is excluded.
                    tag = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    if (tag != null) {
                        try {
                            // A ParseException leaves originTime null, which the range check below
                            // treats as out of range.
                            originTime = SIMPLE_DATE_FORMAT.parse(tag);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Both bounds are inclusive: a capture time equal to beginDate or endDate is
                    // kept, and one a second later than endDate is dropped.
                    if (originTime != null && originTime.compareTo(beginDate) >= 0 && originTime.compareTo(endDate) <= 0) {
                        Face face = new Face();
                        face.setId(Integer.parseInt(cursor.getString(0)));
                        face.setImagePath(cursor.getString(1));
                        face.setCluster(Integer.parseInt(cursor.getString(2)));
                        face.setPersonName(cursor.getString(3));
                        face.setEmbeddings(cursor.getString(4));
                        face.setLeft(Integer.parseInt(cursor.getString(5)));
                        face.setTop(Integer.parseInt(cursor.getString(6)));
                        face.setRight(Integer.parseInt(cursor.getString(7)));
                        face.setBottom(Integer.parseInt(cursor.getString(8)));
                        face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                        face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                        face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                        face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                        face.setGender(cursor.getString(13));
                        face.setAge(Integer.parseInt(cursor.getString(14)));
                        listFace.add(face);
                    }

                } while (cursor.moveToNext());
            }

        } finally {
            // Runs even when a parse or query error is about to leave the method, so the cursor is
            // never left open.
            cursor.close();
        }

        // 5. return face list
        return listFace;
    }

    /**
     * Returns faces added or flagged by setModified since the last clearModified. The quoted '1'
     * is compared numerically through the column's INTEGER affinity. The list is empty when none
     * are flagged or the query fails.
     */
    public List<Face> getModifiedFaces() {
        // 1. build the query
        List<Face> listFace = new LinkedList<>();
        Cursor cursor = null;
        String query = "SELECT * FROM " + TABLE_FACES + " WHERE " + KEY_MODIFIED + "='1';"; // all faces that has been modified
        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 3. run the query
            cursor = db.rawQuery(query, null);

            // 4. go over each row, build face and add it to list
            try {
                // The inner catch keeps the faces read before a row that fails to parse.
                if (cursor.moveToFirst()) {
                    do {
                        Face face = new Face();
                        face.setId(Integer.parseInt(cursor.getString(0)));
                        face.setImagePath(cursor.getString(1));
                        face.setCluster(Integer.parseInt(cursor.getString(2)));
                        face.setPersonName(cursor.getString(3));
                        face.setEmbeddings(cursor.getString(4));
                        face.setLeft(Integer.parseInt(cursor.getString(5)));
                        face.setTop(Integer.parseInt(cursor.getString(6)));
                        face.setRight(Integer.parseInt(cursor.getString(7)));
                        face.setBottom(Integer.parseInt(cursor.getString(8)));
                        face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                        face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                        face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                        face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                        face.setGender(cursor.getString(13));
                        face.setAge(Integer.parseInt(cursor.getString(14)));

                        // Add face to list
                        listFace.add(face);
                    } while (cursor.moveToNext());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        // return faces
        return listFace;
    }

    /**
     * Returns every face that has an embedding value. Rows whose embeddings column is NULL are
     * skipped, while an empty string still counts as a value and is kept.
     */
    public List<Face> getAllFaces() {
        List<Face> listFace = new LinkedList<Face>();
        Cursor cursor = null;
        // 2. build the query
        String query = "SELECT  * FROM " + TABLE_FACES + " WHERE " + KEY_EMBEDDINGS + " IS NOT NULL";

        try {
            // 3. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            // 4. run the query
            cursor = db.rawQuery(query, null);

            // 5. go over each row, build face and add it to list
            try {
                // A parse failure on one row stops the scan, and the faces read before it are
                // returned.
                if (cursor.moveToFirst()) {
                    do {
                        Face face = new Face();
                        face.setId(Integer.parseInt(cursor.getString(0)));
                        face.setImagePath(cursor.getString(1));
                        face.setCluster(Integer.parseInt(cursor.getString(2)));
                        face.setPersonName(cursor.getString(3));
                        face.setEmbeddings(cursor.getString(4));
                        face.setLeft(Integer.parseInt(cursor.getString(5)));
                        face.setTop(Integer.parseInt(cursor.getString(6)));
                        face.setRight(Integer.parseInt(cursor.getString(7)));
                        face.setBottom(Integer.parseInt(cursor.getString(8)));
                        face.setFrontalScore(Integer.parseInt(cursor.getString(9)));
                        face.setSmileScore(Integer.parseInt(cursor.getString(10)));
                        face.setEyesOpenScore(Integer.parseInt(cursor.getString(11)));
                        face.setEyesGazeScore(Integer.parseInt(cursor.getString(12)));
                        face.setGender(cursor.getString(13));
                        face.setAge(Integer.parseInt(cursor.getString(14)));

                        // Add face to faces
                        listFace.add(face);
                    } while (cursor.moveToNext());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getAllFaces: faces found:"+listFace.size());
        return listFace;
    }

    /**
     * Turns each row's embedding text into a float array in cursor order. This query has no IS NOT
     * NULL filter, unlike getAllFaces, and neither query has ORDER BY, so a position in this list
     * is not tied to the same position in getAllFaces.
     */
    public ArrayList<float[]> getAllEmbeddings() {
        ArrayList<float[]> embeddings = new ArrayList<>();
        // 1. build the query
        String query = "SELECT  embeddings FROM " + TABLE_FACES + ";";
        Cursor cursor = null;
        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();
            // 3. run the query
            cursor = db.rawQuery(query, null);
            try {
                // 4. go over each row, parse embeddings and add them to list
                if (cursor.moveToFirst()) {
                    do {
                        // A failure on any row, whether from splitting or from a number that will
                        // not parse, ends the scan. The arrays built for earlier rows are still
                        // returned.
                        String embeddingsString = cursor.getString(0);
                        String[] emb = FileUtils.convertStringToArray(embeddingsString);
                        // The array length equals the number of pieces the stored text split into.
                        // Pieces "0.5" and "-1.25" give float[]{0.5f, -1.25f}.
                        float[] embeddingsFloat = new float[emb.length];
                        for (int i=0;i<emb.length;i++){
                            embeddingsFloat[i] = Float.parseFloat(emb[i]);
                        }
                        embeddings.add(embeddingsFloat);
                    } while (cursor.moveToNext());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        // return embeddings
        Log.d(TAG, "getAllEmbeddings: emb size: " + embeddings.size());
        return embeddings;
    }
}
