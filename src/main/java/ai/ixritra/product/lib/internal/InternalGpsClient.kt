/*
 * Builds the cover Surface of a GPS product from an internal theme, using settings that the update
 * and set methods store in this singleton. The caller must make those calls before
 * createCoverSurface, because it reads the fields and the values stay in place across later calls.
 * createCoverSurface resolves the theme and falls back to the superclass when the theme id is
 * empty. Otherwise it writes a "cover" template into the product and walks the flattened cover
 * theme elements, sorted by ancestors. It sorts each element into background image, front title,
 * subtitle, spine title or cover image, then gives it a source and a target rect.
 * getCoverImageSource loads the stored cover page for a cover image and derives its crop.
 */
package ai.ixritra.product.lib.internal

import ai.ixritra.product.lib.theme.internal.Background
import ai.ixritra.product.lib.theme.internal.InternalThemeEngine
import ai.ixritra.product.lib.theme.internal.PageRange
import ai.ixritra.product.lib.theme.internal.Parse
import ai.ixritra.product.lib.theme.internal.Rect
import android.content.Context
import android.graphics.RectF
import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra
import com.dranoto.v2.ixritra.CoverLayoutEngine
import com.dranoto.v2.ixritra.Log
import com.dranoto.v3.gps.GpsClient
import com.dranoto.v3.gps.model.Element
import com.dranoto.v3.gps.model.Product
import com.dranoto.v3.gps.model.Source
import com.dranoto.v3.gps.model.Surface
import com.dranoto.v3.gps.model.Template
import com.dranoto.v3.gps.utils.GpsLogger
import com.dranoto.v3.ixritra.JsonEngine

/**
 * Internal GPS client
 *
 */
object InternalGpsClient : GpsClient() {

    /**
     * Both the Log wrapper and android.util.Log calls use this tag.
     */
    private val TAG = InternalGpsClient::class.java.canonicalName
    /**
     * Cover width, height and spine come only from updateGpsCoverSize. The full spread is
     * coverWidth + coverSpine + coverWidth wide. While width or height is still 0, every sized
     * branch in createCoverSurface is skipped.
     */
    private var coverWidth = 0f
    private var coverHeight = 0f
    private var coverSpine = 0f
    /**
     * The template size is read only by the background-image math, where its height is a divisor.
     */
    private var coverTemplateWidth = 0f
    private var coverTemplateHeight = 0f
    /**
     * Both values must be above 0 to pick the "extra" background layout over the bleed-based one.
     */
    private var defaultCoverHeight = 0f
    private var defaultExtra = 0f
    /**
     * Only its sign matters: any positive value gives cover-image elements a zIndex of 100.
     */
    private var zIndex = 0
    /**
     * When above 0, the spine title's top is replaced by spineTop / coverHeight.
     */
    private var spineTop = 0f
    /**
     * Added to the left and right edges of the background rect in the bleed-based layout. Blocks
     * in createCoverSurface that declare their own local leftOffset shadow this field.
     */
    private var leftOffset = 0f
    /**
     * Derived in updateGpsCoverSize from the cover width and height, and added to the left edge of
     * the front-cover parent rect.
     */
    private var pinning = 0f
    /**
     * Declared non-null, so the coverBleed != null checks in createCoverSurface always pass.
     */
    private var coverBleed: com.dranoto.v3.gps.model.Rect = com.dranoto.v3.gps.model.Rect()
    /**
     * The asset name for the background source in DOWNLOAD style or when localTargetFromJSON is
     * set; otherwise the literal "coverElement1" is used.
     */
    private var downloadAssetName: String = "coverElement1"
    /**
     * Targets keyed "coverElement1", "spine1", "title1", "subtitle1" and "photo1". They are read
     * only when localTargetFromJSON is true.
     */
    private var mapCoverTargetRect: Map<String, com.dranoto.v3.gps.model.Rect> = HashMap()
    /**
     * A value of 0 means no override. Any other value replaces the theme's cover background color
     * at the end of createCoverSurface.
     */
    private var coverBackgroundColor = 0
    /**
     * When true, the cover id comes from the cover layout, the background uses downloadAssetName,
     * and targets from mapCoverTargetRect overwrite the computed ones.
     */
    private var localTargetFromJSON = false
    /**
     * Copied onto the background image source only in the layout-JSON override step.
     */
    private var folderKey: String? = null
    /**
     * Becomes the type of the background element when cover sizes are set. Text elements reach the
     * surface only while this stays IMAGE.
     */
    private var coverElementType: Element.Type = Element.Type.IMAGE

    /**
     * Every call through it uses ?. inside a try block, so a missing or failing logger never stops
     * the surface build.
     */
    private var gpsLogger: GpsLogger? = null

    /**
     * Returns the cover surface with photo, background and, for IMAGE covers, text elements. A
     * null product or ixriTra throws NullPointerException through the !! operators, and each theme
     * element is processed in a fixed order of steps. Those steps are: classify it, then set its
     * base target, then refit a background to the spread and bleed, then adjust a spine title's
     * top, then apply any layout-JSON override, then attach its source.
     */
    override fun createCoverSurface(
        context: Context?,
        ixriTra: IxriTra?,
        product: Product?,
        localTest: Boolean
    ): Surface {

        // The logger call is wrapped so that an exception from it is printed and not rethrown.
        try {
            gpsLogger?.appendLogLine("createCoverSurface", "start", "+")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // A missing page count becomes 0. endPageIndex is the last page, so 20 pages give index
        // 19, and the cover theme and cover template are read for PageRange(19, 19).
        val numberOfPages = ixriTra?.numberOfPages?.toInt() ?: 0
        val endPageIndex = numberOfPages - 1
        Log.i(TAG, "createCoverSurface numberOfPages = $endPageIndex")
        // A null context, ixriTra or coverTemplate throws here. The fallback numberOfPages of 0
        // never gets past this line.
        val theme = InternalThemeEngine.get(context!!, ixriTra?.coverTemplate!!, ixriTra?.productId, localTargetFromJSON)
        Log.i(TAG, "createCoverSurface > theme.id = ${theme.id}")
        // create default cover
        if (theme.id.isEmpty()) {
            // The superclass builds a default cover. Nothing below runs, including the product's
            // "cover" template.
            return super.createCoverSurface(context, ixriTra, product, localTest)
        }

        try {
            gpsLogger?.appendLogLine("createCoverSurface", "ixriTra?.coverTemplate", ixriTra?.coverTemplate)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // specify cover template in product target template
        product!!.getTargetTemplate().put(
            "cover",
            InternalThemeEngine.get(
                context,
                PageRange(endPageIndex, endPageIndex),
                ixriTra?.productId
            )
        )

        try {
            gpsLogger?.appendLogLine("createCoverSurface", "ixriTra?.productId", ixriTra?.productId)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // When the cover size is known, this replaces the theme-derived "cover" template with one
        // sized from the fields. Each part is truncated to Int first: width 500.7, spine 30.9 and
        // height 700 give 500 * 2 + 30 = 1030 by 700, with coverBleed.
        try {
            if (coverWidth > 0 && coverHeight > 0) {
                android.util.Log.i(TAG, "createCoverSurface: coverWidth: $coverWidth, coverHeight: $coverHeight")
                product.getTargetTemplate().put(
                    "cover",
                    Template(
                        coverWidth.toInt() * 2 + coverSpine.toInt(),
                        coverHeight.toInt(),
                        coverBleed
                    )
                )
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // GPS cover object
        val surface = Surface()

        // The cover surface always gets index "1" and type COVER.
        surface.setSurfaceIndex("1")
        surface.setType(Surface.Type.COVER)

        // get the corresponding cover layout
        val coverLayout = CoverLayoutEngine.getCoverLayout(context, ixriTra?.coverTemplate)

        // set cover id
        product.setCoverId(theme.gpsId)

        // The id from theme.gpsId stands unless the layout JSON is in use or the cover type is
        // DOWNLOAD; then the cover layout's gpsId replaces it. If getCoverType throws, the theme's
        // id is kept.
        if(localTargetFromJSON) {
            product.setCoverId(coverLayout.gpsId)
        } else {
            try {
                if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) ==
                    CoverLayoutEngine.COVER_TYPE.DOWNLOAD) {
                    product.setCoverId(coverLayout.gpsId)
                }

            } catch (t: Throwable) {
                t.printStackTrace()

                try {
                    gpsLogger?.appendLogLine("createCoverSurface", "exception", t.printStackTrace())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }
        }

        // Only the THEME option changes anything. It tags the product's "page" and "spread"
        // templates with a "THEME" background and skips either one if it is missing.
        if (ixriTra!!.bookAllPageBackground == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
            val pageTemplate = product.getTargetTemplate().get("page")
            pageTemplate?.setBackground("THEME")
            val spreadTemplate = product.getTargetTemplate().get("spread")
            spreadTemplate?.setBackground("THEME")
            Log.i(TAG, "createCoverSurface >> bakground = THEME")
        }

        // add cover background
        val coverTheme = theme.filtered(listOf(PageRange(endPageIndex, endPageIndex))).get("COVER")
        // Only the first background entry of the COVER theme is used. It must be a Background, or
        // the cast throws out of createCoverSurface because this part has no try block.
        if (!coverTheme.background.isEmpty()) {
            surface.setBackgroundColor(
                intToColor(
                    (coverTheme.background[0] as Background).intColor
                )
            )
        }

        // The three lists set the final order of elements: photos first, then backgrounds, then
        // texts.
        val photoElements = mutableListOf<Element>()
        val backgroundElements = mutableListOf<Element>()
        val textElements = mutableListOf<Element>()

        // add cover element
        coverTheme.flatElements().sortedBy { it.ancestors() }.forEach {

            // Every theme element gets a fresh IMAGE Element, and the first matching branch below
            // decides its list and source. An element that matches no branch still gets a target
            // but joins no list. submit marks front-cover elements, whose target is later remapped
            // into the front panel.
            val element = Element()
            element.setType(Element.Type.IMAGE)

            var submit = false
            var source: Source? = null

            // BACKGROUND_IMAGE is tested first and needs no parent. The later branches dereference
            // it.parent!!, so a parentless element of another type throws out of the loop.
            if (it.tag.type.contains("BACKGROUND_IMAGE")) {
                Log.i(TAG, "createCoverSurface >>> adding coverElement1")

                // In layout-JSON mode with a non-empty map, the background is kept only if the map
                // has "coverElement1". An empty map keeps it.
                if (localTargetFromJSON) {
                    if (mapCoverTargetRect != null && mapCoverTargetRect.size > 0) {
                        val target = mapCoverTargetRect["coverElement1"]
                        android.util.Log.i(TAG, "createCoverSurface: target: $target")
                        if (target != null) {
                            // cover layout json has the coverElement1 rect, use it
                            backgroundElements.add(element)
                        } else {
                            // there is no coverElement1 rect, do not use it
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: target is null! no need to add coverElement1 to the layout.json"
                            )
                        }
                    } else {
                        // if there is no mapCoverTargetRect? still use it
                        backgroundElements.add(element)
                    }
                } else {
                    backgroundElements.add(element)
                }

                // DOWNLOAD style and layout-JSON mode load the configured download asset. Every
                // other case loads "coverElement1".
                if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) == CoverLayoutEngine.COVER_TYPE.DOWNLOAD
                    || localTargetFromJSON ) {
                    // if DOWNLOAD STYLE:
                    val assetName = downloadAssetName
                    // update background image
                    source = Source.AssetSource(assetName)
                } else {
                    source = Source.AssetSource("coverElement1")
                }
            } else if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("TITLE")) {
                Log.i(TAG, "createCoverSurface FRONT_COVER TITLE: ")

                textElements.add(element)

                // The title text source is fetched under the "title" key. Its crop spans the whole
                // source, from (0, 0) to (1, 1).
                source = getCoverSource(context, ixriTra, "title")
                if (source != null) {
                    val crop = com.dranoto.v3.gps.model.Rect()
                    crop.left = 0.0
                    crop.top = 0.0
                    crop.right = 1.0
                    crop.bottom = 1.0
                    source.crop = crop
                }

                // Marking the title as a front-cover element makes its target get remapped into
                // the front half of the spread when the cover sizes are known.
                submit = true
            } else if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("SUB_TITLE")) {
                Log.i(TAG, "createCoverSurface FRONT_COVER SUB_TITLE: ")
                textElements.add(element)
                // The subtitle is handled like the title but uses the "sub.title" key.
                source = getCoverSource(context, ixriTra, "sub.title")
                if (source != null) {
                    val crop = com.dranoto.v3.gps.model.Rect()
                    crop.left = 0.0
                    crop.top = 0.0
                    crop.right = 1.0
                    crop.bottom = 1.0
                    source.crop = crop
                }

                submit = true
            } else if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains("TITLE")) {
                Log.i(TAG, "createCoverSurface SPINE: ")
                // The spine title is filtered by the "spine1" key under the same rule as the
                // background: it is kept if the key is present or the map is empty.
                if(localTargetFromJSON) {
                    if (mapCoverTargetRect != null && mapCoverTargetRect.size > 0) {
                        val target = mapCoverTargetRect["spine1"]
                        android.util.Log.i(TAG, "createCoverSurface: SPINE target: $target")
                        if (target != null) {
                            // cover layout json has the spine1 rect, use it
                            textElements.add(element)
                        } else {
                            // there is no spine1 rect, do not use it
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: target is null! no need to add spine1 to the layout.json"
                            )
                        }
                    } else {
                        // if there is no mapCoverTargetRect? still use it
                        textElements.add(element)
                    }
                } else {
                    textElements.add(element)
                }

                // The spine source uses the "spine" key with a full (0, 0, 1, 1) crop.
                source = getCoverSource(context, ixriTra, "spine")
                if (source != null) {
                    val crop = com.dranoto.v3.gps.model.Rect()
                    crop.left = 0.0
                    crop.top = 0.0
                    crop.right = 1.0
                    crop.bottom = 1.0
                    source.crop = crop
                }

                // The spine is not remapped to the front panel, so it keeps its theme target,
                // apart from the spineTop adjustment below.
                submit = false
            } else if (it.tag.type.contains("COVER_IMAGE")) {
                Log.i(TAG, "createCoverSurface FRONT_COVER COVER_IMAGE: ")
                Log.i(TAG, "COVER_IMAGE: it.targetRect(): ${it.targetRect().left}, ${it.targetRect().top}, ${it.targetRect().right}, ${it.targetRect().bottom}")
                // The APP style is used when the cover type is not DOWNLOAD and layout JSON is
                // off; DOWNLOAD style covers the rest. The value at it.tag.index[0] picks which
                // stored cover page supplies the photo.
                if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) !=
                    CoverLayoutEngine.COVER_TYPE.DOWNLOAD &&
                    !localTargetFromJSON) {
                    // APP STYLE:
                    if (coverWidth > 0 && coverHeight > 0 && coverBleed != null) {
                        // This rect covers the front panel, from left offset to the right edge.
                        // Width 500, height 700 and spine 30 give a pinning of 0 and a left edge
                        // of 530 / 1030 ≈ 0.515. Width 800, height 600 and spine 20 give a pinning
                        // of 200 and a left edge of 1020 / 1620 ≈ 0.630.
                        val nCover = coverWidth
                        val nSpine = coverSpine
                        val nTotalWidth = nCover + nSpine + nCover
                        val leftOffset = (coverWidth.toDouble() + coverSpine + pinning) / nTotalWidth
                        val parentTargetRect = Rect()
                        parentTargetRect.left = leftOffset
                        parentTargetRect.top = 0.0
                        parentTargetRect.right = 1.0
                        parentTargetRect.bottom = 1.0

                        // This rect only shapes the crop derived in getCoverImageSource. The
                        // element's own target is set after the branch.
                        source = getCoverImageSource(
                            context, ixriTra,
                            it.tag.index[0].toInt(),
                            parentTargetRect,
                            product
                        )
                        // A null source means the cover page had no usable image, so the element
                        // is dropped from the surface.
                        if (source != null) {
                            if (zIndex > 0) {
                                element.setzIndex(100)
                            }
                            photoElements.add(element)
                        }
                    } else {
                        // Without cover sizes, the crop is derived from the theme's own target
                        // rect.
                        source = getCoverImageSource(
                            context, ixriTra,
                            it.tag.index[0].toInt(),
                            it.targetRect(),
                            product
                        )
                        if (source != null) {
                            photoElements.add(element)
                        }
                    }

                } else {
                    // DOWNLOAD STYLE:
                    if (coverWidth > 0 && coverHeight > 0 && coverBleed != null) {
                        val nCover = coverWidth
                        val nSpine = coverSpine
                        val nTotalWidth = nCover + nSpine + nCover

                        val leftOffset = (coverWidth.toDouble() + coverSpine + pinning) / nTotalWidth
                        val parentTargetRect = Rect()
                        parentTargetRect.left = leftOffset
                        parentTargetRect.top = 0.0
                        parentTargetRect.right = 1.0
                        parentTargetRect.bottom = 1.0

                        source = getCoverImageSource(
                            context, ixriTra,
                            it.tag.index[0].toInt(),
                            parentTargetRect,
                            product
                        )
                        if (source != null) {
                            //combine already, set z-index, let it on top of the background.
                            //set upper index 100
                            if (zIndex > 0) {
                                element.setzIndex(100)
                            }
                            photoElements.add(element)
                        }
                    } else {
                        // Without cover sizes in DOWNLOAD style, the parent rect is parsed from
                        // the layout's coverPhotoRatio. Indices 0 to 3 are read as left, top,
                        // right and bottom, and the element's theme target is placed inside that
                        // parent.
                        val coverPhotoRatio = coverLayout.coverPhotoRatio
                        val parent = Parse(coverPhotoRatio)
                        Log.i(TAG, "COVER_IMAGE: coverLayout.coverPhotoRatio: ${coverLayout.coverPhotoRatio}")
                        val frontTargetRect = parent.rectFloat
                        val parentTargetRect = Rect()
                        parentTargetRect.left = frontTargetRect[0].toDouble()
                        parentTargetRect.top = frontTargetRect[1].toDouble()
                        parentTargetRect.right = frontTargetRect[2].toDouble()
                        parentTargetRect.bottom = frontTargetRect[3].toDouble()

                        source = getCoverImageSource(
                            context, ixriTra,
                            it.tag.index[0].toInt(),
                            it.targetRect(parentTargetRect),
                            product
                        )
                        if (source != null) {
                            //combine already, set z-index, let it on top of the background.
                            //set upper index 100
                            if (zIndex > 0) {
                                element.setzIndex(100)
                            }
                            photoElements.add(element)
                        }
                    }
                }
                // submit is set even when the source is null. The target is still computed, but
                // the element was never added to a list.
                submit = true
            }

            // Because && binds tighter than ||, the condition reads as (APP style) or (not a cover
            // image). So this first branch handles every non-cover-image element and APP-style
            // cover images. The next two branches handle DOWNLOAD-style or layout-JSON cover
            // images, with and without cover sizes.
            if (CoverLayoutEngine.getCoverType(ixriTra?.coverTemplate) !=
                CoverLayoutEngine.COVER_TYPE.DOWNLOAD &&
                !localTargetFromJSON ||
                !it.tag.type.contains("COVER_IMAGE")) {
                try {
                    android.util.Log.i(TAG, "createCoverSurface: isFrontCoverElement: $submit, it.tag.type: ${it.tag.type}")
                    // The theme target is set first, so if the remap below throws, the element
                    // still has a target.
                    if (coverWidth > 0 && coverHeight > 0 && coverBleed != null && submit) {
                        // front cover
                        // use it.targetRect(), and update to parent
                        val frontTargetRect = it.targetRect()
                        val target = com.dranoto.v3.gps.model.Rect()
                        target.left = frontTargetRect.left
                        target.top = frontTargetRect.top
                        target.right = frontTargetRect.right
                        target.bottom = frontTargetRect.bottom
                        element.setTarget(target)

                        val nCover = coverWidth
                        val nSpine = coverSpine
                        val nTotalWidth = nCover + nSpine + nCover
                        val leftOffset = (coverWidth.toDouble() + coverSpine + pinning) / nTotalWidth

                        val parentTargetRect = Rect()
                        parentTargetRect.left = leftOffset
                        parentTargetRect.top = 0.0
                        parentTargetRect.right = 1.0
                        parentTargetRect.bottom = 1.0
                        // update element target rect by the parentTargetRect
                        val resultRect = it.targetRectByUpdatedParent(parentTargetRect)
                        val target1 = com.dranoto.v3.gps.model.Rect()
                        target1.left = resultRect.left
                        target1.top = resultRect.top
                        target1.right = resultRect.right
                        target1.bottom = resultRect.bottom
                        element.setTarget(target1)
                        android.util.Log.i(TAG, "createCoverSurface: FRONT_COVER, it.tag.type: ${it.tag.type}, pinning: $pinning, parentTargetRect: ${parentTargetRect.left}, ${parentTargetRect.top}, ${parentTargetRect.right}, ${parentTargetRect.bottom}, targetRectByUpdatedParent: ${resultRect.left}, ${resultRect.top}, ${resultRect.right}, ${resultRect.bottom}")

                    } else {
                        // Elements that are not front-cover, or have no cover size, keep their
                        // theme rect.
                        val target = it.targetRect()
                        val target1 = com.dranoto.v3.gps.model.Rect()
                        target1.left = target.left
                        target1.top = target.top
                        target1.right = target.right
                        target1.bottom = target.bottom
                        element.setTarget(target1)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                    try {
                        gpsLogger?.appendLogLine("createCoverSurface", "exception", e.printStackTrace())
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                }
            } else if (coverWidth > 0 && coverHeight > 0 && coverBleed != null && submit) {
                // DOWNLOAD STYLE cover image
                try {
                    // A DOWNLOAD-style cover image is first placed inside the coverPhotoRatio
                    // parent, then remapped into the front-panel parent. A throw between the two
                    // steps leaves whichever target was set last.
                    val coverPhotoRatio = coverLayout.coverPhotoRatio
                    val parent = Parse(coverPhotoRatio)
                    val frontTargetRect = parent.rectFloat
                    val parentTargetRect = Rect()
                    parentTargetRect.left = frontTargetRect[0].toDouble()
                    parentTargetRect.top = frontTargetRect[1].toDouble()
                    parentTargetRect.right = frontTargetRect[2].toDouble()
                    parentTargetRect.bottom = frontTargetRect[3].toDouble()
                    // use it.targetRect(parentTargetRect)
                    val frontTargetRect1 = it.targetRect(parentTargetRect)
                    val target = com.dranoto.v3.gps.model.Rect()
                    target.left = frontTargetRect1.left
                    target.top = frontTargetRect1.top
                    target.right = frontTargetRect1.right
                    target.bottom = frontTargetRect1.bottom
                    element.setTarget(target)

                    val nCover = coverWidth
                    val nSpine = coverSpine
                    val nTotalWidth = nCover + nSpine + nCover

                    val leftOffset = (coverWidth.toDouble() + coverSpine + pinning) / nTotalWidth
                    // new left target rect for update parent
                    val parentTargetRect1 = Rect()
                    parentTargetRect1.left = leftOffset
                    parentTargetRect1.top = 0.0
                    parentTargetRect1.right = 1.0
                    parentTargetRect1.bottom = 1.0

                    // update element target rect by the parentTargetRect
                    val resultRect = it.targetRectByUpdatedParent(parentTargetRect1)
                    val target1 = com.dranoto.v3.gps.model.Rect()
                    target1.left = resultRect.left
                    target1.top = resultRect.top
                    target1.right = resultRect.right
                    target1.bottom = resultRect.bottom
                    element.setTarget(target1)
                    android.util.Log.i(TAG, "createCoverSurface: FRONT_COVER, it.tag.type: ${it.tag.type}, pinning: $pinning, parentTargetRect: ${parentTargetRect1.left}, ${parentTargetRect1.top}, ${parentTargetRect1.right}, ${parentTargetRect1.bottom}, targetRectByUpdatedParent: ${resultRect.left}, ${resultRect.top}, ${resultRect.right}, ${resultRect.bottom}")
                } catch (t: Throwable) {
                    t.printStackTrace()
                    try {
                        gpsLogger?.appendLogLine("createCoverSurface", "exception", t.printStackTrace())
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                }

            } else {
                try {
                    // Reached only by DOWNLOAD-style or layout-JSON cover images without cover
                    // sizes. Their target is the theme rect placed inside the coverPhotoRatio
                    // parent.
                    val coverPhotoRatio = coverLayout.coverPhotoRatio
                    val parent = Parse(coverPhotoRatio)

                    val frontTargetRect = parent.rectFloat
                    val parentTargetRect = Rect()
                    parentTargetRect.left = frontTargetRect[0].toDouble()
                    parentTargetRect.top = frontTargetRect[1].toDouble()
                    parentTargetRect.right = frontTargetRect[2].toDouble()
                    parentTargetRect.bottom = frontTargetRect[3].toDouble()
                    val target = it.targetRect(parentTargetRect)
                    val target1 = com.dranoto.v3.gps.model.Rect()
                    target1.left = target.left
                    target1.top = target.top
                    target1.right = target.right
                    target1.bottom = target.bottom
                    element.setTarget(target1)

                    Log.i(TAG, "COVER_IMAGE: targetRect: ${target.left}, ${target.top}, ${target.right}, ${target.bottom}")
                } catch (t: Throwable) {
                    t.printStackTrace()
                    try {
                        gpsLogger?.appendLogLine("createCoverSurface", "exception", t.printStackTrace())
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                }

            }

            try {
                // A background image's target is recomputed here to cover the whole spread plus
                // extra margins. This replaces the target set above when cover sizes are known.
                if (it.tag.type.contains("BACKGROUND_IMAGE")) {
                    // if this is backgroundCover, calculate the width percentage and height percentage
                    if (coverWidth > 0 && coverHeight > 0 && coverBleed != null) {

                        // The extra layout scales the fixed extra by coverHeight /
                        // defaultCoverHeight. Take defaultCoverHeight 700, defaultExtra 20,
                        // coverHeight 1400, coverTemplateWidth 1100, coverWidth 1000 and spine 60.
                        // That gives a rate of 2, top, bottom and right extras of 40, and a left
                        // extra of 2200 − 2100 = 100. Over a 2060-wide, 1400-high spread the
                        // target becomes about (−0.049, −0.029, 1.019, 1.029).
                        val useExtra = if (defaultCoverHeight > 0 && defaultExtra > 0) {

                            val extraTopRatio = defaultExtra
                            val extraBottomRatio = defaultExtra
                            val extraRightRatio = defaultExtra

                            val resizingRate = coverHeight / defaultCoverHeight
                            val extraTop = extraTopRatio * resizingRate
                            val extraBottom = extraBottomRatio * resizingRate
                            val extraRight = extraRightRatio * resizingRate
                            // extraLeft takes the resized template width left over beside the cover and extraRight
                            val extraLeft = coverTemplateWidth * resizingRate - (coverWidth + coverSpine + coverWidth + extraRight)

                            val parentTargetRect = com.dranoto.v3.gps.model.Rect()
                            val width = (coverWidth + coverSpine + coverWidth).toDouble()
                            val height = coverHeight.toDouble()

                            parentTargetRect.left = (-extraLeft) / width
                            parentTargetRect.top = (-extraTop) / height
                            parentTargetRect.right = (width + extraRight) / width
                            parentTargetRect.bottom = (height + extraBottom) / height
                            element.setTarget(parentTargetRect)

                            android.util.Log.i(TAG, "createCoverSurface: coverWidth: $coverWidth, coverHeight: $coverHeight, coverSpine: $coverSpine, defaultCoverHeight: $defaultCoverHeight, defaultExtra: $defaultExtra, coverBleed: ${coverBleed.left}, ${coverBleed.top}, ${coverBleed.right}, ${coverBleed.bottom}")
                            android.util.Log.i(TAG, "createCoverSurface: resizingRate: $resizingRate, extraLeft: $extraLeft, extraTop: $extraTop, extraRight: $extraRight, extraBottom: $extraBottom")
                            android.util.Log.i(TAG, "createCoverSurface:  element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}")
                            true

                        } else {
                            false
                        }

                        // The bleed layout scales the template to the cover height plus the top
                        // and bottom bleed. Take height 700 with bleed 10 on every side, which
                        // gives 720; a 1200 × 800 template then becomes 1080 wide. Width 500 and
                        // spine 30 make the final cover 1050 wide, so 30 goes left. The target is
                        // about (−0.039, −0.014, 1.010, 1.014), with leftOffset added to left and
                        // right.
                        if (!useExtra) {

                            // coverTemplateWidth is resized image width
                            // coverTemplateHeight is resized image height

                            // resize to bleed fit by height
                            val bleedResizedTemplateHeight = coverHeight + coverBleed.top + coverBleed.bottom
                            val bleedResizedTemplateWidth =
                                (coverTemplateWidth / coverTemplateHeight) * bleedResizedTemplateHeight

                            val finalCoverWidth =
                                coverBleed.left + coverWidth + coverSpine + coverWidth + coverBleed.right
                            val finalCoverHeight = coverBleed.top + coverHeight + coverBleed.bottom

                            val nWidth = (coverWidth + coverSpine + coverWidth).toDouble()
                            val nHeight = coverHeight.toDouble()

                            // extra template width beyond the final cover width goes to the left side
                            val leftExtra = bleedResizedTemplateWidth - finalCoverWidth

                            val parentTargetRect = com.dranoto.v3.gps.model.Rect()

                            // leftOffset here is the field set by updateGpsCoverSize, because no
                            // local of that name is in scope.
                            parentTargetRect.left = -(coverBleed.left + leftExtra) / nWidth + leftOffset
                            parentTargetRect.top = -coverBleed.top / nHeight
                            parentTargetRect.right =
                                (coverBleed.right + nWidth) / nWidth + leftOffset
                            parentTargetRect.bottom =
                                (coverBleed.bottom + nHeight) / nHeight

                            element.setTarget(parentTargetRect)

                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: coverTemplateWidth: $coverTemplateWidth, resizedTemplateHeight: $bleedResizedTemplateHeight, coverWidth: $coverWidth, coverHeight: $coverHeight, coverSpine: $coverSpine, coverBleed: ${coverBleed.left}, ${coverBleed.top}, ${coverBleed.right}, ${coverBleed.bottom}"
                            )
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: resizedTemplateHeight: $bleedResizedTemplateHeight, resizedTemplateWidth: $bleedResizedTemplateWidth, finalCoverWidth: $finalCoverWidth, finalCoverHeight: $finalCoverHeight, leftExtra: $leftExtra, element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}"
                            )
                        }

                        // The background element takes coverElementType only when cover sizes are
                        // known. Otherwise it stays IMAGE.
                        element.setType(coverElementType)
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                try {
                    gpsLogger?.appendLogLine("createCoverSurface", "exception", t.printStackTrace())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            try {
                if (it.parent != null) {
                    if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains("TITLE")) {
                        // Only the top edge of the spine title moves. spineTop 35 over coverHeight
                        // 700 gives 0.05, and left, right and bottom keep their earlier values.
                        if (spineTop > 0) {
                            val targetTop =
                                ((spineTop) / (coverHeight)).toDouble()
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: update SPINE target: before: element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}, spineTop: $spineTop, coverHeight: $coverHeight, targetTop: $targetTop"
                            )
                            val target = com.dranoto.v3.gps.model.Rect()
                            target.left = element.target.left
                            target.top = targetTop
                            target.right = element.target.right
                            target.bottom = element.target.bottom
                            element.setTarget(target)
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: update SPINE target: after: element.target: ${element.target.left}, ${element.target.top}, ${element.target.right}, ${element.target.bottom}"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    gpsLogger?.appendLogLine("createCoverSurface", "exception", e.printStackTrace())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            // if targets come from the layout json, override them with the server's values
            try {
                // The overrides run after all computed targets, so map values win. A key missing
                // from the map passes null to setTarget.
                if(localTargetFromJSON) {
                    if (mapCoverTargetRect != null && mapCoverTargetRect.size > 0) {
                        android.util.Log.i(
                            TAG,
                            "createCoverSurface: >> update value to server's value, size: ${mapCoverTargetRect.size}"
                        )

                        if(it.parent != null) {
                            if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("TITLE")) {
                                element.setTarget(mapCoverTargetRect["title1"])
                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: >> updated title1 target"
                                )
                            }

                            if (it.parent!!.tag.type.contains("FRONT_COVER") && it.tag.type.contains("SUB_TITLE")) {
                                element.setTarget(mapCoverTargetRect["subtitle1"])
                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: >> updated subtitle1 target"
                                )
                            }

                            if (it.parent!!.tag.type.contains("SPINE") && it.tag.type.contains("TITLE")) {
                                element.setTarget(mapCoverTargetRect["spine1"])
                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: >> updated spine1 target"
                                )
                            }

                            if (it.tag.type.contains("COVER_IMAGE")) {
                                element.setTarget(mapCoverTargetRect["photo1"])
                                android.util.Log.i(
                                    TAG,
                                    "createCoverSurface: >> updated photo1 target"
                                )
                                try{
                                    // The cover-image target is written to the GPS log as
                                    // "(left,top,right,bottom)".
                                    val elementStr = "(" + element.target.left + "," + element.target.top + "," + element.target.right + "," + element.target.bottom + ")"
                                    gpsLogger?.appendLogLine("createCoverSurface", "COVER_IMAGE element.target", elementStr)
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }

                            }
                        }

                        // The background override does not depend on a parent. It also tags the
                        // background source with folderKey when one was set.
                        if (it.tag.type.contains("BACKGROUND_IMAGE")) {

                            element.setTarget(mapCoverTargetRect["coverElement1"])
                            android.util.Log.i(
                                TAG,
                                "createCoverSurface: >> updated coverElement1 target"
                            )

                            if (source != null) {
                                val key = folderKey
                                if (key != null) {
                                    source.folderKey = key
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                try {
                    gpsLogger?.appendLogLine("createCoverSurface", "exception", t.printStackTrace())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            // The source is attached last, so the folderKey set above is already on it. An element
            // without a source keeps none.
            if (source != null) {
                element.setSource(source)
            }
        }

        try{
            // A non-zero override replaces any color taken from the theme's COVER background.
            if (coverBackgroundColor != 0) {
                surface.setBackgroundColor(intToColor(coverBackgroundColor))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Photos go in before backgrounds, and texts go last.
        surface.getElements().addAll(photoElements)
        surface.getElements().addAll(backgroundElements)
        android.util.Log.i(TAG, "createCoverSurface: coverElementType: $coverElementType")
        // Text elements are left off the surface unless the cover element type is IMAGE.
        if(coverElementType == Element.Type.IMAGE) {
            surface.getElements().addAll(textElements)
        }

        try {
            gpsLogger?.appendLogLine("createCoverSurface", "end", "-")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return surface

    }

    /**
     * Builds the image source for one stored cover page. A crop comes from the page's preferRect,
     * then from its sourceRect, and otherwise is derived centered from targetRect and the decoded
     * image size. It returns null when the superclass's getSource gives none for the page.
     */
    private fun getCoverImageSource(
        context: Context?,
        ixriTra: CollectionMediaDescriptorDatabase.IxriTra?,
        index: Int,
        targetRect: Rect,
        product: Product
    ): Source? {

        try {
            android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE start +")
            gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE start", "+")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Looks up the cover page by ixriTra id and the index from the theme tag.
        val page = CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra?.ixriTraId, index)
        // ixriTra and context are dereferenced with !! here, so either being null throws.
        val numberOfPages = ixriTra!!.numberOfPages.toInt()
        val endPageIndex = numberOfPages - 1
        InternalThemeEngine.get(context!!, PageRange(endPageIndex, endPageIndex), ixriTra.productId)

        try {
            android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE page.id: " + page.id)
            gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE page.id: ", page.id)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // The source comes from the superclass. A null result goes to the null-return path at the
        // end.
        val source = getSource(context, page)
        try {
            android.util.Log.i(TAG, "getCoverImageSource, COVER_IMAGE page.filePath: " + page.filePath)
            gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE page.filePath: ", page.filePath)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        if (source != null) {
            // A preferRect, when present, overrides the page's stored sourceRect.
            var sourceRect = page.sourceRect

            if(page.preferRect != null) {
                sourceRect = page.preferRect
            }

            // User rotation and horizontal flip are read through JsonEngine.PageX and copied onto
            // the source.
            val pageX = JsonEngine.PageX(page)
            source.setRotate(pageX.userRotation)
            source.setFlipHorizontal(pageX.flip)

            val element = Element()
            element.setType(Element.Type.IMAGE)
            element.setSource(source)

            // decode image size
            val size = MediaUtils.decodeImageFileForSize(context, page.filePath)
            // Applied to the target's left and right, and divided out of the image size so that
            // the crop is centered on the image.
            val hackScale = 2f

            // With no stored crop, a centered crop is derived from the target rect and the decoded
            // image size. For a target of (0.5, 0, 1, 1) and a 400 x 300 image, display is 1 x 1,
            // s is 300, dw is 300 and dh is 300. That gives a crop of (50, 0, 350, 300), or (0.125,
            // 0, 0.875, 1) once normalized. size!! throws if the file can't be decoded.
            if (sourceRect == null) {

                // calculate crop rectangle
                val display = RectF(
                    hackScale * targetRect.left.toFloat(),
                    targetRect.top.toFloat(),
                    hackScale * targetRect.right.toFloat(),
                    targetRect.bottom.toFloat()
                )
                val s = Math.min(
                    size!!.width() * 1f / display.width(),
                    size.height() * 1f / display.height()
                )
                val dw = Math.min(display.width() * s, size.width()).toInt()
                val dh = Math.min(display.height() * s, size.height()).toInt()
                val w = dw / 2
                val h = dh / 2
                val crop = RectF(
                    size.width() / hackScale - w,
                    size.height() / hackScale - h,
                    size.width() / hackScale + w,
                    size.height() / hackScale + h
                )
                // Dividing by the image size turns pixel coordinates into 0–1 fractions.
                crop.left /= size.width().toFloat()
                crop.top /= size.height().toFloat()
                crop.right /= size.width().toFloat()
                crop.bottom /= size.height().toFloat()
                sourceRect = CollectionMediaDescriptorDatabase.Page.Rect().setLeft(crop.left.toDouble()).setTop(crop.top.toDouble())
                    .setRight(crop.right.toDouble()).setBottom(crop.bottom.toDouble())

            }

            // The crop is clamped into 0–1: a rect of (−0.1, 0.2, 1.3, 0.9) becomes (0, 0.2, 1,
            // 0.9). Only left and top are floored and only right and bottom are capped.
            if (sourceRect != null) {
                val rect = com.dranoto.v3.gps.model.Rect(
                    Math.max(0.0, sourceRect.left),
                    Math.max(0.0, sourceRect.top),
                    Math.min(1.0, sourceRect.right),
                    Math.min(1.0, sourceRect.bottom)
                )
                source.setCrop(rect)
            }

            try {
                val elementStr = "(" + source.crop.left + "," + source.crop.top + "," + source.crop.right + "," + source.crop.bottom + ")"
                android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE source.crop: $elementStr")
                gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE source.crop", elementStr)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            try {
                android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE end -")
                gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE end", "-")
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            return source
        }

        // Reached only when getSource returned null. Callers then leave the cover image off the
        // surface.
        try {
            android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE error, source is null!" )
            gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE error", "source is null!")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        try {
            android.util.Log.i(TAG, "getCoverImageSource: COVER_IMAGE end, return null!" )
            gpsLogger?.appendLogLine("getCoverImageSource", "COVER_IMAGE end", "return null!")
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return null
    }

    /**
     * Stores the cover geometry that createCoverSurface reads. It must run before
     * createCoverSurface for the template, remap and background sizing to apply, and passing 0 for
     * width or height turns those paths off.
     */
    fun updateGpsCoverSize(
        coverTemplateWidth: Float, coverTemplateHeight: Float,
        coverWidth: Float, coverHeight: Float, coverSpine: Float,
        defaultCoverHeight: Float, defaultExtra: Float,
        zIndex: Int, spineTop: Float, leftOffset: Float,
        coverBleed: com.dranoto.v3.gps.model.Rect
    ) {
        this.coverTemplateWidth = coverTemplateWidth
        this.coverTemplateHeight = coverTemplateHeight
        this.coverWidth = coverWidth
        this.coverHeight = coverHeight
        this.coverSpine = coverSpine
        this.defaultCoverHeight = defaultCoverHeight
        this.defaultExtra = defaultExtra
        this.zIndex = zIndex
        this.spineTop = spineTop
        this.leftOffset = leftOffset
        this.coverBleed = coverBleed

        // pinning is the amount by which the cover is wider than it is tall. A portrait or square
        // size resets it to 0.
        if(coverWidth > coverHeight) {
            // A landscape size of 800 × 600 gives a pinning of 200. A square or portrait size
            // gives 0.
            pinning = coverWidth - coverHeight
        } else {
            pinning = 0f
        }
    }

    /**
     * Sets the asset that the background source loads in DOWNLOAD style or layout-JSON mode.
     */
    fun updateDownloadAssetname(assetName: String) {
        android.util.Log.i(TAG, "updateDownloadAssetname: assetName: $assetName")

        downloadAssetName = assetName
    }

    /**
     * The map is kept by reference. Later calls replace it whole.
     */
    fun updateMapCoverTargetRect(mapCoverTargetRect: Map<String, com.dranoto.v3.gps.model.Rect>) {
        this.mapCoverTargetRect = mapCoverTargetRect
    }

    /**
     * The same flag is passed on to InternalTextRender, so both follow one setting.
     */
    fun setLocalTargetFromJSON(localTargetFromJSON: Boolean) {
        this.localTargetFromJSON = localTargetFromJSON
        InternalTextRender.setLocalTargetFromJSON(localTargetFromJSON)
    }

    /**
     * Passing 0 clears the override.
     */
    fun setCoverBackgroundColor(color: Int) {
        this.coverBackgroundColor = color
    }

    /**
     * Set only through this method, with no way to clear it back to null.
     */
    fun setCoverFolderKey(folderKey: String) {
        this.folderKey = folderKey
    }

    /**
     * Controls the background element's type and whether text elements are added.
     */
    fun setCoverElementType(coverElementType: Element.Type) {
        this.coverElementType = coverElementType
    }

    /**
     * Enables GPS logging for the later cover builds.
     */
    fun setGpsLogger(gpsLogger: GpsLogger) {
        this.gpsLogger = gpsLogger
    }
}
