/*
 * A serializable tree of elements, each with a tag, child elements and target rects; the init
 * block points every child's transient parent back at its owner. targetRect resolves the first
 * target through asAbsolute, then maps it into each ancestor's rect in turn, treating local
 * coordinates as fractions of the parent's width and height. merge folds two trees together by
 * pairing children with equal sorted type and index. filtered builds a copy that keeps only the
 * parts matching the given page ranges.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Element(
    var tag: Tag = Tag(),
    var elements: List<Element> = emptyList(),
    var target: List<Rect> = emptyList(),
    @Transient
    var parent: Element? = null
) {
    init {
        elements.forEach {
            it.parent = this
        }
    }
    /**
     * Picks the first child whose tag type contains s; when none matches, a new empty Element with
     * no parent is returned instead of null.
     */
    operator fun get(s: String): Element {
        return elements.firstOrNull { it.tag.type.contains(s) } ?: Element()
    }
    /**
     * Collects leaves depth-first; a childless element is returned as its own single leaf.
     */
    fun flatElements(): List<Element> {
        return if (elements.isEmpty()) {
            listOf(this)
        } else{
            elements.flatMap { it.flatElements() }
        }
    }

    override fun toString(): String {
        return "Element(tag=$tag, elements=$elements, target=$target)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Element) return false
        // parent is left out of equality and hashing, because comparing it would recurse from
        // child to parent and back.
        return tag == other.tag && elements == other.elements && target == other.target
    }

    override fun hashCode(): Int {
        return listOf(tag, elements, target).hashCode()
    }

    /**
     * Recurses up to the root, whose rect is just its local rect; for example, a parent rect with
     * left 100 and width 200 and a local left of 0.25 give 100 + 0.25 * 200 = 150.
     */
    fun targetRect(): Rect {
        val local = localTargetRect()
        val parent = parent ?: return local
        val parentRect = parent.targetRect()
        val globalRect = Rect()
        globalRect.left = parentRect.left + local.left * parentRect.width()
        globalRect.top = parentRect.top + local.top * parentRect.height()
        globalRect.right = parentRect.left + local.right * parentRect.width()
        globalRect.bottom = parentRect.top + local.bottom * parentRect.height()
        return globalRect
    }

    /**
     * Applies the same mapping with a caller-supplied parent rect instead of walking up the chain;
     * parent is only checked for null.
     */
    fun targetRectByUpdatedParent(parentTargetRect: Rect): Rect {
        val local = localTargetRect()
        if (parent != null) {
            val globalRect = Rect()
            globalRect.left = parentTargetRect.left + local.left * parentTargetRect.width()
            globalRect.top = parentTargetRect.top + local.top * parentTargetRect.height()
            globalRect.right = parentTargetRect.left + local.right * parentTargetRect.width()
            globalRect.bottom = parentTargetRect.top + local.bottom * parentTargetRect.height()
            return globalRect
        }
        return local
    }

    fun targetRect(localTargetRect: Rect): Rect {
        val parent = parent ?: return localTargetRect
        val parentRect = parent.targetRect()
        val globalRect = Rect()
        globalRect.left = parentRect.left + localTargetRect.left * parentRect.width()
        globalRect.top = parentRect.top + localTargetRect.top * parentRect.height()
        globalRect.right = parentRect.left + localTargetRect.right * parentRect.width()
        globalRect.bottom = parentRect.top + localTargetRect.bottom * parentRect.height()
        return globalRect
    }

    fun localTargetRect(): Rect {
        // Only the first target counts; with no targets a default Rect is returned.
        return target.firstOrNull()?.asAbsolute() ?: Rect()
    }

    fun merge(ele: Element): Element {
        val elements = this.elements + ele.elements
        // Children sharing the same sorted type and index are merged into one
        val gs = elements.groupBy { it.tag.type.sorted() + it.tag.index.sorted() }
        // Mutates this; each group reduces into its first member, so that object is reused and
        // merged in place.
        this.elements = gs.map { it.value.reduce { a, b -> a.merge(b) } }
        // Children that came from ele still point at ele, so they are re-parented here.
        this.elements.forEach { it.parent = this }
        return this
    }
    /**
     * Depth in the tree; the root gives 0.
     */
    fun ancestors(): Int {
        val parent = parent
        if (parent == null) return 0
        return 1 + parent.ancestors()

    }

    fun filtered(pageRange: List<PageRange>): Element? {
        val allow = tag?.let { it.matched(pageRange) } ?: true
        if (!allow) return null
        // The constructor's init re-parents the filtered children to the copy, while the copy
        // itself keeps the original parent.
        return Element(tag, elements.mapNotNull { it.filtered(pageRange) }, target.mapNotNull { it.filtered(pageRange) }, parent)
    }
}
