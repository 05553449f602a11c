/*
 * Drives the photo-book app end to end under Robolectric, with native graphics on a phone-sized
 * screen. It writes 24 gradient JPEGs, serves their folder through a folder-backed media provider
 * and picks them in the photo picker. Robolectric does not launch started activities, so the test
 * takes each started intent and builds the next activity by hand. It feeds each child screen's
 * result back with receiveResult, child first, so every activity gets its own request's answer.
 * Checks combine drawn pixels (colour counts, exact colour matches, red counts, bitmap equality)
 * with pages and photo-book rows read back from the database. The single test runs in order: later
 * steps reuse the editor, its spreads list and the application's current edit page from earlier
 * steps.
 */
package ai.dalridex.ixritra.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;

import stubmedia.FolderMediaStore;
import stubserver.StubServers;

/**
 * The photo-book editor as a new user reaches it on a phone-sized screen (a photo book, the
 * picker's Phone tab, a day of 24 photos, Next, Curate): the built book's spreads fill the screen,
 * and taps on the cover and on a page open their editors with the cover and the pages shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class BookEditActivityTest {

    /** The view as drawn. */
    static Bitmap drawn(View view) {
        // The bitmap takes the view's current laid-out size, so the view must already be measured
        // and laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // With the class's NATIVE graphics mode this renders real pixels, which every
        // pixel-counting helper and sameAs comparison below depends on.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the screen as it is drawn to target/NAME.png. */
    static void png(Activity activity, String name) throws Exception {
        Bitmap bitmap = drawn(activity.getWindow().getDecorView());
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the saved image matches the
            // drawn bitmap pixel for pixel.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void assertShown(View view) {
        // The message carries the view and its size, so a failure shows whether it was hidden or
        // merely too small; both sides must exceed 100 px.
        assertTrue(view + " " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 100 && view.getHeight() > 100);
    }

    /** How many colours the view shows as drawn: a few for blank pages and icons, hundreds for a photo. */
    static int colours(View view) {
        Bitmap bitmap = drawn(view);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Only every second pixel of every second row is sampled, a quarter of the view: a 400x300
        // view gives 200x150 = 30000 samples. The test's threshold of more than 200 distinct
        // colours separates photos from flat fills.
        for (int y = 0; y < bitmap.getHeight(); y += 2) for (int x = 0; x < bitmap.getWidth(); x += 2) colours.add(bitmap.getPixel(x, y));
        return colours.size();
    }

    /** The stored layout of each page of the book. */
    static String layouts(Application app, String ixriTraId) {
        StringBuilder layouts = new StringBuilder();
        // Produces one line per page in the order queryAll returns. Comparing the strings from
        // before and after a change detects any page whose alternative index or layout rect
        // changed.
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(app, ixriTraId)) {
            CollectionMediaDescriptorDatabase.Page.Rect rect = page.getLayoutRect();
            // A page without a layout rect gives only its indexes, e.g. "2:0", while one with a
            // rect gives e.g. "2:1 10,20,30,40".
            layouts.append(page.getPageIndex()).append(':').append(page.getAlternativeIndex())
                    .append(rect == null ? "" : " " + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom).append('\n');
        }
        return layouts.toString();
    }

    /** The shown list with this id (the picker keeps one per tab). */
    static RecyclerView findVisible(View v, int id) {
        // Returning at the first non-VISIBLE view skips whole hidden branches, so a list with the
        // same id in a hidden tab is never returned, unlike findViewById.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The matched view is cast without a check, so the id must belong to a RecyclerView or the
        // cast throws.
        if (v.getId() == id) return (RecyclerView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = findVisible(((ViewGroup) v).getChildAt(i), id);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Each 50 ms step lets background threads run, then drains the main looper so their posted
     * results land; ms / 50 is integer division, so idle(300) runs 6 steps and anything under 50
     * runs none.
     */
    static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aCuratedBookShowsItsSpreadsAndOpensItsCoverAndPageEditors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the picker and media sync read storage without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
        StubServers.start(0);
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        // The first product of the stub catalogue is the book; its minimum and maximum photo
        // counts bound the picker's selection below.
        Product book = new Gson().fromJson(catalogue.getAsJsonArray("products").get(0), Product.class);
        ((StoryApplication) app).setSelectedProduct(book);
        // The provider is set up before any activity is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");

        File camera = new File(app.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        ArrayList<String> photos = new ArrayList<>();
        // Writes IMG_0 to IMG_23 with timestamps ten minutes apart, so photo 23 is 230 minutes
        // after photo 0.
        for (int i = 0; i < 24; i++) photos.add(photo(camera, i));
        // The stub media store lists this folder and is registered under the "media" authority
        // that MediaStore queries use.
        FolderMediaStore.setFolder(camera);
        ShadowBuild.setModel("SM-G900F");
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");

        // as the home screen does when it starts
        MediaPicker.INSTANCE.syncWithMediaStore(app);
        Intent pick = new Intent(app, PhotoPickerActivity.class);
        pick.putExtra("request_code", PhotoPickerActivity.REQUEST_CODE_PHOTO_BOOKS);
        pick.putExtra("min_selection", book.getSpecifications().getMin().getPhotos());
        pick.putExtra("max_selection", book.getSpecifications().getMax().getPhotos());
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        picker.findViewById(R.id.tab_phone).performClick();
        View root = picker.getWindow().getDecorView();
        // Polls up to 100 times at 100 ms, about 10 s, until the Phone tab's folder list is
        // visible and has rows; findVisible returns null until it is shown.
        for (int i = 0; i < 100 && (findVisible(root, R.id.rvFolders) == null || findVisible(root, R.id.rvFolders).getChildCount() == 0); i++) idle(100);
        findVisible(root, R.id.rvFolders).getChildAt(0).findViewById(R.id.tvFolderName).performClick();
        idle(300);
        // Same bounded wait, now for the grouped photo list after the folder is opened.
        for (int i = 0; i < 100 && (findVisible(root, R.id.rvPhotos) == null || findVisible(root, R.id.rvPhotos).getChildCount() == 0); i++) idle(100);
        RecyclerView days = findVisible(root, R.id.rvPhotos);
        days.getChildAt(0).findViewById(R.id.tvTitle).performClick();
        idle(300);
        picker.getButtonNext().performClick();
        idle(500);
        // The dialog shown after Next must exist here, or getLatestDialog returns null and the
        // click throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read only once.
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(BookEditActivity.class.getName(), edit.getComponent().getClassName());
        BookEditActivity editor = Robolectric.buildActivity(BookEditActivity.class, edit).setup().get();
        // Waits up to 240 times at 250 ms, about 60 s, until the analysing overlay is GONE and the
        // spreads adapter has items; the curation work runs off the main thread.
        idle(5000);
        RecyclerView spreads = editor.findViewById(R.id.rvPreviewPages);
        for (int i = 0; i < 240 && (editor.findViewById(R.id.frm_analysing).getVisibility() != View.GONE
                || spreads.getAdapter() == null || spreads.getAdapter().getItemCount() == 0); i++) idle(250);
        idle(2000);
        // 24 photos curated into 21 pages: the cover and 11 page spreads, in the content area.
        assertEquals(12, spreads.getAdapter().getItemCount());
        assertTrue(spreads.getHeight() > 200);
        // Child indexes match adapter positions here only because the list has not been scrolled
        // yet.
        View cover = spreads.getChildAt(0);
        assertShown(cover.findViewById(R.id.frmCover));
        View firstSpread = spreads.getChildAt(1);
        assertShown(firstSpread.findViewById(R.id.frmPage));
        // the spread shows its photos (the picked photos are colour gradients)
        int spreadColours = colours(firstSpread.findViewById(R.id.frmPage));
        assertTrue("colours on the first spread: " + spreadColours, spreadColours > 200);
        png(editor, "book-edit");

        // The drag handle of the spread of pages 3 and 4, pressed as the list shows it and dragged up over the spread before it, moves it: the book's pages and the list show them swapped.
        for (int i = 0; i < 40 && (spreads.findViewHolderForAdapterPosition(3) == null || spreads.findViewHolderForAdapterPosition(3).itemView.getTop() > 130); i++) {
            spreads.scrollBy(0, 40);
            idle(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Snapshots the photos of page indexes 1-2 and 3-4 before the drag, for the swap check
        // after it.
        String pages12 = spreadPhotos(app, 1), pages34 = spreadPhotos(app, 3);
        // The drawing of the spread at position 3 is kept so it can be compared pixel for pixel
        // once that spread has moved up one place.
        Bitmap shownAt3 = drawn(spreads.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.frmPage));
        View handle = spreads.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ivRearrangeSpread);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The touch point is the handle's centre in window coordinates. up is the item height plus
        // 20 px, so the finger ends above the top of the spread before it.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f, up = spreads.findViewHolderForAdapterPosition(3).itemView.getHeight() + 20;
        long t = SystemClock.uptimeMillis();
        View window = editor.getWindow().getDecorView();
        // Events go to the decor view because the coordinates are window coordinates; the window's
        // normal dispatch then routes them to the list and its handle.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The gesture is a 40 px move, a 20 ms looper advance, then the full move and the release,
        // with event times 20 ms apart.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y - up, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - up, 0));
        // idleFor advances the main looper's clock so the drop animation and its delayed callbacks
        // run; idle(2000) then lets background saves finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle(2000);
        png(editor, "book-edit-moved");
        // spreadPhotos records pages by offset within the spread, so the strings compare equal
        // even though the photos now sit at other page indexes.
        assertEquals(pages34, spreadPhotos(app, 1));
        assertEquals(pages12, spreadPhotos(app, 3));
        // The moved spread's page is drawn again in the background: on a busy machine it takes longer.
        for (int i = 0; i < 80 && !drawn(spreads.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frmPage)).sameAs(shownAt3); i++) idle(100);
        assertTrue(drawn(spreads.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frmPage)).sameAs(shownAt3));

        // A photo of a page swapped in the photo editor (Replace, then a new photo of the phone picked in the shortlist's photo picker) goes on the page, and the page editor shows it.
        File newPhoto = new File(camera, "IMG_new.jpg");
        // A solid red 120x90 image, so reds() can tell whether it reached the page: its red
        // channel exceeds green and blue by far more than 50.
        Bitmap red = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffe01010);
        try (FileOutputStream out = new FileOutputStream(newPhoto)) {
            red.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        while (shadowOf(editor).getNextStartedActivity() != null) ;
        spreads.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.viewRightPage).performClick();
        Intent swapPageEdit = shadowOf(editor).getNextStartedActivity();
        EditPageActivity swapPageEditor = Robolectric.buildActivity(EditPageActivity.class, swapPageEdit).setup().get();
        idle(2000);
        // Baseline of red sampled pixels on the page editor before the replace, because the
        // gradient photos may already contain some.
        int redsBefore = reds(swapPageEditor.findViewById(R.id.rvEditPages));
        swapPageEditor.findViewById(R.id.frm_edit_tab).performClick();
        idle(300);
        findClickablePhoto(swapPageEditor.findViewById(R.id.rvEditPages)).performClick();
        idle(300);
        swapPageEditor.findViewById(R.id.frm_crop).performClick();
        Intent swapPhotoEdit = shadowOf(swapPageEditor).getNextStartedActivity();
        EditPhotoActivity swapPhotoEditor = Robolectric.buildActivity(EditPhotoActivity.class, swapPhotoEdit).setup().get();
        // The page the photo editor works on is read from the application while the editor is
        // open, to find its database row after the replace.
        long swappedPage = ((StoryApplication) app).getCurrentEditPage().getId();
        swapPhotoEditor.findViewById(R.id.ivReplace).performClick();
        Intent shortlistIntent = null;
        // Polls up to 50 times at 100 ms, about 5 s, for the shortlist intent, which may be
        // started from posted work rather than inside the click.
        for (int i = 0; i < 50 && (shortlistIntent = shadowOf(swapPhotoEditor).getNextStartedActivity()) == null; i++) idle(100);
        ShortlistedPhotosActivity shortlist = Robolectric.buildActivity(ShortlistedPhotosActivity.class, shortlistIntent).setup().get();
        idle(1000);
        png(shortlist, "replace-photo-shortlist");
        shortlist.findViewById(R.id.btn_go_to_photo_picker).performClick();
        Intent phone = shadowOf(shortlist).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), phone.getComponent().getClassName());
        ArrayList<String> phonePicked = new ArrayList<>(java.util.Collections.singletonList(newPhoto.getAbsolutePath()));
        // The phone picker itself is not built: its result is faked as RESULT_OK with a "photos"
        // list holding only the new file's path.
        shadowOf(shortlist).receiveResult(phone, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photos", phonePicked));
        // Each result is delivered to the activity that started the request, using the intent it
        // started so Robolectric matches the request code; the shortlist's result goes up first,
        // then the photo editor's.
        shadowOf(swapPhotoEditor).receiveResult(shortlistIntent, shadowOf(shortlist).getResultCode(), shadowOf(shortlist).getResultIntent());
        shadowOf(swapPageEditor).receiveResult(swapPhotoEdit, shadowOf(swapPhotoEditor).getResultCode(), shadowOf(swapPhotoEditor).getResultIntent());
        idle(2000);
        png(swapPageEditor, "replace-photo-page");
        String swappedPath = null;
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(app, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId())) {
            if (page.getId() == swappedPage) swappedPath = page.getFilePath();
        }
        // The replaced page is found by the id taken before the replace, and its stored file path
        // must now be the new photo's.
        assertEquals(newPhoto.getAbsolutePath(), swappedPath);
        int redsAfter = reds(swapPageEditor.findViewById(R.id.rvEditPages));
        // reds() samples a quarter of the pixels, so more than 5000 extra samples means roughly
        // 20000 more red pixels on screen.
        assertTrue(redsBefore + " red pixels before, " + redsAfter + " after", redsAfter > redsBefore + 5000);
        spreads.scrollToPosition(0);
        idle(1000);
        // The earlier child views may have been recycled by the scrolling above, so the cover and
        // first spread are looked up again at the top of the list.
        cover = spreads.getChildAt(0);
        firstSpread = spreads.getChildAt(1);

        // A tap on the front cover opens the cover editor, which shows the whole cover.
        cover.findViewById(R.id.viewRightCover).performClick();
        // The editor's queue was drained before the page-editor tap, and this click starts one
        // activity, so this read returns the cover editor's intent.
        Intent coverEdit = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditCoverActivity.class.getName(), coverEdit.getComponent().getClassName());
        ActivityController<EditCoverActivity> coverController = Robolectric.buildActivity(EditCoverActivity.class, coverEdit).setup();
        EditCoverActivity coverEditor = coverController.get();
        idle(2000);
        png(coverEditor, "edit-cover");
        View coverView = coverEditor.findViewById(R.id.ivIxriTra);
        assertShown(coverView);

        // The gallery button opens the cover picker; the tapped photo, applied, becomes the book's cover photo.
        String bookCover = IxriTraUiEngine.getInstance().getIxriTra().getBookCoverPhoto(app, 0);
        while (shadowOf(coverEditor).getNextStartedActivity() != null) ;
        coverEditor.findViewById(R.id.iv_gallery_button).performClick();
        Intent pickCover = null;
        // Same bounded 5 s poll, as the cover picker may be started after the click returns.
        for (int i = 0; i < 50 && (pickCover = shadowOf(coverEditor).getNextStartedActivity()) == null; i++) idle(100);
        ShortlistedPhotosActivity coverPicker = Robolectric.buildActivity(ShortlistedPhotosActivity.class, pickCover).setup().get();
        idle(500);
        findClickablePhoto(coverPicker.findViewById(R.id.rvPhotos)).performClick();
        coverPicker.findViewById(R.id.btnApply).performClick();
        // The picker's own result code and intent are handed to the cover editor, as the system
        // would on finishing it.
        shadowOf(coverEditor).receiveResult(pickCover, shadowOf(coverPicker).getResultCode(), shadowOf(coverPicker).getResultIntent());
        idle(1000);
        String picked = shadowOf(coverPicker).getResultIntent().getStringExtra(ShortlistedPhotosActivity.KEY_COVER_PHOTO);
        assertNotEquals(bookCover, picked);
        String coverBookId = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId();
        // The book row is read back from the database, so this checks the stored cover photo and
        // not only what the editor shows.
        assertEquals(picked, CollectionMediaDescriptorDatabase.PhotoBooks.query(app, coverBookId).getBookCoverPhoto(app, 0));
        // the help tips over the screen, closed as a user closes them
        for (PopupWindow help; (help = shadowOf(app).getLatestPopupWindow()) != null && help.isShowing(); idle(100)) help.dismiss();
        png(coverEditor, "edit-cover-photo");

        // A tap on the other design applies it: the book keeps it and the cover shows its navy.
        assertEquals(0, pixels(coverView, 0xff1e3a5f));
        ((RecyclerView) coverEditor.findViewById(R.id.rv_templates_in_label)).getChildAt(1).performClick();
        // Waits up to 100 times at 100 ms for the navy to be drawn, as applying a design is not
        // immediate.
        for (int i = 0; i < 100 && pixels(coverView, 0xff1e3a5f) == 0; i++) idle(100);
        assertEquals("tpl-book-navy", CollectionMediaDescriptorDatabase.PhotoBooks.query(app, coverBookId).getCoverTemplate());
        assertTrue(pixels(coverView, 0xff1e3a5f) > 1000);
        png(coverEditor, "edit-cover-template");

        // The caption button puts the cursor in the cover's title; the typed title is kept.
        coverEditor.findViewById(R.id.frm_edit_tab).performClick();
        idle(500);
        coverEditor.findViewById(R.id.frm_caption).performClick();
        idle(500);
        // The field the caption button focuses is found through the window's focus, so the test
        // does not depend on its id; the hint check confirms it is the title.
        TextView title = (TextView) coverEditor.getWindow().getDecorView().findFocus();
        assertEquals(coverEditor.getString(R.string.txt_enter_title_here), title.getHint().toString());
        title.setText("Our summer");
        png(coverEditor, "edit-cover-title");
        // Pausing the controller runs the editor's onPause; the title is read from the database
        // only after it.
        coverController.pause();
        String bookId = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId();
        assertEquals("Our summer", CollectionMediaDescriptorDatabase.PhotoBooks.query(app, bookId).getTitle());

        // The cover editor's Next opens the preview, whose spreads show; its Next asks a signed-out user to sign in.
        ArrayList<View> nexts = new ArrayList<>();
        // Finds the views whose text is the Next string and taps the first in traversal order.
        coverEditor.getWindow().getDecorView().findViewsWithText(nexts, coverEditor.getString(R.string.txt_next), View.FIND_VIEWS_WITH_TEXT);
        nexts.get(0).performClick();
        Intent previewIntent = shadowOf(coverEditor).getNextStartedActivity();
        assertEquals(LandscapePreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        LandscapePreviewActivity preview = Robolectric.buildActivity(LandscapePreviewActivity.class, previewIntent).setup().get();
        idle(2000);
        RecyclerView previewSpreads = preview.findViewById(R.id.rvLandscapePreview);
        // More than one item means spreads beyond the first are laid out in the preview.
        assertTrue(previewSpreads.getAdapter().getItemCount() > 1);
        assertShown(previewSpreads.getChildAt(0));
        png(preview, "landscape-preview");
        // Signing out first makes the preview's Next take the signed-out path to sign-in.
        FirebaseAuth.getInstance().signOut();
        preview.findViewById(R.id.ivNext).performClick();
        assertEquals(SignInOptionsActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        // A tap on a page opens the page editor on it, with its pages laid out.
        firstSpread.findViewById(R.id.viewRightPage).performClick();
        Intent pageEdit = shadowOf(editor).getNextStartedActivity();
        assertEquals(EditPageActivity.class.getName(), pageEdit.getComponent().getClassName());
        EditPageActivity pageEditor = Robolectric.buildActivity(EditPageActivity.class, pageEdit).setup().get();
        idle(2000);
        RecyclerView pages = pageEditor.findViewById(R.id.rvEditPages);
        assertTrue(pages.getChildCount() > 0);
        assertShown(pages.getChildAt(0).findViewById(R.id.frameEditPage));
        png(pageEditor, "edit-page");

        // A tap on the layout button lays the page out anew, and the book keeps the new layout.
        String ixriTraId = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId();
        // Snapshot of every page's stored layout before the toggle; any changed line afterwards
        // counts as a new layout.
        String before = layouts(app, ixriTraId);
        View toggle = pageEditor.findViewById(R.id.ivToggleLayout);
        assertTrue(toggle.isShown() && toggle.isEnabled());
        toggle.performClick();
        idle(2000);
        png(pageEditor, "edit-page-layout");
        assertNotEquals(before, layouts(app, ixriTraId));

        // The background tab shows the palette; a tapped colour becomes the page's background, and the book keeps it.
        pageEditor.findViewById(R.id.frm_background_tab).performClick();
        idle(500);
        RecyclerView palette = pageEditor.findViewById(R.id.rv_background);
        // Needs at least six palette items laid out with real height, since the sixth is tapped
        // below.
        assertTrue(palette.isShown() && palette.getChildCount() > 5 && palette.getChildAt(5).getHeight() > 20);
        // getChildAt(5) is the adapter's item 5 only while the palette is unscrolled, which it is
        // right after opening.
        int colour = ((ColorPickerAdapterV3) palette.getAdapter()).getItem(5);
        // No page may already have this background colour, so a positive count afterwards can only
        // come from the tap.
        assertEquals(0, coloured(app, ixriTraId, colour));
        palette.getChildAt(5).performClick();
        idle(1000);
        png(pageEditor, "edit-page-background");
        // coloured() reads the database, so this proves the colour was stored on a page, not just
        // drawn.
        assertTrue(coloured(app, ixriTraId, colour) > 0);
        pageEditor.findViewById(R.id.frm_background_tab).performClick();

        // A tapped photo on the page, then the crop button, opens the photo editor on it; a flip is kept on back.
        pageEditor.findViewById(R.id.frm_edit_tab).performClick();
        idle(300);
        // The first shown ImageView with a click listener and more than 50 px of width is taken as
        // the page's photo.
        findClickablePhoto(pages).performClick();
        idle(300);
        pageEditor.findViewById(R.id.frm_crop).performClick();
        Intent photoEdit = shadowOf(pageEditor).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), photoEdit.getComponent().getClassName());
        EditPhotoActivity photoEditor = Robolectric.buildActivity(EditPhotoActivity.class, photoEdit).setup().get();
        idle(2000);
        View editPhoto = photoEditor.findViewById(R.id.ivEditPhoto);
        assertShown(editPhoto);
        // The photo editor must show a real photo: more than 200 distinct colours in the
        // quarter-pixel sample.
        assertTrue("colours in the photo editor: " + colours(editPhoto), colours(editPhoto) > 200);
        png(photoEditor, "edit-photo");
        photoEditor.findViewById(R.id.ivFlip).performClick();
        // Back with no explicit save; the flip must still end up stored on the page.
        photoEditor.onBackPressed();
        // The edited page is identified through the application's current edit page, set while the
        // photo editor was open.
        long edited = ((StoryApplication) app).getCurrentEditPage().getId();
        String flip = null;
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(app, ixriTraId)) {
            if (page.getId() == edited) flip = page.getFlip();
        }
        // The stored flip is a string; a value beginning with "true" counts as flipped, and the
        // message shows the actual value on failure.
        assertTrue(flip, flip != null && flip.startsWith("true"));

        // Next: signed out to sign-in (past the low-resolution notice), signed in to the cart.
        editor.getButtonNext().performClick();
        idle(500);
        // The low-resolution notice appears only when some page's photo is judged too small, so it
        // is confirmed only if it is showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(500);
        Intent signIn = shadowOf(editor).getNextStartedActivity();
        assertEquals(SignInOptionsActivity.class.getName(), signIn.getComponent().getClassName());
        // A fresh address per run via nanoTime means the sign-in never meets an account left by an
        // earlier run.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader" + System.nanoTime() + "@example.com", "secret");
        try {
            shadowOf(editor).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            idle(500);
            assertEquals(CheckoutActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Signing out in finally keeps the signed-in state from leaking into later steps even
            // when the assertion fails.
            FirebaseAuth.getInstance().signOut();
        }

        // Add a spread after the first: its add button, Yes, then the shortlist's add button to the phone's picker;
        // the two picked photos show on the two new pages. The new spread's delete takes them out again.
        long pagesBefore = IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages();
        spreads.scrollToPosition(0);
        idle(500);
        while (shadowOf(editor).getNextStartedActivity() != null) ;
        spreads.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnAddSpread).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the read on the next line
        // still gets it.
        for (int i = 0; i < 100 && shadowOf(editor).peekNextStartedActivity() == null; i++) idle(100);
        Intent addShortlistIntent = shadowOf(editor).getNextStartedActivity();
        ShortlistedPhotosActivity addShortlist = Robolectric.buildActivity(ShortlistedPhotosActivity.class, addShortlistIntent).setup().get();
        addShortlist.findViewById(R.id.ivAddPhotos).performClick();
        Intent addPhonePick = shadowOf(addShortlist).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), addPhonePick.getComponent().getClassName());
        // Photos 24 and 25 are new gradients in the camera folder, with later timestamps than the
        // original 24.
        ArrayList<String> newPhotos = new ArrayList<>(java.util.Arrays.asList(photo(camera, 24), photo(camera, 25)));
        shadowOf(addShortlist).receiveResult(addPhonePick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("photos", newPhotos));
        shadowOf(editor).receiveResult(addShortlistIntent, shadowOf(addShortlist).getResultCode(), shadowOf(addShortlist).getResultIntent());
        // Waits up to 10 s for the page count to change, then a further 3 s for the new pages'
        // photos to be placed.
        for (int i = 0; i < 100 && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() == pagesBefore; i++) idle(100);
        idle(3000);
        assertEquals(pagesBefore + 2, (long) IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
        // The new spread follows the first one, so it sits at adapter position 2, after the cover
        // and the first spread.
        spreads.scrollToPosition(2);
        idle(2000);
        View added = spreads.findViewHolderForAdapterPosition(2).itemView;
        assertTrue("colours on the added spread: " + colours(added.findViewById(R.id.frmPage)), colours(added.findViewById(R.id.frmPage)) > 200);
        png(editor, "book-edit-added");
        added.findViewById(R.id.ivDeleteSpread).performClick();
        idle(500);
        // The delete button opens a confirmation in the same item view, whose confirm control is
        // tapped here.
        added.findViewById(R.id.ivDelete).performClick();
        idle(3000);
        // The count must return to the value before the add, so both added pages were removed.
        assertEquals(pagesBefore, (long) IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
    }

    /** Writes the i-th test photo (a colour gradient, taken 10 minutes after the one before) and gives its path. */
    static String photo(File folder, int i) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Each index gets its own gradient: index 0 runs from 0xff304050 to white. For larger
        // indexes the product carries past 24 bits, but OR-ing 0xff000000 keeps the start colour
        // opaque.
        paint.setShader(new LinearGradient(0, 0, 120, 90, 0xff000000 | (i * 0x0a1f33 + 0x304050), 0xffffffff - i * 0x0a0b0c, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawPaint(paint);
        File file = new File(folder, "IMG_" + i + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // A fixed base time plus 600000 ms (ten minutes) per index gives the photos a known order
        // by date.
        file.setLastModified(1_600_000_000_000L + i * 600_000L);
        return file.getAbsolutePath();
    }

    /** How many pixels of the view as drawn have this colour. */
    static int pixels(View view, int colour) {
        Bitmap bitmap = drawn(view);
        int n = 0;
        // Every pixel is checked, unlike colours() and reds(), so the counts can be compared
        // against thresholds such as 1000.
        for (int y = 0; y < bitmap.getHeight(); y++) for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == colour) n++;
        return n;
    }

    /** The photos on the two pages from this index, as their file names. */
    static String spreadPhotos(Application app, int first) {
        java.util.TreeSet<String> photos = new java.util.TreeSet<>();
        // Only the pages at indexes first and first + 1 are queried from the current book.
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(app, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), new int[]{first, first + 1})) {
            // Entries are offset within the spread plus file name, e.g. "0:IMG_5.jpg"; the TreeSet
            // sorts them so the query's order does not matter, giving e.g. "[0:IMG_5.jpg,
            // 1:IMG_6.jpg]".
            photos.add(page.getPageIndex() - first + ":" + new File(page.getFilePath()).getName());
        }
        return photos.toString();
    }

    /** How many pixels of the view, as drawn, are red (every second pixel of every second row). */
    static int reds(View view) {
        Bitmap bitmap = drawn(view);
        int reds = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) for (int x = 0; x < bitmap.getWidth(); x += 2) {
            int p = bitmap.getPixel(x, y);
            // A sample counts as red when its red channel exceeds both green and blue by more than
            // 50: 0xffe01010 has red 224 against 16 and 16.
            if (((p >> 16) & 0xff) > ((p >> 8) & 0xff) + 50 && ((p >> 16) & 0xff) > (p & 0xff) + 50) reds++;
        }
        return reds;
    }

    /** How many pages of the book have this colour for background. */
    static int coloured(Application app, String ixriTraId, int colour) {
        int coloured = 0;
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(app, ixriTraId)) {
            // Only plain RGB backgrounds are compared; pages with any other kind of background
            // option are never counted.
            if (page.getPageBackground() instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb
                    && ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) page.getPageBackground()).getColor() == colour) coloured++;
        }
        return coloured;
    }

    /** The first shown photo on the page that takes a tap. */
    static View findClickablePhoto(View v) {
        if (!v.isShown()) return null;
        // Depth-first, returning the first match; it returns null when no shown ImageView
        // qualifies, and the caller's performClick then throws.
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners() && v.getWidth() > 50) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = findClickablePhoto(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }
}
