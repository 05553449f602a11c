/*
 * Declares no fields, so Gson ignores every key of a body parsed into it.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

public class UpdateMarketResponse {
}
