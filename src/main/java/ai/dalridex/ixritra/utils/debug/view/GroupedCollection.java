/*
 * Position-indexed view of headers and items that the grouped adapter reads.
 */
package ai.dalridex.ixritra.utils.debug.view;

public interface GroupedCollection<Item>
{
    boolean isGroup(int position);
    Item get(int position);
    int getCount();
}
