/*
 * Resolves theme inheritance: merge looks up the parent by its id in a map, resolves that parent
 * first, then appends a deep copy of its surfaces to this theme. Before appending, the copy is
 * patched with the surface and element overrides held in this theme's parent field. The merged
 * flag stops repeated work.
 */
package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Theme(
    var tag: Tag = Tag(),
    var surfaces: MutableList<Surface> = mutableListOf(),
    var elements: MutableList<Element> = mutableListOf(),
    var id: String = "",
    var gpsId: String = "",
    var parent: Theme? = null,
    var merged: Boolean = false
) {
    /**
     * Matches on type and index; a miss yields a new default Surface that is not added to
     * surfaces.
     */
    operator fun get(type: String, index: Int = 0) = surfaces.find {
        it.type == type && it.index == index
    } ?: Surface()

    fun merge(themeMap: Map<String, Theme>) {
        if (merged) {
            return
        }
        parent?.run {
            // If the parent id is absent from themeMap, nothing is appended, yet merged still
            // becomes true.
            themeMap[id]?.apply {
                merge(themeMap)
                this@Theme.merge(this)
            }
        }
        merged = true
    }

    private fun merge(parent: Theme) {
        // deep copy of the resolved parent theme
        val copy = Json.decodeFromString(Theme.serializer(), Json.encodeToString(Theme.serializer(), parent))
        // merge surface
        this.parent?.surfaces?.forEach { surface ->
            copy.get(surface.query[0].type, surface.query[0].index).merge(surface)
        }
        // merge element
        this.parent?.elements?.forEach { element ->
            var target = copy.get(element.query[0].type, element.query[0].index)
                .get(element.query[1].type, element.query[1].index)
            // Each element query needs at least two entries; extra entries walk one level deeper
            // each.
            if (element.query.size > 2) {
                (2 until element.query.size).forEach {
                    target = target.get(element.query[it].type, element.query[it].index)
                }
            }
            target.merge(element)
        }
        // Copied surfaces go after existing ones, so get finds this theme's own surfaces first.
        surfaces.addAll(copy.surfaces)
    }
}
