package ai.dalridex.ixritra.opencart.templates.item;

/**
 * A target size in pixels; read by no code, kept so that the JSON maps.
 */
public class Px {
}
