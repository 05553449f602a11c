package ai.dalridex.ixritra.service.response;

/**
 * One design of the service; no code reads its fields.
 */
public class DesignsResponse {
}
