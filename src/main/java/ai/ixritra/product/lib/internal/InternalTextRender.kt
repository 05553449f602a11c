/*
 * Renders the title, subtitle and spine texts of an IxriTra cover as PNG files and reports each
 * saved file through the callback. Sizes come from GpsClient, and colour, alignment and rotation
 * come from the cover template's layout. When the theme found for the cover template has an empty
 * id, the whole job goes to the TextRenderer base implementation. Otherwise each size and each
 * style is fetched in its own try block, so a failure leaves only that value at its default: null
 * size, black, centred, unrotated. Each text is rendered only when its size was found, and each
 * render failure is caught separately so the other texts still run.
 */
package ai.ixritra.product.lib.internal

import ai.ixritra.product.lib.theme.internal.InternalThemeEngine
import ai.ixritra.product.lib.theme.internal.PageRange

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.util.Log
import android.util.Size

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v2.ixritra.CoverLayoutEngine
import com.dranoto.v3.gps.GpsClient
import com.dranoto.v3.text.TextRenderer

internal object InternalTextRender : TextRenderer() {
    /**
     * Log tag built from the class's canonical name.
     */
    private val TAG = InternalTextRender::class.java.canonicalName

    /**
     * Passed to InternalThemeEngine.get when the cover theme is looked up. Because this is a
     * singleton object, the value stays in effect for every later call until it is set again.
     */
    private var localTargetFromJSON = false

    fun setLocalTargetFromJSON(localTargetFromJSON: Boolean) {
        this.localTargetFromJSON = localTargetFromJSON
    }

    /**
     * Writes up to three PNG files whose names start with filePrefix, one for each text whose slot
     * size is known.
     */
    override fun renderTitleTextForGps(
        context: Context,
        filePrefix: String,
        callBack: TextRenderer.CallBack,
        ixriTra: CollectionMediaDescriptorDatabase.IxriTra,
        typeface: Typeface?
    ) {
        // Index of the last page, used as both ends of a one-page range. For example, 24 pages
        // gives 23.
        val frontCount = ixriTra.numberOfPages.toInt() - 1
        val theme = InternalThemeEngine.get(context, ixriTra.coverTemplate as String, ixriTra.productId, localTargetFromJSON)
        InternalThemeEngine.get(context, PageRange(frontCount, frontCount), ixriTra.productId)
        // With an empty theme id, the base renderer handles everything and none of the code below
        // runs.
        if (theme.id.isEmpty()) {
            super.renderTitleTextForGps(context, filePrefix, callBack, ixriTra, typeface)
            return
        }

        // The size stays null when the map or the key is missing or the call throws, and a null
        // size means the title is not rendered.
        var titleSize: Size? = null
        try {
            titleSize = GpsClient.getMapCoverAssetsSize()?.get("title1")
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        var subTitleSize: Size? = null
        try {
            subTitleSize = GpsClient.getMapCoverAssetsSize()?.get("subtitle1")
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        var spineTitleSize: Size? = null
        try {
            spineTitleSize = GpsClient.getMapCoverAssetsSize()?.get("spine1")
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Defaults that remain if the layout lookup fails or the layout has no TITLE text.
        var titleTextColor = Color.BLACK
        var titleTextAlignment = Layout.Alignment.ALIGN_CENTER
        var titleTextRotation = 0
        // Cover text styles from the cover layout
        try {
            // Picks the first Text element of type TITLE. Elements that are not Text are dropped
            // before the search.
            val layout = CoverLayoutEngine.getCoverLayout(context, ixriTra.coverTemplate)
            val elements = layout?.elementList?.mapNotNull { element -> element as? CoverLayoutEngine.Text }
            val targetElement = elements?.firstOrNull { element -> element.textType == CoverLayoutEngine.Text.Type.TITLE }
            if (targetElement != null) {
                titleTextColor = targetElement.color
                // LEFT maps to ALIGN_NORMAL and RIGHT to ALIGN_OPPOSITE. Any other alignment keeps
                // ALIGN_CENTER.
                if (targetElement.alignment == CoverLayoutEngine.Text.Alignment.LEFT) {
                    titleTextAlignment = Layout.Alignment.ALIGN_NORMAL
                } else if (targetElement.alignment == CoverLayoutEngine.Text.Alignment.RIGHT) {
                    titleTextAlignment = Layout.Alignment.ALIGN_OPPOSITE
                }
                // Only rotations of exactly 90 or 270, after truncation to Int, are kept.
                // Right-to-left mode swaps them, so 90 becomes 270 and 270 becomes 90. Any other
                // angle, such as 180, gives 0.
                titleTextRotation = if (targetElement.rotation.toInt() == 90) {
                    if (GpsClient.isRtl()) 270 else 90
                } else if (targetElement.rotation.toInt() == 270) {
                    if (!GpsClient.isRtl()) 270 else 90
                } else {
                    0
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Subtitle styles follow the same mapping as the title, taken from the first SUBTITLE text
        // element.
        var subTitleTextColor = Color.BLACK
        var subTitleTextAlignment = Layout.Alignment.ALIGN_CENTER
        var subTitleTextRotation = 0
        try {
            val layout = CoverLayoutEngine.getCoverLayout(context, ixriTra.coverTemplate)
            val elements = layout?.elementList?.mapNotNull { element -> element as? CoverLayoutEngine.Text }
            val targetElement = elements?.firstOrNull { element -> element.textType == CoverLayoutEngine.Text.Type.SUBTITLE }
            if (targetElement != null) {
                subTitleTextColor = targetElement.color
                if (targetElement.alignment == CoverLayoutEngine.Text.Alignment.LEFT) {
                    subTitleTextAlignment = Layout.Alignment.ALIGN_NORMAL
                } else if (targetElement.alignment == CoverLayoutEngine.Text.Alignment.RIGHT) {
                    subTitleTextAlignment = Layout.Alignment.ALIGN_OPPOSITE
                }
                subTitleTextRotation = if (targetElement.rotation.toInt() == 90) {
                    if (GpsClient.isRtl()) 270 else 90
                } else if (targetElement.rotation.toInt() == 270) {
                    if (!GpsClient.isRtl()) 270 else 90
                } else {
                    0
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // The spine takes only its colour from the layout. Its alignment and rotation are fixed
        // further down.
        var spineTextColor = Color.BLACK
        try {
            val layout = CoverLayoutEngine.getCoverLayout(context, ixriTra.coverTemplate)
            val elements = layout?.elementList?.mapNotNull { element -> element as? CoverLayoutEngine.Text }
            val targetElement = elements?.firstOrNull { element -> element.textType == CoverLayoutEngine.Text.Type.SPINE }
            if (targetElement != null) {
                spineTextColor = targetElement.color
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        Log.i(TAG, "titleTextColor: $titleTextColor, subtitleTextColor: $subTitleTextColor, spineTextColor: $spineTextColor")
        if (titleSize != null) {
            try {
                // Title
                val titleFileName = "${filePrefix}_title.png"
                // Without a caller-supplied typeface, the title uses the book font stored under
                // "title1" and falls back to "cover_font". The result can still be null if neither
                // key exists.
                if (typeface == null) {
                    var fontTypeface = TextRenderer.getBookFontsMap()["title1"]
                    if (fontTypeface == null) {
                        fontTypeface = TextRenderer.getBookFontsMap()["cover_font"]
                    }
                    // For 90 or 270 degrees, width and height are swapped before rendering. A
                    // 400x100 slot is rendered 100 wide and 400 high, and at 0 degrees it stays
                    // 400 by 100.
                    render(
                        ixriTra.title, titleFileName,
                        titleTextAlignment,
                        if (titleTextRotation == 90 || titleTextRotation == 270) titleSize.height else titleSize.width,
                        if (titleTextRotation == 90 || titleTextRotation == 270) titleSize.width else titleSize.height,
                        titleTextRotation, fontTypeface, -1f, titleTextColor
                    )
                } else {
                    render(
                        ixriTra.title, titleFileName,
                        titleTextAlignment,
                        if (titleTextRotation == 90 || titleTextRotation == 270) titleSize.height else titleSize.width,
                        if (titleTextRotation == 90 || titleTextRotation == 270) titleSize.width else titleSize.height,
                        titleTextRotation, typeface, -1f, titleTextColor
                    )
                }
                // Reported only after render returns without throwing. A failure skips the
                // callback for this text alone.
                callBack.onCoverTextBitmapSaved(
                    ixriTra.ixriTraId,
                    "front.cover.title",
                    titleFileName
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        if (subTitleSize != null) {
            try {
                // Sub title
                val subTitleFileName = "${filePrefix}_sub_title.png"
                // The branches are in the reverse order from the title, but the choice is the
                // same: a supplied typeface wins, otherwise "subtitle1" is used, then
                // "cover_font".
                if (typeface != null) {
                    render(
                        ixriTra.subtitle, subTitleFileName,
                        subTitleTextAlignment,
                        if (subTitleTextRotation == 90 || subTitleTextRotation == 270) subTitleSize.height else subTitleSize.width,
                        if (subTitleTextRotation == 90 || subTitleTextRotation == 270) subTitleSize.width else subTitleSize.height,
                        subTitleTextRotation, typeface, -1f, subTitleTextColor
                    )
                } else {
                    var fontTypeface = TextRenderer.getBookFontsMap()["subtitle1"]
                    if (fontTypeface == null) {
                        fontTypeface = TextRenderer.getBookFontsMap()["cover_font"]
                    }
                    render(
                        ixriTra.subtitle, subTitleFileName,
                        subTitleTextAlignment,
                        if (subTitleTextRotation == 90 || subTitleTextRotation == 270) subTitleSize.height else subTitleSize.width,
                        if (subTitleTextRotation == 90 || subTitleTextRotation == 270) subTitleSize.width else subTitleSize.height,
                        subTitleTextRotation, fontTypeface, -1f, subTitleTextColor
                    )
                }
                callBack.onCoverTextBitmapSaved(
                    ixriTra.ixriTraId, "front.cover.sub.title",
                    subTitleFileName
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        if (spineTitleSize != null) {
            try {
                // Spine
                val spineTitleFileName = "${filePrefix}_spine_title.png"
                // The spine rotation ignores the layout: 270 in right-to-left mode and 90
                // otherwise. Width and height are therefore always swapped, so a 60x500 slot is
                // rendered 500 wide and 60 high.
                val spineTextRotation = if (GpsClient.isRtl()) 270 else 90
                if (typeface == null) {
                    var fontTypeface = TextRenderer.getBookFontsMap()["spine1"]
                    if (fontTypeface == null) {
                        fontTypeface = TextRenderer.getBookFontsMap()["cover_font"]
                    }
                    // The spine shows ixriTra.title, with "spine1" and then "cover_font" as the
                    // font fallback.
                    render(
                        ixriTra.title, spineTitleFileName,
                        Layout.Alignment.ALIGN_NORMAL,
                        spineTitleSize.height,
                        spineTitleSize.width,
                        spineTextRotation, fontTypeface, -1f, spineTextColor
                    )
                } else {
                    // Same text, alignment and swapped dimensions as the branch above, with only
                    // the caller's typeface differing.
                    render(
                        ixriTra.title, spineTitleFileName,
                        Layout.Alignment.ALIGN_NORMAL,
                        spineTitleSize.height,
                        spineTitleSize.width,
                        spineTextRotation, typeface, -1f, spineTextColor
                    )
                }
                // Reported under "spine.title", alongside "front.cover.title" and
                // "front.cover.sub.title" above, so the callback can tell the three files apart.
                callBack.onCoverTextBitmapSaved(
                    ixriTra.ixriTraId, "spine.title",
                    spineTitleFileName
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
