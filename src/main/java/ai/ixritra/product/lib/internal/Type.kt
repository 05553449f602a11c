/*
 * Marker interface with no members; it bounds TypedItem's type parameter.
 */
package ai.ixritra.product.lib.internal

interface Type
