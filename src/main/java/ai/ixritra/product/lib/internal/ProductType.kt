/*
 * Lists product kinds as a Type; it declares no constants.
 */
package ai.ixritra.product.lib.internal

enum class ProductType: Type {
}
