/*
 * A layout element that pairs a source with a target rectangle; the engine matches its id against
 * page ids.
 */
package ai.ixritra.product.lib.internal

data class Element(
    override var type: ElementType = ElementType.BOOK_IMAGE,
    var elementList: List<Element> = emptyList(),
    var source: Source = Source(),
    var targetRect: Rect = Rect(),
    override var id: Long = 0,
) : TypedItem<ElementType>
