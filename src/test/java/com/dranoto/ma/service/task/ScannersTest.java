/*
 * Runs the scanner tasks on real JPEG files written to the app's cache directory, then checks what
 * they store in the media descriptor database or return. The checks cover a quality score,
 * similarity groups, EXIF orientation, time-ordered adjacent groups, video records, a label-scan
 * service start, and the import task's status. The helpers photo, filled and checkerboard build
 * the inputs, and native graphics mode makes Bitmap drawing and JPEG compression work on real
 * pixels. A nested ContentProvider is registered under the media authority and throws on the photo
 * query, so the import can be run down its failure path.
 */
package com.dranoto.ma.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.service.LabelScannerService;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v3.ma.task.AccurateSimilarityScannerORB;
import com.dranoto.v3.ma.task.AdjacentSimilarityScannerV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The quality and similarity scanners the collection and book engines run on photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannersTest {
    /**
     * Robolectric's application context, used by the helpers and by every database and provider
     * call in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the bitmap as a JPEG at quality 95 and wraps its path as an image Media dated by the
     * file's modification time. setDateTime returns the Media, so tests can chain another date
     * onto it.
     */
    private MediaDescriptorDatabase.Media photo(String name, Bitmap bitmap) throws Exception {
        File file = new File(context.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return MediaDescriptorDatabase.Media.createFromFile(file.getAbsolutePath(), MediaDescriptorDatabase.MediaType.IMAGE)
                .setDateTime(file.lastModified());
    }

    /**
     * A 320x240 bitmap of a single colour, with no edges or detail anywhere.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Alternating white and black 6x6 squares: the parity of x/6 + y/6 flips at every 6-pixel
     * boundary. For example, pixel (5,0) gives 0+0, even, so it is white, and (6,0) gives 1+0,
     * odd, so it is black.
     */
    private static Bitmap checkerboard() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                bitmap.setPixel(x, y, ((x / 6 + y / 6) % 2 == 0) ? Color.WHITE : Color.BLACK);
            }
        }
        return bitmap;
    }

    @Test
    public void qualityScannerStoresAHigherScoreForASharpPhoto() throws Exception {
        MediaDescriptorDatabase.Media sharp = photo("sharp", checkerboard());
        MediaDescriptorDatabase.Media flat = photo("flat", filled(Color.GRAY));
        // Both photos are scanned with the same false flag so their scores are comparable; the
        // score is read back from the database rather than from the scanner.
        new AccurateQualityScanner(context, sharp, false).run();
        new AccurateQualityScanner(context, flat, false).run();

        double sharpQuality = MediaDescriptorDatabase.Medias.query(context, sharp.getFilePath()).getQuality();
        double flatQuality = MediaDescriptorDatabase.Medias.query(context, flat.getFilePath()).getQuality();
        // 40 is the line this test expects to fall between the checkerboard and flat grey.
        assertTrue(sharpQuality >= 40);
        assertTrue(flatQuality < 40);
    }

    @Test
    public void similarityScannerGroupsPhotosOfTheSameScene() throws Exception {
        MediaDescriptorDatabase.Media red = photo("red", filled(Color.RED));
        // rgb(250,5,5) is 5 away from pure red in each channel, near enough to join red's group,
        // while blue must stay out of it.
        MediaDescriptorDatabase.Media redAgain = photo("red2", filled(Color.rgb(250, 5, 5)));
        MediaDescriptorDatabase.Media blue = photo("blue", filled(Color.BLUE));
        AccurateSimilarityScanner scanner = new AccurateSimilarityScanner(context, Arrays.asList(red, redAgain, blue));
        scanner.scan();

        List<MediaDescriptorDatabase.Media> redGroup = null;
        // Picks the group that contains red; if more than one did, the last one found is kept.
        for (List<MediaDescriptorDatabase.Media> group : scanner.getSimilarityGroupedMediaList()) {
            if (group.contains(red)) {
                redGroup = group;
            }
        }
        assertEquals(2, redGroup.size());
        assertTrue(redGroup.contains(redAgain));
    }

    @Test
    public void similarityScannerGroupsTheOtherPhotosWhenOneIsGone() throws Exception {
        MediaDescriptorDatabase.Media red = photo("red", filled(Color.RED));
        MediaDescriptorDatabase.Media gone = photo("gone", filled(Color.BLUE));
        MediaDescriptorDatabase.Media redAgain = photo("red2", filled(Color.rgb(250, 5, 5)));
        // The file is deleted after its Media is built, leaving a path that no longer exists. The
        // scanner must still group the two reds, giving exactly one group.
        assertTrue(new File(gone.getFilePath()).delete());
        AccurateSimilarityScanner scanner = new AccurateSimilarityScanner(context, Arrays.asList(red, gone, redAgain));
        scanner.scan();

        assertEquals(Arrays.asList(Arrays.asList(red, redAgain)), scanner.getSimilarityGroupedMediaList());
    }

    @Test
    public void orbSimilarityScannerKeepsTheSameViewTakenHoursLaterApart() throws Exception {
        // All three images are identical, so only time tells them apart: the second is 5 minutes
        // after the first, the third 3 hours after. The third must be left out of the group.
        long morning = 1_600_000_000_000L;
        MediaDescriptorDatabase.Media first = photo("view1", checkerboard()).setDateTime(morning);
        MediaDescriptorDatabase.Media again = photo("view2", checkerboard()).setDateTime(morning + 5 * 60 * 1000L);
        MediaDescriptorDatabase.Media evening = photo("view3", checkerboard()).setDateTime(morning + 3 * 60 * 60 * 1000L);
        final AccurateSimilarityScannerORB scanner = new AccurateSimilarityScannerORB(context, new ArrayList<>(Arrays.asList(first, again, evening)));
        // The engine runs it off the main thread, where its descriptor store may be used.
        Thread thread = new Thread(() -> scanner.scan(null));
        thread.start();
        // join waits for the scan to finish, so the groups are complete before they are read.
        thread.join();

        assertEquals(Arrays.asList(Arrays.asList(first, again)), scanner.getSimilarityGroupedMediaList());
    }

    @Test
    public void exifScannerReadsTheOrientationOfAPhotoWhoseDateHasAnotherLayout() throws Exception {
        MediaDescriptorDatabase.Media media = photo("dashed", filled(Color.GREEN));
        ExifInterface exif = new ExifInterface(media.getFilePath());
        // A date written with dashes instead of colons; the orientation saved beside it must still
        // be read.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020-05-01 10:00:00");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // ExifScanner.scan fills the orientation on this Media object itself, which is what the
        // assertion reads.
        ExifScanner.scan(media);

        assertEquals(Integer.valueOf(ExifInterface.ORIENTATION_ROTATE_90), media.getOrientation());
    }

    @Test
    public void adjacentScannerKeepsPhotosAMonthApartInTimeOrder() throws Exception {
        long october = 1_602_000_000_000L;
        // 30*24*60*60 is 2,592,000 and fits in int; the 1000L makes the last multiplication long,
        // giving 2,592,000,000 ms, which would overflow int.
        long november = october + 30 * 24 * 60 * 60 * 1000L;
        MediaDescriptorDatabase.Media first = photo("october", filled(Color.RED)).setDateTime(october);
        MediaDescriptorDatabase.Media later = photo("november", filled(Color.BLUE)).setDateTime(november);
        // The file times are set to match, so the order is the same whether the scanner reads the
        // Media date or the file's.
        new File(first.getFilePath()).setLastModified(october);
        new File(later.getFilePath()).setLastModified(november);

        // The input is given newest first with an empty SparseArray; the groups must come back
        // oldest first, one photo each.
        List<List<MediaDescriptorDatabase.Media>> groups =
                AdjacentSimilarityScannerV2.scan(context, Arrays.asList(later, first), new SparseArray<>());

        assertEquals(2, groups.size());
        assertEquals(first.getFilePath(), groups.get(0).get(0).getFilePath());
        assertEquals(later.getFilePath(), groups.get(1).get(0).getFilePath());
    }

    @Test
    public void videoSegmentScannerBuiltFromAPathStoresTheVideo() throws Exception {
        File video = new File(context.getCacheDir(), "clip.mp4");
        // An empty file is used; only a VIDEO record for the path is checked, not its content.
        assertTrue(video.createNewFile());
        new VideoSegmentScanner(context, video.getAbsolutePath()).scan();

        MediaDescriptorDatabase.Media stored = MediaDescriptorDatabase.Medias.query(context, video.getAbsolutePath());
        assertNotNull(stored);
        assertEquals(MediaDescriptorDatabase.MediaType.VIDEO, stored.getMediaType());
    }

    @Test
    public void labelScannerStartsOnThePushedFileAfterClearingAStaleStart() {
        // A label scan was STARTED in a scanner process that has since died.
        SharedPreferences.getSharedPreferences(context).edit().putString(LabelScannerService.class.getCanonicalName(), "STARTED");
        // A STARTED flag left behind must not block the scan; pushAndWait should start the service
        // for this path, passed in the file.path extra.
        LabelScannerService.pushAndWait(context, "/sdcard/DCIM/photo.jpg");

        // Robolectric records started services instead of running them; the next one recorded is
        // the intent checked below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(LabelScannerService.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/photo.jpg", started.getStringExtra("file.path"));
    }

    /** A media store whose photo query fails; its one video is {@link #video}. */
    public static class PhotoQueryFailingMediaStore extends ContentProvider {
        /**
         * Path of the provider's single video row. It is static because Robolectric creates the
         * provider itself, so the test sets it before registering.
         */
        static String video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                // Every query on the external images URI throws.
                throw new IllegalStateException("photo query failed");
            }
            // Any other URI gets an empty cursor with the requested columns. The four values in
            // the video row must match the length of the projection the caller passes, or
            // MatrixCursor.addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{1L, video, "video/mp4", 0L});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void importGoesOnToTheVideosWhenThePhotoQueryFailsAndIsNotRecordedAsCompleted() throws Exception {
        File video = new File(context.getCacheDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        PhotoQueryFailingMediaStore.video = video.getAbsolutePath();
        // Registering under the media authority sends the import's MediaStore queries to this
        // provider.
        Robolectric.setupContentProvider(PhotoQueryFailingMediaStore.class, "media");
        new AddToMediaDescriptorDatabase(context, "thread.name.populate.test").run();

        assertNotNull(MediaDescriptorDatabase.Medias.query(context, video.getAbsolutePath()));
        // The statuses are written in order on their own thread: wait for the last one.
        CountDownLatch written = new CountDownLatch(1);
        // A 10 second bound on the wait; await returns false on timeout, and the assertion then
        // fails.
        ThreadFactory.post("MediaAnalyzer_insertOrUpdate", written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
        Cursor status = MediaAnalyzer.Statuses.queryAll(context, "analyzer_name = ?", new String[]{AddToMediaDescriptorDatabase.ANALYZER_NAME});
        assertTrue(status.moveToFirst());
        // NEW rather than a completed status, because the photo part of the import failed.
        assertEquals(MediaAnalyzer.TaskStatus.NEW.toString(), status.getString(status.getColumnIndex("task_status")));
        status.close();
    }

    @Test
    public void deletingAStatusByItsUriKeepsTheOtherStatuses() {
        ContentValues values = new ContentValues();
        values.put("file_path", "/sdcard/DCIM/a.jpg");
        values.put("analyzer_name", "provider.test");
        // Each insert returns the URI of its own row; deleting by the first must remove only that
        // row and leave one of the two.
        Uri first = context.getContentResolver().insert(MediaAnalyzer.Statuses.URI.getContentUri(context), values);
        values.put("file_path", "/sdcard/DCIM/b.jpg");
        context.getContentResolver().insert(MediaAnalyzer.Statuses.URI.getContentUri(context), values);

        context.getContentResolver().delete(first, null, null);

        Cursor left = MediaAnalyzer.Statuses.queryAll(context, "analyzer_name = ?", new String[]{"provider.test"});
        assertEquals(1, left.getCount());
        left.close();
    }
}
