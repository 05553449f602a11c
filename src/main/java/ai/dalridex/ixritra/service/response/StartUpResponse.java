package ai.dalridex.ixritra.service.response;

/**
 * The service start-up data; no code reads its fields.
 */
public class StartUpResponse {
}
