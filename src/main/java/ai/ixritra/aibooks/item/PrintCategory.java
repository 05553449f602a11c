package ai.ixritra.aibooks.item;

/**
 * Kind of item a cover or print type belongs to.
 */
public enum PrintCategory {
    PHOTO_PRINT,
    PHOTO_BOOK
}
