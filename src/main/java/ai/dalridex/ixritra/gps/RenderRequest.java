package ai.dalridex.ixritra.gps;

/**
 * The body of a render request to the print server; no code sends one.
 */
public class RenderRequest {
}
