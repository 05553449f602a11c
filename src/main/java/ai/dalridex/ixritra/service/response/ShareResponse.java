package ai.dalridex.ixritra.service.response;

/**
 * The share data of an order; no code reads its fields.
 */
public class ShareResponse {
}
