/*
 * Offline entry point that reads the theme JSON from a fixed local path and merges the themes the
 * same way InternalThemeEngine.get does. For each theme it collects the target rects of its cover
 * elements, keyed by a short element code, and writes the result as JSON to another fixed path. A
 * hand-rolled serializer produces that JSON. A separate helper prints element rects as a text
 * grid.
 */
@file:JvmName("InternalThemeEngineKt")

package ai.ixritra.product.lib.theme.internal.v2

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val TAG = InternalThemeEngine::class.java.canonicalName

fun main() {
  try {
    kotlin.io.println("Start")
    val s = File("C:\\source\\GIT20190208\\aosprojectrepo\\albumstory\\partnerstore\\src\\main\\assets\\book.themes.2.json").readText()
    val themes = Json.decodeFromString(ListSerializer(Theme.serializer()), s)
    val themeMap = themes.associateBy { it.id }
    for (t in themes) {
      t.merge(themeMap)
    }

    // Each key joins type, index, parent type and parent index; an element with no parent gives
    // "ASSET_IMAGE 0 null null".
    val coverRectsByGpsId = themes.map { t->
      val gpsId = t.gpsId
      // cover
      val htMap = t.get(InternalThemeEngine.COVER).flatElements().associateBy {
        "${it.type} ${it.index} ${it.parent?.type} ${it.parent?.index}"
      }
      val rectMap = htMap.map {
          val rect = it.value.targetRect()
          // Keys elementCode does not list become an empty string, so those elements share one
          // entry and toMap keeps the last.
          elementCode(it.key) to
          mapOf(
              "left" to rect.left,
              "top" to rect.top,
              "right" to rect.right,
              "bottom" to rect.bottom,
              "originX" to rect.originX,
              "originY" to rect.originY,
              "scaleXBy" to rect.scaleXBy,
              "scaleYBy" to rect.scaleYBy
          )}.toMap()

      // Themes sharing a gpsId collapse into one entry, and toMap keeps the last.
      gpsId to rectMap
    }.toMap()

    kotlin.io.println(coverRectsByGpsId)
    kotlin.io.println(toJson(coverRectsByGpsId))
    File("C:\\source\\GIT20190208\\aosprojectrepo\\videostoryrepository\\VideoStoryASProject\\layout-builder\\ASProject\\LayoutBuilder\\JsonBuilder\\src\\main\\jni\\gobook.product.themes.json")
        .writeText(toJson(coverRectsByGpsId))

    kotlin.io.println("End")
  } catch (e: Exception) {
    kotlin.io.println(e.message)
    e.printStackTrace()
  }
}

/**
 * For example, "TITLE 0 COVER_PART 1" becomes "120".
 */
private fun elementCode(v: String): String {
  return when (v) {
    "TITLE 1 COVER_PART 0" -> "21"
    "ASSET_IMAGE 0 null null" -> "30"
    "TITLE 0 COVER_PART 0" -> "20"
    "TITLE 0 COVER_PART 1" -> "120"
    "IMAGE 0 COVER_PART 0" -> "10"
    else -> ""
  }
}

/**
 * Maps become objects with recursively serialized values, strings are quoted as is, and anything
 * else uses toString. So {"10":{"left":78.0}} keeps the numbers unquoted, and null prints as null.
 */
private fun toJson(v: Any?): String {
  return when (v) {
    is Map<*, *> -> {
      "{" + v.entries.map {
            "\"${it.key}\":" + toJson(it.value)
          }.joinToString(",") + "}"
    }
    is String -> {
      "\"$v\""
    }
    else -> {
      "$v"
    }
  }
}

private fun printElement(elements: List<Element>) {
  // The comparator prints both ancestor chains on every comparison.
  val sorted = elements.sortedWith(Comparator { o1, o2 ->
    println(o1!!.ancestors())
    println(o2!!.ancestors())
    compareValues(o1.ancestors(), o2.ancestors())
  })
  val scaledRects = sorted.map { it.targetRect().scale(80f, 20f) }

  // each cell holds the 1-based index of the last rect covering it, 0 if none
  val matrix = List(20) { y -> List(80) { x -> scaledRects.asSequence().indexOfLast { it.contains(x.toFloat(), y.toFloat()) } + 1 } }

  val graphics = matrix.map {
    // Cells indexing the tenth or later rect print two digits, so those rows grow wider than 80
    // characters.
    it.map { if (it == 0) "." else it.toString() }.reduce { acc, s -> acc + s }
  }.reduce { acc, s -> "$acc\n$s" }
  println(graphics)
}
