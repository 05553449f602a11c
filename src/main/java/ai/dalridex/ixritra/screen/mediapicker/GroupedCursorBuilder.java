/*
 * Builds the two SQL cursors that GroupedCursor combines, using column names given through chained
 * setters, and wraps them as a GroupedCursor with MediaItemInfo items. Every setter must run
 * before build(), which then makes the result available from getCursor().
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupedCursorBuilder {

    private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> cursor;
    private MediaPickerDatabaseHelper dataSource;
    private String uniqueColumn;
    private String groupColumn;
    private String orderBy;
    private String[] otherColumns;

    public GroupedCursorBuilder() {
    }

    public GroupedCursorBuilder build() {
        List<String> columns = new ArrayList<>();

        // Aliasing the unique column to UNIQUE_COLUMN lets ItemInfo.getUnique find it without
        // knowing the table's column name. otherColumns must be non-null; calling
        // setOtherColumns() with no arguments gives an empty array.
        columns.add(uniqueColumn + " As " + GroupedCursor.UNIQUE_COLUMN);
        columns.add(groupColumn);
        columns.addAll(Arrays.asList(otherColumns));

        // Both queries sort by the group column descending first and then by orderBy. The item
        // rows therefore run group by group in the same order as the group rows, and
        // GroupedCursor's index mapping depends on this match.
        Cursor itemCursor = dataSource.query(columns.toArray(new String[0]),
                null, null, null, null, groupColumn + " DESC," + orderBy);
        // Passes groupColumn where the item query passes null, which yields one row per group
        // value with its row count and name under the aliases that GroupInfo reads.
        Cursor groupCursor = dataSource.query(new String[]{
                        "COUNT(" + uniqueColumn + ") AS " + GroupedCursor.GROUP_SIZE_COLUMN,
                        groupColumn + " AS " + GroupedCursor.GROUP_NAME_COLUMN
                }, null, null, groupColumn, null,
                groupColumn + " DESC," + orderBy);

        cursor = new GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo>(
                groupCursor, itemCursor,
                GroupedCursor.GroupInfo.class, MediaItemInfo.class);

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

    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor() {
        return cursor;
    }
}
