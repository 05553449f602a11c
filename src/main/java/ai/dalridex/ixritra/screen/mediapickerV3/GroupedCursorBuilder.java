/*
 * Builds two queries over a media database helper and wraps them in a GroupedCursor. One query
 * returns the item rows and the other returns a count and a name per group. Both use the same
 * selection and the same sort, so the groups line up with the items. Callers set the data source,
 * unique column, group column, sort order and extra columns through the chained setters. They may
 * then call one of the two setFilters overloads to derive a SQL selection and its arguments, and
 * finally call build and read the result with getCursor. With no setFilters call, or with a null
 * or empty filter list, every row is queried.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;

import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class GroupedCursorBuilder {
    private static final String TAG = "GroupedCursorBuilder";

    private MediaPickerDatabaseHelper dataSource;
    /**
     * This column is aliased to _unique_column in the item query and is counted per group in the
     * group query.
     */
    private String uniqueColumn;
    private String groupColumn;
    private String orderBy;

    private String[] otherColumns;

    /**
     * Only setFilters writes the selection and its arguments, and null for both means no
     * condition, so every row is returned. The number of ? placeholders in selection must equal
     * the length of selectionArgs.
     */
    private String selection = null;
    private String[] selectionArgs = null;

    private ArrayList<String> filters;

    /**
     * This stays null until build runs, and each build replaces it with a new cursor.
     */
    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> cursor;

    /**
     * Both queries sort by groupColumn + " DESC," + orderBy. With group column bucket and order
     * date DESC the sort is bucket DESC,date DESC, so groups appear in the same sequence in both
     * cursors. Each call runs both queries again.
     */
    public GroupedCursorBuilder build() {
        ArrayList<String> projection = new ArrayList<>();
        // The unique column comes first under the alias _unique_column, then the group column,
        // then the extra columns in the order passed to setOtherColumns.
        projection.add(uniqueColumn + " As _unique_column");
        projection.add(groupColumn);
        projection.addAll(Arrays.asList(otherColumns));

        Cursor dataSet = dataSource.query(projection.toArray(new String[0]), selection, selectionArgs, null, null, groupColumn + " DESC," + orderBy);

        // This query returns one row per distinct group value, holding the number of non-null
        // unique column values under _group_size_column and the group value under
        // _group_name_column. groupColumn goes in the argument slot where the item query passes
        // null.
        Cursor groupInfo = dataSource.query(new String[]{
                "COUNT(" + uniqueColumn + ") AS _group_size_column",
                groupColumn + " AS _group_name_column",
        }, selection, selectionArgs,
                groupColumn,
                null,
                groupColumn + " DESC," + orderBy
        );

        this.cursor = new GroupedCursor<>(groupInfo, dataSet, GroupedCursor.GroupInfo.class, MediaItemInfo.class);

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
     * The first entry decides which of two forms is built. If it contains File.separator, that
     * entry alone is pasted verbatim after data in, the other entries are ignored and the minimum
     * sizes are not applied. Otherwise each entry becomes a LIKE pattern on data and is combined
     * with the minimum width and height. For example, entries Camera and Screenshots, landscape
     * only, 1080 and 720 give (data like ? or data like ?) and width >= ? and height >= ? and
     * is_landscape like ?, with arguments %/Camera/%, %/Screenshots/%, 1080, 720, 1.
     */
    public GroupedCursorBuilder setFilters(ArrayList<String> filters, boolean isOnlyShowLandscapePhoto, int showMinimumWidth, int showMinimumHeight) {
        this.filters = filters;

        if (filters != null && filters.size() > 0) {
            Log.i(TAG, "setFilters: filters.size: "+filters.size());
            if (filters.get(0).contains(File.separator)) {
                //select photos from the input folder
                this.selection = "data in " + filters.get(0);
                // The pasted entry carries no placeholders, so the arguments stay null unless the
                // landscape condition adds its single value 1.
                this.selectionArgs = null;
                if (isOnlyShowLandscapePhoto) {
                    this.selection += " and is_landscape like ?";
                    selectionArgs = new String[1];
                    this.selectionArgs[selectionArgs.length - 1] = "1";
                }
            } else {
                this.selection = "data like ?";
                // Each additional entry adds one or clause, which keeps the number of placeholders
                // equal to the number of entries.
                if (filters.size() > 1) {
                    for (int i = 1; i < filters.size(); i++) {
                        this.selection += " or data like ?";
                    }
                }
                //group the folder conditions so the following ones apply to all of them
                selection = "(" + selection + ")";
                selection = selection + " and width >= ?";
                selection = selection + " and height >= ?";
                if (isOnlyShowLandscapePhoto) {
                    this.selection += " and is_landscape like ?";
                }
                // The array holds one argument per entry, plus width and height, plus one more
                // when landscape only is set. With three entries and landscape only that is 3 + 2
                // + 1 = 6.
                this.selectionArgs = new String[filters.size() + (isOnlyShowLandscapePhoto ? 1 : 0) + 2];
                for (int i = 0; i < filters.size(); i++) {
                    // Wrapping the name in separators and % wildcards matches only paths that
                    // contain it as a whole directory name, so Camera matches /x/Camera/y.jpg but
                    // not /x/Camera2/y.jpg.
                    this.selectionArgs[i] = "%" + File.separator + filters.get(i) + File.separator + "%";
                }
                //width and height
                this.selectionArgs[filters.size()] = String.valueOf(showMinimumWidth);
                // Width and height sit at indices n and n+1, right after the n name patterns, to
                // follow the order of their placeholders.
                this.selectionArgs[filters.size() + 1] = String.valueOf(showMinimumHeight);
                if (isOnlyShowLandscapePhoto) {
                    // The landscape value goes in the last slot, matching its placeholder at the
                    // end of the selection.
                    selectionArgs[selectionArgs.length - 1] = "1";
                }
            }
        }else{
            //select all photos
            this.selection = null;
            this.selectionArgs = null;
        }

        // Logging runs inside a catch-all so that a failure while logging cannot stop the setter
        // from returning the builder.
        try {
            if (selection != null && selectionArgs != null) {
                Log.i(TAG, "setFilters: " + "selection: " + selection + ", selectionArgs.length: " + selectionArgs.length);
                for(String selectionArg : selectionArgs){
                    Log.i(TAG, "setFilters: selectionArg: "+selectionArg);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * This overload builds the same two forms as the other one, but matches against bucket instead
     * of data. It uses a shape condition from category instead of minimum sizes and has no
     * landscape argument. WIDE keeps landscape non-square items narrower than 2:1, TALL keeps
     * portrait non-square items, SQUARE keeps items with equal positive sides, and PANORAMA keeps
     * items at least 2:1 along their orientation. Any other category, or null, adds no condition.
     */
    public GroupedCursorBuilder setFilters(ArrayList<String> filters, MediaPicker.Category category) {
        this.filters = filters;

        if (filters != null && filters.size() > 0) {
            Log.i(TAG, "setFilters: filters.size: "+filters.size() + " category = "+category);
            if (filters.get(0).contains(File.separator)) {
                //select photos from the input folder
                this.selection = "bucket in " + filters.get(0);
                this.selectionArgs = null;
                //select image by category
                if(category == MediaPicker.Category.WIDE) { //wide
                    selection += " and width != height";
                    selection += " and width < 2 * height";
                    selection += " and is_landscape == 1 ";
                }else if(category == MediaPicker.Category.TALL){ //tall
                    selection += " and width != height";
                    selection += " and is_landscape == 0";
                }else if(category == MediaPicker.Category.SQUARE){ //square
                    selection += " and width > 0 and height > 0";
                    selection += " and height == width";
                }else if(category == MediaPicker.Category.PANORAMA){ //panorama
                    selection += " and width > 0 and height > 0";
                    // A landscape item 4000 by 1800 passes here because 4000 >= 3600, and the same
                    // item fails WIDE because 4000 < 3600 does not hold.
                    selection += " and ((width >=  2 * height";
                    selection += " and is_landscape == 1)";
                    selection += " or (height >=  2 * width";
                    selection += " and is_landscape == 0))";
                }
            } else {
                //select photos from the input bucket
                this.selection = "bucket like ?";
                if (filters.size() > 1) {
                    for (int i = 1; i < filters.size(); i++) {
                        this.selection += " or bucket like ?";
                    }
                }
                //group the bucket conditions so the category applies to all of them
                selection = "(" + selection + ")";
                //select image by category
                if(category == MediaPicker.Category.WIDE) { //wide
                    selection += " and width != height";
                    selection += " and width < 2 * height";
                    selection += " and is_landscape == 1 ";
                }else if(category == MediaPicker.Category.TALL){ //tall
                    selection += " and width != height";
                    selection += " and is_landscape == 0";
                }else if(category == MediaPicker.Category.SQUARE){ //square
                    selection += " and width > 0 and height > 0";
                    selection += " and height == width";
                }else if(category == MediaPicker.Category.PANORAMA){ //panorama
                    selection += " and width > 0 and height > 0";
                    selection += " and ((width >=  2 * height";
                    selection += " and is_landscape == 1)";
                    selection += " or (height >=  2 * width";
                    selection += " and is_landscape == 0))";
                }

                // Entries are passed as they are, with no % wildcards added, so each must match a
                // bucket value whole unless it contains its own wildcard.
                this.selectionArgs = new String[filters.size()];
                for (int i = 0; i < filters.size(); i++) {
                    this.selectionArgs[i] = filters.get(i);
                }
            }
        }else{
            //select all photos
            this.selection = null;
            this.selectionArgs = null;
        }

        try {
            if (selection != null && selectionArgs != null) {
                Log.i(TAG, "setFilters: " + "selection: " + selection + ", selectionArgs.length: " + selectionArgs.length);
                for(String selectionArg : selectionArgs){
                    Log.i(TAG, "setFilters: selectionArg: "+selectionArg);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Returns null until build has run once.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor() {
        return cursor;
    }




}
