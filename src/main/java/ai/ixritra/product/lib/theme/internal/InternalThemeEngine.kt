package ai.ixritra.product.lib.theme.internal

import android.content.Context
import android.util.Log
import com.dranoto.v2.ixritra.CoverLayoutEngine
import com.dranoto.v3.gps.model.Rect
import com.dranoto.v3.gps.model.Template
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Singleton holding the theme list from the last theme lookup and three fixed size tables, each
 * keyed by page-count brackets.
 */
object InternalThemeEngine {
    const val SPINE = "SPINE"
    const val TITLE = "TITLE"
    const val SUB_TITLE = "SUB_TITLE"
    const val FRONT_COVER = "FRONT_COVER"
    const val COVER = "COVER"

    private lateinit var themeMap: Map<String, Theme>
    private var templateMap: Map<PageRange, Template>
    private var templateMapPortrait_15x20: Map<PageRange, Template>
    private var templateMapPortrait_21x28: Map<PageRange, Template>

    /**
     * In every table the width grows 48 per bracket while the height stays fixed, e.g. 5388, 5436,
     * 5484, 5532 for the default size. Margins are 78 on all sides.
     */
    init {
        // Default sizes
        templateMap = mapOf(
            PageRange(0, 42) to Template(5388, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(43, 66) to Template(5436, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(67, 92) to Template(5484, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(93) to Template(5532, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
            )

        // For 15x20 size (PAP_201) - 42:3948x2556, 66:3996x2556, 92:4044x2556, 93+:4092x2556
        templateMapPortrait_15x20 = mapOf(
            PageRange(0, 42) to Template(3948, 2556, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(43, 66) to Template(3996, 2556, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(67, 92) to Template(4044, 2556, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(93) to Template(4092, 2556, Rect(78.0, 78.0, 78.0, 78.0)),
        )

        // For 21x28 size (PAP_348) - 42:5388x3516, 66:5436x3516, 92:5484x3516, 93+:5532x3516
        templateMapPortrait_21x28 = mapOf(
            PageRange(0, 42) to Template(5388, 3516, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(43, 66) to Template(5436, 3516, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(67, 92) to Template(5484, 3516, Rect(78.0, 78.0, 78.0, 78.0)),
            PageRange(93) to Template(5532, 3516, Rect(78.0, 78.0, 78.0, 78.0)),
        )
    }

    /**
     * Re-reads and re-parses the asset on every call and replaces themeMap. A null or unknown
     * productId uses the default file.
     */
    fun get(context: Context, id: String, productId: String?, localTargetFromJSON: Boolean): Theme {
        Log.i(TAG, "get: productId: $productId")
        val input = when {
            productId == "PAP_201" -> context.assets.open("book.themes.portrait.json")
            productId == "PAP_348" -> context.assets.open("book.themes.portrait.large.json")
            else -> context.assets.open("book.themes.json")
        }

        val themes = Json.decodeFromString(ListSerializer(Theme.serializer()), String(input.readBytes()))

        // With duplicate ids, the last theme in the file wins.
        this.themeMap = themes.associateBy { it.id }
        // Each merge receives the complete id map, so themeMap must be assigned first.
        themes.map { it.merge(this.themeMap) }

        if (localTargetFromJSON) {
            return this.themeMap["__download_parent__"] ?: Theme()
        } else {
            // Download covers prefer "__download_parent__". A missing id yields an empty Theme(),
            // never null.
            if (CoverLayoutEngine.getCoverType(id) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD) {
                // Falls back to the theme by id when no download parent exists
                this.themeMap["__download_parent__"]?.let { return it }
            }
            return this.themeMap[id] ?: Theme()
        }
    }

    fun get(context: Context, pageRange: PageRange, productId: String?): Template {
        // For 15x20 size (PAP_201)
        if (productId == "PAP_201") {
            val targetMap = templateMapPortrait_15x20
            // first throws NoSuchElementException when no bracket matches the page range.
            return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
        }
        // For 21x28 size (PAP_348)
        if (productId == "PAP_348") {
            val targetMap = templateMapPortrait_21x28
            return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
        }
        // Default sizes
        val targetMap = templateMap
        return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
    }
}
