/*
 * Renders the front title, subtitle and spine title of a cover as PNG files, sized from the
 * internal cover theme. When the template has no internal theme, the base renderer does the work
 * instead. Each file is named from filePrefix and reported through the callback under its own key
 * once it has been rendered.
 */
package ai.ixritra.product.lib.internal.v2

import ai.ixritra.product.lib.theme.internal.v2.InternalThemeEngine
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v3.text.TextRenderer

object InternalTextRender : TextRenderer() {
    override fun renderTitleTextForGps(context: Context, filePrefix: String, callBack: TextRenderer.CallBack, ixriTra: com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra, typeface: Typeface?) {
        ixriTra.numberOfPages.toLong()
        val template: String = ixriTra.coverTemplate

        val theme = InternalThemeEngine.get(context, template)
        // An empty theme id means no internal theme, so nothing here is rendered.
        if (theme.id.isEmpty()) {
            super.renderTitleTextForGps(context, filePrefix, callBack, ixriTra, typeface)
            return
        }
        var rect = theme["COVER"]["COVER_PART"]["TITLE"].targetRect()
        val titleFileName = filePrefix + "_title.png"
        // The bitmap is the theme rect scaled by 4000. For example, a 0.3×0.05 rect gives a
        // 1200×200 pixel image.
        render(ixriTra.title, titleFileName, Layout.Alignment.ALIGN_CENTER, (rect.width() * 4000).toInt(), (rect.height() * 4000).toInt(), 0, typeface, Color.WHITE.toFloat(), Color.BLACK)
        callBack.onCoverTextBitmapSaved(ixriTra.ixriTraId, "front.cover.title", titleFileName)

        rect = theme["COVER"]["COVER_PART"]["TITLE", 1].targetRect()
        val subTitleFileName = filePrefix + "_sub_title.png"
        render(ixriTra.subtitle, subTitleFileName, Layout.Alignment.ALIGN_CENTER, (rect.width() * 4000).toInt(), (rect.height() * 4000).toInt(), 0, typeface, Color.WHITE.toFloat(), Color.BLACK)
        callBack.onCoverTextBitmapSaved(ixriTra.ixriTraId, "front.cover.sub.title", subTitleFileName)

        // The spine title sits in the second COVER_PART. Its width and height are swapped and it
        // is drawn with rotation 90, so the text runs along the spine's length.
        rect = theme["COVER"]["COVER_PART", 1]["TITLE"].targetRect()
        val spineTitleFileName = filePrefix + "_spine_title.png"
        render(
            ixriTra.title, spineTitleFileName,
            Layout.Alignment.ALIGN_NORMAL,
            (rect.height() * 4000).toInt(),
            (rect.width() * 4000).toInt(),
            90,
            typeface, Color.WHITE.toFloat(), Color.BLACK
        )
        callBack.onCoverTextBitmapSaved(ixriTra.ixriTraId, "spine.title", spineTitleFileName)
    }
}
