/*
 * Holds a serializable theme of tagged surfaces that can inherit from a parent. merge(themeMap)
 * first resolves the parent's own chain, then folds the parent's surfaces into this theme. The
 * merged flag keeps a theme from being merged twice.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable

@Serializable
data class Theme(
        var tag: Tag = Tag(),
        var surfaces: List<Surface> = emptyList(),
        var id: String="",
        var gpsId: String="",
        var parent: String="",
        var merged: Boolean=false
) {
    fun filtered(pageRange: List<PageRange> = emptyList()) = Theme(tag, surfaces.mapNotNull { it.filtered(pageRange) }, id, gpsId, parent, merged)

    operator fun get(s: String) =
            surfaces.firstOrNull { s in it.tag.type } ?: Surface()

    fun merge(themeMap: Map<String, Theme>) {
        if (!merged && parent.isNotEmpty()) {
            themeMap[parent]?.let { theme ->
                theme.merge(themeMap)
                merge(theme)
            }
        }
        merged = true
    }

    fun merge(theme: Theme) {
        if (gpsId.isEmpty()) gpsId = theme.gpsId
        (surfaces + theme.surfaces)
                .groupBy { it.tag.type.sorted() + it.tag.index.sorted() }
                .map { merge -> merge.value.reduce(Surface::merge) }
                .apply { surfaces = this }
    }
}
