/*
 * Loads theme definitions from the bundled asset on the first get call and caches them for every
 * later call. The JSON list is decoded, indexed by id, and then each theme merges against that
 * full index. Lookups of an unknown id return a fresh default Theme instead of null.
 */
package ai.ixritra.product.lib.theme.internal.v2

import android.content.Context
import com.dranoto.v3.gps.model.Rect
import com.dranoto.v3.gps.model.Template
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object InternalThemeEngine {

  @JvmField
  val COVER = "COVER"

  @JvmField
  val COVER_PART = "COVER_PART"

  @JvmField
  val IMAGE = "IMAGE"

  @JvmField
  val ASSET_IMAGE = "ASSET_IMAGE"

  @JvmField
  val TITLE = "TITLE"

  private var templateMap: Map<PageRange, Template> = mapOf(
      PageRange(end = 42) to Template(5388, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
      PageRange(start = 43, end = 66) to Template(5436, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
      PageRange(start = 67, end = 92) to Template(5484, 2676, Rect(78.0, 78.0, 78.0, 78.0)),
      PageRange(start = 93) to Template(5532, 2676, Rect(78.0, 78.0, 78.0, 78.0))
  )

  private lateinit var themeMap: Map<String, Theme>

  fun get(context: Context, id: String): Theme {
    if (!::themeMap.isInitialized) {
      val s = context.assets.open("book.themes.2.json").use { it.readBytes() }.toString(Charsets.UTF_8)
      val themes = Json.decodeFromString(ListSerializer(Theme.serializer()), s)
      // The index is built before any merge so that each theme can look up the others by id; with
      // duplicate ids, the last one in the file wins.
      themeMap = themes.associateBy { it.id }
      // merge
      for (t in themes) {
        t.merge(themeMap)
      }
    }
    // A missing id never throws here; callers get an empty Theme().
    return themeMap[id] ?: Theme()
  }

}
