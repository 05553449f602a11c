package ai.dalridex.ixritra.opencart.item;

/**
 * One book of an order as the store sends it; no code reads its fields.
 */
public class CartBookItem {
}
