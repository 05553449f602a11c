/*
 * Writes two small JPEG photos into the app cache with EXIF original capture times a day apart,
 * and stores a face for each in cluster 1 of FaceDBHelper. It then deletes one photo file and
 * checks that a time-range query for the cluster returns only the face whose file still exists.
 * photoTakenAt makes a file and stamps its capture time, and face wraps a path in a Face with a
 * cluster set.
 */
package com.dranoto.mvfacerecognizer.facedb;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

/** The face database the face events engine reads a person's photos of a time span from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDBHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String photoTakenAt(String name, String dateTime) throws Exception {
        File file = new File(context.getCacheDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The capture time uses the colon-separated form yyyy:MM:dd HH:mm:ss, the same pattern the
        // test later parses its range bounds with.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
        exif.saveAttributes();
        return file.getAbsolutePath();
    }

    private static Face face(String path, int cluster) {
        // Only the image path and the cluster set on the next line vary in this test.
        Face face = new Face(0, path, "0.1,0.2", null, 10, 10, 50, 50, 0, 0, 0, 0, null, 0);
        face.setCluster(cluster);
        return face;
    }

    @Test
    public void facesOfATimeSpanSkipOnlyAPhotoThatIsGone() throws Exception {
        FaceDBHelper db = new FaceDBHelper(context);
        String gone = photoTakenAt("gone", "2024:05:01 10:00:00");
        String kept = photoTakenAt("kept", "2024:05:02 10:00:00");
        db.addFace(face(gone, 1));
        db.addFace(face(kept, 1));
        // The file is deleted after both faces are stored, so the database row stays and the query
        // itself must notice that the photo is gone.
        new File(gone).delete();

        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // The range from 1 to 31 May covers both capture times, so the missing file is the only
        // reason left for dropping a face.
        List<Face> faces = db.getFacesByClusterRangeTime(1,
                format.parse("2024:05:01 00:00:00"), format.parse("2024:05:31 00:00:00"));

        assertEquals(1, faces.size());
        assertEquals(kept, faces.get(0).getImagePath());
    }
}
