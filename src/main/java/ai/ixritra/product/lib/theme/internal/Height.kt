/*
 * A Length whose direction is always index 1.
 */
package ai.ixritra.product.lib.theme.internal

internal class Height : Length() {
    init {
        direction = 1
    }
}
