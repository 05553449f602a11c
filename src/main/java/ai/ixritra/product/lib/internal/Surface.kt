/*
 * Holds one page or spread's element list, page index, hint values and id, typed through
 * TypedItem.
 */
package ai.ixritra.product.lib.internal

data class Surface(
    override var type: SurfaceType = SurfaceType.PAGE,
    var elementList: List<Element> = emptyList(),
    var pageIndex: Int = 0,
    var layoutHint: Int = 0,
    var alternativeIndex: Int = 0,
    override var id: Long = 0
): TypedItem<SurfaceType> {

    /**
     * Gives 1 for an even pageIndex and 0 for an odd one, so index 0 yields 1 and index 1 yields
     * 0.
     */
    val side: Int
        get() = (pageIndex + 1) % 2
}
