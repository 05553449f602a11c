package ai.dalridex.ixritra.opencart.templates.item;

/**
 * The display names of a font; read by no code, kept so that the JSON maps.
 */
public class PrettyName {
}
