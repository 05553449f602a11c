/*
 * Gives an item a mutable id and a type bounded by Type.
 */
package ai.ixritra.product.lib.internal

interface TypedItem<T : Type> {
    var id: Long
    var type: T
}
