/*
 * Interface for a rectangle, given by its left, top, right and bottom edges as floats.
 */
package ai.ixritra.api.common;

public interface PRectangle
{
    float getBottom();
    float getLeft  ();
    float getRight ();
    float getTop   ();
}
