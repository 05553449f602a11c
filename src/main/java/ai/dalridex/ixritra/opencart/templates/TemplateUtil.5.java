package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers that connect the selected product and its downloaded cover templates to the
 * ixritra engines. All state lives in static fields shared by every caller.
 */
public class TemplateUtil {

    public static final String TAG;

    private static LruCache<String, Bitmap> memoryCache;
    private static int numOfInvalidCover = 0;

    /**
     * Returns 0 when templateId is null, the template is not cached, there is no cover or
     * background color, or parsing fails. A string such as "#FF0000" parses to 0xFFFF0000.
     */
    public static int getCoverBackgroundColor(Context context, String templateId) {
        Log.i(TAG, "getCoverBackgroundColor: templateId: " + templateId);
        int coverBackgroundColor = 0;
        try {
            if (templateId != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, templateId);
                if (templateResponse != null && templateResponse.getCover() != null) {
                    String strColor = null;
                    strColor = templateResponse.getCover().getBackgroundColor();
                    Log.i(TAG, "getCoverBackgroundColor: strColor: " + strColor + ", templateId: " + templateId);
                    if (strColor != null) {
                        coverBackgroundColor = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                    }
                }
            }
        } catch (Throwable ex) {
            // Color.parseColor throws IllegalArgumentException for an unknown format, which lands
            // here and leaves the result at 0.
            ex.printStackTrace();
        }
        Log.i(TAG, "getCoverBackgroundColor: coverBackgroundColor: " + coverBackgroundColor + ", templateId: " + templateId);
        return coverBackgroundColor;
    }

    /**
     * An entry already stored under the key is kept, not replaced. Errors are swallowed.
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        try {
            if (getBitmapFromMemCache(key) == null) {
                Log.i(TAG, "addBitmapToMemoryCache: PUT key: " + key);
                memoryCache.put(key, bitmap);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static Bitmap getBitmapFromMemCache(String key) {
        Log.i(TAG, "getBitmapFromMemCache: GET key: " + key);
        return memoryCache.get(key);
    }

    /**
     * Pushes the selected product's page, photo, size and cover settings into the engines. Context
     * must be an Activity whose Application is a StoryApplication. Any failure, including that
     * cast, is caught and skips every later step.
     */
    public static void updateIxritraInformation(Context context) {
        try {
            Product product = ((StoryApplication) ((Activity) context).getApplication()).getSelectedProduct();

            int minPages = product.getSpecifications().getMin().getPages();
            int minPhotos = product.getSpecifications().getMin().getPhotos();
            int maxPages = product.getSpecifications().getMax().getPages();
            int maxPhotos = product.getSpecifications().getMax().getPhotos();
            Log.i(TAG, "updateIxritraInformation: minPages: " + minPages +
                    ", minPhotos: " + minPhotos +
                    ", maxPages: " + maxPages +
                    ", maxPhotos: " + maxPhotos
            );
            // Page limits are pushed only when both bounds are positive. A zero or negative bound
            // leaves the engine's earlier limits in place.
            if (minPages > 0 && maxPages > 0) {
                IxriTraEngine.updatePageLimit(minPages, maxPages);
            }
            // The same rule applies to photo counts: both must be positive, or the picker keeps
            // its previous min and max.
            if (minPhotos > 0 && maxPhotos > 0) {
                MediaPicker.setMinSelectPhotos(minPhotos);
                MediaPicker.setMaxSelectPhotos(maxPhotos);
            }
            if (ProductUtils.isLayflatBookForSelectedProduct(context)) {
                IxriTraEngine.setLayoutEngineVersion(13L);
            } else {
                IxriTraEngine.setLayoutEngineVersion(13L);
            }
            IxriTraEngine.setStartWithSinglePage(ProductUtils.isStartWithSinglePageForSelectedProduct(context));
            IxriTraEngine.setLayFlatBook(ProductUtils.isLayflatBookForSelectedProduct(context));
            // This has its own try, so missing dimensions or dpi do not stop the template loading
            // and cover type switch below.
            try {
                // Both cover sides are divided by 10 before being passed as CM, so 210 becomes
                // 21.0. The minimum dpi comes from the same product specification.
                DpiUtils.addBookSize(product.getSpecifications().getDimensions().getCover().getWidth().floatValue() / 10,
                        product.getSpecifications().getDimensions().getCover().getHeight().floatValue() / 10,
                        product.getSpecifications().getMin().getDpi().floatValue(),
                        DpiUtils.BookSize.Type.CM);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            loadCoverTemplates(context, product);
            // The cover type is switched to DOWNLOAD only after loadCoverTemplates returns. If
            // loading throws, the outer catch leaves the type unchanged.
            CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the asset's target in cover-relative units, where 1 is the full width. The first
     * asset whose id equals the given id, case-sensitive, wins. It returns null for null inputs,
     * an uncached template, an unknown id or any error.
     */
    public static com.dranoto.v3.gps.model.Rect getTargetRectById(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String id, boolean isRTL) {
        try {
            if (ixriTra != null && id != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (!isDownloadedTemplate(context, ixriTra.getCoverTemplate())) {
                    templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                }
                if (templateResponse != null) {
                    List<Asset> assetList = templateResponse.getCover().getAssets();
                    for (int i = 0; i < assetList.size(); i++) {
                        Asset any = assetList.get(i);
                        if (any.getId().equals(id)) {
                            Rect targetRect = new Rect(any.getTarget().getRelative().getLeft().floatValue(),
                                    any.getTarget().getRelative().getTop().floatValue(),
                                    any.getTarget().getRelative().getRight().floatValue(),
                                    any.getTarget().getRelative().getBottom().floatValue());
                            Log.i(TAG, "getTargetRectById: id: " + id + ", targetRect: " + targetRect.getLeft() + ", " + targetRect.getTop() + ", " + targetRect.getRight() + ", " + targetRect.getBottom());
                            if (isRTL) {
                                // Mirror the rectangle horizontally for right-to-left layouts
                                try {
                                    // Mirroring maps left to 1 - right and right to 1 - left, and
                                    // keeps top and bottom. For example, left 0.1 and right 0.4
                                    // become left 0.6 and right 0.9. If this throws, the
                                    // unmirrored rectangle is returned.
                                    targetRect.setLeft(1f - any.getTarget().getRelative().getRight());
                                    targetRect.setRight(1f - any.getTarget().getRelative().getLeft());
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return targetRect;
                        }
                    }
                } else {
                    Log.i(TAG, "getTargetRectById: templateResponse is null!");
                }
            } else {
                Log.i(TAG, "getTargetRectById: ixriTra or id is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Scales the asset's relative target to the given cover size in pixels. It returns null in the
     * same cases as getTargetRectById.
     */
    public static Size getCoverAssetSizeById(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String id, int coverWidth, int coverHeight) {
        try {
            if (ixriTra != null && id != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (!isDownloadedTemplate(context, ixriTra.getCoverTemplate())) {
                    templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                }
                if (templateResponse != null) {
                    List<Asset> assetList = templateResponse.getCover().getAssets();
                    for (int i = 0; i < assetList.size(); i++) {
                        Asset any = assetList.get(i);
                        if (any.getId().equals(id)) {
                            // The cast truncates toward zero. A relative width of 0.4 on a 1000 px
                            // cover gives 400, but float rounding such as 399.99 yields 399.
                            int outWidth = (int) ((any.getTarget().getRelative().getRight() - any.getTarget().getRelative().getLeft()) * coverWidth);
                            int outHeight = (int) ((any.getTarget().getRelative().getBottom() - any.getTarget().getRelative().getTop()) * coverHeight);
                            Size targetSize = new Size(outWidth, outHeight);
                            Log.i(TAG, "getCoverAssetSizeById: id: " + id + ", cover size: " + coverWidth + "x" + coverHeight + ", size: " + targetSize.getWidth() + "x" + targetSize.getHeight());
                            return targetSize;
                        }
                    }
                } else {
                    Log.i(TAG, "getCoverAssetSizeById: templateResponse is null!");
                }
            } else {
                Log.i(TAG, "getCoverAssetSizeById: ixriTra or id is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Returns false as soon as the layout has a Text element. It returns true when there is none,
     * when no layout exists for the id, or when the lookup throws.
     */
    public static boolean isNotTextPrintableCover(Context context, String templateId) {
        try {
            Log.i(TAG, "isNotTextPrintableCover: templateId: " + templateId);
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, templateId);
            if (coverLayout != null) {
                for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                    if (element instanceof CoverLayoutEngine.Text) {
                        CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;
                        Log.i(TAG, "isNotTextPrintableCover: text: " + text);
                        return false;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isNotTextPrintableCover: return true");
        return true;
    }

    /**
     * Preconditions: context must be an AppCompatActivity whose Application is a StoryApplication,
     * and templateId must be a key of the DOWNLOAD cover list. Neither is guarded, so a failed
     * cast or a missing key throws out of this method to the caller.
     */
    public static void startDownloadTemplate(Context context, String templateId) {
        Log.i(TAG, "startDownloadTemplate: templateId: " + templateId);
        int productId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();
        GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
        getTemplateRequest.setKey("YOUR_API_KEY");
        getTemplateRequest.setId(productId);
        getTemplateRequest.setTemplateId(templateId);
        getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
        getTemplateRequest.setEnv("prod");
        Log.i(TAG, "startDownloadTemplate: addCover: productId: " + productId + ", templateId: " + templateId);

        try {
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateId, 10);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A templateId that is not in the DOWNLOAD list gives null here, and the isNeedToDownload
        // call just below then throws.
        CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);

        if (coverLayout.isNeedToDownload()) {
            OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest)
                    .enqueue(new Callback<GetTemplateResponse>() {
                        @Override
                        public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                            try {
                                // A non-success status or an empty body is only logged. No adapter
                                // callback fires, so a listener waiting on this template gets
                                // neither a finish nor an error.
                                if (response.isSuccessful()) {
                                    GetTemplateResponse responseItem = response.body();
                                    if (responseItem != null) {
                                        // The response is cached under the id carried in the body,
                                        // not under the requested templateId.
                                        TemplateManager.getTemplateMap().put(responseItem.getId(), responseItem);
                                        if (coverLayout != null) {
                                            // The flag is read again when the response arrives, so
                                            // a layout that no longer needs downloading by then is
                                            // reported as finished instead of starting a second
                                            // download.
                                            if (coverLayout.isNeedToDownload()) {
                                                // Connectivity is checked only after the template
                                                // metadata has arrived. With no connection, the
                                                // adapter gets NO_INTERNET as its ordinal, not the
                                                // enum value.
                                                if (isNetworkConnected(context)) {
                                                    new TemplateUtil.DownloadTemplateTask(context, coverLayout.getName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                } else {
                                                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(coverLayout.getName(),
                                                                IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal());
                                                    } else {
                                                        Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                                    }
                                                }
                                            } else {
                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());

                                                } else {
                                                    Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "startDownloadTemplate: coverLayout is null!");
                                        }
                                    }
                                } else {

                                    Log.i(TAG, "startDownloadTemplate: addCover: onResponse: is not successful!");
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                            // Transport failures are only logged, and the download adapter is not
                            // notified.
                            Log.i(TAG, "startDownloadTemplate: addCover: onFailure: " + t.getMessage());
                        }
                    });
        } else {
            Log.i(TAG, "startDownloadTemplate: don't need to call get template API");
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());
            }
        }
    }

    /**
     * The count grows by one for each cover that either validateIxritraCover overload replaces.
     * It changes nowhere else except through the setter.
     */
    public static int getNumOfInvalidCover() {
        return numOfInvalidCover;
    }

    public static void setNumOfInvalidCover(int numOfInvalidCover) {
        TemplateUtil.numOfInvalidCover = numOfInvalidCover;
    }


    /**
     * Makes sure the project's ixritra uses a cover from the DOWNLOAD list for its product. If
     * it does not, the ixritra is switched to the first listed cover, the cover is saved, and
     * the invalid-cover count grows by one. It returns quietly for a null project, product or
     * ixritra, for non-ixritra products, and for an empty list.
     */
    public static void validateIxritraCover(Context context, PrintProject printProject) {
        try {
            Log.i(TAG, "validateIxritraCover: 1 ");
            if (printProject == null || printProject.getProduct() == null) {
                return;
            }
            Log.i(TAG, "validateIxritraCover: printProject: " + printProject);
            if (ProductUtils.isIxriTra(printProject.getProduct())) {
                Log.i(TAG, "validateIxritraCover: printProject.getProduct(): " + printProject.getProduct() + ", printProject.getIxritraId(): " + printProject.getIxritraId());
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());
                if (ixriTra == null) {
                    return;
                }

                ((StoryApplication) ((AppCompatActivity) context).getApplication()).setSelectedProduct(printProject.getProduct());
                // The selected product is switched to the project's product first, so the DOWNLOAD
                // list loaded here matches this project. The selection stays changed after this
                // method returns.
                loadCoverTemplates(context, printProject.getProduct());
                Map coverLayoutMap = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
                if (coverLayoutMap == null || coverLayoutMap.size() == 0) {
                    return;
                }
                Log.i(TAG, "validateIxritraCover: coverList.size(): " + coverLayoutMap.size() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                boolean validCoverExist = false;
                // Matching is case-insensitive on the GPS id. Entries that are null or have a null
                // GPS id never match.
                for (int i = 0; i < coverLayoutMap.size(); i++) {
                    CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[i];
                    try {
                        Log.i(TAG, "validateIxritraCover: coverLayout.getGpsId(): " + coverLayout.getGpsId() + ", ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (coverLayout != null && coverLayout.getGpsId() != null && coverLayout.getGpsId().equalsIgnoreCase(ixriTra.getCoverTemplate())) {
                        validCoverExist = true;
                        Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is exists!, ixriTra.getProductId(): " + ixriTra.getProductId());
                        break;
                    }
                }
                if (!validCoverExist) {
                    Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is not valid!, ixriTra.getProductId(): " + ixriTra.getProductId());
                    // The fallback takes whichever cover comes first in the map's value iteration
                    // order. Only a cover with a non-null GPS id is used, and if it has none,
                    // nothing changes.
                    if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                        // Fall back to the first available cover template
                        CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                        if (coverLayout != null && coverLayout.getGpsId() != null) {
                            Log.i(TAG, "validateIxritraCover: >>> update to " + coverLayout.getGpsId() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                            ixriTra.editor().updateCoverTemplate(context, coverLayout.getGpsId());
                            // The template id is written to the database before the cover is
                            // saved, so the save sees the replacement template.
                            saveCoverForBooks(context, ixriTra, printProject);
                            setNumOfInvalidCover(getNumOfInvalidCover() + 1);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the PrintProject overload, this does not reload templates or change the selected
     * product. It checks against whatever DOWNLOAD list is already loaded.
     */
    public static void validateIxritraCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            Log.i(TAG, "validateIxritraCover: + ");
            if (ixriTra == null) {
                return;
            }
            Map coverLayoutMap = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
            if (coverLayoutMap == null || coverLayoutMap.size() == 0) {
                return;
            }
            Log.i(TAG, "validateIxritraCover: coverList.size(): " + coverLayoutMap.size());
            boolean validCoverExist = false;
            for (int i = 0; i < coverLayoutMap.size(); i++) {
                CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[i];
                try {
                    Log.i(TAG, "validateIxritraCover: coverLayout.getGpsId(): " + coverLayout.getGpsId() + ", ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                if (coverLayout != null && coverLayout.getGpsId() != null && coverLayout.getGpsId().equalsIgnoreCase(ixriTra.getCoverTemplate())) {
                    validCoverExist = true;
                    Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is exists!");
                    break;
                }
            }
            if (!validCoverExist) {
                Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is not valid!");
                if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                    // Fall back to the first available cover template
                    CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                    if (coverLayout != null && coverLayout.getGpsId() != null) {
                        Log.i(TAG, "validateIxritraCover: >>> update to " + coverLayout.getGpsId());
                        ixriTra.editor().updateCoverTemplate(context, coverLayout.getGpsId());
                        setNumOfInvalidCover(getNumOfInvalidCover() + 1);
                        try {
                            // After a replacement, only projects in the SAVED state whose
                            // ixritra id equals this ixritra's id are re-saved. A failure on
                            // one project does not stop the rest.
                            for (PrintProject printProject : PrintProjectDatabaseHelper.getProjectsForState(context, PrintProject.State.SAVED)) {
                                try {
                                    if (printProject.getIxritraId() != null && printProject.getIxritraId().equals(ixriTra.getIxriTraId())) {
                                        Log.i(TAG, "validateIxritraCover: >> saveCoverForBooks, ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
                                        saveCoverForBooks(context, ixriTra, printProject);
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


}
