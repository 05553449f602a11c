package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.dialog.UpgradesDialog;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;
    private Product product;
    private PrintProject project;
    private WeakReference<RelativeLayout> preview;
    private EditPhotosAdapter photosAdapter;
    private SharedPreferences preferences;
    private PreviewSurfaceView previewSurfaceView;
    private ViewPager viewPager;
    private boolean needToSave;
    private int currentItem;
    private List<PrintItem> printItems = new ArrayList<>();
    private ModelType currentModel = ModelType.MUG;
    private Bitmap bitmapMugBg = null;
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;
    private Bitmap bitmapMugMaskRight = null;

    /**
     * Chooses the 3D model and its mask from the product, wires the preview buttons, and creates
     * the preview surface once. Any failure while choosing the model is caught, so setup still
     * goes on with whatever currentModel already held (MUG at first).
     */
    private void initModelViewerEngine() {
        startLoadingCallback();
        try {
            Log.i(TAG, "initModelViewerEngine: +");
            if (ProductUtils.isMug(product)) {
                Log.i(TAG, "initModelViewerEngine: printCategory is MUGS");
                float mugPhotoWidthMM = product.getPreview().get(0).getWidth();
                float mugPhotoHeightMM = product.getPreview().get(0).getHeight();
                float mugDiameterMM;
                Log.i(TAG, "initModelViewerEngine: product.getName(): " + product.getName());
                // Diameter is optional in the preview data. When it is absent, an 80 mm mug is
                // assumed.
                if (product.getPreview() != null && product.getPreview().size() > 0 && product.getPreview().get(0) != null && product.getPreview().get(0).getDiameter() != null) {
                    mugDiameterMM = product.getPreview().get(0).getDiameter();
                    Log.i(TAG, "initModelViewerEngine: mugDiameterMM: " + mugDiameterMM);
                } else {
                    Log.i(TAG, "initModelViewerEngine: product.getPreview().get(0).getDiameter() is null!");
                    mugDiameterMM = 80.0F;
                }
                Log.i(TAG, "initModelViewerEngine: mugPhotoWidthMM: " + mugPhotoWidthMM + ", mugPhotoHeightMM: " + mugPhotoHeightMM + ", mugDiameterMM: " + mugDiameterMM);
                // Front-only mugs start on the centre face and all others on the front face. The
                // change-view button and its guide are hidden below for the same case.
                if (ProductUtils.isFrontOnlyMug(this)) {
                    engine.setMugParams(ModelType.MugFace.CENTRE, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                } else {
                    engine.setMugParams(ModelType.MugFace.FRONT, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                }
                currentModel = ModelType.MUG;
            } else if (ProductUtils.isPhotoBlock(product)) {
                Log.i(TAG, "initModelViewerEngine: printCategory is PHOTO_BLOCKS");
                Log.i(TAG, "initModelViewerEngine: product.getName(): " + product.getName());
                // An out-of-range currentItem throws here, and the outer catch then leaves
                // currentModel unchanged.
                PrintItem printItem = printItems.get(currentItem);
                // Both orderings of a size name map to the landscape model, and a portrait current
                // item switches it to the portrait one. A name matching no size keeps the previous
                // currentModel.
                if (product.getName().contains("10x8") || product.getName().contains("8x10")) {
                    currentModel = ModelType.PHOTO_BLOCK_10x8;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_8x10;
                } else if (product.getName().contains("8x6") || product.getName().contains("6x8")) {
                    currentModel = ModelType.PHOTO_BLOCK_8x6;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_6x8;
                } else if (product.getName().contains("6x4") || product.getName().contains("4x6")) {
                    currentModel = ModelType.PHOTO_BLOCK_6x4;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_4x6;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "initModelViewerEngine: currentModel: " + currentModel);

        if (currentModel == ModelType.MUG) {
            getFrmChangeView().setVisibility(View.VISIBLE);
            try {
                if (ProductUtils.isFrontOnlyMug(this)) {
                    getFrmChangeView().setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The guide is shown only once. The flag is cleared only when the guide was actually
            // made visible, so front-only mugs still show it if the product later changes.
            boolean showGuide = preferences.getBoolean("show_guide_text_change_view", true);
            Log.i(TAG, "onCreate: showGuide: " + showGuide);
            if (showGuide) {
                try {
                    if (ProductUtils.isFrontOnlyMug(this)) {
                        getGuideTextChangeView().setVisibility(View.GONE);
                    } else {
                        getGuideTextChangeView().setVisibility(View.VISIBLE);
                        preferences.edit().putBoolean("show_guide_text_change_view", false).apply();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Only mop values 1 and 2 load a mug mask. Any other value leaves the previously
            // loaded mask bitmaps in place.
            if (product.getMop() == 1) {
                updateMugMask();
            } else if (product.getMop() == 2) {
                updateMugMaskV2();
            }

        } else {
            getFrmChangeView().setVisibility(View.GONE);
            getGuideTextChangeView().setVisibility(View.GONE);
            updatePhotoblockMask();
        }

        // The surface is created and attached only on the first call. Later calls reuse it and
        // only replace the click listeners.
        if (previewSurfaceView == null) {
            previewSurfaceView = new PreviewSurfaceView(this);
            // Drawing the surface above the window with a transparent format lets the layout
            // behind show through where the model does not draw.
            previewSurfaceView.setZOrderOnTop(true);
            previewSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

            getPreviewLayout().addView(previewSurfaceView);

            // The callback is added after the view is attached, so this activity receives the
            // surface lifecycle events for the preview.
            previewSurfaceView.getHolder().addCallback(this);
        }

        getButtonClosePreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewSurfaceView.setVisibility(View.GONE);
                getFrmPreview().setVisibility(View.GONE);
            }
        });
        getButtonChangeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: engine.getModelFace(): " + engine.getModelFace());
                // The preview and the flat mask are hidden while the face is switched and the
                // preview is started again.
                getPreviewLayout().setVisibility(View.GONE);
                getIvMask().setVisibility(View.GONE);
                float mugPhotoWidthMM = product.getPreview().get(0).getWidth();
                float mugPhotoHeightMM = product.getPreview().get(0).getHeight();
                float mugDiameterMM;
                Log.i(TAG, "onClick: product.getName(): " + product.getName());
                if (product.getPreview() != null && product.getPreview().size() > 0 && product.getPreview().get(0) != null && product.getPreview().get(0).getDiameter() != null) {
                    mugDiameterMM = product.getPreview().get(0).getDiameter();
                    Log.i(TAG, "onClick: mugDiameterMM: " + mugDiameterMM);
                } else {
                    Log.i(TAG, "onClick: product.getPreview().get(0).getDiameter() is null!");
                    mugDiameterMM = 80.0F;
                }
                Log.i(TAG, "onClick: mugPhotoWidthMM: " + mugPhotoWidthMM + ", mugPhotoHeightMM: " + mugPhotoHeightMM + ", mugDiameterMM: " + mugDiameterMM);
                // Cycle the mug face: front -> centre -> back -> front
                if (engine.getModelFace() == ModelType.MugFace.FRONT) {
                    engine.setMugParams(ModelType.MugFace.CENTRE, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    // Mugs with templates use the template preview path; all others use the plain
                    // preview.
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                } else if (engine.getModelFace() == ModelType.MugFace.CENTRE) {
                    engine.setMugParams(ModelType.MugFace.BACK, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                } else {
                    engine.setMugParams(ModelType.MugFace.FRONT, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                }
            }
        });
        // Leaving the preview goes through the same photo-count, quality and save checks as the
        // normal checkout path.
        getButtonNextPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewSurfaceView.setVisibility(View.GONE);
                getFrmPreview().setVisibility(View.GONE);
                goToCheckoutScreen();
            }
        });
    }

    /**
     * Validates the photo count against the product limits before the quality check. Only items
     * with a non-empty path count, each weighted by its quantity. For example, quantities 2 and 3
     * plus one empty item give 5.
     */
    private void goToCheckoutScreen() {
        Log.i(TAG, "goToCheckoutScreen: ");

        int numPhotos = 0;
        for (PrintItem item : printItems) {
            if (!item.getPath().isEmpty()) {
                numPhotos += item.getQuantity();
            }
        }
        int minPhotos = product.getSpecifications().getMin().getPhotos();
        int maxPhotos = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "goToCheckoutScreen: minPhotos = " + minPhotos + " maxPhotos = " + maxPhotos);
        Log.i(TAG, "goToCheckoutScreen: printItemCount = " + numPhotos);
        // The minimum is checked first, and both bounds are inclusive. A count equal to min or max
        // passes.
        if (numPhotos < minPhotos) {
            ToastUtils.showToast(this, R.string.txt_minimum_number_of_photos_not_selected_);
        } else if (numPhotos > maxPhotos) {
            ToastUtils.showToast(this, R.string.txt_maximum_number_of_photos_exceeded_);
        } else {
            checkPhotoQuality();
        }
    }

    /**
     * Offers upgrades if the product has any. Either choice ends in the quality check, so the flow
     * always reaches it.
     */
    private void checkUpgrades() {
        Log.i(TAG, "checkUpgrades+");
        if (product.getUpgrades() != null) {
            final Upgrades upgrades = project.getProduct().getUpgrades();
            new UpgradesDialog(this, product, upgrades, new UpgradesDialog.DialogListener() {
                @Override
                public void onUpgradeClicked(int position) {
                    Log.i(TAG, "checkUpgrades: onUpgradeClicked+");
                    Upgrade upgrade = upgrades.getUpgrades().get(position);
                    Log.i(TAG, "checkUpgrades: onUpgradeClicked upgrade.getId = " + upgrade.getId());
                    Product selected = ProductUtils.getProductMap().get(upgrade.getId());
                    if (selected != null) {
                        Log.i(TAG, "checkUpgrades: onUpgradeClicked product id = " + selected.getId() + " sku = " + selected.getSku());
                        // The new product replaces the current one, and the project title and id
                        // are persisted before the list refreshes. The quality check then runs
                        // again because the target size depends on the product.
                        product = selected;
                        project.setTitle(product.getName());
                        project.setProductId(product.getId());
                        PrintProjectDatabaseHelper.updateProject(project, EditPhotosActivityV2.this);
                        photosAdapter.notifyDataSetChanged();
                        checkPhotoQuality();
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_product_not_found_, Toast.LENGTH_LONG);
                        Log.i(TAG, "checkUpgrades: onUpgradeClicked product is null");
                    }
                }

                @Override
                public void onNoClicked() {
                    Log.i(TAG, "checkUpgrades: onNoClicked+");
                    checkPhotoQuality();
                }
            }).show();
        } else {
            Log.i(TAG, "checkUpgrades: Product has no upgrades.");
            checkPhotoQuality();
        }
    }

    /**
     * needToSave is cleared before the asynchronous save. Checkout starts only once rendering
     * reports completion.
     */
    private void saveProject() {
        Log.i(TAG, "saveProject+");
        needToSave = false;
        saveProject(new RenderCallback() {
            @Override
            public void onRenderBitmapComplete(Bitmap bitmap) {
                startCheckoutActivity();
            }
        });
    }

    /**
     * Stops at the first item whose achievable DPI falls below the product's print DPI. Replace
     * jumps the pager to that item, and print anyway saves and continues to checkout.
     */
    private void checkPhotoQuality() {
        Log.i(TAG, "checkPhotoQuality+");

        boolean hasPoorQualityPhotos = false;
        int firstPoorQualityItem = 0;

        for (PrintItem printItem : printItems) {
            File file = new File(printItem.getPath());
            Log.i(TAG, "checkPhotoQuality: path = " + file.getAbsolutePath() + " exists = " + file.exists());
            int printDpi = product.getSpecifications().getBase().getDpi();
            // The target size is divided by 10 and truncated to int before it is passed. For
            // example, 203.0 becomes 20.
            float minDpi = DpiUtils.minDpiForPrints(this, printItem.getPath(), (int) (ProductUtils.getTargetWidthMMForProduct(product) / 10.0F), (int) (ProductUtils.getTargetHeightMMForProduct(product) / 10.0F), printDpi);
            Log.i(TAG, "checkPhotoQuality: minDpi = " + minDpi + " printDpi = " + printDpi);
            // A non-positive result is not counted as poor quality, so only a positive value below
            // printDpi triggers the dialog.
            if (minDpi > 0 && minDpi < printDpi) {
                hasPoorQualityPhotos = true;
                firstPoorQualityItem = printItems.indexOf(printItem);
                break;
            }
        }

        Log.i(TAG, "checkPhotoQuality: hasPoorQualityPhotos = " + hasPoorQualityPhotos);
        Log.i(TAG, "checkPhotoQuality: firstPoorQualityItem = " + firstPoorQualityItem);

        if (hasPoorQualityPhotos) {
            String title = getString(R.string.txt_replace_poor_quality_photos);
            String message = getString(R.string.txt_poor_quality_dialog_message);
            String okButtonLabel = getString(R.string.txt_replace);
            String cancelButtonLabel = getString(R.string.txt_print_anyway);

            // Copied to a final local so the anonymous listener can capture it.
            final int finalListenerItem = firstPoorQualityItem;

            new AiBooksAlertDialog(this, title, message, okButtonLabel, cancelButtonLabel,
                    new AiBooksAlertDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            Log.i(TAG, "checkPhotoQuality:onOkClicked: ");
                            viewPager.setCurrentItem(finalListenerItem);
                        }

                        @Override
                        public void onCancelClicked() {
                            Log.i(TAG, "checkPhotoQuality:onCancelClicked: ");
                            saveProject();
                        }
                    }).show();
        } else {
            saveProject();
        }
    }

    /**
     * Sends signed-out users to sign-in first. The two destinations use different request codes,
     * 3000 and 2000, so their results can be told apart.
     */
    private void startCheckoutActivity() {
        Log.i(TAG, "startCheckoutActivity+");
        if (OpenCartManager.getCurrentUser(this) == null) {
            startActivityForResult(new Intent(this, SignInOptionsActivity.class), 3000);
        } else {
            Intent intent = new Intent(EditPhotosActivityV2.this, CheckoutActivity.class);
            intent.setAction("ACTION_ADD_ITEM");
            // Checkout receives only the project id, so the project must already be saved before
            // this point.
            intent.putExtra("project.id", project.getId());
            startActivityForResult(intent, 2000);
        }
    }

    /**
     * Static, so one engine is shared by every instance of this activity and outlives any single
     * one.
     */
    private static ModelViewerEngine engine;

    /**
     * Loads the mug background and the left, right and centre masks from the app files directory.
     * The names come from the first preview entry. A missing file leaves that bitmap at its
     * previous value, and any error is caught so editing can continue without a mask.
     */
    private void updateMugMask() {
        try {
            Log.i(TAG, "updateMugMask: +");
            List<Preview> previews = product.getPreview();
            if(previews != null && product.getPreview().size() > 0) {
                Preview preview = previews.get(0);
                if (preview != null) {
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        if (previewBGfile.exists()) {
                            bitmapMugBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updateMugMask: bitmapMugBg: " + bitmapMugBg);
                        } else {
                            Log.i(TAG, "updateMugMask: previewBGfile is not exists!");
                        }
                        // Set even when the file was missing, so the view shows the previously
                        // loaded bitmap or nothing.
                        getIvPreviewBackground().setImageBitmap(bitmapMugBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updateMugMask: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            // Type names are matched case-insensitively. Unrecognised types are
                            // ignored.
                            if (previewAsset.getType().equalsIgnoreCase("left")) {
                                File previewMugMaskLeftFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskLeftFile: " + previewMugMaskLeftFile.getAbsolutePath());
                                if (previewMugMaskLeftFile.exists()) {
                                    bitmapMugMaskLeft = BitmapFactory.decodeFile(previewMugMaskLeftFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskLeft: " + bitmapMugMaskLeft);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskLeftFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                File previewMugMaskRightFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskRightFile: " + previewMugMaskRightFile.getAbsolutePath());
                                if (previewMugMaskRightFile.exists()) {
                                    bitmapMugMaskRight = BitmapFactory.decodeFile(previewMugMaskRightFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskRight: " + bitmapMugMaskRight);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskRightFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                File previewMugMaskCenterFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskCenterFile: " + previewMugMaskCenterFile.getAbsolutePath());
                                if (previewMugMaskCenterFile.exists()) {
                                    bitmapMugMaskCenter = BitmapFactory.decodeFile(previewMugMaskCenterFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskCenter: " + bitmapMugMaskCenter);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskCenterFile is not exists!");
                                }
                            }
                        }
                        // Only the left mask is shown at first. Right and centre are kept loaded
                        // in their fields.
                        getIvMask().setImageBitmap(bitmapMugMaskLeft);
                    } else {
                        Log.i(TAG, "updateMugMask: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updateMugMask: preview is null!");
                }
            }
            Log.i(TAG, "updateMugMask: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
