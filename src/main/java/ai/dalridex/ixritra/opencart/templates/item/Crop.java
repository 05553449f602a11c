package ai.dalridex.ixritra.opencart.templates.item;

/**
 * The crop of a source image; read by no code, kept so that the JSON maps.
 */
public class Crop {
}
