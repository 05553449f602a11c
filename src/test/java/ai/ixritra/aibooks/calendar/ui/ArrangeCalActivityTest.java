/*
 * Drives the calendar arrangement screen and the month, events and cover editors it launches under
 * Robolectric with native graphics, against servers that StubServers starts afresh for each test.
 * setUp loads the third product of a bundled catalogue JSON, makes it the selected product and
 * clears the cached cover template. openArrangement writes thirteen small JPEGs, launches
 * ArrangeCalActivity with their paths and waits until cells show photos. Each editor is built from
 * the intent the previous screen recorded as started, and its result is handed back with
 * receiveResult, since Robolectric only records launches and does not run them. Checks read what
 * is drawn: photo tags on cells, pixels of a rendered page, or text views found by a recursive
 * search.
 */
package ai.ixritra.aibooks.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.puppibook.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The calendar as the picker opens it for a new calendar, against the store replacement's
 * calendar templates: the months are laid out; two tapped months swap photos and shuffle moves
 * them; Edit on a month opens the month editor, whose page shows the days of its month and whose
 * background colour and template are saved and shown again, as are a cover title typed there and
 * a font picked from its font grid; a day tapped there opens the events editor, whose event shows
 * on that day; and Edit on the selected cover opens the cover editor, which shows a picked photo
 * in the cover's photo slot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrangeCalActivityTest {
    /**
     * Robolectric's application cast to StoryApplication; openArrangement writes its photos into
     * this application's files directory.
     */
    private StoryApplication app;

    @Before
    public void setUp() throws Exception {
        StubServers.start(0);
        app = (StoryApplication) RuntimeEnvironment.getApplication();
        // The catalogue must be on the test classpath; without it the reader gets a null stream
        // and setUp fails before any test runs.
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        // Index 2 of the products array is the calendar every test here uses, so reordering that
        // JSON array changes which product is under test.
        Product calendar = new Gson().fromJson(catalogue.getAsJsonArray("products").get(2), Product.class);
        // Each test has fresh files: forget the template that an earlier test cached.
        TemplateUtil.getMapDefaultCoverTemplate().clear();
        // As the home screen does after listing the store's products.
        ProductUtils.getProductMap().put(calendar.getId(), calendar);
        // Set before any activity is built, so every screen launched below starts with this
        // calendar as the application's selected product.
        app.setSelectedProduct(calendar);
    }

    @After
    public void tearDown() {
        // Stops the servers started in setUp, so the next test starts its own.
        StubServers.stop();
    }

    /**
     * Checks the condition, then polls up to 300 rounds: each round sleeps 20 ms of real time for
     * work on other threads and advances the paused main looper by 50 ms so posted and delayed
     * callbacks run. That bounds a wait at about 6 s of real sleep and 15 s of looper time. The
     * final assert makes a timeout fail the test rather than return quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Absolute paths written by openArrangement, passed to the activity and later matched by
     * coverPhotoShown; JUnit makes a new test instance per test, so the list starts empty each
     * time.
     */
    private final ArrayList<String> photos = new ArrayList<>();

    /** Opens the arrangement of a new calendar of 13 photos, as the picker does, once its cells show. */
    private ArrangeCalActivity openArrangement() throws Exception {
        // Each test calls this once, so the list ends with thirteen paths in the order written.
        for (int i = 0; i < 13; i++) {
            File file = new File(app.getFilesDir(), "cal" + i + ".jpg");
            // The 60×40 bitmaps are left blank; the checks only compare file paths, never image
            // content.
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(file.getAbsolutePath());
        }
        Intent intent = new Intent(app, ArrangeCalActivity.class);
        intent.putStringArrayListExtra("photos", photos);
        // setup() runs create, start, post-create, resume and visible, so the views exist and are
        // attached before the wait.
        ArrangeCalActivity activity = Robolectric.buildActivity(ArrangeCalActivity.class, intent).setup().get();
        RecyclerView cells = activity.findViewById(R.id.rvArrange);
        // Photos load asynchronously, so this waits for more than three cells and for cells 1, 3
        // and 4, the positions the tests tap, to show a photo.
        waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getItemCount() > 3
                && shownPhoto(cells, 1) != null && shownPhoto(cells, 3) != null && shownPhoto(cells, 4) != null);
        return activity;
    }

    /** The photo that the arrangement's cell at this position shows. */
    private static Object shownPhoto(RecyclerView cells, int position) {
        // Null when the cell is unbound or not shown, so callers can poll until it appears;
        // otherwise the path tagged on the month image under current_image_filepath, which itself
        // stays null until a photo is set.
        RecyclerView.ViewHolder holder = cells.findViewHolderForAdapterPosition(position);
        return holder == null || !holder.itemView.isShown() ? null
                : holder.itemView.findViewById(R.id.iv_month).getTag(R.id.current_image_filepath);
    }

    /**
     * One entry per adapter position, null where a cell is off screen or has no photo yet, so
     * whole arrangements can be compared before and after a shuffle.
     */
    private static List<Object> shownPhotos(RecyclerView cells) {
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < cells.getAdapter().getItemCount(); i++) shown.add(shownPhoto(cells, i));
        return shown;
    }

    @Test
    public void tappingTwoMonthsSwapsTheirPhotosAndShuffleMovesThePhotos() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        RecyclerView cells = activity.findViewById(R.id.rvArrange);
        // Paths captured before the taps; the wait below compares against these.
        Object january = shownPhoto(cells, 3), february = shownPhoto(cells, 4);
        // The first tap selects month 3; the second, on a different month, swaps the two.
        cells.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_month).performClick();
        cells.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.iv_month).performClick();
        // The swap is done once each cell shows the other's former photo.
        waitFor(() -> february.equals(shownPhoto(cells, 3)) && january.equals(shownPhoto(cells, 4)));

        // Snapshot taken after the swap has settled, so the shuffle is judged on its own.
        List<Object> before = shownPhotos(cells);
        activity.findViewById(R.id.frm_shuffle).performClick();
        // Passes when the order differs and the number of cells showing a photo is unchanged, so
        // photos moved rather than vanished: if eleven cells showed a photo before, eleven must
        // show one after.
        waitFor(() -> !shownPhotos(cells).equals(before)
                && shownPhotos(cells).stream().filter(p -> p != null).count() == before.stream().filter(p -> p != null).count());
    }

    /** Edit on the selected month: the month editor it opens, once the month's page shows. */
    private MonthEditActivity editMonth(ArrangeCalActivity activity, int position) throws Exception {
        // The page index is read from the launch intent's current_item extra, not taken from
        // position: in the tests below, position 4 opens page 2.
        RecyclerView cells = activity.findViewById(R.id.rvArrange);
        waitFor(() -> shownPhoto(cells, position) != null);
        cells.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_month).performClick();
        activity.findViewById(R.id.frm_edit).performClick();
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then removes
        // it, so a later editMonth call sees only its own launch.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Fails here when Edit launched another editor, as position 1 launches the cover editor in
        // the cover tests.
        assertEquals(MonthEditActivity.class.getName(), started.getComponent().getClassName());
        MonthEditActivity editor = Robolectric.buildActivity(MonthEditActivity.class, started).setup().get();
        // A missing extra gives -1, so no holder is found and the wait below fails.
        int month = started.getIntExtra("current_item", -1);
        RecyclerView pages = editor.findViewById(R.id.rvMonth);
        // A left edge of 0 means the page sits at the start of the list's viewport, so later
        // drawing captures it settled rather than mid-scroll.
        waitFor(() -> pages.findViewHolderForAdapterPosition(month) != null
                && pages.findViewHolderForAdapterPosition(month).itemView.getLeft() == 0);
        return editor;
    }

    /** The colour that the month editor's page shows near its bottom, below the photo (0 while unbound). */
    private static int pageColour(MonthEditActivity editor, int month) {
        // Draws the page's edit surface into an offscreen bitmap and samples one pixel at half its
        // width and 90% of its height: for a 400×800 surface that is pixel (200, 720). Returns 0
        // when the page is unbound, which callers treat as not ready.
        RecyclerView.ViewHolder holder = ((RecyclerView) editor.findViewById(R.id.rvMonth)).findViewHolderForAdapterPosition(month);
        if (holder == null) return 0;
        View page = holder.itemView.findViewById(R.id.frameEditSurface);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        return bitmap.getPixel(page.getWidth() / 2, page.getHeight() * 9 / 10);
    }

    /** Dark pixels that the month editor's page shows in this row of the template's 7x6 day grid. */
    private static int darkPixelsInDayRow(MonthEditActivity editor, int month, int row) {
        // The scanned grid spans 60% to 95% of the page height in six equal strips and 5% to 95%
        // of its width. For an 800-pixel-high page, row 0 covers y 480 up to 526.67 and row 4
        // covers y 666 up to 713.3. Returns 0 when the page is unbound.
        RecyclerView.ViewHolder holder = ((RecyclerView) editor.findViewById(R.id.rvMonth)).findViewHolderForAdapterPosition(month);
        if (holder == null) return 0;
        View page = holder.itemView.findViewById(R.id.frameEditSurface);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        int dark = 0;
        // The end bound stays a float, so a fractional end still takes its last partial row: an
        // end of 526.67 scans y up to 526.
        for (int y = (int) ((0.6f + row * 0.35f / 6) * page.getHeight()); y < (0.6f + (row + 1) * 0.35f / 6) * page.getHeight(); y++) {
            for (int x = (int) (0.05f * page.getWidth()); x < 0.95f * page.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as dark only when all of red, green and blue are below 100.
                if (Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))) < 100) dark++;
            }
        }
        return dark;
    }

    /**
     * The qualifiers fix the screen size and density, so the page, and with it the scanned bands,
     * measure the same on every run.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void aMonthPageShowsTheDaysOfItsMonth() throws Exception {
        MonthEditActivity editor = editMonth(openArrangement(), 4);
        // February 2027 has 28 days from a Monday: the grid's first four rows hold days, the last two none.
        waitFor(() -> darkPixelsInDayRow(editor, 2, 0) > 0 && darkPixelsInDayRow(editor, 2, 3) > 0);
        // Row 4 must hold no dark pixel at all, so any day number or mark drawn there fails the
        // test.
        assertEquals(0, darkPixelsInDayRow(editor, 2, 4));
        // Draws the whole window to target/calendar-month-days.png; this test does not create the
        // target directory, so it must already exist.
        View screen = editor.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/calendar-month-days.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aMonthsBackgroundColourIsSavedAndShownWhenTheMonthIsEditedAgain() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        // February: the cover sits before the months, so it is the editor's page 2.
        MonthEditActivity editor = editMonth(activity, 4);
        // The colour before any change, kept so the wait can tell the picked colour from the
        // original.
        int white = pageColour(editor, 2);
        // Opens the background panel; the fifth swatch is tapped once its holder is bound.
        editor.findViewById(R.id.frm_background_button).performClick();
        RecyclerView swatches = editor.findViewById(R.id.rv_background);
        waitFor(() -> swatches.findViewHolderForAdapterPosition(4) != null);
        swatches.findViewHolderForAdapterPosition(4).itemView.performClick();
        // 0 is excluded as well, because pageColour returns 0 while the page is unbound.
        waitFor(() -> pageColour(editor, 2) != white && pageColour(editor, 2) != 0);
        int picked = pageColour(editor, 2);

        // Back must finish the editor; receiveResult then hands its result code and data to the
        // arrangement before the month is edited again.
        editor.onBackPressed();
        waitFor(editor::isFinishing);
        // receiveResult looks up the request code recorded when the arrangement started this
        // intent and delivers the editor's result to onActivityResult.
        shadowOf(activity).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        MonthEditActivity again = editMonth(activity, 4);
        // The reopened editor must show exactly the picked colour, so the choice has to go through
        // the result and be stored for the month.
        assertEquals(picked, pageColour(again, 2));
    }

    @Test
    public void choosingTheOtherTemplateInTheMonthEditorChangesTheMonthsPageAndIsKept() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        MonthEditActivity editor = editMonth(activity, 4);
        // The Sunny template's pages are amber; the calendar starts with the Classic template.
        int sunny = 0xFFFFD54F;
        // Guards that the page does not already show the target colour, or the later wait could
        // pass with no change.
        assertTrue(pageColour(editor, 2) != sunny);
        // The store has two calendar templates: Layout shows, and the editor opens its panel
        // itself once the month lands, with a label for each template.
        assertTrue(editor.findViewById(R.id.frm_layout_button).isShown());
        ViewPager labels = editor.findViewById(R.id.view_pager_covers);
        // Exactly two labels, one per template the store offers.
        waitFor(() -> labels.isShown() && labels.getAdapter().getCount() == 2);
        // Pages the label pager forward so the second label's page is created and its template
        // cells are laid out.
        editor.findViewById(R.id.iv_cover_pager_arrow_right).performClick();
        // templateOfLabel stays null until that page is a child of the pager and has at least one
        // cell.
        waitFor(() -> templateOfLabel(labels, "Sunny") != null);
        templateOfLabel(labels, "Sunny").performClick();
        waitFor(() -> pageColour(editor, 2) == sunny);

        editor.onBackPressed();
        waitFor(editor::isFinishing);
        shadowOf(activity).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        MonthEditActivity again = editMonth(activity, 4);
        assertEquals(sunny, pageColour(again, 2));
    }

    @Test
    public void aCoverCaptionAndAFontPickedInTheMonthEditorAreKept() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        // Position 3 is edited, then the editor's first tab is selected to reach its cover page.
        MonthEditActivity editor = editMonth(activity, 3);
        // The cover is the editor's page 0: its tab leads there, where Add captions shows and
        // focuses the cover's title.
        ((TabLayout) editor.findViewById(R.id.tabDots)).getTabAt(0).select();
        // Waits for the caption button to show after the tab switch before tapping it.
        waitFor(() -> editor.findViewById(R.id.frm_caption_button).isShown());
        editor.findViewById(R.id.frm_caption_button).performClick();
        // After Add captions, page 0's focused view is cast to the title's EditText; the cast
        // fails if focus landed elsewhere.
        RecyclerView pages = editor.findViewById(R.id.rvMonth);
        ((EditText) pages.findViewHolderForAdapterPosition(0).itemView.findFocus()).setText("Family 2027");
        // Font, then the third font of the grid (Noto Serif JP).
        editor.findViewById(R.id.frm_font_button).performClick();
        // The font grid lives on the pager's first child page; the wait needs at least three cells
        // there before the third one is tapped.
        ViewPager fonts = editor.findViewById(R.id.view_pager_font);
        waitFor(() -> fonts.isShown() && fonts.getChildCount() > 0
                && ((RecyclerView) fonts.getChildAt(0).findViewById(R.id.rv_templates_in_label)).getChildCount() > 2);
        ((RecyclerView) fonts.getChildAt(0).findViewById(R.id.rv_templates_in_label)).getChildAt(2).performClick();

        editor.onBackPressed();
        waitFor(editor::isFinishing);
        // Hands the result back the same way as in the background test.
        shadowOf(activity).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // A freshly built editor, so the title and font it shows can only come from what was
        // saved.
        MonthEditActivity again = editMonth(activity, 3);
        ((TabLayout) again.findViewById(R.id.tabDots)).getTabAt(0).select();
        RecyclerView pagesAgain = again.findViewById(R.id.rvMonth);
        // shownText searches the whole page for a visible TextView with exactly this text.
        waitFor(() -> pagesAgain.findViewHolderForAdapterPosition(0) != null
                && shownText(pagesAgain.findViewHolderForAdapterPosition(0).itemView, "Family 2027") != null);
        Paint title = shownText(pagesAgain.findViewHolderForAdapterPosition(0).itemView, "Family 2027").getPaint();
        // Copies the title's paint and changes only the typeface, so the size and every other
        // setting match the title's.
        Paint serif = new Paint(title);
        serif.setTypeface(Constants.FontType.NOTO_SERIF_JP.getFont().getTypeface(again));
        // Equal widths within 0.01 px show the title is drawn in the expected font.
        assertEquals(serif.measureText("Family 2027"), title.measureText("Family 2027"), 0.01f);
    }

    /** The first template cell shown under the label of this title in the label pager, or null. */
    private static View templateOfLabel(ViewPager labels, String title) {
        // Scans the pager's current child views, not its adapter positions, so a label whose page
        // is not yet created is not found; pages missing either view, or with an empty list, are
        // skipped.
        for (int i = 0; i < labels.getChildCount(); i++) {
            View page = labels.getChildAt(i);
            TextView name = page.findViewById(R.id.txt_cover_label_title);
            RecyclerView templates = page.findViewById(R.id.rv_templates_in_label);
            // contentEquals compares the title with the shown CharSequence without first turning
            // it into a String.
            if (name != null && title.contentEquals(name.getText()) && templates != null && templates.getChildCount() > 0) {
                return templates.getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void anEventAddedOnADayShowsOnThatDayOfTheMonth() throws Exception {
        MonthEditActivity editor = editMonth(openArrangement(), 4);
        RecyclerView pages = editor.findViewById(R.id.rvMonth);
        // The rectangle below is computed in this surface's pixels: for a 700×1000 surface the
        // tenth spans x 215 to 305 and y 658.3 to 716.7, centred at (260, 687.5).
        View page = pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frameEditSurface);
        // February 2027 begins on a Monday: the 10th is in the day grid's second row, third column.
        RectF tenth = new RectF((0.05f + 2 * 0.9f / 7) * page.getWidth(), (0.6f + 0.35f / 6) * page.getHeight(),
                (0.05f + 3 * 0.9f / 7) * page.getWidth(), (0.6f + 2 * 0.35f / 6) * page.getHeight());
        // Touches go to the foreground layer, but their coordinates are sized from the surface, so
        // the two views must share size and origin for the tap to land on the tenth.
        View days = pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frameEditSurfaceForeground);
        // A down at time 0 and an up 10 ms later at the same point form a tap at the cell's
        // centre.
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tenth.centerX(), tenth.centerY(), 0));
        days.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, tenth.centerX(), tenth.centerY(), 0));
        // The tap must launch the events editor.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(EventsEditActivity.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent; the first event field is filled in, and pressing back
        // produces the result.
        EventsEditActivity events = Robolectric.buildActivity(EventsEditActivity.class, started).setup().get();
        ((EditText) events.findViewById(R.id.editTextEvent1)).setText("Party");
        events.onBackPressed();
        // Here the editor's own started intent is the request intent, since the month editor
        // launched it.
        shadowOf(editor).receiveResult(started, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        // The caption counts only when its centre, moved from window to page coordinates by
        // subtracting the page's window origin, lies inside the tenth's rectangle.
        waitFor(() -> {
            View page2 = pages.findViewHolderForAdapterPosition(2) == null ? null
                    : pages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.frameEditSurface);
            TextView caption = page2 == null ? null : shownText(page2, "Party");
            if (caption == null) return false;
            int[] at = new int[2], origin = new int[2];
            caption.getLocationInWindow(at);
            page2.getLocationInWindow(origin);
            return tenth.contains(at[0] - origin[0] + caption.getWidth() / 2f, at[1] - origin[1] + caption.getHeight() / 2f);
        });
    }

    /**
     * Depth-first search that returns the first shown TextView, EditText included, whose text
     * equals the given text exactly, or null when none does; isShown also needs every ancestor to
     * be visible.
     */
    private static TextView shownText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void editOnTheCoverOpensTheCoverEditor() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        RecyclerView cells = activity.findViewById(R.id.rvArrange);

        // The template has a calendar cover: the second cell is the cover. Select it, then Edit.
        cells.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_month).performClick();
        // Edit on the selected cover cell records a launch of the cover editor.
        activity.findViewById(R.id.frm_edit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoverEditCalActivity.class.getName(), started.getComponent().getClassName());
        // -1 is the default when the extra is absent, so this also fails if no project id is
        // passed.
        assertTrue(started.getLongExtra("project_id", -1) > 0);

        // The cover editor lays the template's cover photo slot out and shows a picked photo in it.
        CoverEditCalActivity editor = Robolectric.buildActivity(CoverEditCalActivity.class, started).setup().get();
        // Passes once any image in the cover frame shows a drawable for one of the thirteen
        // written photos.
        waitFor(() -> coverPhotoShown(editor.findViewById(R.id.frm_cover_cal), photos));
    }

    @Test
    public void aCoverTitleTypedInTheMonthEditorShowsInTheCoverEditor() throws Exception {
        ArrangeCalActivity activity = openArrangement();
        MonthEditActivity editor = editMonth(activity, 3);
        ((TabLayout) editor.findViewById(R.id.tabDots)).getTabAt(0).select();
        waitFor(() -> editor.findViewById(R.id.frm_caption_button).isShown());
        editor.findViewById(R.id.frm_caption_button).performClick();
        RecyclerView pages = editor.findViewById(R.id.rvMonth);
        ((EditText) pages.findViewHolderForAdapterPosition(0).itemView.findFocus()).setText("Family 2027");
        editor.onBackPressed();
        waitFor(editor::isFinishing);
        // Only the result is delivered; the same arrangement activity is then used again without
        // being rebuilt.
        shadowOf(activity).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        RecyclerView cells = activity.findViewById(R.id.rvArrange);
        // Cell 1 is the cover cell, whose Edit opens the cover editor, as in the test above.
        waitFor(() -> shownPhoto(cells, 1) != null);
        cells.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_month).performClick();
        activity.findViewById(R.id.frm_edit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Built straight from the next started intent; the test above already checks which
        // activity that intent names.
        CoverEditCalActivity cover = Robolectric.buildActivity(CoverEditCalActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The title typed on the month editor's page 0 must appear in the cover editor.
        waitFor(() -> shownText(cover.findViewById(R.id.frm_cover_cal), "Family 2027") != null);
    }

    /**
     * Recursive search for an ImageView that has a drawable and, under view_param_tag, a
     * PageViewBuilder.ViewParamTag whose file path is in the list; the instanceof test also rules
     * out a missing tag.
     */
    private static boolean coverPhotoShown(View view, List<String> photos) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && view.getTag(R.id.view_param_tag) instanceof PageViewBuilder.ViewParamTag
                && photos.contains(((PageViewBuilder.ViewParamTag) view.getTag(R.id.view_param_tag)).getFilePath())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (coverPhotoShown(((ViewGroup) view).getChildAt(i), photos)) return true;
            }
        }
        return false;
    }
}
