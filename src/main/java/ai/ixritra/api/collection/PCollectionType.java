/*
 * Kinds of collections, used for the engine's scan type list and for collection typing.
 */
package ai.ixritra.api.collection;

public enum PCollectionType {
    USER_SELECTED,
    USER_SELECTED_RANGE,
    BASIC,
    LOCATION,
    VACATION,
    PERSON,
    YEARBOOK,
}
