package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintProject;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MonthEditActivity extends AppCompatActivity {
    private static final String TAG = MonthEditActivity.class.getSimpleName();

    private PrintProject project;
    private GetTemplateResponse templateResponse;
    private List<String> yearMonthList = new ArrayList<>();

    private int currentMonthIndex;
    /**
     * Size of the first day cell measured while these are zero. Nothing here resets them, so every
     * later cell in any grid, month or call is resized to this size, keeping its left and top
     * edges.
     */
    private float eventRectWidth = 0;
    private float eventRectHeight = 0;


    private boolean isZoomInState = false;

    /**
     * Places the caption pages of every day of each month inside the matching
     * cell of the template's calendar grid and stores them.
     */
    private void updateEventTarget() {
        long startTime = 0;
        try {
            startTime = System.currentTimeMillis();
            Log.i(TAG, "updateEventTarget: + ");
            if (templateResponse != null && templateResponse.getPages() != null
                    && templateResponse.getPages().getAssets() != null
                    && yearMonthList != null && yearMonthList.size() > 0) {

                Log.i(TAG, "updateEventTarget:  templateResponse.getId(): " + templateResponse.getId() + ", yearMonthList.size(): " + yearMonthList.size());
                RectF rectF = new RectF();



                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) continue;
                    // Each asset, month, cell, day and page has its own catch, so one bad entry
                    // drops only that entry.
                    try {
                        if (asset.getType() == null) continue;
                        // Only assets typed exactly "GRID", compared case-sensitively, supply the
                        // day cells.
                        if (!asset.getType().equals("GRID")) continue;
                        Log.i(TAG, "updateEventTarget: TYPE_GRID +");
                        for(int month = 0; month < yearMonthList.size(); month ++) {
                            try {
                                String monthYear = yearMonthList.get(Math.max(0, month));
                                String[] array = monthYear.split("_");
                                int year = Integer.valueOf(array[0]);
                                // Entries are "year_month" with a 1-based month, while Calendar
                                // months are 0-based, hence the -1. The day is set to 1 so
                                // DAY_OF_WEEK gives the weekday the month starts on.
                                int m = Integer.valueOf(array[1]) - 1;

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, m, 1);
                                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                                // Column of day 1 in a Monday-first row. DAY_OF_WEEK runs from
                                // Sunday 1 to Saturday 7, so Wednesday 4 gives 2, and Sunday,
                                // which would give -1, is moved to the last column, 6.
                                int startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    startDayOfWeek = 6;
                                }

                                try {
                                    // Only a start day of "sunday", in any case, switches to
                                    // Sunday-first columns, where Sunday gives 0. Missing metadata
                                    // or a missing start day throws, is caught, and leaves the
                                    // Monday-first value.
                                    if (templateResponse.getMetadata().getStartDay().equalsIgnoreCase("sunday")) {

                                        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                        startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 1, Monday = 2, ...
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                Log.i(TAG, "updateEventTarget TYPE_GRID year: " + year + ", month: " + m + ", startDayOfWeek: " + startDayOfWeek + ", lastDay: " + lastDay);
                                Log.i(TAG, "updateEventTarget TYPE_GRID asset.getColumns(): " + asset.getColumns() + ", asset.getRows(): " + asset.getRows());

                                // The grid's relative box is split evenly, e.g. a box 0.7 wide
                                // with 7 columns gives cells 0.1 wide.
                                float eachCellWidth = (asset.getTarget().getRelative().getRight() - asset.getTarget().getRelative().getLeft()) / (asset.getColumns() * 1.0f);
                                float eachCellHeight = (asset.getTarget().getRelative().getBottom() - asset.getTarget().getRelative().getTop()) / (asset.getRows() * 1.0f);
                                List<RectF> list = new LinkedList<>();
                                // "ttb" fills column by column from the top left, with no offset
                                // for the weekday of day 1. Any other direction fills row by row
                                // and leaves the first startDayOfWeek cells of row 0 empty.
                                if (asset.getDirection() != null && asset.getDirection().equalsIgnoreCase("ttb")) {

                                    for(int column = 0;column < asset.getColumns(); column++) {
                                        for(int row = 0; row < asset.getRows(); row++) {
                                            try {
                                                // This break leaves only the row loop. The next
                                                // column re-checks and breaks at once, so the list
                                                // never grows past lastDay.
                                                if(list.size() >= lastDay) break;

                                                RectF rect = new RectF(asset.getTarget().getRelative().getLeft() + column * eachCellWidth, asset.getTarget().getRelative().getTop() + row * eachCellHeight,
                                                        asset.getTarget().getRelative().getLeft() + column * eachCellWidth + eachCellWidth,
                                                        asset.getTarget().getRelative().getTop() + row * eachCellHeight + eachCellHeight);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID direction ttb, row: " + row + ", column: " + column + ", rectF: " + rect);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID dierction ttb, target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                try {
                                                    // The first cell seen fixes the shared size. After
                                                    // that, only the right and bottom edges move, so
                                                    // each cell's width and height match it exactly.
                                                    if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                        eventRectWidth = rect.width();
                                                        eventRectHeight = rect.height();
                                                    }
                                                    if (eventRectWidth > 0 && eventRectHeight > 0) {

                                                        if (eventRectWidth > rect.width()) {

                                                            rect.right += eventRectWidth - rect.width();
                                                        } else if (rect.width() > eventRectWidth) {

                                                            rect.right -= rect.width() - eventRectWidth;
                                                        }

                                                        if (eventRectHeight > rect.height()) {

                                                            rect.bottom += eventRectHeight - rect.height();
                                                        } else if (rect.height() > eventRectHeight) {

                                                            rect.bottom -= rect.height() - eventRectHeight;
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID dierction ttb, AFTER target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                list.add(rect);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {

                                    for (int row = 0; row < asset.getRows(); row++) {
                                        for (int column = 0; column < asset.getColumns(); column++) {
                                            try {
                                                // Cells before day 1 are skipped without adding a
                                                // rect, so list index 0 is always day 1.
                                                if (row == 0 && column < startDayOfWeek) continue;
                                                if(list.size() >= lastDay) break;

                                                RectF rect = new RectF(asset.getTarget().getRelative().getLeft() + column * eachCellWidth, asset.getTarget().getRelative().getTop() + row * eachCellHeight,
                                                        asset.getTarget().getRelative().getLeft() + column * eachCellWidth + eachCellWidth,
                                                        asset.getTarget().getRelative().getTop() + row * eachCellHeight + eachCellHeight);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID row: " + row + ", column: " + column + ", rectF: " + rect);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                try {
                                                    if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                        eventRectWidth = rect.width();
                                                        eventRectHeight = rect.height();
                                                    }
                                                    if (eventRectWidth > 0 && eventRectHeight > 0) {

                                                        if (eventRectWidth > rect.width()) {

                                                            rect.right += eventRectWidth - rect.width();
                                                        } else if (rect.width() > eventRectWidth) {

                                                            rect.right -= rect.width() - eventRectWidth;
                                                        }

                                                        if (eventRectHeight > rect.height()) {

                                                            rect.bottom += eventRectHeight - rect.height();
                                                        } else if (rect.height() > eventRectHeight) {

                                                            rect.bottom -= rect.height() - eventRectHeight;
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID AFTER target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());
                                                list.add(rect);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                // Day i takes the (i-1)th cell in fill order. If the grid holds
                                // fewer cells than the month has days, list.get throws for the
                                // remaining days, and each of those is caught and skipped on its
                                // own.
                                for (int i = 1; i <= lastDay; i++) {
                                    try {
                                        rectF.set(list.get(i - 1).left,
                                                list.get(i - 1).top,
                                                list.get(i - 1).right,
                                                list.get(i - 1).bottom);
                                        // Builds a yyyyMMdd key, e.g. year 2024, m 2 and day 5
                                        // give "20240305". It is read back as the int 20240305 to
                                        // query that day's pages.
                                        String dateIndex = "" + new DecimalFormat("0000").format(year)
                                                + "" + new DecimalFormat("00").format(m + 1)
                                                + "" + new DecimalFormat("00").format(i);
                                        Log.i(TAG, "updateEventTarget: TYPE_GRID year: " + year + ", (month + 1): " + (m + 1) + ", day: " + i + ", dateIndex: " + dateIndex);

                                        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{Integer.valueOf(dateIndex)})) {
                                            try {
                                                if (page == null) continue;
                                                // Only caption pages with an item order get a layout
                                                // rect. Other pages for that date are left
                                                // unchanged.
                                                if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) continue;
                                                if(page.getItemOrder() == null) continue;

                                                // The relative box is given as fractions of the day
                                                // cell. For a cell with left 0.1 and width 0.1, a
                                                // relative left of 0.2 puts the caption's left edge
                                                // at 0.12.
                                                Relative relative = Utils.getEventRelativeTarget(MonthEditActivity.this, templateResponse, page.getItemOrder());

                                                page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                        .setLeft(rectF.left + rectF.width() * relative.getLeft())
                                                        .setTop(rectF.top + rectF.height() * relative.getTop())
                                                        .setRight(rectF.left + rectF.width() * relative.getRight())
                                                        .setBottom(rectF.top + rectF.height() * relative.getBottom()));

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID >> insertOrUpdate page.getId: " + page.getId()
                                                        + ", page.getPageIndex: " + page.getPageIndex()
                                                        + ", page.getText: " + page.getText()
                                                        + ", page.getLayoutRect: " + page.getLayoutRect());


                                                // Black is the default. An unparseable template
                                                // colour makes Color.parseColor throw, which is
                                                // caught and leaves the text black.
                                                page.setTextColor(Color.BLACK);
                                                try {
                                                    if (templateResponse.getPages().getFont() != null) {
                                                        if (templateResponse.getPages().getFont().getColor() != null) {
                                                            page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Throwable e) {
            // A failure outside the inner catches ends the method without logging the time taken.
            e.printStackTrace();
            return;
        }

        try {
            Log.i(TAG, "updateEventTarget: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters zoom mode. It drops caption focus on the visible month, closes the layout and
     * background panels if open, hides the gallery button and tabs, and dims and disables the
     * editing buttons.
     */
    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            // This is null when the current month's page has no bound view holder, and focus
            // clearing is then skipped.
            MonthEditAdapter.ViewHolder currentVH = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);
            if (currentVH != null && currentVH.pageControllerBuilder != null && currentVH.pageControllerBuilder.getCaptionList().size() > 0) {
                currentVH.pageControllerBuilder.clearFocusForAllCations(MonthEditActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Each panel closes in its own try, so a failure with one still lets the other close
            // and the buttons dim.
            try {
                if (getButtonLayout().isSelected()) {
                    getButtonLayout().setSelected(false);
                    getLayoutChangingView().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getBackgroundChangingView().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (getButtonGallery().getVisibility() == View.VISIBLE) {
                getButtonGallery().setVisibility(View.INVISIBLE);
            }

            if (getTabLayout().getVisibility() == View.VISIBLE) {
                getTabLayout().setVisibility(View.INVISIBLE);
            }

            // Dimmed buttons are also disabled, so they look inactive and ignore taps while zoomed
            // in.
            float alpha = 0.3f;

            getButtonLayout().setAlpha(alpha);
            getButtonLayout().setEnabled(false);

            getButtonCaption().setAlpha(alpha);
            getButtonCaption().setEnabled(false);

            getButtonEvents().setAlpha(alpha);
            getButtonEvents().setEnabled(false);

            getButtonEditPhoto().setAlpha(alpha);
            getButtonEditPhoto().setEnabled(false);

            getButtonBackground().setAlpha(alpha);
            getButtonBackground().setEnabled(false);

            getButtonCart().setAlpha(alpha);
            getButtonCart().setEnabled(false);

            // Set last, so the flag stays false if any step above throws.
            isZoomInState = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
