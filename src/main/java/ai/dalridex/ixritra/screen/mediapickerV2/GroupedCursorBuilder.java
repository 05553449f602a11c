/*
 * Builds two queries over a MediaPickerDatabaseHelper and wraps them in a GroupedCursor of group
 * rows and media item rows. The setters record the data source, columns, ordering and, through
 * setFilters, a WHERE clause with its arguments. build then runs both queries with that shared
 * selection, so every setter must come before it. getCursor returns null until build has run.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupedCursorBuilder {
    private static final String TAG = GroupedCursorBuilder.class.getSimpleName();

    private MediaPickerDatabaseHelper dataSource;

    private String uniqueColumn;
    private String groupColumn;
    private String orderBy;
    private String[] otherColumns;

    private String selection = null;
    private String[] selectionArgs = null;

    private ArrayList<String> filters;

    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> cursor;

    public GroupedCursorBuilder() {
    }

    /**
     * Both queries sort by the group column descending and then by orderBy, so each group's media
     * rows form one contiguous run in the same order as the group rows. otherColumns must be set,
     * because Arrays.asList throws on a null array.
     */
    public GroupedCursorBuilder build() {
        List<String> mediaColumns = new ArrayList<>();
        mediaColumns.add(uniqueColumn + " As _unique_column");
        mediaColumns.add(groupColumn);
        mediaColumns.addAll(Arrays.asList(otherColumns));

        Cursor mediaCursor = dataSource.query(mediaColumns.toArray(new String[0]), selection, selectionArgs, null, null,
            groupColumn + " DESC," + orderBy);

        // one row per group: its size and name
        String[] categoryColumns = {"COUNT(" + uniqueColumn + ") AS _group_size_column", groupColumn + " AS _group_name_column"};
        // Uses the same selection as the media query, so each group's count equals the number of
        // media rows in its run.
        Cursor categoryCursor = dataSource.query(categoryColumns, selection, selectionArgs, groupColumn, null,
            groupColumn + " DESC," + orderBy);

        cursor = new GroupedCursor<>(categoryCursor, mediaCursor, GroupedCursor.GroupInfo.class, MediaItemInfo.class);

        return this;
    }

    public GroupedCursorBuilder setDataSource(MediaPickerDatabaseHelper dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public GroupedCursorBuilder setUniqueColumn(String uniqueColumn) {
        this.uniqueColumn = uniqueColumn;
        return this;
    }

    public GroupedCursorBuilder setGroupColumn(String groupColumn) {
        this.groupColumn = groupColumn;
        return this;
    }

    public GroupedCursorBuilder setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public GroupedCursorBuilder setOtherColumns(String... otherColumns) {
        this.otherColumns = otherColumns;
        return this;
    }

    /**
     * Sets the selection that build reads. A first filter containing a path separator is a
     * ready-made list spliced after "data in", and the remaining filters are ignored. Otherwise
     * each filter becomes a "data like ?" term joined by "or". With "/" as separator, [Camera,
     * Download] plus isLandscape gives "(data like ? or data like ?) and is_landscape like ?" with
     * args %/Camera/%, %/Download/%, 1.
     */
    public GroupedCursorBuilder setFilters(ArrayList<String> filters, boolean isLandscape) {
        this.filters = filters;

        if (filters != null && filters.size() > 0) {
            Log.i(TAG, "setFilters: filters.size: " + filters.size());

            // a filter containing a path separator is a ready-made list of file paths
            if (filters.get(0).contains(File.separator)) {
                selection = "data in " + filters.get(0);
                selectionArgs = null;

                // In this branch the landscape value is the only placeholder, so the argument
                // array has length one.
                if (isLandscape) {
                    selection += " and is_landscape like ?";
                    selectionArgs = new String[1];
                    selectionArgs[selectionArgs.length - 1] = "1";
                }
            } else {
                selection = "data like ?";

                if (filters.size() > 1) {
                    for (int i = 1; i < filters.size(); i++) {
                        selection += " or data like ?";
                    }
                }

                if (isLandscape) {
                    // The parentheses keep the "or" terms together, so the landscape test applies
                    // to all of them.
                    selection = "(" + selection + ") and is_landscape like ?";
                }

                selectionArgs = new String[filters.size() + (isLandscape ? 1 : 0)];
                for (int i = 0; i < filters.size(); i++) {
                    // Separators on both sides match the name as a whole directory, so Camera
                    // matches /x/Camera/a.jpg but not /x/Camera2/a.jpg.
                    selectionArgs[i] = "%" + File.separator + filters.get(i) + File.separator + "%";
                }
                if (isLandscape) {
                    selectionArgs[selectionArgs.length - 1] = "1";
                }
            }
        } else {
            // With no filters there is no WHERE clause, so build returns every row.
            selection = null;
            selectionArgs = null;
        }

        try {
            if (selection != null && selectionArgs != null) {
                Log.i(TAG, "setFilters: selection: " + selection + ", selectionArgs.length: " + selectionArgs.length);
                for (String selectionArg : selectionArgs) {
                    Log.i(TAG, "setFilters: selectionArg: " + selectionArg);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return this;
    }

    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor() {
        return cursor;
    }
}
