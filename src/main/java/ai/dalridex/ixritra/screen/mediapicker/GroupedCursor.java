/*
 * Presents two cursors as one flat list for a sectioned grid. The group cursor has one row per
 * section, with its size and name, and the item cursor has every item row; both are sorted so that
 * each section's items are contiguous and in section order. getPositionDetail maps a flat position
 * to a group row or an item row by walking the group sizes, and it memoizes the result per
 * position. get() returns a CursorWrapper subclass instance bound to the shared cursor and a row
 * index. The GroupInfo and ItemInfo getters call move() before their first read, so wrappers can
 * be read in any order. close() releases both cursors.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.database.Cursor;
import android.util.SparseArray;

public class GroupedCursor<Group extends GroupedCursor.GroupInfo, Item extends GroupedCursor.ItemInfo>
        implements GroupedCollection<GroupedCursor.CursorWrapper> {
    public static String TAG = "ai.dalridex.ixritra.screen.mediapicker.GroupedCursor";
    /**
     * Column aliases that GroupedCursorBuilder assigns in its SQL and that the wrappers read by
     * default.
     */
    public static final String UNIQUE_COLUMN = "_unique_column";
    public static final String GROUP_SIZE_COLUMN = "_group_size_column";
    public static final String GROUP_NAME_COLUMN = "_group_name_column";


    /**
     * Holds a cursor plus a row index, and many wrappers share one cursor. Reads are correct only
     * while the cursor sits on this wrapper's row, which move() sets.
     */
    public static class CursorWrapper {
        private Cursor cursor;
        private int position;

        public int getPosition() {
            return position;
        }

        public CursorWrapper setPosition(int position) {
            this.position = position;

            return this;
        }

        public Cursor getCursor() {
            return cursor;
        }

        public CursorWrapper setCursor(Cursor cursor) {
            this.cursor = cursor;

            return this;
        }

        /**
         * Reads from whatever row the cursor is on now. Any Throwable, such as one from a column
         * absent from the cursor, is logged and 0 is returned, so a failed read looks like a
         * stored 0.
         */
        public int getInt(String columnName) {
            try {
                int iCol = cursor.getColumnIndex(columnName);

                return cursor.getInt(iCol);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Same pattern as getInt, with an empty string as the fallback.
         */
        public String getString(String columnName) {
            try {
                int iCol = cursor.getColumnIndex(columnName);

                return cursor.getString(iCol);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return "";
        }

        public long getLong(String columnName) {
            try {
                int iCol = cursor.getColumnIndex(columnName);

                return cursor.getLong(iCol);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return 0L;
        }

        /**
         * Returns false when the cursor is null, closed or the position is outside its rows, so a
         * failed move can be told apart from a good one.
         */
        public boolean move() {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    return cursor.moveToPosition(position);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Lazily reads the group's size and name from its row and keeps them; -1 and null mark values
     * that have not been read yet.
     */
    public static class GroupInfo extends CursorWrapper {
        private int count = -1;
        private String groupSizeColumn = GROUP_SIZE_COLUMN;
        private String groupName;
        private String groupNameColumn = GROUP_NAME_COLUMN;

        public int getCount() {
            // The size is read once, and later calls return the cached value wherever the cursor
            // has moved. A failed read yields 0, which stays cached because it is not negative.
            if (count < 0) {
                move();
                count = getInt(groupSizeColumn);
            }
            return count;
        }

        public GroupInfo setGroupSizeColumn(String groupSizeColumn) {
            this.groupSizeColumn = groupSizeColumn;

            return this;
        }

        public String getGroupName() {
            if (groupName == null) {
                move();
                groupName = getString(groupNameColumn);
            }

            return groupName;
        }
    }

    /**
     * Reads its unique key, which the builder aliases to UNIQUE_COLUMN, once from its row and
     * caches it.
     */
    public static class ItemInfo extends CursorWrapper {
        private String unique;
        private String uniqueColumn = UNIQUE_COLUMN;

        public String getUnique() {
            if (unique == null) {
                move();
                unique = getString(uniqueColumn);
            }

            return unique;
        }
    }

    /**
     * Both cursors are closed by close() on this object.
     */
    private Cursor groupCursor;
    private Cursor itemCursor;
    /**
     * These are unchecked casts to the default wrapper classes used by the two-cursor constructor;
     * the other constructors replace them. Any class given must have an accessible no-arg
     * constructor, because instances come from newInstance.
     */
    private Class<Group> groupClass = (Class<Group>) GroupInfo.class;
    private Class<Item> itemClass = (Class<Item>) ItemInfo.class;
    private String groupSizeColumn = GROUP_SIZE_COLUMN;
    /**
     * groupMap and itemMap are consulted by getGroupInfo and getItemInfo before a new wrapper is
     * created, and positionDetailMap memoizes flat-position lookups.
     */
    private SparseArray<Group> groupMap = new SparseArray<>();
    private SparseArray<Item> itemMap = new SparseArray<>();
    private SparseArray<PositionDetail> positionDetailMap = new SparseArray<>();

    // Maps a flat list position (group headers followed by their items) to a row in the group or item cursor.
    private PositionDetail getPositionDetail(int position) {
        // Results are memoized because each uncached lookup walks the groups from the start and
        // reads every group's size on the way. Example: groups of sizes 2 and 3 give flat position
        // 0 as a header, 1-2 as items 0-1, 3 as a header and 4-6 as items 2-4.
        PositionDetail positionDetail = positionDetailMap.get(position);
        if (positionDetail != null) {
            return positionDetail;
        }

        boolean group = false;
        int groupIndex = 0;
        int currentIndex = 0;
        // currentIndex is the flat position of the current group's header; a header plus its items
        // spans count + 1 positions.
        while (groupIndex < groupCursor.getCount()) {
            Group groupInfo = getGroupInfo(groupIndex);
            if (position == currentIndex) {
                group = true;
                break;
            }

            // Example for position 4: group 0's header is at 0 and currentIndex becomes 3, and 4
            // is not below 3, so the walk moves on. Group 1's header is at 3 and currentIndex
            // becomes 7; 4 < 7, so position 4 is an item of group 1.
            currentIndex += groupInfo.getCount() + 1;
            if (position < currentIndex) {
                break;
            }

            groupIndex++;
        }

        if (group) {
            positionDetail = new PositionDetail(true, groupIndex);
            positionDetailMap.put(position, positionDetail);
        } else {
            // Each header up to and including this group's takes one flat position, so subtracting
            // groupIndex + 1 gives the item cursor row. Position 4 in group 1 gives 4 - 1 - 1 = 2.
            // This depends on the item cursor listing its items in the same group order as the
            // group cursor.
            positionDetail = new PositionDetail(false, position - groupIndex - 1);
            positionDetailMap.put(position, positionDetail);
        }

        return positionDetail;
    }

    public GroupedCursor(Cursor groupCursor, Cursor itemCursor) {
        this.groupCursor = groupCursor;
        this.itemCursor = itemCursor;
    }

    public GroupedCursor(
            Cursor groupCursor,
            Cursor itemCursor,
            Class<Group> groupClass,
            Class<Item> itemClass
    ) {
        this.groupCursor = groupCursor;
        this.itemCursor = itemCursor;
        this.groupClass = groupClass;
        this.itemClass = itemClass;
    }

    public GroupedCursor(
            Cursor groupCursor,
            Cursor itemCursor,
            Class<Group> groupClass,
            Class<Item> itemClass,
            String groupSizeColumn
    ) {
        this.groupCursor = groupCursor;
        this.itemCursor = itemCursor;
        this.groupClass = groupClass;
        this.itemClass = itemClass;
        this.groupSizeColumn = groupSizeColumn;
    }

    /**
     * Returns a wrapper stored in groupMap if there is one, and otherwise a new one bound to
     * groupCursor at this row; the result is null when instantiation fails.
     */
    public Group getGroupInfo(int position) {
        GroupInfo groupInfo = groupMap.get(position);
        if (groupInfo == null) {
            return createGroupInstance(groupCursor, position, groupSizeColumn);
        }

        return (Group) groupInfo;
    }

    public Item getItemInfo(int position) {
        ItemInfo itemInfo = itemMap.get(position);
        if (itemInfo == null) {
            return createItemInstance(itemCursor, position);
        }

        return (Item) itemInfo;
    }

    /**
     * Moves the underlying cursor to the row behind a flat position and returns that cursor, so
     * callers can read its columns directly.
     */
    public Cursor moveToPosition(int position) {
        PositionDetail positionDetail = getPositionDetail(position);
        if (positionDetail.group) {
            groupCursor.moveToPosition(positionDetail.realPosition);

            return groupCursor;
        } else {
            itemCursor.moveToPosition(positionDetail.realPosition);

            return itemCursor;
        }
    }

    @Override
    public boolean isGroup(int position) {
        return getPositionDetail(position).group;
    }

    @Override
    public CursorWrapper get(int position) {
        PositionDetail positionDetail = getPositionDetail(position);
        if (positionDetail.group) {
            return getGroupInfo(positionDetail.realPosition);
        }

        return getItemInfo(positionDetail.realPosition);
    }

    public class PositionDetail {
        public boolean group;
        public int realPosition;

        public PositionDetail(boolean group, int realPosition) {
            this.group = group;
            this.realPosition = realPosition;
        }
    }

    /**
     * Builds the wrapper reflectively. Instantiation or access failures are logged and yield null,
     * which get() then passes on to its caller.
     */
    private Group createGroupInstance(Cursor cursor, int position, String groupCountColumn) {
        try {
            GroupInfo group = groupClass.newInstance();

            group.setCursor(cursor);
            group.setPosition(position);
            group.setGroupSizeColumn(groupCountColumn);

            // FIXME: type casting
            return (Group) group;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }


    private Item createItemInstance(Cursor cursor, int position) {
        try {
            ItemInfo item = itemClass.newInstance();

            item.setCursor(cursor);
            item.setPosition(position);

            // FIXME: type casting
            return (Item) item;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each group adds one header row and each item adds one row, so the flat length is the sum of
     * both row counts; for example, 2 groups and 5 items give 7. If either cursor is null or
     * counting throws, the list is empty.
     */
    @Override
    public int getCount() {
        try {
            if (groupCursor != null && itemCursor != null) {
                return groupCursor.getCount() + itemCursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * After this, move() returns false for every wrapper bound to these cursors.
     */
    public void close() {
        if (groupCursor != null) {
            groupCursor.close();
        }

        if (itemCursor != null) {
            itemCursor.close();
        }
    }
}
