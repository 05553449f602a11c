/*
 * A serializable tree of typed, indexed nodes, each holding child elements and target rects.
 * Parent links are transient, so init and merge rebuild them instead of serialization. targetRect
 * composes a node's first rect through every ancestor, scaling child coordinates by the parent's
 * width and height. filtered copies the subtree, dropping nodes whose tag fails the page ranges.
 */
package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Element(
  var type: String = "",
  var index: Int = 0,
  var query: MutableList<Query> = mutableListOf(),
  var tag: Tag = Tag(),
  var elements: MutableList<Element> = mutableListOf(),
  var target: MutableList<Rect> = mutableListOf(),
  @Transient
  var parent: Element? = null
) {
	/**
	 * Restores the transient back-links after deserialization; without them targetRect and
	 * ancestors would treat every child as a root.
	 */
	init {
		elements.forEach {
			it.parent = this
		}
	}

	operator fun get(type: String, index: Int = 0): Element {
		// A missing child yields an empty Element instead of null, so chained lookups like
		// e["a"]["b"] do not throw.
		return (elements.find { it.type == type && it.index == index } ?: Element())
	}

	fun flatElements(): List<Element> {
		return if (elements.isEmpty()) {
			mutableListOf(this)
		}
		else {
			// Collects leaves only: children A (leaf) and B (children C, D) give [A, C, D].
			elements.flatMap { it.flatElements() }
		}
	}

  override fun toString(): String {
    return "Element(tag=$tag, elements=$elements, target=$target)"
  }

  fun targetRect(): Rect {
    val rect = localTargetRect()

    val parentRect = parent?.targetRect() ?: return rect

    val target = Rect()
    // With parent left 100 and width 200, a child left of 0.25 maps to 100 + 0.25 * 200 = 150.
    target.left = parentRect.left + rect.left * parentRect.width()
    target.top = parentRect.top + rect.top * parentRect.height()
    target.right = parentRect.left + rect.right * parentRect.width()
    target.bottom = parentRect.top + rect.bottom * parentRect.height()
    // Origin and scale come from the parent rect alone.
    target.originX = parentRect.originX
    target.originY = parentRect.originY
    target.scaleXBy = parentRect.scaleXBy
    target.scaleYBy = parentRect.scaleYBy
    return target
  }

  private fun localTargetRect(): Rect {
    return target.firstOrNull()?.asAbsolute() ?: Rect()
  }

	fun merge(ele: Element): Element {
		// The moved children stay in ele's list as well.
		ele.elements.forEach { it.parent = this }
		this.elements.addAll(ele.elements)
		this.target.addAll(ele.target)
		return this
	}

  /** Helper recursion functions **/

  /** Returns the number of parents this goes back to root */
  fun ancestors(): Int {
    return parent?.let { it.ancestors() + 1 } ?: 0
  }

	/**
	 * Return a new object filtered by a tag state
	 */
	fun filtered(pageRange: List<PageRange> = emptyList()): Element? {
		// The copy's init re-points the filtered children at the copy.
		if (tag != null && !tag.matched(pageRange)) return null
		return Element(
			type = type,
			index = index,
			query = query,
			tag = tag,
			elements = elements.mapNotNull{ it.filtered(pageRange) }.toMutableList(),
			target = target.mapNotNull{ it.filtered(pageRange) }.toMutableList(),
			parent = parent
		)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is Element) return false

		if (type != other.type) return false
		if (index != other.index) return false
		if (query != other.query) return false
		if (tag != other.tag) return false
		if (elements != other.elements) return false
		if (target != other.target) return false
		// Parents match by type and index only, so comparison does not walk up the tree.
		if (parent?.type != other.parent?.type || parent?.index != other.parent?.index) return false

		return true
	}

	override fun hashCode(): Int {
		var result = type.hashCode()
		result = 31 * result + index
		result = 31 * result + query.hashCode()
		result = 31 * result + tag.hashCode()
		result = 31 * result + elements.hashCode()
		result = 31 * result + target.hashCode()
		result = 31 * result + (parent?.type?.hashCode() ?: 0)
		return result
	}
}
