package ai.dalridex.ixritra.utils.debug;

/**
 * The top face of an album page on the debug screens; the screens keep it but read nothing from
 * it.
 */
public class TopFaceInfo {
}
