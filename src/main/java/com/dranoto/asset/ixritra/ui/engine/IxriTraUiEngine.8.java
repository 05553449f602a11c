package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalGpsClient;
import ai.ixritra.product.lib.internal.InternalIxriTraEngine;
import ai.ixritra.product.lib.internal.InternalIxriTraEngineKt;
import ai.ixritra.product.lib.internal.InternalTextRender;
import ai.ixritra.product.lib.internal.IxriTraEngine;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.utils.PermissionHandler;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.collection.CollectionEngine;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.text.TextRenderer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Facade used by the photo book UI. It keeps the current photo book, cover layout type, selected
 * cover index and permission handler, and passes the rest to the collection database, the v2/v3
 * engines and the internal GPS, text and photo book singletons.
 */
public class IxriTraUiEngine {
    private static final String TAG;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private CoverLayoutSetting.LayoutType layoutType;
    /**
     * Stays -1 until setSelectedCoverPhotoIndex is called.
     */
    private int selectedCoverPhotoIndex = -1;
    private PermissionHandler permissionHandler;
    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;

    public CollectionMediaDescriptorDatabase.Collection onManualCollectionForPrints(Context context,
                                                                                    String[] mediaIds,
                                                                                    CollectionMediaDescriptorDatabase.Type eventType) {
        Log.i(TAG, "onManualCollectionForPrints: eventType: " + eventType);
        CollectionMediaDescriptorDatabase.Collection collection = CollectionEngine.createCollection(
                context, Arrays.asList(mediaIds), -1L, -1L, eventType.name(), null);
        // The type is set on the created object before insertOrUpdate, so the stored collection
        // row carries it.
        collection.setType(eventType);
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        CollectionMediaDescriptorDatabase.Medias.insert(context, collection.getMediaList());

        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
        List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList =
                IxriTraUiEngine.getInstance().loadIxriTraParameters(context);

        // Needs a non-empty parameter list, or get(0) throws. Only the first parameter set is
        // switched off for incremental making, and it must be set before setCurrentCollectionV4 so
        // that call receives it.
        ixriTraParametersList.get(0).setIncrementalBookMaking(false);
        IxriTraUiEngine.getInstance().setCurrentCollectionV4(context, collectionWithIxriTra, ixriTraParametersList);

        return collection;
    }

    /**
     * Bumps lastModified on the first book, in request-time order, whose parameters match. The
     * break means at most one book is touched even when several match. With no current collection,
     * the explicitly set photo book's source collection is searched instead.
     */
    public void onSwitchMaximumPageCount(Context context, CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters) {
        Log.i(TAG, "onSwitchMaximumPageCount: ixriTraParameters: " + ixriTraParameters);
        if (getCollectionWithIxriTra() != null) {
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = getCollectionWithIxriTra().getLatestIxriTraListByRequestTime();
            for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                boolean isSameParameters = ixriTraParametersEqual(ixriTraParameters, ixriTra);
                if (isSameParameters) {
                    Log.i(TAG, "onSwitchMaximumPageCount: >>> updateLastModified");
                    ixriTra.editor().updateLastModified(context, System.currentTimeMillis());
                    break;
                }
            }
        } else if (ixriTra != null) {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                    CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
            if (collectionWithIxriTra != null) {
                List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getLatestIxriTraListByRequestTime();
                for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : ixriTraList) {
                    Log.i(TAG, "onSwitchMaximumPageCount: ixriTra.getIxriTraId(): " + ixriTraItem.getIxriTraId());
                    boolean isSameParameters = ixriTraParametersEqual(ixriTraParameters, ixriTraItem);
                    if (isSameParameters) {
                        Log.i(TAG, "onSwitchMaximumPageCount: > updateLastModified");
                        ixriTraItem.editor().updateLastModified(context, System.currentTimeMillis());
                        break;
                    }
                }
            } else {
                Log.i(TAG, "onSwitchMaximumPageCount: collectionWithIxriTra is null!");
            }
        } else {
            Log.i(TAG, "onSwitchMaximumPageCount: ixriTra is null!");
        }
    }

    /**
     * Books only match when the curation modes are equal. Modes other than FIXED, REVENUE and
     * HIGHLIGHT always give false. The mode comparison and the switch sit outside the try blocks,
     * so both arguments must be non-null. A Throwable inside a case is printed and gives false.
     */
    public static boolean ixriTraParametersEqual(CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters,
                                                   CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        boolean isSameParameters = false;
        if (ixriTra.getCurationMode() == ixriTraParameters.getCurationMode()) {
            switch (ixriTra.getCurationMode()) {
                case FIXED:
                    try {
                        // FIXED needs both maximum page limits present and equal by int value. The
                        // sweet spot limits must either both be present and equal or both be null;
                        // one null and one set is a mismatch.
                        if (ixriTra.getMaximumPageLimit() != null && ixriTraParameters.getMaximumPageLimit() != null) {
                            if (ixriTra.getMaximumPageLimit().intValue() == ixriTraParameters.getMaximumPageLimit().intValue()) {
                                if (ixriTra.getSweetSpotLimit() != null && ixriTraParameters.getSweetSpotLimit() != null) {
                                    if (ixriTra.getSweetSpotLimit() == ixriTraParameters.getSweetSpotLimit()) {
                                        isSameParameters = true;
                                    }
                                } else if (ixriTra.getSweetSpotLimit() == null && ixriTraParameters.getSweetSpotLimit() == null) {
                                    isSameParameters = true;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case REVENUE:
                    try {
                        if (ixriTra.getMaximumPageLimit() == ixriTraParameters.getMaximumPageLimit()) {
                            if (ixriTra.getMinimumPageLimit() == ixriTraParameters.getMinimumPageLimit()) {
                                isSameParameters = true;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                // HIGHLIGHT also requires the minimum page limit and all three sweet spot limits
                // to agree.
                case HIGHLIGHT:
                    try {
                        if (ixriTra.getMaximumPageLimit() == ixriTraParameters.getMaximumPageLimit()) {
                            if (ixriTra.getMinimumPageLimit() == ixriTraParameters.getMinimumPageLimit()) {
                                if (ixriTra.getSweetSpotLimit() == ixriTraParameters.getSweetSpotLimit()) {
                                    if (ixriTra.getMaximumSweetSpotLimit() == ixriTraParameters.getMaximumSweetSpotLimit()) {
                                        if (ixriTra.getMinimumSweetSpotLimit() == ixriTraParameters.getMinimumSweetSpotLimit()) {
                                            isSameParameters = true;
                                        }
                                    }
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return isSameParameters;
    }

    /**
     * A book set through setIxriTra takes precedence over the current collection's book. Passing
     * null to setIxriTra restores the fallback.
     */
    public CollectionMediaDescriptorDatabase.IxriTra getIxriTra() {
        if (ixriTra != null) {
            Log.i(TAG, "getIxriTra: 1 return ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
            return ixriTra;
        } else if (getCollectionWithIxriTra() != null) {
            Log.i(TAG, "getIxriTra: 2 return: getCollectionWithIxriTra().getIxriTra(): " + getCollectionWithIxriTra().getIxriTra());
            return getCollectionWithIxriTra().getIxriTra();
        } else {
            Log.i(TAG, "getIxriTra: return null!");
            return null;
        }
    }

    /**
     * deleteMedia is passed through unchanged to the database delete.
     */
    public void deleteIxriTra(Context context, String ixriTraId, boolean deleteMedia) {
        CollectionMediaDescriptorDatabase.PhotoBooks.delete(context, ixriTraId, deleteMedia);
    }

    public void checkPermissionAndCloseAllActivity(Context context, String launchActivityName, String[] permissions) {
        try {
            Log.i(TAG, "checkPermissionAndCloseAllActivity: launchActivityName: " + launchActivityName);
            try {
                Log.i(TAG, "checkPermissionAndCloseAllActivity: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                int sdk_version = Build.VERSION.SDK_INT;
                // On API 33 and above the caller's list is replaced by READ_MEDIA_IMAGES alone,
                // the granular media permission of that release.
                if (sdk_version >= 33) {
                    permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (permissions != null) {
                for (String permission : permissions) {
                    Log.i(TAG, "checkPermissionAndCloseAllActivity: permission: " + permission);
                }
            }
            // The handler is built once, with the first context and permission list. Later calls
            // keep checking that original list whatever permissions they pass.
            if (permissionHandler == null) {
                // The context must be an AppCompatActivity. Otherwise the cast throws, the outer
                // catch prints it, and no check or redirect happens.
                permissionHandler = new PermissionHandler((AppCompatActivity) context);
                permissionHandler.setPermissions(permissions);
            }

            if (!permissionHandler.hasGrantedAllPermissions()) {
                Log.i(TAG, "checkPermissionAndCloseAllActivity: close all activity");
                // Class.forName throws for an unknown name. That is caught below, so nothing is
                // started and nothing is closed.
                Class c = Class.forName(launchActivityName);
                // The launch activity is started before finishAffinity, while this activity can
                // still start it. finishAffinity then closes this activity and those below it with
                // the same affinity.
                context.startActivity(new Intent(context, c));
                ((AppCompatActivity) context).finishAffinity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CollectionMediaDescriptorDatabase.IxriTraParameters getIxriTraParameters() {
        if (getIxriTra() != null) {
            return getIxriTra().getIxriTraParameters();
        } else {
            return null;
        }
    }

    public CoverLayoutSetting.LayoutType getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(CoverLayoutSetting.LayoutType layoutType) {
        this.layoutType = layoutType;
    }


    public void validateAllCollectionAndIxriTra(Context context) {

        // The current book is validated first, then all photo books, then all collections through
        // the v2 engine.
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().validate(context);
        }

        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().validateAllPhotoBooks(context);
        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().validateAllCollections(context);
    }

    public static RectF prepareSourceRect(RectF targetRect, float targetScale, float targetTx, float targetTy, float aspectRatio) {
        return LayoutEngine.prepareSourceRect(targetRect, targetScale, targetTx, targetTy, aspectRatio);
    }

    public static Matrix prepareMatrix(RectF sourceRect, int textureWidth, int textureHeight, float rotation, boolean scaleByHeight, int canvasWidth, int canvasHeight) {
        return LayoutEngine.prepareMatrix(sourceRect, textureWidth, textureHeight, rotation, scaleByHeight, canvasWidth, canvasHeight);
    }

    public int getSelectedCoverPhotoIndex() {
        return selectedCoverPhotoIndex;
    }

    /**
     * Returns this so calls can be chained after getInstance().
     */
    public IxriTraUiEngine setSelectedCoverPhotoIndex(int selectedCoverPhotoIndex) {
        Log.i(TAG, "setSelectedCoverPhotoIndex: " + selectedCoverPhotoIndex);
        this.selectedCoverPhotoIndex = selectedCoverPhotoIndex;
        return this;
    }

    public void updateUserEditStatusToSaved(Context context, String fromWhere) {
        Log.i(TAG, "updateUserEditStatusToSaved: fromWhere: " + fromWhere);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateUserEditStatusToSaved(context);
                Log.i(TAG, "updateUserEditStatusToSaved: updateUserEditStatusToSaved > " + ixriTra.getIxriTraId());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // for DALRIDEX and PRINTO layouts, other books of the same request are reset to new
        try {
            // Siblings are found through the source collection and must share the current book's
            // request time. If either request time is null, no sibling is reset. The layout type
            // is read through getInstance(), not this instance.
            if (getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                if (ixriTra != null) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())
                                    && !ixriTraItem.getIxriTraId().equals(ixriTra.getIxriTraId())) {
                                ixriTraItem.editor().updateUserEditStatusToNew(context);

                                Log.i(TAG, "updateUserEditStatusToSaved: updateUserEditStatusToNew > " + ixriTraItem.getIxriTraId());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateUserEditStatusToNew(Context context, boolean forAllBook, String fromWhere) {
        Log.i(TAG, "updateUserEditStatusToNew: forAllBook: " + forAllBook + ", fromWhere: " + fromWhere);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateUserEditStatusToNew(context);
                Log.i(TAG, "updateUserEditStatusToNew: updateUserEditStatusToNew > " + ixriTra.getIxriTraId());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The current book is always reset when present. forAllBook extends the reset to books of
        // the same request and source collection, skipping the current one by id.
        if (ixriTra != null && forAllBook) {
            try {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                        CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                        if (ixriTraItem != null
                                && ixriTraItem.getRequestTime() != null
                                && ixriTra.getRequestTime() != null
                                && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())
                                && !ixriTraItem.getIxriTraId().equals(ixriTra.getIxriTraId())) {
                            ixriTraItem.editor().updateUserEditStatusToNew(context);

                            Log.i(TAG, "updateUserEditStatusToNew: updateUserEditStatusToNew > " + ixriTraItem.getIxriTraId());
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePageAspectRatio(Context context, float aspectRatio) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updatePageAspectRatio(context, aspectRatio);
        }
    }

    public void updateCoverAspectRatio(Context context, float aspectRatio) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateCoverAspectRatio(context, aspectRatio);
        }
    }

    /**
     * The current book is updated first. Sibling books are updated only when
     * isUpdateCurrentIxriTraOnly() is false.
     */
    public void updateAllIxritraPageAspectRatio(Context context, float aspectRatio) {
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updatePageAspectRatio(context, aspectRatio);

                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            // This match has no id check, unlike the status updates, so the
                            // current book is written a second time with the same ratio.
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraPageAspectRatio: >>");
                                ixriTraItem.editor().updatePageAspectRatio(context, aspectRatio);
                            }
                        }
                    }
                }

                // Marking the book saved comes last. Under DALRIDEX or PRINTO layouts it also
                // resets the sibling books just updated back to New.
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraPageAspectRatio");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateProductId(Context context, String productId) {
        Log.i(TAG, "updateProductId: productId: " + productId);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateProductId(context, productId);
        }
    }

    public void updateAddingSpreadPromptStatus(Context context, CollectionMediaDescriptorDatabase.AddingSpreadPromptStatus addingSpreadPromptStatus) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateAddingSpreadPromptStatus(context, addingSpreadPromptStatus);
        }
    }

    /**
     * The product id is spread like the page aspect ratio: first to the current book, then, unless
     * only the current book is to be updated, to every book of the same request time.
     */
    public void updateAllIxritraProductId(Context context, String productId, boolean isSyncUserEditStatus) {
        try {
            Log.i(TAG, "updateAllIxritraProductId: productId: " + productId);
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updateProductId(context, productId);

                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraProductId: >>");
                                ixriTraItem.editor().updateProductId(context, productId);
                            }
                        }
                    }
                }
                // Only here is the saved status optional. For DALRIDEX or PRINTO layouts,
                // marking saved also resets sibling books to New.
                if (isSyncUserEditStatus) {
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraProductId");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateUserEditStatusToOrdered(Context context) {
        Log.i(TAG, "updateUserEditStatusToOrdered: ");
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateUserEditStatusToOrdered(context);
        }
    }

    /**
     * Returns this for chaining. A null argument makes getIxriTra fall back to the current
     * collection's book.
     */
    public IxriTraUiEngine setIxriTra(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        // The log is guarded on its own so that a failure in getIxriTraId cannot stop the
        // assignment below.
        try {
            if (ixriTra != null) {
                Log.i(TAG, "setIxriTra: ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
            } else {
                Log.i(TAG, "setIxriTra: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.ixriTra = ixriTra;
        return this;
    }

    /**
     * Delegates to the internal engine's dpiCheck, with the arguments in the order page, then
     * context.
     */
    public boolean dpiCheck(Context context, CollectionMediaDescriptorDatabase.Page page) {
        return InternalIxriTraEngineKt.dpiCheck(page, context);
    }

    public long findFirstPageWithDpiWarning(Context context, String ixriTraId) {
        return ixriTraEngine.findFirstPageWithDpiWarning(context, ixriTraId);
    }

    public boolean isCoverPageDpiWarning(Context context, String ixriTraId) {
        return ixriTraEngine.isCoverPageDpiWarning(context, ixriTraId);
    }

    public void renderText(Context context, String str, String fontKey, TextRenderer.RenderStrategy renderStrategy, TextRenderer.CallBack listener) {
        InternalTextRender.INSTANCE.render(
                context,
                str,
                fontKey,
                renderStrategy,
                listener
        );
    }

    public void pushCoverSource(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String sourceConfigUrlFilename, Source.AwsS3Source userSourceFolder) {
        InternalGpsClient.INSTANCE.pushCoverSource(context, ixriTra, sourceConfigUrlFilename, userSourceFolder);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, boolean updateUserEditStatusToSaved) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, updateUserEditStatusToSaved);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, int pageNumber, int dpi, boolean updateTimestamp) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, pageNumber, dpi, updateTimestamp);
    }

    public void updateGpsCoverSize(float bleedTop, float bleedBottom, float bleedLeft, float bleedRight, float canvasBleedWidth, float canvasBleedHeight, float frontWidth, int inset, float spineWidth, float aspectRatio, Rect screenCrop) {
        InternalGpsClient.INSTANCE.updateGpsCoverSize(bleedTop, bleedBottom, bleedLeft, bleedRight, canvasBleedWidth, canvasBleedHeight, frontWidth, inset, spineWidth, aspectRatio, screenCrop);
    }

    /**
     * The current photo book id is used as the download asset name.
     */
    public void updateDownloadAssetName(String currentIxritraId) {
        Log.i(TAG, "updateDownloadAssetName: assetName: " + currentIxritraId);
        InternalGpsClient.INSTANCE.updateDownloadAssetname(currentIxritraId);
    }

    public void updateMapCoverTargetRect(Map<String, Rect> map) {
        Log.i(TAG, "updateCoverTargetRect: ");
        InternalGpsClient.INSTANCE.updateMapCoverTargetRect(map);
    }

    public void updateMapCoverAssetsSize(Map<String, Size> coverAssetSizeMap) {
        Log.i(TAG, "updateMapCoverAssetsSize: ");
        GpsClient.setMapCoverAssetsSize(coverAssetSizeMap);
    }

    public void setLocalTargetFromJSON(boolean localTargetFromJSON) {
        Log.i(TAG, "setLocalTargetFromJSON: localTargetFromJSON: " + localTargetFromJSON);
        InternalGpsClient.INSTANCE.setLocalTargetFromJSON(localTargetFromJSON);
    }

    public void setCoverBackgroundColor(int coverBackgroundColor) {
        Log.i(TAG, "setCoverBackgroundColor: color: " + coverBackgroundColor);
        InternalGpsClient.INSTANCE.setCoverBackgroundColor(coverBackgroundColor);
    }

    public void setCoverFolderKey(String folderKey) {
        Log.i(TAG, "setCoverFolderKey: folderKey: " + folderKey);
        InternalGpsClient.INSTANCE.setCoverFolderKey(folderKey);
    }

    public void setCoverElementType(Element.Type coverElementType) {
        Log.i(TAG, "setCoverElementType: coverElementType: " + coverElementType);
        InternalGpsClient.INSTANCE.setCoverElementType(coverElementType);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, Rect sourceRect, int paddingLeftPx, int paddingRightPx, Rect persistSourceRect, float outEdgePadding, boolean isBorderEnabled, boolean updateTimestamp) {
        // updateTimestamp is wrapped in a new one-element array. Nothing here reads it back after
        // the call.
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, sourceRect, paddingLeftPx, paddingRightPx, persistSourceRect, outEdgePadding, isBorderEnabled,  new boolean[]{updateTimestamp});
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, Rect sourceRect, int paddingLeftPx, int paddingRightPx, Rect persistSourceRect, float outEdgePadding, boolean isBorderEnabled, Element variable, boolean updateTimestamp) {
        // Same as the overload above, with the extra Element passed through.
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, sourceRect, paddingLeftPx, paddingRightPx, persistSourceRect, outEdgePadding, isBorderEnabled, variable,  new boolean[]{updateTimestamp});
    }
}
