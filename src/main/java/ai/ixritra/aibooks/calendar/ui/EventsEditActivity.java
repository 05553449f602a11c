/*
 * Lets the user attach up to three caption lines to each day of a calendar print project and
 * stores them as caption pages in the collection media database, keyed by a yyyyMMdd date index.
 * startUI loads the project and the cached template, then initCalendarView limits the calendar to
 * the template's months and loads the selected day. Each day change first saves the old day's
 * fields, then clears and reloads them for the new day. The back button saves the project and
 * renders its cover on a background task, then onBackPressed saves the current day and returns the
 * project id and month index.
 */
package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Keeps the selected date, the template and the cached cell sizes as shared state between the
 * calendar listener, saveEvents and loadEvents. Most steps catch Throwable and only log it, so a
 * failing step leaves earlier state in place and the screen keeps running.
 */
public class EventsEditActivity extends AppCompatActivity {

    private static final String TAG = EventsEditActivity.class.getSimpleName();
    /**
     * Loaded once in startUI from the id in the launching intent; saveProject later replaces its
     * item list and state before writing it to the database.
     */
    private PrintProject project;
    private Product product;
    /**
     * Holds the photo most recently prepared by setUserImage, which recycles the previous one
     * before loading the next; createProjectCoverV2 reads it right after each call, so it is only
     * valid until the next setUserImage.
     */
    private Bitmap userBitmap;
    /**
     * Copy of the project's items taken in startUI; saveProject writes only a filtered copy back
     * to the project, so this list still holds every item when the cover is rendered.
     */
    private List<PrintItem> printItems = new ArrayList<>();

    private boolean selectTabByScrolling = false;
    /**
     * Template read from cache in startUI; when it is null, saveEvents returns at once and
     * numOfEventPerDate stays zero, so no event field is shown.
     */
    private GetTemplateResponse templateResponse;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * Entries look like "YEAR_MM_SS" with a two-digit, one-based month and a two-digit surface
     * number; onBackPressed and initCalendarView split them on "_" and read only the first two
     * parts.
     */
    private List<String> yearMonthList = new ArrayList<>();
    /**
     * Font colour string from the template's pages; saveEvent parses it with Color.parseColor and
     * falls back to opaque black while it is null.
     */
    private String eventTextColor = null;

    /**
     * Date shown in the calendar; selectedMonth is zero-based as in java.util.Calendar, while
     * selectedDay is the one-based day of the month.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Number of event fields to show for each date; initCalendarView shows one, two or three
     * fields for values of 1, 2 and 3 or more, and none for zero.
     */
    private int numOfEventPerDate = 0;

    /**
     * Size of the first grid cell ever computed in saveEvents, as fractions of the page; it is
     * never reset, so every later cell, in any month, is resized to it.
     */
    private float eventRectWidth = 0;
    private float eventRectHeight = 0;
    /**
     * Size of the first caption layout rect written by saveEvent; like the cell size above, it is
     * set once and later rects are stretched or shrunk to match it.
     */
    private double saveEventWidth = 0;
    private double saveEventHeight = 0;
    /**
     * Lets addTextWatcher add the length watcher only once per field, because addTextWatcher runs
     * again on every loadEvents call.
     */
    private final Set<EditText> watchedEventTexts = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before startUI, since every view getter below looks its view up
        // with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_edit);

        startUI();
    }

    @Override
    public void onBackPressed() {
        try {
            // Runs before the result is built so the last edits reach the database even if
            // building the result fails.
            saveEvents(selectedYear, selectedMonth, selectedDay);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            Intent returnIntent = new Intent();
            Log.i(TAG, "onBackPressed: projectId: "+project.getId());
            returnIntent.putExtra("project_id", project.getId());
            // Stays 0 when no entry matches; when several entries share the selected year and
            // month (different surfaces), the last one in the sorted list wins.
            int currentItem = 0;
            try {
                for (int i = 0; i < yearMonthList.size(); i++) {
                    try {
                        // Each entry is parsed in its own try, so one malformed entry is skipped
                        // without stopping the search.
                        String[] yearMonthSplitStrings = yearMonthList.get(i).split("_");
                        int year = Integer.valueOf(yearMonthSplitStrings[0]);
                        int month = Integer.valueOf(yearMonthSplitStrings[1]);
                        Log.i(TAG, "onBackPressed: selectedYear: "+selectedYear+", year: "+year+", selectedMonth: "+selectedMonth+", (month-1): "+(month-1));
                        // Template months are one-based and selectedMonth is zero-based, hence
                        // month-1; for example the entry "…_03_…" parses to 3 and matches
                        // selectedMonth 2.
                        if (selectedYear == year && selectedMonth == (month-1)) {
                            currentItem = i;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onBackPressed: currentItem: "+currentItem);
            returnIntent.putExtra("current_item", currentItem);
            setResult(RESULT_OK, returnIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Called outside the try blocks, so the activity closes even if no result could be set.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startUI() {
        // Reads the intent, loads the project and template, then wires the views; initCalendarView
        // depends on templateResponse and yearMonthList being filled first.
        Log.i(TAG, "startUI: Load Project");

        Intent intent = getIntent();
        long projectId = intent.getLongExtra("project_id", -1);
        Calendar calendar = Calendar.getInstance();
        // Defaults are next year, January (month 0) and day 1 when the caller passes no date.
        selectedYear = intent.getIntExtra("selected_year", calendar.get(Calendar.YEAR)+1);
        selectedMonth = intent.getIntExtra("selected_month", 0);
        selectedDay = intent.getIntExtra("selected_day", 1);
        project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
        Log.i(TAG, "startUI: printProject = " + project+", project.getPrintItems().size: "+project.getPrintItems().size());
        product = project.getProduct();

        printItems.clear();
        printItems.addAll(project.getPrintItems());

        // The back icon saves the project and renders its cover off the main thread, and only then
        // calls onBackPressed, which saves the day's events and finishes; the hardware back key
        // skips the project save and goes straight to onBackPressed.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        onBackPressed();
                    }
                }).execute();
            }
        });

        try {
            ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
            if (ixriTra != null) {
                // The template is looked up by the IxriTra's cover template, and only from the
                // local cache; a missing entry leaves templateResponse null.
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                yearMonthList.clear();
                if (templateResponse != null
                        && templateResponse.getMetadata() != null
                        && templateResponse.getMetadata().getYears() != null) {
                    for (Year year : templateResponse.getMetadata().getYears()) {
                        Log.i(TAG, "ArrangeCalAdapter: year.getMonths().size(): "+year.getMonths().size());
                        for (Month month : year.getMonths()) {
                            // Month and surface numbers below 10 get a leading zero so the strings
                            // line up, for example month 3 with surface 12 gives "YEAR_03_12".
                            String monthString = month.getMonth()<10?"0"+month.getMonth():""+month.getMonth();
                            String surfaceString = month.getSurface()<10?"0"+month.getSurface():""+month.getSurface();
                            yearMonthList.add(year.getYear()+"_"+monthString+"_"+surfaceString);
                            Log.i(TAG, "ArrangeCalAdapter: ADD month to list: "+year.getYear()+"_"+monthString+"_"+surfaceString);
                        }
                    }
                    // The sorted list decides the calendar's range: its first entry gives the
                    // earliest month and its last entry the latest.
                    yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                }
                try {
                    // Any null in this chain, including a null templateResponse, lands in the
                    // catch and leaves eventTextColor null, so captions are saved in black.
                    eventTextColor = templateResponse.getPages().getFont().getColor();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Sets which fields are visible, the calendar range and the day listener, and loads the
        // captions of the selected day.
        initCalendarView();

        getButtonClearEvent1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a field only empties the text; the stored caption goes away at the next
                // saveEvents, which deletes the day's captions and skips blank fields.
                getEditTextEvent1().setText("");
            }
        });

        getButtonClearEvent2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEditTextEvent2().setText("");
            }
        });

        getButtonClearEvent3().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEditTextEvent3().setText("");
            }
        });
    }

    /**
     * Created lazily by showProgressDialog and reused for every later show and hide.
     */
    public ProgressDialog mProgressDialog;
    private WeakReference<ImageView> ivBack;
    private WeakReference<CalendarView> calendar_view;
    /**
     * Views are kept through weak references and looked up again by their getters whenever a
     * reference is empty or was cleared.
     */
    private WeakReference<EditText> editTextEvent1, editTextEvent2, editTextEvent3;
    private WeakReference<ImageView> ivClearEvent1, ivClearEvent2, ivClearEvent3;

    public void showProgressDialog() {
        // The dialog cannot be cancelled by the back key or an outside touch, so it stays until
        // hideProgressDialog runs; errors while showing are only logged.
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = "+e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            // Dismisses only a dialog that exists and is showing, so calling this before
            // showProgressDialog does nothing.
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = "+e.getMessage());
        }
    }

    public ImageView getButtonBack() {
        // Same lazy pattern as the other view getters: re-run findViewById when no view is cached
        // or the weak reference was cleared, then return the cached view.
        if (ivBack == null || ivBack.get() == null)
            ivBack = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivBack));
        return ivBack.get();
    }

    public CalendarView getCalendarView() {
        if (calendar_view == null || calendar_view.get() == null)
            calendar_view = new WeakReference<CalendarView>((CalendarView) findViewById(R.id.calendar_view));
        return calendar_view.get();
    }

    public EditText getEditTextEvent1() {
        if (editTextEvent1 == null || editTextEvent1.get() == null)
            editTextEvent1 = new WeakReference<EditText>((EditText) findViewById(R.id.editTextEvent1));
        return editTextEvent1.get();
    }

    public ImageView getButtonClearEvent1() {
        if (ivClearEvent1 == null || ivClearEvent1.get() == null)
            ivClearEvent1 = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivClearEvent1));
        return ivClearEvent1.get();
    }

    public EditText getEditTextEvent2() {
        if (editTextEvent2 == null || editTextEvent2.get() == null)
            editTextEvent2 = new WeakReference<EditText>((EditText) findViewById(R.id.editTextEvent2));
        return editTextEvent2.get();
    }

    public ImageView getButtonClearEvent2() {
        if (ivClearEvent2 == null || ivClearEvent2.get() == null)
            ivClearEvent2 = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivClearEvent2));
        return ivClearEvent2.get();
    }

    public EditText getEditTextEvent3() {
        if (editTextEvent3 == null || editTextEvent3.get() == null)
            editTextEvent3 = new WeakReference<EditText>((EditText) findViewById(R.id.editTextEvent3));
        return editTextEvent3.get();
    }

    public ImageView getButtonClearEvent3() {
        if (ivClearEvent3 == null || ivClearEvent3.get() == null)
            ivClearEvent3 = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivClearEvent3));
        return ivClearEvent3.get();
    }

    /**
     * Runs saveProject on a background thread with the progress dialog shown, then calls the given
     * callback on the main thread with a null bitmap.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {
        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Passes null so saveProject's own callback is skipped; this task's callback runs
                // afterwards in onPostExecute instead.
                saveProject(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The dialog is hidden before the callback runs, because the callback used by the
                // back button finishes the activity.
                hideProgressDialog();

                if (renderCallback != null)
                    renderCallback.onRenderBitmapComplete(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void saveProject(RenderCallback renderCallback) {
        // Drops items whose path is empty, stores the rest on the project, picks the new project
        // state and writes it, then renders the cover when at least one item remains.
        try {
            Log.i(TAG, "saveProject: state = "+project.getState());
            List<PrintItem> toSave = new ArrayList<>(printItems);
            List<PrintItem> toRemove = new ArrayList<>();

            // Scans the full list and removes the marked items from a copy, so printItems itself
            // is left unchanged.
            for (PrintItem printItem : printItems) {
                String path = printItem.getPath();
                if (path.isEmpty()) {
                    toRemove.add(printItem);
                }
            }

            toSave.removeAll(toRemove);
            Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
            Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
            Log.i(TAG, "saveProject: printItems.size = " + printItems.size());

            project.setPrintItems(toSave);
            // With no items left, a project that was never stored (state NEW) is not written at
            // all, while a stored one is marked DELETED and updated.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
            } else {
                // A NEW project is inserted with saveProject, any other is updated in place; both
                // end in state SAVED.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
                Log.i(TAG, "saveProject: project.getId: "+project.getId());
                createProjectCoverV2();

                if (renderCallback != null)
                    renderCallback.onRenderBitmapComplete(null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draws the project cover: a background image or colour, one filled surface per page and every
     * print item's photo placed in its slot, optionally clipped by a mask, then writes the result
     * as a JPEG to the project's cover path.
     */
    private void createProjectCoverV2() {
        try {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            // Without preview data, or without a thumbnail below, no cover file is written.
            if (overlaysPreviews == null)
                return;

            Thumbnail previewThumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverV2: rotatable = " + product.getSpecifications().isRotatable());
            if (previewThumbnail == null) {
                return;
            }

            Background previewBackground = previewThumbnail.getBackground();
            Log.i(TAG, "createProjectCoverV2: preview bg = " + previewBackground.getSource());

            // Fallback canvas size when no background image file is used; the background's colour
            // string then fills it, while a decoded image keeps the white default under it.
            int bgWidth = 1080;
            int bgHeight = 1080;
            int backgroundColor = 0xFFFFFFFF;
            Bitmap background = null;
            if (previewBackground.getSource() != null) {
                File file = new File(getFilesDir(), previewBackground.getSource());
                if (file.exists()) {
                    background = BitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    background = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                    backgroundColor = Color.parseColor(previewBackground.getColor());
                }
            } else {
                background = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                backgroundColor = Color.parseColor(previewBackground.getColor());
            }

            // Reached when the image file exists but cannot be decoded; the method ends without a
            // cover.
            if (background == null) return;

            Log.i(TAG, "createProjectCoverV2: background size = " + background.getWidth() + " x " + background.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mergeCanvas = new Canvas();
            mergeCanvas.setBitmap(bitmap);

            Paint paint = new Paint();
            paint.setColor(backgroundColor);
            // The colour is painted first and the background image over it, so transparent parts
            // of the image show the colour.
            mergeCanvas.drawRect(0, 0, background.getWidth(), background.getHeight(), paint);
            mergeCanvas.drawBitmap(background, 0, 0, null);

            TargetV2 surfaceTarget = new TargetV2();
            String surfaceBGColor = null;

            // Surface target values are fractions of the background size: x and y give the
            // top-left corner, width and height the size.
            if (overlaysPreviews.getOverlay() != null) {
                surfaceTarget = overlaysPreviews.getOverlay().getTarget();
            } else {
                float width = ProductUtils.getWidthMMForProduct(product);
                float height = ProductUtils.getHeightMMForProduct(product);
                Log.i(TAG, "createProjectCoverV2: product width = " + width + " height = " + height);

                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "createProjectCoverV2: defaultOrientation = " + defaultOrientation);
                // Computes a centred surface covering 75% of the background on the side set by the
                // default orientation, keeping the product's aspect ratio; for a 300 by 200 mm
                // landscape product this gives width 0.75, height 0.5, x 0.125 and y 0.25.
                if (defaultOrientation.equals("landscape")) {
                    surfaceTarget.setWidth(0.75f);
                    surfaceTarget.setHeight(0.75f * height / width);
                } else {
                    surfaceTarget.setHeight(0.75f);
                    surfaceTarget.setWidth(0.75f * width / height);
                }
                surfaceTarget.setX(0.5f - surfaceTarget.getWidth() / 2);
                surfaceTarget.setY(0.5f - surfaceTarget.getHeight() / 2);
                Log.i(TAG, "createProjectCoverV2: surfaceTarget = " + surfaceTarget);
            }

            if (printItems.size() > 0) {
                ProductUtils.getMPSSNumOfMaxPages(product);
                // Photos are placed in pages of numOfPhotosPerPage; the item index modulo this
                // count gives the slot inside the page.
                int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                Log.i(TAG, "createProjectCoverV2: surfaceBGColor: " + surfaceBGColor);

                int surfaceIndex = 0;
                for (int i = 0; i < printItems.size(); i++) {
                    try {
                        // Fills the surface once at the start of each page, for example at items 0
                        // and 4 when a page holds four photos; every page uses the same rect, so
                        // later fills are drawn over earlier photos.
                        if (surfaceBGColor != null && (i % numOfPhotosPerPage == 0)) {
                            Log.i(TAG, "createProjectCoverV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                            // Converts the fractions to pixels, for example x 0.125 and width 0.75
                            // on a 1080-pixel background give left 135 and right 945.
                            int left = (int) (surfaceTarget.getX() * background.getWidth());
                            int top = (int) (surfaceTarget.getY() * background.getHeight());
                            int right = (int) (left + surfaceTarget.getWidth() * background.getWidth());
                            int bottom = (int) (top + surfaceTarget.getHeight() * background.getHeight());
                            Rect surfaceTargetRect = new Rect(left, top, right, bottom);
                            Log.i(TAG, "createProjectCoverV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);

                            Paint paint2 = new Paint();
                            paint2.setColor(Color.parseColor(surfaceBGColor));
                            if (surfaceTarget.isAddShadows()) {
                                // Adds a grey shadow of radius 8 offset by 3 pixels right and down
                                // when the target asks for shadows.
                                paint2.setShadowLayer(8, 3, 3, android.graphics.Color.GRAY);
                            }
                            mergeCanvas.drawRect(surfaceTargetRect, paint2);
                            surfaceIndex++;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());

                    // Loads, crops and rotates the photo into userBitmap; a null result, such as a
                    // failed decode, skips the item.
                    setUserImage(i, false);
                    if (userBitmap == null) {
                        continue;
                    }

                    Log.i(TAG, "createProjectCoverV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                    Log.i(TAG, "createProjectCoverV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);


                    int position = i % numOfPhotosPerPage;
                    // The slot's relative rect is a fraction of the surface, so it is scaled by
                    // the surface size and offset by the surface corner; with surface x 0.125 and
                    // width 0.75, slot x 0.5 and width 0.5 on 1080 pixels, left is 540 and right
                    // 945.
                    Relative relative = ProductUtils.getMPSSPhotoRelative(product, position);
                    int left = (int) ((surfaceTarget.getX() + relative.getX() * surfaceTarget.getWidth()) * background.getWidth());
                    int top = (int) ((surfaceTarget.getY() + relative.getY() * surfaceTarget.getHeight()) * background.getHeight());
                    int right = (int) (left + relative.getWidth() * surfaceTarget.getWidth() * background.getWidth());
                    int bottom = (int) (top + relative.getHeight() * surfaceTarget.getHeight() * background.getHeight());
                    Rect targetRect = new Rect(left, top, right, bottom);
                    Log.i(TAG, "createProjectCoverV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                    // Each photo is drawn on its own transparent layer so the DST_IN mask clips
                    // only that photo, not the background or earlier photos; the layer is then
                    // drawn over the merged cover.
                    Bitmap newBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(newBitmap);

                    Paint paint1 = new Paint();
                    Bitmap mask = getOverlayMask();
                    if (mask == null) {
                        canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                    } else {
                        // Rotation by the surface's angle around the slot centre is applied only
                        // when a mask exists; without a mask the photo is drawn unrotated.
                        canvas.save();
                        canvas.rotate(surfaceTarget.getRotate(), targetRect.centerX(), targetRect.centerY());
                        canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);

                        // DST_IN keeps the photo only where the mask is opaque, using the mask's
                        // alpha scaled to the same slot rect.
                        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawBitmap(mask, null, targetRect, paint1);
                        canvas.restore();
                    }

                    mergeCanvas.drawBitmap(newBitmap, 0, 0, null);
                }

            }
            try {
                // The JPEG is written at quality 90 to the project's cover file; a write failure
                // is only logged, and the method still logs completion.
                File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverV2: coverPath = " + coverPath.getAbsolutePath());

                FileOutputStream fos = new FileOutputStream(coverPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            Log.i(TAG, "createProjectCover: completed.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void setUserImage(int currentItem, boolean setEngine) {
        // Replaces userBitmap with the item's photo: looked up in the image cache or decoded and
        // filtered, then cropped to the item's crop rect and rotated or flipped; the setEngine
        // argument is not read.
        try {
            Log.i(TAG, "setUserImage: currentItem: "+currentItem);
            // The previous photo is recycled first, so any earlier reference to it cannot be drawn
            // afterwards.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            PrintItem item = printItems.get(currentItem);
            if (item != null && item.getPath() != null) {
                long start = System.currentTimeMillis();
                String filePath = item.getPath();

                String filterName = item.getFilterName();
                boolean isSmallScreenDevice = false;
                // Target decode size in pixels: 512, halved to 256 when the manifest flag is set
                // and the device is low resolution, then doubled for panoramas, so a panorama on
                // such a device gets 512 again.
                int maxImageSize = 512;
                try {
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null) {
                        isSmallScreenDevice = appInfo.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                if (isSmallScreenDevice && ImageViewUtils.isLowResolutionDevice(this)) {
                    maxImageSize = 512 / 2;
                }
                if (ImageViewUtils.isPanoramaImage(this, item.getPath())) {
                    maxImageSize *= 2;
                }
                Log.i(TAG, "setUserImage: newWidth: "+maxImageSize+", filePath: "+filePath);
                // The cache key joins path, size and filter name, so the same photo at another
                // size or with another filter is cached and looked up separately.
                String id = filePath+"_"+maxImageSize+"_"+filterName;
                // A cache hit already has the filter applied, so only the miss branch below
                // decodes and filters the photo.
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, maxImageSize);
                Log.d(TAG, "setUserImage: id: "+id+", userBitmap: "+ userBitmap+" filePath: "+filePath);

                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: "+(System.currentTimeMillis() - start)+" ms");
                    start = System.currentTimeMillis();
                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, maxImageSize);
                    Log.i(TAG, "setUserImage: original timeTaken: "+(System.currentTimeMillis() - start)+" ms");
                    start = System.currentTimeMillis();
                    // Filter names are matched case-insensitively against the three known effects;
                    // any other name keeps the unfiltered photo.
                    if (filterName != null) {
                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }
                    if(userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(id, maxImageSize, userBitmap);
                    }
                    Log.i(TAG, "setUserImage: filter timeTaken: "+(System.currentTimeMillis() - start)+" ms");
                    start = System.currentTimeMillis();
                }
                try {
                    // Crop values are fractions of the photo; for a 400-pixel-wide photo, left 0.1
                    // and right 0.6 crop from x 40 with width 200. A failure keeps the uncropped
                    // photo.
                    RectF cropAreaInfo = item.getCropRect();

                    int left = (int) (cropAreaInfo.left * userBitmap.getWidth());
                    int top = (int) (cropAreaInfo.top * userBitmap.getHeight());
                    int width = (int) ((cropAreaInfo.right - cropAreaInfo.left) * userBitmap.getWidth());
                    int height = (int) ((cropAreaInfo.bottom - cropAreaInfo.top) * userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, left, top, width, height);
                    Log.i(TAG, "setUserImage: crop timeTaken: "+(System.currentTimeMillis() - start)+" ms");
                    start = System.currentTimeMillis();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    boolean isFlip = item.isFlip();
                    float rotateAngle = item.getRotation();
                    // Builds the rotate and flip matrix over the whole cropped photo; if this step
                    // fails, the cropped photo is used without rotation.
                    Matrix matrix = IxriTraUiEngine.prepareMatrix(
                            new RectF(0, 0, 1, 1),
                            userBitmap.getWidth(),
                            userBitmap.getHeight(),
                            rotateAngle,
                            isFlip,
                            userBitmap.getWidth(),
                            userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: "+(System.currentTimeMillis() - start)+" ms");

                    start = System.currentTimeMillis();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                boolean isRotate = false;
                // Only feeds the log line below; nothing else reads it.
                if (item.getRotation() == 90f || item.getRotation() == 270f) isRotate = true;
                Log.i(TAG, "setUserImage: userBitmap.getWidth(): "+userBitmap.getWidth()+", userBitmap.getHeight(): "+userBitmap.getHeight()+", isRotate: "+isRotate);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private Bitmap getOverlayMask() {
        // Looks only at the product's first overlay and returns the bitmap of its "mask" asset, or
        // null when there is none; if several assets are masks, the last one decoded wins.
        Bitmap overlayMask = null;
        try {
            java.util.List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                Overlay overlay = overlays.get(0);
                java.util.List<Asset> overlayAssets = overlay.getAssets();
                for (Asset asset : overlayAssets) {
                    String assetType = asset.getType();
                    if (assetType.equals("mask")) {
                        // Files downloaded to the app's files directory take priority; otherwise
                        // the mask is read from the bundled assets under "masks/".
                        File file = new File(getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            overlayMask = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try {
                                InputStream open = getAssets().open("masks/" + asset.getSource());
                                overlayMask = BitmapFactory.decodeStream(open);
                                open.close();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return overlayMask;
    }

    private void initCalendarView() {
        // Hides all three event fields, shows as many as the template allows, then limits the
        // calendar to the template's months and loads the captions of the selected day.
        Log.i(TAG, "initCalendarView: ");
        try {
            getEditTextEvent1().setVisibility(View.GONE);
            getEditTextEvent2().setVisibility(View.GONE);
            getEditTextEvent3().setVisibility(View.GONE);
            getButtonClearEvent1().setVisibility(View.GONE);
            getButtonClearEvent2().setVisibility(View.GONE);
            getButtonClearEvent3().setVisibility(View.GONE);
            if (templateResponse != null) {
                numOfEventPerDate = Utils.getNumOfEventsPerDate(this, templateResponse);
            }
            Log.i(TAG, "initCalendarView: numOfEventPerDate: "+numOfEventPerDate);
            // Counts above three still show only the three fields that exist.
            if (numOfEventPerDate>=1) {
                getEditTextEvent1().setVisibility(View.VISIBLE);
                getButtonClearEvent1().setVisibility(View.VISIBLE);
            }
            if (numOfEventPerDate>=2) {
                getEditTextEvent2().setVisibility(View.VISIBLE);
                getButtonClearEvent2().setVisibility(View.VISIBLE);
            }
            if (numOfEventPerDate>=3) {
                getEditTextEvent3().setVisibility(View.VISIBLE);
                getButtonClearEvent3().setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            if (templateResponse != null
                    && templateResponse.getMetadata() != null
                    && templateResponse.getMetadata().getYears() != null
                    && templateResponse.getMetadata().getYears().size() > 0) {
                // The range comes from the first and last entries of the sorted list; if the years
                // hold no months, the list is empty, get(0) throws and the catch leaves the
                // calendar without range or listener.
                String yearMonthStartString = yearMonthList.get(0);
                String[] startDate = yearMonthStartString.split("_");

                int startYear = Integer.valueOf(startDate[0]);
                int startMonth = Integer.valueOf(startDate[1]);
                String yearMonthEndString = yearMonthList.get(yearMonthList.size()-1);
                String[] endDate = yearMonthEndString.split("_");

                int endYear = Integer.valueOf(endDate[0]);
                int endMonth = Integer.valueOf(endDate[1]);
                Log.i(TAG, "initCalendarView: startYear: "+startYear+", startMonth: "+startMonth+", endYear: "+endYear+", endMonth: "+endMonth);
                Calendar calendar = Calendar.getInstance();
                if (startYear>0) {
                    // The minimum date is the first day of the start month; the stored month is
                    // one-based, hence startMonth-1.
                    calendar.set(startYear, startMonth-1, 1);
                    getCalendarView().setMinDate(calendar.getTimeInMillis());
                    // The day of the month is still 1 from the line above when year and month are
                    // changed, so no short month rolls over; the day is then moved to that month's
                    // last day, for example 28 or 29 for month "02".
                    calendar.set(Calendar.YEAR, endYear);
                    calendar.set(Calendar.MONTH, endMonth-1);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    getCalendarView().setMaxDate(calendar.getTimeInMillis());
                    // Weeks start on Monday unless the template's start day is "sunday", where 1
                    // is Calendar.SUNDAY; a missing start day throws inside the try and keeps
                    // Monday.
                    getCalendarView().setFirstDayOfWeek(Calendar.MONDAY); // Monday
                    try {
                        if (templateResponse.getMetadata().getStartDay().equalsIgnoreCase("sunday")) {
                            getCalendarView().setFirstDayOfWeek(1); // Sunday
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // Shows the date passed in the intent, which should lie inside the range just set.
                calendar.set(selectedYear, selectedMonth, selectedDay);
                getCalendarView().setDate(calendar.getTimeInMillis());
                getCalendarView().setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                            Log.i(TAG, "onSelectedDayChange: year: "+year+", month: "+month+", day: "+dayOfMonth);

                            // Saves under the old selected date before the fields change; updating
                            // the date first would write the old day's text under the new day.
                            saveEvents(selectedYear, selectedMonth, selectedDay);

                            // Fields are cleared before loading because loadEvents only sets
                            // fields that have a stored caption; others would keep the previous
                            // day's text.
                            getEditTextEvent1().setText("");
                            getEditTextEvent2().setText("");
                            getEditTextEvent3().setText("");

                            selectedYear = year;
                            selectedMonth = month;
                            selectedDay = dayOfMonth;

                            loadEvents(selectedYear, selectedMonth, selectedDay);
                    }
                });

                // Loads the starting day once, which also attaches the keyboard and length
                // handlers to the visible fields.
                loadEvents(selectedYear, selectedMonth, selectedDay);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void saveEvents(int year, int month, int day) {
        // Finds the day's cell in the template's GRID asset, deletes every caption page stored for
        // that date, then stores each visible, non-blank field as a new caption with its slot
        // order 0, 1 or 2.
        try {
            if (templateResponse == null)
                return;

            Log.i(TAG, "saveEvents: year: "+year+", month: "+month+", day: "+day+", templateResponse.getId(): "+templateResponse.getId());
            // Assets are walked in zIndex order, so when several GRID assets exist the last one
            // processed decides the cell.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
            RectF eventsTargetRect = new RectF();
            if (assets == null)
                return;
            for(ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                try {
                    if (asset != null && asset.getType() != null) {
                        if (asset.getType().equals("GRID")) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH,1);
                            calendar.setFirstDayOfWeek(Calendar.MONDAY);
                            // Converts Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) into the
                            // count of empty cells before day 1 in a Monday-first week: Wednesday
                            // 4 gives 2, and Sunday, which would give -1, is set to 6.
                            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                            int startDayIndex = calendar.get(Calendar.DAY_OF_WEEK);
                            if (startDayIndex == 1)
                                day_of_week = 6;

                            try {
                                if (templateResponse.getMetadata().getStartDay().equalsIgnoreCase("sunday")) {
                                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                    // For Sunday-first templates the count is DAY_OF_WEEK-1, so a
                                    // month starting on Wednesday leaves 3 empty cells;
                                    // setFirstDayOfWeek does not change the DAY_OF_WEEK value read
                                    // here.
                                    day_of_week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            Log.i(TAG, "saveEvents currentYear: " + year + ", currentMonth: " + month + ", startDayOfWeek: " + day_of_week + ", lastDay: " + lastDay);
                            Log.i(TAG, "saveEvents asset.getColumns(): " + asset.getColumns() + ", asset.getRows(): " + asset.getRows());

                            // Cell size is the grid's relative width and height split evenly; a
                            // grid from left 0.1 to right 0.8 with 7 columns gives cells 0.1 wide.
                            float cellWidth = ((asset.getTarget().getRelative().getRight() - asset.getTarget().getRelative().getLeft()) / (asset.getColumns() * 1.0f));
                            float cellHeight = ((asset.getTarget().getRelative().getBottom() - asset.getTarget().getRelative().getTop()) / (asset.getRows() * 1.0f));
                            List<RectF> rectFList = new LinkedList<>();
                            // Grids with direction "ttb" fill down each column first and skip no
                            // leading cells; other grids fill row by row and leave the first row's
                            // cells before the start weekday empty.
                            if (asset.getDirection() != null && asset.getDirection().equalsIgnoreCase("ttb")) {
                                for (int j = 0; j < asset.getColumns(); j++) {
                                    for (int i = 0; i < asset.getRows(); i++) {
                                        try {
                                            // Stops adding cells once the month's days are
                                            // covered, so rectFList index d-1 is the cell of day
                                            // d.
                                            if (rectFList.size() >= lastDay) {
                                                continue;
                                            }
                                            float left = asset.getTarget().getRelative().getLeft()+ (j * cellWidth);
                                            float top = asset.getTarget().getRelative().getTop()+ (i * cellHeight);
                                            float right = (asset.getTarget().getRelative().getLeft() + (j * cellWidth) + cellWidth);
                                            float bottom = (asset.getTarget().getRelative().getTop()+ (i * cellHeight) + cellHeight);
                                            RectF rectF = new RectF(left, top, right, bottom);// ltrb
                                            Log.i(TAG, "saveEvents: TYPE_GRID dierction ttb, row: "+i+", column: "+j+", rectF: " + rectF);
                                            try {
                                                Log.i(TAG, "saveEvents: TYPE_GRID dierction ttb, target rect.width(): " + rectF.width() + ", rect.height(): "+rectF.height());
                                                // The first cell computed sets the shared size;
                                                // later cells keep their left and top but move right
                                                // and bottom so their size matches it, which ends
                                                // with right equal to left plus eventRectWidth.
                                                if (eventRectWidth == 0 || eventRectHeight == 0) {// init
                                                    eventRectWidth = rectF.width();
                                                    eventRectHeight = rectF.height();
                                                }
                                                if (eventRectWidth > 0 && eventRectHeight > 0) {// resize the cell to the size of the first cell
                                                    if (eventRectWidth > rectF.width()) {
                                                        rectF.right += (eventRectWidth - rectF.width());
                                                    } else if (rectF.width() > eventRectWidth) {
                                                        rectF.right -= (rectF.width() - eventRectWidth);
                                                    }
                                                    if (eventRectHeight > rectF.height()) {
                                                        rectF.bottom += (eventRectHeight - rectF.height());
                                                    } else if (rectF.height() > eventRectHeight) {
                                                        rectF.bottom -= (rectF.height() - eventRectHeight);
                                                    }
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                            Log.i(TAG, "saveEvents: TYPE_GRID dierction ttb, AFTER target rectF.width(): " + rectF.width() + ", rectF.height(): "+rectF.height());
                                            rectFList.add(rectF);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < asset.getRows(); i++) {
                                    for (int j = 0; j < asset.getColumns(); j++) {
                                        try {
                                            // In a 7-column grid with 2 leading empty cells, day 1
                                            // is row 0 column 2 and day 6 is row 1 column 0.
                                            if (i == 0 && j < day_of_week) {
                                                continue;
                                            }
                                            if (rectFList.size() >= lastDay) {
                                                continue;
                                            }
                                            float left = asset.getTarget().getRelative().getLeft()+ (j * cellWidth);
                                            float top = asset.getTarget().getRelative().getTop()+ (i * cellHeight);
                                            float right = (asset.getTarget().getRelative().getLeft() + (j * cellWidth) + cellWidth);
                                            float bottom = (asset.getTarget().getRelative().getTop()+ (i * cellHeight) + cellHeight);
                                            RectF rectF = new RectF(left, top, right, bottom);// ltrb
                                            Log.i(TAG, "saveEvents: TYPE_GRID row: "+i+", column: "+j+", rectF: " + rectF);
                                            try {
                                                Log.i(TAG, "saveEvents: TYPE_GRID target rectF.width(): " + rectF.width() + ", rectF.height(): "+rectF.height());
                                                if (eventRectWidth == 0 || eventRectHeight == 0) {// init
                                                    eventRectWidth = rectF.width();
                                                    eventRectHeight = rectF.height();
                                                }
                                                if (eventRectWidth > 0 && eventRectHeight > 0) {// resize the cell to the size of the first cell
                                                    if (eventRectWidth > rectF.width()) {
                                                        rectF.right += (eventRectWidth - rectF.width());
                                                    } else if (rectF.width() > eventRectWidth) {
                                                        rectF.right -= (rectF.width() - eventRectWidth);
                                                    }
                                                    if (eventRectHeight > rectF.height()) {
                                                        rectF.bottom += (eventRectHeight - rectF.height());
                                                    } else if (rectF.height() > eventRectHeight) {
                                                        rectF.bottom -= (rectF.height() - eventRectHeight);
                                                    }
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                            Log.i(TAG, "saveEvents: TYPE_GRID AFTER target rectF.width(): " + rectF.width() + ", rectF.height(): "+rectF.height());
                                            rectFList.add(rectF);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            }

                            RectF targetRect = new RectF();
                            // When the grid has fewer cells than the day number, get throws, the
                            // catch skips the asset and eventsTargetRect stays all zeros.
                            targetRect.set(rectFList.get(day-1).left,
                                        rectFList.get(day-1).top,
                                        rectFList.get(day-1).right,
                                        rectFList.get(day-1).bottom);
                            eventsTargetRect.set(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
                            Log.i(TAG, "saveEvents: EVENT_TARGET_PADDING: 0.0, eventsTargetRect: "+eventsTargetRect);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // The date index is four-digit year, two-digit one-based month and two-digit day;
            // month 2 and day 5, for example, end the index with "0305".
            String intDayStr = new DecimalFormat("0000").format(year)+new DecimalFormat("00").format(month+1)+new DecimalFormat("00").format(day);
            Log.i(TAG, "saveEvents: dateIndex: "+intDayStr);
            // Every caption stored for this date is deleted first, so cleared or blanked fields
            // remove their old text instead of leaving it behind.
            List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{Integer.valueOf(intDayStr)});
            for (CollectionMediaDescriptorDatabase.Page page : pages) {
                try {
                    if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                        CollectionMediaDescriptorDatabase.Pages.delete(EventsEditActivity.this, page.getId());
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // Only visible fields with non-blank trimmed text are stored, each with its fixed slot
            // order used later by loadEvents.
            if (getEditTextEvent1().getVisibility() == View.VISIBLE
                    && getEditTextEvent1().getText().toString().trim().length()>0)
                saveEvent(intDayStr, getEditTextEvent1(), eventsTargetRect, 0);
            if (getEditTextEvent2().getVisibility() == View.VISIBLE
                    && getEditTextEvent2().getText().toString().trim().length()>0)
                saveEvent(intDayStr, getEditTextEvent2(), eventsTargetRect, 1);
            if (getEditTextEvent3().getVisibility() == View.VISIBLE
                    && getEditTextEvent3().getText().toString().trim().length()>0)
                saveEvent(intDayStr, getEditTextEvent3(), eventsTargetRect, 2);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void saveEvent(String intDayStr, EditText eventEditText, RectF eventsTargetRect, int eventItemOrder) {
        // Builds one caption page for the date and slot, placing it inside the day's cell, and
        // writes it with insertOrUpdate; nothing is written when the template gives no relative
        // target for this slot.
        try {
            CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();

            page.setIxriTraId(ixriTra.getIxriTraId());
            // Id 0 goes to insertOrUpdate with a page that has no stored row yet, since saveEvents
            // deleted the date's captions beforehand.
            page.setId(0L);
            page.setPageIndex(Long.valueOf(intDayStr));

            page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
            page.setItemOrder((long) eventItemOrder);
            page.setText(eventEditText.getText().toString().trim());
            if (eventTextColor != null) {
                page.setTextColor(Color.parseColor(eventTextColor));
            } else {
                page.setTextColor(0xFF000000);
            }
            page.setEnable(true);
            page.setSpread(1L);

            // The source rect covers the whole page, from 0 to 1 on both axes.
            CollectionMediaDescriptorDatabase.Page.Rect rect = new CollectionMediaDescriptorDatabase.Page.Rect()
                    .setLeft(0.0)
                    .setTop(0.0)
                    .setRight(1.0)
                    .setBottom(1.0);
            page.setSourceRect(rect);

            // The slot's relative rect is mapped into the day cell: with the cell starting at left
            // 0.2 and 0.1 wide, a slot from 0.1 to 0.9 spans 0.21 to 0.29.
            ai.dalridex.ixritra.opencart.templates.item.Relative eventRelativeTarget = Utils.getEventRelativeTarget(this, templateResponse, eventItemOrder);
            if (eventsTargetRect != null && eventRelativeTarget != null) {
                CollectionMediaDescriptorDatabase.Page.Rect layoutRect = new CollectionMediaDescriptorDatabase.Page.Rect();
                layoutRect.left = eventsTargetRect.left + (eventsTargetRect.width() * eventRelativeTarget.getLeft());
                layoutRect.top = eventsTargetRect.top + (eventsTargetRect.height() * eventRelativeTarget.getTop());
                layoutRect.right = eventsTargetRect.left + (eventsTargetRect.width() * eventRelativeTarget.getRight());
                layoutRect.bottom = eventsTargetRect.top + (eventsTargetRect.height() * eventRelativeTarget.getBottom());

                Log.i(TAG, "saveEvent: >> rect: width: "+(layoutRect.right - layoutRect.left)+", height: "+ (layoutRect.bottom - layoutRect.top));
                try {
                    // The first layout rect sets the shared size, and later ones keep left and top
                    // but have right and bottom moved to match it, so all captions get one size.
                    if (saveEventWidth == 0 || saveEventHeight == 0) {
                        saveEventWidth = layoutRect.right - layoutRect.left;
                        saveEventHeight = layoutRect.bottom - layoutRect.top;
                    }
                    if (saveEventWidth > 0 && saveEventHeight > 0) {
                        if (saveEventWidth > (layoutRect.right - layoutRect.left)) {
                            layoutRect.right += (saveEventWidth - (layoutRect.right - layoutRect.left));
                        } else if ((layoutRect.right - layoutRect.left) > saveEventWidth){
                            layoutRect.right -= ((layoutRect.right - layoutRect.left) - saveEventWidth);
                        }
                        if (saveEventHeight > (layoutRect.bottom - layoutRect.top)) {
                            layoutRect.bottom += (saveEventHeight - (layoutRect.bottom - layoutRect.top));
                        } else if ((layoutRect.bottom - layoutRect.top) > saveEventHeight){
                            layoutRect.bottom -= ((layoutRect.bottom - layoutRect.top) - saveEventHeight);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                Log.i(TAG, "saveEvent: >> AFTER rect: width: "+(layoutRect.right - layoutRect.left)+", height: "+ (layoutRect.bottom - layoutRect.top));
                page.setLayoutRect(layoutRect);
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);

                Log.i(TAG, "saveEvents: >> insertOrUpdate page.getId: "+page.getId()+", page.getPageIndex: "+page.getPageIndex()+", page.getText: "+page.getText()+", page.getLayoutRect: "+page.getLayoutRect());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadEvents(int year, int month, int day) {
        // Reads the date's pages, keeps the captions and puts each one's text into the field for
        // its slot order, then attaches input handlers to the visible fields.
        try {
            // Builds the same yyyyMMdd index as saveEvents, so a day's captions are found under
            // the key they were saved with.
            String intDayStr = new DecimalFormat("0000").format(year)+new DecimalFormat("00").format(month+1)+new DecimalFormat("00").format(day);
            Log.i(TAG, "loadEvents: year: "+year+", month: "+month+", day: "+day+", dateIndex: "+intDayStr);
            List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{Integer.valueOf(intDayStr)});
            List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
            Log.i(TAG, "loadEvents: pageList.size(): "+pages.size());
            try {
                // Sorting by id fixes the order; when two captions share a slot order, the later
                // one in the sorted list overwrites the field.
                Utils.sortPageById(pages);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            for (CollectionMediaDescriptorDatabase.Page page : pages) {
                try {
                    if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                        Log.i(TAG, "loadEvents: page.getId(): "+page.getId()+", page.getText(): "+page.getText());
                        textElementList.add(page);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            Log.i(TAG, "loadEvents: textElementList.size(): "+textElementList.size());
            for (int i=0; i<textElementList.size(); i++) {
                try {
                    // Slot orders other than 0, 1 and 2 are ignored, and fields with no stored
                    // caption keep whatever text they had.
                    if (textElementList.get(i).getItemOrder() == 0) {
                        getEditTextEvent1().setText(textElementList.get(i).getText());
                        Log.i(TAG, "loadEvents: i: "+i+", event1: "+textElementList.get(i).getText());
                    }
                    if (textElementList.get(i).getItemOrder() == 1) {
                        getEditTextEvent2().setText(textElementList.get(i).getText());
                        Log.i(TAG, "loadEvents: i: "+i+", event2: "+textElementList.get(i).getText());
                    }
                    if (textElementList.get(i).getItemOrder() == 2) {
                        getEditTextEvent3().setText(textElementList.get(i).getText());
                        Log.i(TAG, "loadEvents: i: "+i+", event3: "+textElementList.get(i).getText());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // Runs on every load, which is why the text watcher is guarded by watchedEventTexts
            // below.
            addTextWatcher();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addTextWatcher() {
        // Makes every visible field single-line with capitalised words and chains them: Next moves
        // focus to the following visible field, Done on the last one clears its focus.
        try {
            List<AppCompatEditText> captionList = new ArrayList<>();
            // Only visible fields take part, so with two fields shown the second one is the last
            // and gets Done.
            if (getEditTextEvent1().getVisibility() == View.VISIBLE)
                captionList.add((AppCompatEditText) getEditTextEvent1());
            if (getEditTextEvent2().getVisibility() == View.VISIBLE)
                captionList.add((AppCompatEditText) getEditTextEvent2());
            if (getEditTextEvent3().getVisibility() == View.VISIBLE)
                captionList.add((AppCompatEditText) getEditTextEvent3());

            Log.i(TAG, "addTextWatcher: captionList.size(): "+captionList.size());
            for(int i=0; i<captionList.size(); i++) {
                AppCompatEditText editText = captionList.get(i);
                // set for edit text to switch to next once
                editText.setMaxLines(1);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editText.clearFocus();
                if (i == captionList.size() - 1) {
                    Log.i(TAG, "addTextWatcher: last text i: "+i);
                    // the last item
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    final int finalI = i;
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView textView, int actionId, KeyEvent event) {
                            // Returns false so the default Done handling still runs after focus is
                            // cleared.
                            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                                // the last focus clear
                                captionList.get(finalI).clearFocus();
                            }
                            return false;
                        }
                    });
                } else {
                    Log.i(TAG, "addTextWatcher: i: "+i);
                    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    final int finalI1 = i;
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(final TextView textView, int actionId, KeyEvent event) {
                            // Moves focus to the next visible field with the cursor at the end of
                            // its text, and returns true to consume the action.
                            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                                if (captionList.get(finalI1 + 1) != null) {
                                    captionList.get(finalI1 + 1).setFocusable(true);
                                    captionList.get(finalI1 + 1).setFocusableInTouchMode(true);
                                    captionList.get(finalI1 + 1).requestFocus();
                                    captionList.get(finalI1 + 1).setSelection(captionList.get(finalI1 + 1).getText().length());
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }

                // Set.add is false for a field already watched, so each field gets exactly one
                // length watcher however often loadEvents runs.
                if (editText != null && watchedEventTexts.add(editText)) {
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Runs on every edit, including the setText calls from loadEvents and
                            // from the crop itself.
                            checkTextLengthAndCrop(editText);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            }
        } catch
        (Throwable t) {
            t.printStackTrace();
        }
    }

    private void checkTextLengthAndCrop(AppCompatEditText editText) {
        // Measures the text at the field's text size and, when it is wider than the allowed width,
        // cuts it back and limits the field to that many characters.
        try {
            String text = editText.getText().toString();
            // crop text for limitation
            Paint textMeasurePaint = new Paint();
            textMeasurePaint.setTextSize(editText.getTextSize());
            Rect textFeatureNameBounds = new Rect();
            Log.i(TAG, "checkTextLengthAndCrop: density: "+getResources().getDisplayMetrics().density+", widthPixels: "+getResources().getDisplayMetrics().widthPixels+", editText.getMeasuredWidth(): "+editText.getMeasuredWidth());

            // The allowed width is the measured field width minus widthLimt; above ratio 10,
            // widthLimt becomes -5% of the width, so a 600-pixel field allows 630, and above 28 it
            // becomes -160%, allowing 1560.
            int widthLimt = (int)(editText.getMeasuredWidth()*1.0f*(1.03f-(Utils.eventTextRatio(this, templateResponse)/10)));
            if (Utils.eventTextRatio(this, templateResponse) > 10) {
                widthLimt = (int)-(editText.getMeasuredWidth()*1.0f*0.05f);
            }
            if (Utils.eventTextRatio(this, templateResponse) > 28) {
                widthLimt = (int)-(editText.getMeasuredWidth()*1.0f*1.6f);
            }
            textMeasurePaint.getTextBounds(text, 0, text.length(), textFeatureNameBounds);
            Log.i(TAG, "checkTextLengthAndCrop: textFeatureNameBounds.width(): "+textFeatureNameBounds.width()+", (editText.getMeasuredWidth() - "+widthLimt+"): "+(editText.getMeasuredWidth() - widthLimt));
            if (textFeatureNameBounds.width() > editText.getMeasuredWidth() - widthLimt) {
                // Picks the shortest prefix that is already too wide, which keeps the character
                // that crosses the limit; because i stays below text.length(), a string that only
                // overflows when taken whole is left unchanged.
                for (int i = 0; i < text.length(); i++) {
                    String newText = text.substring(0, i);
                    textMeasurePaint.getTextBounds(newText, 0, newText.length(), textFeatureNameBounds);
                    if (textFeatureNameBounds.width() > editText.getMeasuredWidth() - widthLimt) {
                        Log.i(TAG, "checkTextLengthAndCrop: newText.length(): "+newText.length());
                        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(
                                newText.length());
                        // The length filter stays on the field after this, also for later dates,
                        // so further typing past this length is blocked.
                        editText.setFilters(new InputFilter[]{filter});
                        // setText fires the watcher again, but no shorter prefix of the new text
                        // is too wide, so the second pass crops nothing and the recursion ends.
                        editText.setText(newText);
                        editText.setSelection(newText.length());
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
