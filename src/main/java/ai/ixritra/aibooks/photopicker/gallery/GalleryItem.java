/*
 * Common row type; getType tells date headers from photo cells.
 */
package ai.ixritra.aibooks.photopicker.gallery;

public interface GalleryItem {
    public static final int TYPE_GROUP_TITLE = 0;
    public static final int TYPE_GROUP_ITEM = 1;

    public int getType();

}
