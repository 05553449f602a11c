/*
 * Flattens a map of named media lists into one sequence of adapter positions, where each group
 * contributes a header position followed by its items. Groups are sorted by key in the
 * constructor, getCount adds one header per group to the item totals, and each lookup goes through
 * getPositionDetail, which walks the groups and caches the resolved position. isGroup and get both
 * read that cached detail, so it must match the group layout fixed at construction.
 */
package ai.dalridex.ixritra.utils.debug.view;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupList implements GroupedCollection<Object>
{
    public static final String TAG = "GroupListV3";

    private List<Group> groups;
    /**
     * Cache from adapter position to resolved detail, filled lazily; entries stay valid only while
     * the groups and their lists keep their sizes.
     */
    private SparseArray<PositionDetail> positionDetailMap = new SparseArray<>();


    /**
     * For a header, key and realPosition both hold the group index; for an item, key is the group
     * index and realPosition the index within that group's list.
     */
    public class PositionDetail
    {
        public boolean group;
        public int realPosition;
        public int key;

        public PositionDetail(boolean group, int realPosition, int key)
        {
            this.group = group;
            this.realPosition = realPosition;
            this.key = key;
        }
    }


    public static class Group implements Comparable<Group>
    {
        private String key_;
        private List<CheckedMedia> list;

        public Group(String key, List<CheckedMedia> list)
        {
            this.key_ = key;
            this.list = list;
        }

        @Override
        public int compareTo(Group o)
        {
            return key_.compareTo(o.key_);
        }
    }

    public GroupList(Map<String, List<CheckedMedia> > map)
    {
        groups = new ArrayList<>();
        for (String key : map.keySet())
        {
            groups.add(new Group(key, map.get(key)));
        }
        // Sorting by the string key fixes header order regardless of the map's iteration order.
        Collections.sort(groups);
    }

    @Override
    public boolean isGroup(int position)
    {
        return getPositionDetail(position).group;
    }

    @Override
    public Object get(int position)
    {
        PositionDetail positionDetail = getPositionDetail(position);

        if (positionDetail.group)
        {
            Log.d(TAG, "get: " + positionDetail.realPosition);

            // Headers yield the group's key string rather than a CheckedMedia, which is why the
            // collection is typed as Object.
            return groups.get(positionDetail.realPosition).key_;
        }
        else
        {
            return getItem(positionDetail.key, positionDetail.realPosition);
        }
    }

    private CheckedMedia getItem(int key,  int realPosition)
    {
        return groups.get(key).list.get(realPosition);
    }

    @Override
    public int getCount()
    {
        // Starts from the group count so each header counts as one position; groups of 2 and 3
        // items give 2 + 5 = 7.
        int itemCount = groups.size();
        for (int i = 0; i < groups.size(); i++)
        {
            itemCount += groups.get(i).list.size();
        }
        return itemCount;
    }

    private PositionDetail getPositionDetail(int position)
    {
        PositionDetail positionDetail;
        positionDetail = positionDetailMap.get(position);
        if (positionDetail != null)
        {
            return positionDetail;
        }

        boolean isGroup = false;
        int tempKey = 0;
        int index = 0;

        // index tracks the header position of group i. With groups of 2 and 3 items and position
        // 4, group 0 spans 0..2 so index becomes 3; in group 1, 4 < 3 + 1 + 3, giving key 1.
        for (int i = 0; i < groups.size(); i++)
        {
            if (position == index)
            {
                isGroup = true;
                tempKey = i;
                break;
            }

            if (position < index + 1 + groups.get(i).list.size())
            {
                tempKey = i;
                break;
            }

            // positions past the end resolve against the last group
            if (i == groups.size() - 1)
            {
                tempKey = i;
                break;
            }

            index += 1 + groups.get(i).list.size();
        }

        if (isGroup)
        {
            Log.d(TAG, "getPositionDetail: isGroup:: tempKey: " + tempKey);

            positionDetail = new PositionDetail(isGroup, tempKey, tempKey);
            positionDetailMap.put(position, positionDetail);
        }
        else
        {
            Log.d(TAG, "getPositionDetail: isNotGroup:: tempKey: " + tempKey);

            // Subtracting the header position and the header itself gives the offset in the list,
            // so position 4 above maps to item 0 of group 1.
            positionDetail = new PositionDetail(isGroup, position - index - 1, tempKey);
            positionDetailMap.put(position, positionDetail);
        }
        return positionDetail;
    }


}
