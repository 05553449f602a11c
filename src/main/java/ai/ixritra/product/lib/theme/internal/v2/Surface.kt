/*
 * Describes a serializable surface of nested elements and backgrounds, supporting lookup by type
 * and index, flattening to leaf elements, in-place merging and page-range filtering.
 */
package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable

@Serializable
data class Surface(
    var type: String = "",
    var index: Int = 0,
    var query: List<Query> = mutableListOf(),
    var tag: Tag = Tag(),
    var elements: MutableList<Element> = mutableListOf(),
    var background: MutableList<Background> = mutableListOf(),
) {
    operator fun get(type: String, index: Int = 0): Element {
        // No match yields a default Element, so callers never get null.
        return elements.firstOrNull { it.type == type && it.index == index } ?: Element()
    }

    fun flatElements(): MutableList<Element> {
        val children = mutableListOf<Element>()
        for (element in elements) {
            // Only leaves are kept, and a parent is replaced by its descendants' leaves,
            // recursively.
            if (element.elements.isEmpty()) {
                children.add(element)
            } else {
                children.addAll(element.flatElements())
            }
        }
        return children
    }

    fun merge(surface: Surface): Surface {
        // Mutates and returns the receiver, keeping any duplicates.
        elements.addAll(surface.elements)
        background.addAll(surface.background)
        return this
    }

    fun filtered(pageRange: List<PageRange> = emptyList()): Surface? {
        if (!tag.matched(pageRange)) {
            return null
        }
        // Background is not passed, so the copy starts with an empty background list.
        return Surface(
            type = type,
            index = index,
            query = query,
            tag = tag,
            elements = elements.mapNotNull { it.filtered(pageRange) }.toMutableList()
        )
    }
}
