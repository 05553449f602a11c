package ai.dalridex.ixritra.service.item;

/**
 * The top images of the app; no code reads its fields.
 */
public class Top {
}
