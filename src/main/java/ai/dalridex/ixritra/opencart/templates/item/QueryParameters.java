package ai.dalridex.ixritra.opencart.templates.item;

/**
 * The query parameters of a QR code; read by no code, kept so that the JSON maps.
 */
public class QueryParameters {
}
