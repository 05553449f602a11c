/*
 * Loads cover themes from bundled JSON assets and picks a Template sized by page range, plus a
 * demo entry point that runs the same parsing on an inline theme list. The first get chooses an
 * asset file by product id, decodes it into Theme objects, indexes them by id in the shared
 * themeMap, and has each theme merge against that map. It then returns one theme, or an empty
 * Theme() when none is found. The second get uses the same product ids to pick one of three fixed
 * PageRange-to-Template maps and returns the template of the first matching range. main and
 * printElement decode jsonString, merge, filter by page range and print element rectangles as
 * text.
 */
package ai.ixritra.product.lib.theme.internal

import android.content.Context
import android.util.Log
import com.dranoto.v2.ixritra.CoverLayoutEngine
import com.dranoto.v3.gps.model.Rect
import com.dranoto.v3.gps.model.Template
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Singleton, so themeMap and the three template maps are shared by every caller. themeMap is
 * replaced on each theme lookup, while the template maps are built once, when the object is first
 * used.
 */
object InternalThemeEngine {
    /**
     * Tag type names; the same strings appear in the "type" arrays of the theme JSON, such as
     * "SPINE", "TITLE" and "COVER".
     */
    const val SPINE = "SPINE"
    const val TITLE = "TITLE"
    const val SUB_TITLE = "SUB_TITLE"
    const val FRONT_COVER = "FRONT_COVER"
    const val COVER = "COVER"

    /**
     * Only assigned inside the theme get, so reading it before the first call would throw
     * UninitializedPropertyAccessException; each later call overwrites it with the themes of
     * whichever asset that call loaded.
     */
    private lateinit var themeMap: Map<String, Theme>
    /**
     * Filled in init and only read by the template get; the other two maps follow the same
     * four-tier layout for the two special product ids.
     */
    private var templateMap: Map<PageRange, Template>
    private var templateMapPortrait_15x20: Map<PageRange, Template>
    private var templateMapPortrait_21x28: Map<PageRange, Template>

    /**
     * mapOf keeps insertion order, so the template get tests the ranges in the order written here.
     * In every map the first Template argument grows by 48 per tier (5388, 5436, 5484, 5532 in the
     * default map), while the second argument and the 78.0 Rect stay fixed.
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
     * Returns a fresh Theme() rather than null when the requested id is absent, so callers cannot
     * tell a missing theme from an empty one. The call also reloads and replaces themeMap on every
     * invocation.
     */
    fun get(context: Context, id: String, productId: String?, localTargetFromJSON: Boolean): Theme {
        Log.i(TAG, "get: productId: $productId")
        // Product ids are compared exactly, so a null or any other productId falls through to the
        // default asset.
        val input = when {
            productId == "PAP_201" -> context.assets.open("book.themes.portrait.json")
            productId == "PAP_348" -> context.assets.open("book.themes.portrait.large.json")
            else -> context.assets.open("book.themes.json")
        }

        // use closes the asset stream after the bytes are read; malformed JSON makes
        // decodeFromString throw, and the exception leaves this method.
        val themes = Json.decodeFromString(ListSerializer(Theme.serializer()), String(input.use { it.readBytes() }))

        // Built before any merge because merge receives the whole id map; entries in the JSON name
        // other ids in "parent", for example "Birthday 01" to "__template_parent__" to
        // "__parent__". If two themes share an id, associateBy keeps the last one.
        this.themeMap = themes.associateBy { it.id }
        // The list produced by map is not kept; get returns its result from themeMap, not from
        // this list.
        themes.map { it.merge(this.themeMap) }

        // When this flag is set, id is ignored and only the "__download_parent__" entry can be
        // returned.
        if (localTargetFromJSON) {
            return this.themeMap["__download_parent__"] ?: Theme()
        } else {
            if (CoverLayoutEngine.getCoverType(id) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD) {
                // Falls back to the theme by id when no download parent exists
                this.themeMap["__download_parent__"]?.let { return it }
            }
            // An id that is not in the loaded asset returns a default Theme() instead of failing.
            return this.themeMap[id] ?: Theme()
        }
    }

    /**
     * The product id chooses the map and pageRange chooses the tier inside it. Ranges are tested
     * in insertion order, and the first key whose matched returns true wins.
     */
    fun get(context: Context, pageRange: PageRange, productId: String?): Template {
        // For 15x20 size (PAP_201)
        if (productId == "PAP_201") {
            val targetMap = templateMapPortrait_15x20
            // first throws NoSuchElementException when no key matches. The !! cannot fail
            // afterward, because the key was taken from the same map.
            return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
        }
        // For 21x28 size (PAP_348)
        if (productId == "PAP_348") {
            val targetMap = templateMapPortrait_21x28
            return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
        }
        // Default sizes
        val targetMap = templateMap
        // Reached for a null productId and for any id other than the two handled above.
        return targetMap[targetMap.keys.first { key -> key.matched(pageRange) }]!!
    }
}

/**
 * Top-level log tag used by the theme get; it holds the object's canonical class name.
 */
val TAG = InternalThemeEngine::class.java.canonicalName


/**
 * Inline theme list read only by main. Each target carries fractional left/top/right/bottom values
 * per pageRange tier, and the last tier uses end -1. Color themes only add a COVER background and
 * rely on "__color_parent__" for their elements.
 */
val jsonString = """[
  {
    "id": "__parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["TITLE"]},
                "target": [{"string": "grb2,5,5|-3|2+h,5,-5,180/2634|3|2"}]
              },
              {
                "tag": {"type": ["SUB_TITLE"]},
                "target": [{"string": "grb2,5,5|-3|2|3|2+h,-5,5,129/2634"}]
              }
            ]
          },
          {
            "tag": {"type": ["SPINE"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.259174312, "top": 0.0, "right": 0.740825688, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.261363636, "top": 0.0, "right": 0.738636364, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.263513514, "top": 0.0, "right": 0.736486486, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.265625, "top": 0.0, "right": 0.734375, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["TITLE"]},
                "target": [{"string": "grb2,5,5|0+h,5,-5,90/2634|-3|0+h,-5,5,90/2634|3"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "__template_parent__",
    "parent": "__parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["BACKGROUND_IMAGE"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": -0.042431193, "top": -0.030952381, "right": 1.014908257, "bottom": 1.030952381},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": -0.032954545, "top": -0.030952381, "right": 1.014772727, "bottom": 1.030952381},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": -0.023648649, "top": -0.030952381, "right": 1.01463964, "bottom": 1.030952381},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": -0.014508929, "top": -0.030952381, "right": 1.014508929, "bottom": 1.030952381}
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Birthday 01",
    "parent": "__template_parent__",
    "gpsId": "birthday-01GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-4|-3|4|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Birthday 02",
    "parent": "__template_parent__",
    "gpsId": "birthday-02GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-3|-3|3|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Bridal 01",
    "parent": "__template_parent__",
    "gpsId": "bridal-01GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-5|-2|5|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Kids 02",
    "parent": "__template_parent__",
    "gpsId": "kids-02GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-2|-2|2|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Modern 01",
    "parent": "__template_parent__",
    "gpsId": "kids-02GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-3|-3|3|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "Travel 01",
    "parent": "__template_parent__",
    "gpsId": "kids-02GS",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-3|-3|3|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "__color_parent__",
    "parent": "__parent__",
    "gpsId": "no",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "elements": [
          {
            "tag": {"type": ["FRONT_COVER"]},
            "target": [
              {"tag": {"pageRange": [{"start": 0, "end": 42}]}, "left": 0.518348624, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 43, "end": 66}]}, "left": 0.522727273, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 67, "end": 92}]}, "left": 0.527027027, "top": 0.0, "right": 1.0, "bottom": 1.0},
              {"tag": {"pageRange": [{"start": 93, "end": -1}]}, "left": 0.53125, "top": 0.0, "right": 1.0, "bottom": 1.0}
            ],
            "elements": [
              {
                "tag": {"type": ["COVER_IMAGE"], "index": [0]},
                "target": [{"string": "grb2,5,5|-3|-2|3|1"}]
              }
            ]
          }
        ]
      }
    ]
  },
  {
    "id": "01 white",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFFFFFFF"}]
      }
    ]
  },
  {
    "id": "02 pastel yellow",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFFFF8E1"}]
      }
    ]
  },
  {
    "id": "03 pastel green",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFE1F2CC"}]
      }
    ]
  },
  {
    "id": "04 pastel blue",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFC8E4FF"}]
      }
    ]
  },
  {
    "id": "05 pastel pink",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFFFE8F4"}]
      }
    ]
  },
  {
    "id": "06 pastel purple",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFC3AEE9"}]
      }
    ]
  },
  {
    "id": "07 yellow",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFFFD900"}]
      }
    ]
  },
  {
    "id": "08 blue",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFF0877E4"}]
      }
    ]
  },
  {
    "id": "09 red",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFFD9333F"}]
      }
    ]
  },
  {
    "id": "10 black",
    "parent": "__color_parent__",
    "surfaces": [
      {
        "tag": {"type": ["COVER"]},
        "background": [{"color": "0xFF000000"}]
      }
    ]
  }
]"""

/**
 * Demo driver that prints to stdout and does not use the Android assets or the template maps.
 */
fun main() {
    println("Start")
    // Same decode and merge sequence as the theme get, but on jsonString. forEach is used here and
    // returns nothing.
    val themes = Json.decodeFromString(ListSerializer(Theme.serializer()), jsonString)
    val themesMap = themes.associateBy({ it.id }, { it })
    // themesMap is fully built before any merge runs, so the order of themes in the list does not
    // affect which ids can be found.
    themes.forEach { it.merge(themesMap) }

    // May print null, because the lookup is not forced.
    val theme = themesMap["Travel 01"]
    println(theme)

    // Theme is indexed by surface tag type. The !! calls throw if the id or the COVER surface is
    // missing.
    val coverTheme = themesMap["01 white"]!!
    val coverSurface = coverTheme["COVER"]!!
    printElement(coverSurface.flatElements())

    // filtered receives a single-page range, 48 to 48, and its result is forced with !!.
    val themeOn48 = themesMap["01 white"]!!.filtered(listOf(PageRange(48, 48)))!!
    themeOn48["COVER"]!!
            .flatElements()
            .forEach {
                // 5436 by 2676 is the default Template for the 43–66 tier, so the fractional rects
                // come out in that template's units. toInt truncates toward zero, so the printed
                // values are rounded down for positive coordinates.
                val r = it.targetRect().scale(5436f, 2676f)
                println("${r.left.toInt()} ${r.top.toInt()} ${r.width().toInt()} ${r.height().toInt()}")
            }

    val coverThemeBlue = themesMap["08 blue"]!!
    // Reads the intColor of the first background entry. background[0] throws if the surface has no
    // background.
    val blueCoverColor = coverThemeBlue["COVER"]!!.background[0].intColor
    println(blueCoverColor)

    // Parses as 4294967295, which is larger than Int.MAX_VALUE, so the value needs a Long.
    val opaqueWhite = "FFFFFFFF".toLong(16)
    println(opaqueWhite)

    println("End")
}

/**
 * Draws the given elements as an 80-column by 20-row text grid so their overlap can be checked by
 * eye.
 */
private fun printElement(elements: List<Element>) {
    // compareBy calls the selector on both sides of each comparison, so each element's ancestors
    // are printed several times during the sort.
    val sorted = elements.sortedWith(compareBy {
        println(it.ancestors())
        it.ancestors()
    })
    // Scaling to 80 by 20 matches the grid size, so a rect can be tested directly against integer
    // column and row positions. Because later rects in sorted order overwrite earlier ones,
    // elements with greater ancestors appear on top.
    val rects = sorted.map { it.targetRect().scale(80f, 20f) }
    // Each cell shows the 1-based index of the last rect covering it, or "." if none
    val matrix = List(20) { row ->
        List(80) { col ->
            rects.mapIndexed { index, rect -> index + 1 to rect.contains(col.toFloat(), row.toFloat()) }
                    .filter { (_, v) -> v }
                    .lastOrNull()?.first ?: 0
        }.map { if (it == 0) "." else it.toString() }
                .reduce { acc, s -> acc + s }
    }.reduce { acc, s -> acc + "\n" + s }
    // Indices of 10 or more print as two characters, so a row with such a cell is wider than 80
    // characters.
    println(matrix)
}
