/*
 * A read-only list indexed by position, in which some positions are group headers rather than
 * items.
 */
package ai.dalridex.ixritra.screen.mediapicker;

public interface GroupedCollection<Item> {
    Item get(int position);

    boolean isGroup(int position);

    int getCount();
}
