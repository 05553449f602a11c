package ai.dalridex.ixritra.opencart.templates;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.io.File;
import java.util.List;

public class TemplateUtil {

    public static final String TAG;

    /**
     * Builds a cover layout for a downloaded template and stores it with the download list. Its
     * elements come from the cached template response and the selected product's cover dimensions.
     * Every failure is caught and printed, and nothing is thrown to the caller.
     */
    public static void addDownloadedCoverLayoutElements(Context context, DownloadedTemplateItem downloadedTemplateItem) {

        try {

            Log.i(TAG, "addDownloadedCoverLayoutElements: > getId(): " + downloadedTemplateItem.getId());

            // Requires the context to be an AppCompatActivity whose application is a
            // StoryApplication. Otherwise the cast fails, the outer catch handles it, and nothing
            // is stored.
            Product product = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct();
            Log.i(TAG, "addDownloadedCoverLayoutElements: product: " + product.toString());

            float coverWidth = 0;
            float coverHeight = 0;

            float coverSpine = 0;
            // May return null. The layout is then stored with no template assets and a white page
            // colour.
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, downloadedTemplateItem.getId());

            // Without cover dimensions, an empty layout is stored and the layout settings are left
            // unchanged.
            if (product.getSpecifications().getDimensions().getCover() == null) {

                // No cover: store an empty layout.
                CoverLayoutEngine.Element[] emptyElements = new CoverLayoutEngine.Element[0];
                CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout(emptyElements);

                coverLayout.setName(downloadedTemplateItem.getId());
                coverLayout.setGpsId(downloadedTemplateItem.getGpsId());
                coverLayout.setOrder(downloadedTemplateItem.getOrder());

                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);

            } else {
                int dpi = product.getSpecifications().getBase().getDpi();

                // Convert millimetres to pixels at the product's dpi.
                double coverHeightDim = product.getSpecifications().getDimensions().getCover().getHeight();
                double coverWidthDim = product.getSpecifications().getDimensions().getCover().getWidth();
                // Millimetres to pixels, at 25.4 mm per inch. Example: 210 mm at 300 dpi gives
                // 2480.3, rounded to 2480.
                coverHeight = Math.round(coverHeightDim * dpi / 25.4f);
                coverWidth = Math.round(coverWidthDim * dpi / 25.4f);

                try {
                    if (product.getSpecifications().getDimensions().getCover() != null && product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                        // Uses the last entry of the spine list. An empty list makes get(-1)
                        // throw, which is caught here, so the spine width stays 0.
                        coverSpine = Math.round(product.getSpecifications().getDimensions().getCover().getSpines().get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1).getWidth() * dpi / 25.4f);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "addDownloadedCoverLayoutElements: coverSpine: " + coverSpine + ", canvasWidth: " + (int) (2 * coverWidth + coverSpine) + ", coverWidth: " + coverWidth + ", coverHeight: " + coverHeight);

                // The canvas is back + spine + front. Example: two 2480 px covers and a 118 px
                // spine give 5078 px. This is set before the computeTargetRect calls further down.
                CoverControlBuilder.updatedCoverInformation(0f, 0f, 0f, 0f, coverSpine,
                        (int) (2 * coverWidth + coverSpine), (int) coverHeight, (int) coverWidth, (int) coverHeight);
                // Set in engine as well.
                CoverLayoutEngine.setLayoutSetting(new CoverLayoutEngine.LayoutSetting(0f, 0f, 0f, 0f, (int) (2 * coverWidth + coverSpine), (int) coverHeight, coverWidth));

                CoverLayoutEngine.Element[] elements = new CoverLayoutEngine.Element[0];
                CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout(elements);

                coverLayout.setName(downloadedTemplateItem.getId());
                coverLayout.setGpsId(downloadedTemplateItem.getGpsId());
                coverLayout.setOrder(downloadedTemplateItem.getOrder());
                coverLayout.setCoverPhotoRatio("grb2,5,5|-2|-2|2|1");

                Log.i(TAG, "addDownloadedCoverLayoutElements: > templateResponse: " + templateResponse);

                // Kept in millimetres and unrounded. Only ratios of these values are used below,
                // so the unit cancels out.
                float productWidth = product.getSpecifications().getDimensions().getCover().getWidth().floatValue();
                float productHeight = product.getSpecifications().getDimensions().getCover().getHeight().floatValue();

                float productSpine = 0;

                try {
                    if (product.getSpecifications().getDimensions().getCover() != null && product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                        // Same last-spine rule as above, but in millimetres. On failure it stays
                        // 0, which narrows the wrap used for spine and rotated text.
                        productSpine = (float) product.getSpecifications().getDimensions().getCover().getSpines().get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1).getWidth();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "addDownloadedCoverLayoutElements: width: " + productWidth + ", height: " + productHeight + ", spineWidth: " + productSpine);

                List<Asset> coverAssets = null;
                if (templateResponse != null) {
                    try {
                        if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null) {
                            coverAssets = templateResponse.getCover().getAssets();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                if (coverAssets != null) {
                    for (Asset asset: coverAssets) {
                        try {
                            // Only the asset with id "photo1" becomes a photo slot. Its relative
                            // box is passed through unchanged. Each asset has its own catch, so
                            // one bad entry does not stop the rest.
                            if (asset.getId().equals("photo1")) {
                                Log.i(TAG, "addDownloadedCoverLayoutElements: > elementList photo1");

                                // IMAGE COVERS

                                RectF rectF = new RectF(asset.getTarget().getRelative().getLeft(), asset.getTarget().getRelative().getTop(), asset.getTarget().getRelative().getRight(), asset.getTarget().getRelative().getBottom());
                                Log.i(TAG, "addDownloadedCoverLayoutElements: SERVER: " + asset.getTarget().getRelative().getLeft() + ", " + asset.getTarget().getRelative().getTop() + ", " + asset.getTarget().getRelative().getRight() + ", " + asset.getTarget().getRelative().getBottom());
                                Log.i(TAG, "addDownloadedCoverLayoutElements: RECT: " + rectF.left + ", " + rectF.top + ", " + rectF.right + ", " + rectF.bottom);
                                coverLayout.elementList.add(new CoverLayoutEngine.Image(rectF, CoverLayoutEngine.Element.Type.WRAPPED));
                                Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList photo1");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // GRAPHICS COVERS

                    for (Asset coverAsset: coverAssets) {
                        try {
                            if (coverAsset.getId().equals("coverElement1")) {
                                Log.i(TAG, "addDownloadedCoverLayoutElements: > elementList coverElement1");

                                File iconPath = downloadedTemplateItem.getFolder();
                                File iconImageFile = new File(iconPath, "frame.png");
                                // The frame is used only when frame.png exists in the template
                                // folder. Otherwise this asset adds nothing.
                                if (iconImageFile.exists()) {

                                    RectF rectF2 = new RectF(coverAsset.getTarget().getRelative().getLeft(), coverAsset.getTarget().getRelative().getTop(), coverAsset.getTarget().getRelative().getRight(), coverAsset.getTarget().getRelative().getBottom());
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: >> elementList rectF: " + rectF2.left + ", " + rectF2.top + ", " + rectF2.right + ", " + rectF2.bottom);
                                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(rectF2, new CoverLayoutEngine.BitmapAsset(iconImageFile.getAbsolutePath()), CoverLayoutEngine.Element.Type.WRAPPED));
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList coverElement1");
                                } else {
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: onPostExecute: frame is null!");
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // TEXT COVERS

                    for (Asset coverAsset: coverAssets) {

                        // This loop has no per-asset try/catch. A null type, a missing template
                        // font or an unparsable colour ends the whole method through the outer
                        // catch, and the layout is not stored.
                        if (coverAsset.getType().equalsIgnoreCase("TEXT")) {

                            // This template-wide font colour is the default. A per-asset font
                            // colour below replaces it, and is reset for each asset.
                            int color = Color.parseColor(templateResponse.getCover().getFont().getColor());

                            if (coverAsset.getId().equals("spine1")) {

                                // Swap the target's width and height around its center for the rotated spine text.
                                float totalWidth = 2 * productWidth + productSpine;

                                // Spine text is drawn rotated 90°, so its box is rebuilt with
                                // width and height swapped about the same centre. Relative x is a
                                // fraction of the full wrap (back + spine + front) and relative y
                                // a fraction of the cover height, so both are turned into
                                // millimetres first. Example: wrap 410 mm, height 280 mm, target
                                // left 0.49, right 0.51, top 0.1, bottom 0.9 gives width 224,
                                // height 8.2 and centre (205, 140). The result is roughly left
                                // 0.227, top 0.485, right 0.773, bottom 0.515.
                                float targetWidth = (coverAsset.getTarget().getRelative().getBottom()  - coverAsset.getTarget().getRelative().getTop()) * productHeight;
                                float targetHeight = (coverAsset.getTarget().getRelative().getRight()  - coverAsset.getTarget().getRelative().getLeft()) * totalWidth;

                                float centerX = (coverAsset.getTarget().getRelative().getLeft() + coverAsset.getTarget().getRelative().getRight()) * totalWidth / 2f;
                                float centerY = (coverAsset.getTarget().getRelative().getTop() + coverAsset.getTarget().getRelative().getBottom()) * productHeight / 2f;

                                RectF rectF1 = new RectF(
                                        (centerX - targetWidth / 2f)/totalWidth,
                                        (centerY - targetHeight / 2f)/productHeight,
                                        (centerX + targetWidth / 2f)/totalWidth,
                                        (centerY + targetHeight / 2f)/productHeight
                                );

                                Log.i(TAG, "addDownloadedCoverLayoutElements: " + "coverAsset.getId(): " + coverAsset.getId() + ", " + "orientation: " + coverAsset.getSource().getOrientation() + ", " + "totalWidth: " + totalWidth + ", " + "height: " + productHeight + ", " + "targetWidth: " + targetWidth + ", " + "targetHeight: " + targetHeight + ", " + "centerX: " + centerX + ", " + "centerY: " + centerY + ", " + "rectF: " + rectF1);

                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(rectF1);
                                text.setId(coverAsset.getId());
                                text.setzIndex(coverAsset.getzIndex());

                                try {
                                    if (coverAsset.getSource().getFont() != null && coverAsset.getSource().getFont().getColor() != null) {
                                        color = Color.parseColor(coverAsset.getSource().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Spine text differs from the other texts: font size 1.0 instead
                                // of 0.6, and LEFT as the default alignment instead of CENTER.
                                text.setTextType(CoverLayoutEngine.Text.Type.SPINE);
                                text.setColor(color);
                                text.setFontSize(1.0f);
                                text.setRotation(90f);
                                text.setAlignment(CoverLayoutEngine.Text.Alignment.LEFT);

                                try {
                                    if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("center")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.CENTER);
                                    } else if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("right")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.RIGHT);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                coverLayout.elementList.add(text);

                                // Passes the right edge of the spine text's relative target to the
                                // builder.
                                CoverControlBuilder.setFrontStartTarget(coverAsset.getTarget().getRelative().getRight());
                            } else {

                                RectF rectF1 = new RectF(coverAsset.getTarget().getRelative().getLeft(), coverAsset.getTarget().getRelative().getTop(), coverAsset.getTarget().getRelative().getRight(), coverAsset.getTarget().getRelative().getBottom());

                                // Rotated text (orientation 6 or 8): swap the target's width and height around its center.
                                try {
                                    if (coverAsset.getSource().getOrientation() == 6 || coverAsset.getSource().getOrientation() == 8) {
                                        float totalWidth = 2 * productWidth + productSpine;

                                        float targetWidth = (coverAsset.getTarget().getRelative().getBottom()  - coverAsset.getTarget().getRelative().getTop()) * productHeight;
                                        float targetHeight = (coverAsset.getTarget().getRelative().getRight()  - coverAsset.getTarget().getRelative().getLeft()) * totalWidth;

                                        float centerX = (coverAsset.getTarget().getRelative().getLeft() + coverAsset.getTarget().getRelative().getRight()) * totalWidth / 2f;
                                        float centerY = (coverAsset.getTarget().getRelative().getTop() + coverAsset.getTarget().getRelative().getBottom()) * productHeight / 2f;

                                        rectF1 = new RectF(
                                                (centerX - targetWidth / 2f)/totalWidth,
                                                (centerY - targetHeight / 2f)/productHeight,
                                                (centerX + targetWidth / 2f)/totalWidth,
                                                (centerY + targetHeight / 2f)/productHeight
                                        );

                                        Log.i(TAG, "addDownloadedCoverLayoutElements: " + "coverAsset.getId(): " + coverAsset.getId() + ", " + "orientation: " + coverAsset.getSource().getOrientation() + ", " + "totalWidth: " + totalWidth + ", " + "height: " + productHeight + ", " + "targetWidth: " + targetWidth + ", " + "targetHeight: " + targetHeight + ", " + "centerX: " + centerX + ", " + "centerY: " + centerY + ", " + "rectF: " + rectF1);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(rectF1);
                                text.setId(coverAsset.getId());
                                text.setzIndex(coverAsset.getzIndex());
                                text.setAlignment(CoverLayoutEngine.Text.Alignment.CENTER);

                                try {
                                    if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("left")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.LEFT);
                                    } else if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("right")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.RIGHT);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (coverAsset.getSource().getFont() != null && coverAsset.getSource().getFont().getColor() != null) {
                                        color = Color.parseColor(coverAsset.getSource().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Ids other than title1 and subtitle1 keep the Text default type.
                                if (coverAsset.getId().equals("title1")) {
                                    text.setTextType(CoverLayoutEngine.Text.Type.TITLE);
                                } else if (coverAsset.getId().equals("subtitle1")) {
                                    text.setTextType(CoverLayoutEngine.Text.Type.SUBTITLE);
                                }
                                text.setColor(color);
                                text.setFontSize(0.6f);

                                try {
                                    if (coverAsset.getSource().getOrientation() == 6) {
                                        text.setRotation(90f);
                                    } else if (coverAsset.getSource().getOrientation() == 8) {
                                        text.setRotation(270f);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                coverLayout.elementList.add(text);
                            }
                        }
                    }
                }

                RectF frontRectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);
                // A cover aspect ratio below 1 selects the portrait shadow images. The front box
                // gets the right-side shadow and the back box the left-side one.
                if (ProductUtils.getCoverAspectRatioForSelectedProduct(context) < 1f) {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(frontRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_right_portrait.png"), CoverLayoutEngine.Element.Type.SPINE));
                } else {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(frontRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_right.png"), CoverLayoutEngine.Element.Type.SPINE));
                }
                RectF backRectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.BACK);
                if (ProductUtils.getCoverAspectRatioForSelectedProduct(context) < 1f) {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(backRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_left_portrait.png"), CoverLayoutEngine.Element.Type.SPINE));
                } else {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(backRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_left.png"), CoverLayoutEngine.Element.Type.SPINE));
                }

                // Get folder and note icon.png is static.
                File iconPath = downloadedTemplateItem.getFolder();
                File iconImageFile = new File(iconPath, "icon.png");
                // The icon is added only when icon.png exists in the template folder.
                if (iconImageFile.exists()) {
                    Log.i(TAG, "addDownloadedCoverLayoutElements: iconPath: " + iconImageFile.getAbsolutePath());
                    RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);
                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList ICON");
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(rectF, new CoverLayoutEngine.IconAsset(iconImageFile.getAbsolutePath(), 0), CoverLayoutEngine.Element.Type.ICON));
                }

                // Page background colour, white when the template has none.
                try {

                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList PAGE COLOR");

                    int pageBackgroundColor;
                    if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                        // Expects "#RRGGBB": the first character is dropped and opaque alpha is
                        // prepended. Long is needed because the value exceeds the int range.
                        // Example: "#336699" becomes 0xFF336699, and intValue gives -13408615.
                        // With "#AARRGGBB", intValue keeps only the low 32 bits, so the given
                        // alpha wins. A parse failure is caught below, so no page colour is added
                        // but the layout is still stored.
                        pageBackgroundColor = Long.valueOf("FF" + templateResponse.getPages().getBackgroundColor().substring(1), 16).intValue();

                        RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.WRAPPED);
                        coverLayout.elementList.add(new CoverLayoutEngine.Color(rectF, pageBackgroundColor, CoverLayoutEngine.Color.Type.PAGE));

                        Log.i(TAG, "addDownloadedCoverLayoutElements: pageBackgroundColor:  " + templateResponse.getPages().getBackgroundColor() + ", pageBackgroundColor: " + pageBackgroundColor);
                    } else {
                        // Opaque white, which is -1 as an int.
                        pageBackgroundColor = Long.valueOf("FFFFFFFF", 16).intValue();

                        RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.WRAPPED);
                        coverLayout.elementList.add(new CoverLayoutEngine.Color(rectF, pageBackgroundColor, CoverLayoutEngine.Color.Type.PAGE));

                        Log.i(TAG, "addDownloadedCoverLayoutElements: pageBackgroundColor: WHITE pageBackgroundColor: " + pageBackgroundColor);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Reached only if nothing above escaped to the outer catch. In that case the
                // layout is not stored.
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
