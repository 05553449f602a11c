/*
 * Page kinds, each carrying its spread width: PAGE 1, SPREAD 2.
 */
package ai.ixritra.product.lib.internal

enum class SurfaceType(val spread: Int) : Type {
    PAGE(1),
    SPREAD(2)
}
