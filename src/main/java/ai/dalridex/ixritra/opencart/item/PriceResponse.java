package ai.dalridex.ixritra.opencart.item;

/**
 * The store price list; no code reads its fields.
 */
public class PriceResponse {
}
