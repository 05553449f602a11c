package ai.dalridex.ixritra.opencart.item;

/**
 * One completed order as the store sends it; no code reads its fields.
 */
public class CompletedOrder {
}
