package ai.dalridex.ixritra.service.request;

/**
 * The body of an order start; no code fills it.
 */
public class OrdersInitRequest {
}
