package ai.dalridex.ixritra.opencart.item;

/**
 * A store user record as the store sends it; no code reads its fields.
 */
public class OpenCartUser {
}
