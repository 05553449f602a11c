package ai.dalridex.ixritra.opencart.item;

/**
 * The default book size kept in the preferences as JSON; no code reads its fields.
 */
public class BookSize {
}
