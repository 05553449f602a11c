/*
 * Holds nested elements and backgrounds, with lookup by type, flattening to leaves, merging in
 * place and page-range filtering.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable

@Serializable
data class Surface(var tag: Tag = Tag(), var elements: List<Element> = listOf(), var background: List<Background> = listOf()) {

    fun get(s: String): Element? {
        // Returns the first element whose type tags contain s, or a new default Element when none
        // does.
        return elements.firstOrNull {
            it.tag.type.contains(s)
        } ?: Element()
    }

    fun flatElements(): List<Element> {
        return elements.flatMap {
            // Keeps only leaves, replacing each parent with its flattened children.
            if (it.elements.isEmpty()) listOf(it)
            else it.flatElements()
        }
    }

    // Elements sharing the same sorted type and index tags are merged into one.
    fun merge(surface: Surface):Surface {
        elements = elements.toMutableList().let {
            it.addAll(surface.elements)
            it
        }.groupBy {
            // Type [b, a] with index [2] gives key [a, b, 2].
            it.tag.type.sorted() + it.tag.index.sorted()
        }.map {
            it.value.reduce { acc, element ->
                acc.merge(element)
            }
        }

        // Backgrounds are appended with no deduplication.
        background = background.toMutableList().let {
            it.addAll(surface.background)
            it
        }
        return this
    }

    fun filtered(pageRange: List<PageRange> = listOf()): Surface? {
        // Elements whose filtered result is null are dropped.
        if (!tag.matched(pageRange)) {
            return null
        }
        return Surface(
                tag,
                elements.mapNotNull { it.filtered(pageRange) },
                background
        )
    }

}
