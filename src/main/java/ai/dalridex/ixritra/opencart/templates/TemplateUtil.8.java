package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.calendar.Utils;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.items.ImageItem;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that turn the cached template for the book's cover template into per-spread page
 * graphics: drawable image items for the editor view, and Element lists for the page model.
 */
public class TemplateUtil {
    public static final String TAG;

    /**
     * Fills the builder for one spread. The background is first reset to no drawable plus white,
     * so nothing from an earlier setting survives, and template images are then laid over it. Any
     * throwable is swallowed, so a failure can leave the builder partly set.
     */
    public static void setImageAssetList(final Context context, final PageViewBuilder builder, final int spreadIndex) {
        try {
            List<ImageItem> backgroundImageItemList = getImageList(context, spreadIndex, false);
            List<ImageItem> foregroundImageItemList = getImageList(context, spreadIndex, true);
            builder.setBackground(null);
            builder.setBackgroundColor(Color.WHITE);
            if (backgroundImageItemList.size() > 0) {
                builder.setBackgroundImageItemList(backgroundImageItemList);
            }
            if (foregroundImageItemList.size() > 0) {
                builder.setForegroundImageItemList(foregroundImageItemList);
            }
            // No template graphics for this spread: fall back to the cover layout's page colour
            if (backgroundImageItemList.size() <= 0 && foregroundImageItemList.size() <= 0
                    && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                if (coverLayout != null) {
                    int backgroundColor = coverLayout.getPageColor();
                    builder.setBackground(new ColorDrawable(backgroundColor));
                    builder.setBackgroundColor(backgroundColor);
                    Log.i(TAG, "setImageAssetList: not exist graphic, coverLayout.getName(): "+coverLayout.getName()+", coverLayout.getPageColor(): "+coverLayout.getPageColor());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Returns the template's IMAGE assets that belong to this spread, split by zIndex. Foreground
     * takes zIndex > 0 and background takes zIndex <= 0, so each asset lands in exactly one of the
     * two calls. The list is empty when the template is not cached. The photo book must already be
     * set on the engine.
     */
    public static List<ImageItem> getImageList(final Context context, final int spreadIndex, final boolean isForeground) {
        List<ImageItem> imageItemList = new ArrayList<ImageItem>();
        GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
        if (templateResponse != null) {
            List<Asset> assetList = new ArrayList<>();
            if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                // Sorting goes through the helper, so the returned list keeps the zIndex order it
                // produces.
                assetList = Utils.sortAssetsByzIndex(context, templateResponse.getPages().getAssets());
            }
            if (assetList != null) {
                for (Asset asset : assetList) {
                    // The catch is per asset, so one malformed asset (for example one with a
                    // missing target) is dropped without losing the rest.
                    try {
                        boolean isNeedShowAsset = false;
                        Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", spreadIndex: "+spreadIndex);
                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                            for (int strategy : asset.getStrategy()) {
                                Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", spreadIndex: "+spreadIndex+", strategy: "+strategy);
                            }
                        }
                        int offsetCycle = 0;
                        if (asset.getCycle() != null) {
                            offsetCycle = asset.getCycle();
                        }
                        // An asset is shown if the spread is listed in its strategy. A cyclable
                        // asset with cycle > 0 is also shown when spreadIndex equals some strategy
                        // entry plus a positive multiple of the cycle.
                        if (asset.getStrategy() != null && asset.getStrategy().contains(spreadIndex)) {
                            Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", strategy contains spreadIndex: "+spreadIndex);
                            isNeedShowAsset = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                            // A cyclable asset repeats every getCycle() spreads after each strategy spread
                            for (int strategy : asset.getStrategy()) {
                                int strategyCycle = strategy;
                                offsetCycle = asset.getCycle();
                                // Steps through strategy + cycle, strategy + 2*cycle, and so on
                                // until it passes spreadIndex. With strategy 2 and cycle 3,
                                // spreads 5, 8 and 11 match; spread 6 stops at 8 without a match.
                                // The cycle > 0 check above keeps this loop finite. The break only
                                // leaves the while, so the remaining strategies are still walked,
                                // but they cannot clear the flag.
                                while (spreadIndex >= (strategyCycle + offsetCycle)) {
                                    try {
                                        if (spreadIndex == (strategyCycle + offsetCycle)) {
                                            Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", cycle contains spreadIndex: "+spreadIndex+", cycle: "+offsetCycle);
                                            isNeedShowAsset = true;
                                            break;
                                        } else {
                                            offsetCycle += asset.getCycle();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }
                        if (isNeedShowAsset && asset.getType() != null && asset.getType().equals("IMAGE")) {
                            Log.i(TAG, "getImageList: >> TYPE_IMAGE spreadIndex: "+spreadIndex+", asset.getId(): "+asset.getId()+" ------------------------ ");
                            File file = null;
                            // Only the file name of the first resized path, or else of the
                            // original, is kept. The image is looked up under the local template
                            // folder for this template id, so it must already be stored there.
                            if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                File tempFile = new File(asset.getSource().getResized().get(0));
                                String filename = tempFile.getName();
                                file = new File(getTemplateFolder(context, templateResponse.getId()), filename);
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                File tempFile = new File(asset.getSource().getOriginal());
                                String filename = tempFile.getName();
                                file = new File(getTemplateFolder(context, templateResponse.getId()), filename);
                            }
                            // A missing local file skips the asset with only a log line, which
                            // keeps it out of both lists.
                            if (file != null && file.exists()) {
                                Log.i(TAG, "getImageList: file.getAbsolutePath(): "+file.getAbsolutePath());
                                // && binds tighter than ||, so this reads as (foreground and
                                // zIndex > 0) or (background and zIndex <= 0).
                                if (isForeground && asset.getzIndex() > 0 || !isForeground && asset.getzIndex() <= 0) {
                                    ImageItem imageItem = new ImageItem();
                                    imageItem.setDrawable(new BitmapDrawable(context.getResources(),file.getAbsolutePath()));
                                    RectF rectF = new RectF();
                                    // The template's relative target coordinates are used as they
                                    // are.
                                    rectF.set(asset.getTarget().getRelative().getLeft().floatValue(),asset.getTarget().getRelative().getTop().floatValue(),asset.getTarget().getRelative().getRight().floatValue(),asset.getTarget().getRelative().getBottom().floatValue());
                                    imageItem.setSourceBounds(rectF);
                                    imageItemList.add(imageItem);
                                }
                            } else {
                                Log.i(TAG, "getImageList: >> TYPE_IMAGE spreadIndex: "+spreadIndex+", asset.getId: "+asset.getId()+", file is null!");
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } else {
            Log.i(TAG, "getImageList: templateResponse is null!");
        }

        Log.i(TAG, "getImageList: spreadIndex: "+spreadIndex+", isForeground: "+isForeground+", imageItemList: "+imageItemList.size());

        return imageItemList;
    }


    /**
     * Builds, for every spread of the book, the list of template background Elements shown on it,
     * keyed by spread index from 1. It uses the same strategy and cycle rule as getImageList, but
     * it neither checks for local files nor splits by zIndex. The map is empty when the template
     * is not cached or has no assets, and any failure is swallowed.
     */
    public static Map<Integer, List<Element>> getMapPageBgElementList(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Map<Integer, List<Element>> mapPageBgElementList = new HashMap<>();
        try {
            int totalSpreadNumber = 0;
            int totalPageNumber = ixriTra.getNumberOfPages();
            // The spread count is pages/2 + 1 with integer division. 20 pages give i = 0, 2, ...,
            // 20, so 11 spreads; 21 pages also give 11, and 0 pages give 1. Only a negative page
            // count yields 0.
            for (int i = 0; i <= totalPageNumber; i = i + 2) totalSpreadNumber++;
            if (totalSpreadNumber > 0) {
                Log.i(TAG, "getMapPageBgElementList: + totalSpreadNumber: " + totalSpreadNumber);
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (templateResponse != null) {
                    if (templateResponse.getPages() != null) {
                        if (templateResponse.getPages().getAssets() != null) {
                            if (templateResponse.getPages().getAssets().size() > 0) {
                                List<Asset> assetList = new ArrayList<>();
                                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                                    assetList = Utils.sortAssetsByzIndex(context, templateResponse.getPages().getAssets());
                                }
                                // Spreads run from 1 to totalSpreadNumber inclusive, and each one
                                // gets an entry.
                                for (int spreadIndex=1; spreadIndex<=totalSpreadNumber; spreadIndex++) {
                                    try {
                                        List<Element> pageBgElementList = new ArrayList<>();
                                        for (Asset asset : assetList) {
                                            try {
                                                boolean isNeedShowAsset = false;
                                                Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", spreadIndex: " + spreadIndex);
                                                if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                                    for (int strategy : asset.getStrategy()) {
                                                        Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", spreadIndex: " + spreadIndex + ", strategy: " + strategy);
                                                    }
                                                }
                                                int offsetCycle = 0;
                                                if (asset.getCycle() != null) {
                                                    offsetCycle = asset.getCycle();
                                                }
                                                if (asset.getStrategy() != null && asset.getStrategy().contains(spreadIndex)) {
                                                    Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", strategy contains spreadIndex: " + spreadIndex);
                                                    isNeedShowAsset = true;
                                                } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                                    for (int strategy : asset.getStrategy()) {
                                                        int strategyCycle = strategy;
                                                        offsetCycle = asset.getCycle();
                                                        while (spreadIndex >= (strategyCycle + offsetCycle)) {
                                                            try {
                                                                if (spreadIndex == (strategyCycle + offsetCycle)) {
                                                                    Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", cycle contains spreadIndex: " + spreadIndex + ", cycle: " + offsetCycle);
                                                                    isNeedShowAsset = true;
                                                                    break;
                                                                } else {
                                                                    offsetCycle += asset.getCycle();
                                                                }
                                                            } catch (Throwable t) {
                                                                t.printStackTrace();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (isNeedShowAsset && asset.getType() != null && asset.getType().equals("IMAGE")) {
                                                    Element pageBgElement = new Element();
                                                    // A null source, crop or target throws here, and the
                                                    // catch below then drops only this asset.
                                                    Source.AssetSource assetSource = new Source.AssetSource(asset.getSource().getAssetName());
                                                    assetSource.setCrop(new Rect(
                                                            asset.getSource().getCrop().getLeft().intValue(),
                                                            asset.getSource().getCrop().getTop().intValue(),
                                                            asset.getSource().getCrop().getRight().intValue(),
                                                            asset.getSource().getCrop().getBottom().intValue()
                                                    ));
                                                    assetSource.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                                    assetSource.setFlipVertical(asset.getSource().getFlipVertical());
                                                    assetSource.setFolderKey(asset.getSource().getFolderKey());
                                                    assetSource.setOrientation(asset.getSource().getOrientation());
                                                    // Background elements point to the named asset and
                                                    // folder key as an AWS_S3 source, not to the local
                                                    // template file used by getImageList.
                                                    assetSource.setType(Source.Type.AWS_S3);
                                                    pageBgElement.setSource(assetSource);
                                                    pageBgElement.setTarget(new Rect(
                                                            asset.getTarget().getRelative().getLeft().floatValue(),
                                                            asset.getTarget().getRelative().getTop().floatValue(),
                                                            asset.getTarget().getRelative().getRight().floatValue(),
                                                            asset.getTarget().getRelative().getBottom().floatValue()
                                                    ));
                                                    pageBgElement.setType(Element.Type.IMAGE);
                                                    pageBgElement.setzIndex(asset.getzIndex());
                                                    pageBgElementList.add(pageBgElement);
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                        Log.i(TAG, "getMapPageBgElementList: spreadIndex: "+spreadIndex+", pageBgElementList.size(): "+pageBgElementList.size());
                                        // The entry is written even when no asset matched, so
                                        // every spread in range has a key.
                                        mapPageBgElementList.put(spreadIndex, pageBgElementList);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return mapPageBgElementList;
    }

}
