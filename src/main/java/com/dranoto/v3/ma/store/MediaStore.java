/*
 * Stores OpenCV matrices keyed by a file path, and correlation values keyed by a set of file
 * paths, in a Room database. The public static put and get methods build or query row objects
 * through the DAO, which comes from a lazily built singleton database. The static converters turn
 * matrix lists into byte blobs and path lists into sorted JSON text. The DAO implementation calls
 * these converters both when it binds rows and when it reads them back. The path list is sorted
 * before it becomes a key, so lookups do not depend on argument order.
 */
package com.dranoto.v3.ma.store;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class MediaStore {
    private static final String TAG = MediaStore.class.getName();

    /**
     * Wraps the matrix in a one-element list under the file path. The DAO inserts with OR IGNORE,
     * so a path that already has a row keeps its old matrix.
     */
    public static void putOrbDescription(Context context, String file, Mat orbDescription) {
        MediaEntity mediaEntity = new MediaEntity();

        mediaEntity.setFile(file);

        ArrayList<Mat> matList = new ArrayList<>();
        matList.add(orbDescription);
        mediaEntity.setMatList(matList);

        getMediaDao(context).insert(mediaEntity);
    }

    /**
     * Returns the first stored matrix, or null when no row exists or its list is empty. Reading
     * the row goes through toMatList, which loads OpenCV before it builds any matrix.
     */
    public static Mat getOrbDescription(Context context, String file) {
        Mat orbDescription = null;

        MediaEntity mediaEntity = getMediaDao(context).queryByFile(file);
        if (mediaEntity != null) {
            List<Mat> matList = mediaEntity.getMatList();
            if (!matList.isEmpty()) {
                orbDescription = matList.get(0);
            }
        }
        return orbDescription;
    }

    /**
     * The varargs paths become the row key, and fromFileList sorts them before writing JSON. So
     * putCorrelation(c, 0.5, "b", "a") and getCorrelation(c, "a", "b") share the key ["a","b"]. A
     * null correlation fails when it is unboxed into the double field, and a key that already
     * exists is left unchanged by OR IGNORE.
     */
    public static void putCorrelation(Context context, Double correlation, String... fileList) {
        MediaListEntity mediaEntity = new MediaListEntity();
        mediaEntity.setFileList(new FileList(Arrays.asList(fileList)));
        mediaEntity.setCorrelation(correlation);

        getMediaDao(context).insert(mediaEntity);
    }

    /**
     * Returns null when no row has the sorted key. An empty path list binds NULL, which equals no
     * row, so it also gives null.
     */
    public static Double getCorrelation(Context context, String... fileList) {
        MediaListEntity mediaEntity = getMediaDao(context).queryByFileList(new FileList(Arrays.asList(fileList)));
        if (mediaEntity != null) {
            return mediaEntity.getCorrelation();
        }
        else {
            return null;
        }
    }

    // Each Mat is stored as rows, cols and type (three ints) followed by its bytes.
    static public byte[] fromMatList(List<Mat> value) {
        // The size adds rows*cols*elemSize plus 12 header bytes for each matrix, so a 500x32
        // matrix with elemSize 1 needs 16000 + 12 = 16012 bytes. ByteBuffer writes the ints
        // big-endian, and toMatList reads them back in the same order.
        if (value != null) {
            int size = 0;
            for (Mat mat: value) {
                size += (mat.rows() * mat.cols() * mat.elemSize()) + 3 * Integer.SIZE / Byte.SIZE;
            }
            ByteBuffer buffer = ByteBuffer.allocate(size);

            for (Mat mat: value) {
                buffer.putInt(mat.rows());
                buffer.putInt(mat.cols());
                buffer.putInt(mat.type());

                Log.i(TAG, "fromMatList: mat.type() = " + mat.type());

                // toMatList reads back exactly rows*cols bytes per record, so this length and that
                // one must stay equal.
                byte[] bytes = new byte[mat.rows() * mat.cols()];
                mat.get(0, 0, bytes);

                buffer.put(bytes);
            }

            return buffer.array();
        }
        else {
            // A null list gives an empty array rather than null, so the DAO binds an empty blob.
            return new byte[0];
        }
    }

    /**
     * Rebuilds the matrices record by record until the buffer is used up; each record takes 12
     * header bytes plus rows*cols data bytes. Null or empty input gives an empty list, never null.
     */
    static public List<Mat> toMatList(byte[] value) {
        List<Mat> matList = new ArrayList<>();

        if (value != null && value.length > 0) {
            // The OpenCV native library must be loaded before any Mat is constructed, because Mat
            // construction calls native code.
            OpenCVLoader.initDebug();
            ByteBuffer buffer = ByteBuffer.wrap(value);
            while (buffer.remaining() > 0) {
                int rows = buffer.getInt();
                int cols = buffer.getInt();
                int type = buffer.getInt();

                Mat mat = new Mat(rows, cols, type);

                byte[] bytes = new byte[mat.rows() * mat.cols()];
                buffer.get(bytes);
                mat.put(0, 0, bytes);

                matList.add(mat);
            }
        }

        return matList;
    }

    static public String fromFileList(FileList value) {
        Log.i(TAG, "fromFileList: " + value);
        // Null or empty lists map to null. The sort works in place on the caller's list and makes
        // the stored text independent of argument order.
        if (value != null && !value.getFileList().isEmpty()) {
            JsonArray array = new JsonArray();
            Collections.sort(value.getFileList());
            for (String file:value.getFileList()) {
                array.add(file);
            }

            return array.toString();
        }

        return null;
    }

    static public FileList toFileList(String value) {
        Log.i(TAG, "toFileList: " + value);
        if (value != null && !value.isEmpty()) {
            Gson gson = new Gson();
            // Gson parses the JSON array back into a list of strings, in the sorted order in which
            // it was written.
            List<String> fileList = gson.fromJson(value, new TypeToken<List<String>>(){}.getType());
            return new FileList(fileList);
        }
        return null;
    }

    /**
     * Every call goes through the synchronized singleton, so all store methods share one database.
     */
    private static MediaDao getMediaDao(Context context) {
        return MediaDatabase.getInstance(context).getMediaDao();
    }

    public static class MediaListEntity {
        private FileList fileList;

        private double correlation;

        public FileList getFileList() {
            return fileList;
        }

        public void setFileList(FileList fileList) {
            this.fileList = fileList;
        }

        public double getCorrelation() {
            return correlation;
        }

        public void setCorrelation(double correlation) {
            this.correlation = correlation;
        }
    }

    /**
     * Wraps the path list so that the converters can map it to and from a single JSON text column.
     */
    public static class FileList {
        private List<String> fileList;

        public FileList(List<String> fileList) {
            this.fileList = fileList;
        }

        public List<String> getFileList() {
            return fileList;
        }
    }


    public static class MediaEntity {
        private String file;

        private List<Mat> matList;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public List<Mat> getMatList() {
            return matList;
        }

        public void setMatList(List<Mat> matList) {
            this.matList = matList;
        }
    }

    /**
     * Implemented by MediaStore_MediaDao_Impl; both inserts ignore rows whose key already exists.
     */
    public interface MediaDao {
        void insert(MediaEntity mediaEntity);

        MediaEntity queryByFile(String file);

        void insert(MediaListEntity mediaListEntity);

        MediaListEntity queryByFileList(FileList fileList);
    }

    public static abstract class MediaDatabase extends RoomDatabase {

        abstract MediaDao getMediaDao();

        private static MediaDatabase INSTANCE;

        /**
         * Builds the database on the first call and returns the same instance afterwards;
         * synchronized so that concurrent first calls build it only once. With the destructive
         * fallback, a schema version change that has no migration drops both tables and their
         * stored data.
         */
        static public synchronized MediaDatabase getInstance(Context context) {
            if (INSTANCE == null) {
                INSTANCE =
                        Room.databaseBuilder(context, MediaDatabase.class, "v3.ma.db")
                                .fallbackToDestructiveMigration()
                                .build();
            }
            return INSTANCE;
        }
    }

}
