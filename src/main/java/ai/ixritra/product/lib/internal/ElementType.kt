/*
 * The kinds of element; Element defaults to BOOK_IMAGE.
 */
package ai.ixritra.product.lib.internal

enum class ElementType : Type {
    UNKNOWN,
    BOOK_IMAGE
}
