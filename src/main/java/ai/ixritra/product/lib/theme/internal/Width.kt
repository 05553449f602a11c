/*
 * Width is a Length whose direction is set to 0 on construction.
 */
package ai.ixritra.product.lib.theme.internal

class Width:Length() {
    init {
        direction = 0
    }
}
