/*
 * Lists the kinds of source as a Type; only IMAGE is declared.
 */
package ai.ixritra.product.lib.internal

enum class SourceType: Type {
    IMAGE
}
