/*
 * Contract for a photo that has a remote media URL and a local media path.
 */
package ai.ixritra.aibooks.photopicker.gallery;

public interface CloudPhoto {
    String getMediaUrl();
    String getMediaPath();
}
