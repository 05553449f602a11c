/*
 * Builds one page view per print item for a ViewPager photo editor, where each page is an editable
 * photo view loaded with the item's image, crop, flip, rotation and border. Most of the work is in
 * instantiateItem, which sizes the editable target in stages: it starts from the product's default
 * size, may replace it with a per-position slot or template target, picks a base screen factor,
 * applies overlay and mask assets by product MOP version, then template masks, surface bleed and
 * ratios, and finally a layout rectangle whose long side is 1.0. Edits go back to the shared
 * PrintItem through the zoom callback, and the crop rect is read again whenever a page is rebuilt.
 * The templateResponse and productRatio fields are overwritten on each page build, and
 * enableCropping only affects pages built after it is set. Because getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged rebuilds every page from the current items.
 */
package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import com.puppibook.app.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pager adapter whose page objects are the inflated layouts themselves, so isViewFromObject can
 * compare by identity and destroyItem can remove the object directly as a View.
 */
public class EditPhotosAdapter extends PagerAdapter
{

    private static final String TAG = "EditPhotosAdapter";
    /**
     * Source of the product used in every page build, and of the project id checked before
     * template masks are loaded.
     */
    private PrintProject mProject;
    private Context mContext;
    /**
     * Held by reference, so the crop rects the zoom callback writes into these items are visible
     * to whoever owns the list.
     */
    private List<PrintItem> printItems;
    private LayoutInflater inflater;
    /**
     * Passed to setEditMode on each page as it is built; pages that already exist keep the value
     * they were given.
     */
    private boolean enableCropping = true;
    /**
     * Read when a touch-up event happens rather than when the page is built, so replacing it
     * reaches pages that already exist.
     */
    private EditPhotoViewV2.TouchCallback touchCallback;
    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();
    private PageViewBuilder pageViewBuilder;
    private ConstraintLayout frmForeground;
    private PageControllerBuilder pageControllerBuilder;
    private int elementIndex = -1;
    private int textIndex = -1;
    /**
     * Only changes getCount for calendar products, where it limits the pager to the first item.
     */
    private boolean isCoverOnly = false;
    /**
     * Overwritten by each templates page build and read again later in the same call to find the
     * template folder for the mask.
     */
    private GetTemplateResponse templateResponse;
    /**
     * Height over width of the target size for the page built most recently with a template
     * product.
     */
    private float productRatio;

    /**
     * The context must be an Activity, because its launching intent is read; the product is taken
     * from the project later, not from the product argument.
     */
    public EditPhotosAdapter(Context context, List<PrintItem> printItems, Product product, PrintProject project) {
        mContext = context;
        this.printItems = printItems;
        this.mProject = project;
        inflater = LayoutInflater.from(mContext);
        // A missing extra counts as false, so the full item list is paged.
        isCoverOnly = ((Activity) context).getIntent().getBooleanExtra("edit_cover_only", false);
        Log.i(TAG, "EditPhotosAdapter: isCoverOnly: " + isCoverOnly);
    }

    /**
     * Builds page position: it works out a target size, applies product-specific images and
     * factors to the photo view, then adds the layout to the pager and returns it as the page key.
     */
    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {

        Log.i(TAG, "instantiateItem: position = " + position);
        // The position indexes printItems directly, so getCount must never return more than the
        // list size.
        final PrintItem finalPrintItem = printItems.get(position);
        final Product product = mProject.getProduct();

        // default size
        float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
        // Default size from the product, in millimetres; the branches below may replace both
        // values before any of them are used.
        float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);

        try {
            // Multi-photo surfaces share one slot layout, so the position wraps around: with 4
            // photos per page, position 6 uses slot 2. Any failure is only printed and leaves the
            // default size in place.
            if (ProductUtils.isMPSSForSelectedProduct(mContext)) {
                // more photos per surface
                int numOfPhotos = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(mContext);

                ai.ixritra.aibooks.products.item.Target target =
                    ProductUtils.getMPSSPhotoTarget(mContext, position % numOfPhotos);
                productWidthMM = target.getWidth();
                productHeightMM = target.getHeight();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            // For template products the size comes from the target's px rectangle, for example
            // left 100 and right 700 give a width of 600. These values are not millimetres, but
            // later steps only compare them or divide one by the other.
            if (ProductUtils.isTemplates(product)) {
                // templates
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                if (ixriTra != null) {
                    Log.i(TAG, "instantiateItem: ixriTra.getCoverTemplate(): "
                        + ixriTra.getCoverTemplate());
                    // get template
                    templateResponse = TemplateManager.getTemplateFromCache(mContext,
                        ixriTra.getCoverTemplate());
                    Log.i(TAG, "instantiateItem: project.getIxritraId(): "
                        + mProject.getIxritraId() + ", templateResponse: " + templateResponse);

                    // get target based on template index
                    Target target = null;

                    // Calendar and other template products resolve their target through different
                    // helpers, and both take the page position.
                    if (ProductUtils.isCalendar(product)) {
                        // calendar product
                        target =
                            ProductUtils.getCalendarPhotoTarget(mContext, position, templateResponse);
                    } else {
                        // other products
                        target =
                            ProductUtils.getPhotoTargetFromTemplate(mContext, position, templateResponse);
                    }
                    // If no target or px rectangle is found, the size stays at the earlier value.
                    if (target != null && target.getPx() != null) {
                        productWidthMM = target.getPx().getRight() - target.getPx().getLeft();
                        productHeightMM = target.getPx().getBottom() - target.getPx().getTop();

                        Log.i(TAG, "instantiateItem: productWidthMM: " + productWidthMM
                            + ", productHeightMM: " + productHeightMM);
                    }
                } else {
                    // ixriTra is null
                    Log.i(TAG, "instantiateItem: ixriTra is null!");
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "instantiateItem: width x height = " + productWidthMM + " x " + productHeightMM);
        // Rotatability decides below whether the item's own portrait flag or the product's shape
        // picks the factors and orientation.
        boolean isRotatable = product.getSpecifications().isRotatable();
        Log.i(TAG, "instantiateItem: rotatable = " + isRotatable);
        Log.i(TAG, "instantiateItem: printItem.isPortrait(): " + finalPrintItem.isPortrait());
        //inflate layout
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.photo_edit_item, collection, false);
        final EditPhotoViewV2 img = (EditPhotoViewV2) layout.findViewById(R.id.img);

        img.setBackgroundColor(mContext.getResources().getColor(R.color.colorEditPageBG));

        ImageViewUtils.setImage(img, finalPrintItem.getPath(), 512, finalPrintItem.getFilterName(), true);

        img.setScaleType(ImageView.ScaleType.MATRIX);
        // Restores the crop saved by an earlier zoom callback, so a rebuilt page shows the same
        // framing.
        img.setSourceBounds(finalPrintItem.getCropRect());
        img.setFlip(finalPrintItem.isFlip());
        img.setUserRotation(finalPrintItem.getRotation());
        img.setTag(position);
        img.setBorderColor(finalPrintItem.getBorderColor());
        img.setDrawBorder(false);
        img.setPortrait(finalPrintItem.isPortrait());
        img.setRotatable(isRotatable);

        // Base screen factor: 0.75 by default, and 0.6 for portrait photos on rotatable products
        // or taller-than-wide non-rotatable products, except for templates. A square target always
        // gets 0.75. Overlay and surface steps may replace or scale these values.
        if (isRotatable) {
            // rotatable
            if (productWidthMM == productHeightMM) {
                img.setTargetHeightFactor(0.75f);
                img.setTargetWidthFactor(0.75f);
            } else if (finalPrintItem.isPortrait() && ! ProductUtils.isTemplates(product)) {
                img.setTargetHeightFactor(0.6f);
                img.setTargetWidthFactor(0.6f);
            } else {
                img.setTargetHeightFactor(0.75f);
                img.setTargetWidthFactor(0.75f);
            }
        } else {
            // no rotatable
            if (productWidthMM < productHeightMM && ! ProductUtils.isTemplates(product)) {
                // portrait
                img.setTargetHeightFactor(0.6f);
                img.setTargetWidthFactor(0.6f);
            } else {
                // landscape
                img.setTargetHeightFactor(0.75f);
                img.setTargetWidthFactor(0.75f);
            }
        }

        // The print check uses the product's default size, not the adjusted one, converted from mm
        // to whole cm: for example 152.4 mm becomes 15.
        int printDpi = product.getSpecifications().getMin().getDpi();
        float minDpi = DpiUtils.minDpiForPrints(mContext, finalPrintItem.getPath(), (int) (ProductUtils.getTargetWidthMMForProduct(product) / 10), (int) (ProductUtils.getTargetHeightMMForProduct(product) / 10), printDpi);
        Log.i(TAG, "instantiateItem: minDpi = " + minDpi + " printDpi = " + printDpi);
        // A non-positive result shows no warning; only a positive value below the product's
        // minimum DPI shows the red warning icon.
        if (minDpi > 0.0f && minDpi < printDpi) {
            img.setBitmapPoorQuality(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_warning_red));
        } else {
            img.setBitmapPoorQuality(null);
        }

        TextView textView = (TextView) layout.findViewById(R.id.txt_pick_photo_below);

        // An empty path means no photo has been picked, so the hint text is shown; the path must
        // not be null.
        if (finalPrintItem.getPath().isEmpty()) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        Log.i(TAG, "instantiateItem: printType = " + product.getPrintType());
        Log.i(TAG, "instantiateItem: product id = " + product.getId() + " sku = " + product.getSku());

        // mug product allows touches outside the target
        if (ProductUtils.isMug(product)) {
            img.setAllowOutsideTouch(true);
        } else {
            img.setAllowOutsideTouch(false);
        }

        // Bundled mask names are listed once per page; if listing fails the list stays empty and
        // every asset source is looked up in the app files directory.
        List<String> maskFiles = new ArrayList<>();
        try {
            String[] files = mContext.getAssets().list("masks");
            if (files != null) {
                maskFiles = Arrays.asList(files);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set when an overlay target already gives the factors including bleed, so the surface
        // step must not apply bleed a second time.
        boolean overlayTargetSet = false;

        // Only one branch runs, in this order: multi-photo surfaces and templates skip overlay
        // assets, MOP 1 and MOP 2 have their own asset formats, and any other MOP value applies
        // nothing here.
        if (ProductUtils.isMPSSForSelectedProduct(mContext)) {
            // more photos per surface
            // skip processing overlay and mask
        }
        else if (ProductUtils.isTemplates(product)) {
            // skip processing overlay and mask

        } else if (product.getMop() == 1) {
            // Only the assets of the first overlay are used; an empty or null overlay list leaves
            // the view without overlay images.
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                List<Asset> assets = overlays.get(0).getAssets();
                for (int i = 0; i < assets.size(); i++) {
                    Asset asset = assets.get(i);
                    Log.i(TAG, "instantiateItem: asset type = " + asset.getType() + " source = " + asset.getSource());

                    Bitmap bitmap = null;
                    // A source whose name matches a bundled mask is read from assets/masks;
                    // otherwise it is read from the files directory, and a missing file leaves the
                    // bitmap null.
                    if (maskFiles.contains(asset.getSource())) {
                        try (InputStream in = mContext.getAssets().open("masks/" + asset.getSource())) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        File file = new File(mContext.getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                    }

                    // First pass: a foregroundCrop asset replaces the base factor with its
                    // relative size times the bleed factor. If there are several, the last one
                    // wins.
                    switch (asset.getType()) {
                        case "foregroundCrop":
                            // crop frame scale factor is 1:1
                            img.setCropFrameScaleFactor(1.0f);
                            // get target
                            ai.ixritra.aibooks.products.item.Target target = asset.getTarget();
                            if (target != null) {
                                Relative relative = target.getRelative();
                                if (relative != null) {
                                    // scale factor
                                    float scaleFactorWidth = 0.0f;
                                    float scaleFactorHeight = 0.0f;

                                    // target width and height
                                    float targetWidth = 0.0f;
                                    float targetHeight = 0.0f;

                                    // bleed factors
                                    float targetWidthBleedFactor = 0.0f;
                                    float targetHeightBleedFactor = 0.0f;

                                    // Rotatable landscape photos swap both the size and the bleed
                                    // factors: relative 0.8 by 0.6 with width bleed 1.05 and
                                    // height bleed 1.04 gives width 0.6 × 1.04 = 0.624 and height
                                    // 0.8 × 1.05 = 0.84.
                                    if (isRotatable && !finalPrintItem.isPortrait()) {
                                        targetWidth = relative.getHeight();
                                        targetHeight = relative.getWidth();

                                        targetWidthBleedFactor =
                                            ProductUtils.getTargetHeightBleedFactor(product);
                                        targetHeightBleedFactor =
                                            ProductUtils.getTargetWidthBleedFactor(product);
                                    } else {
                                        targetWidth = relative.getWidth();
                                        targetHeight = relative.getHeight();

                                        targetWidthBleedFactor =
                                            ProductUtils.getTargetWidthBleedFactor(product);
                                        targetHeightBleedFactor =
                                            ProductUtils.getTargetHeightBleedFactor(product);
                                    }

                                    Log.i(TAG, "instantiateItem: overlay target Width = "
                                        + targetWidth);
                                    Log.i(TAG, "instantiateItem: overlay target Height = "
                                        + targetHeight);
                                    Log.i(TAG, "instantiateItem: targetWidthBleedFactor = "
                                        + targetWidthBleedFactor);
                                    Log.i(TAG, "instantiateItem: targetHeightBleedFactor = "
                                        + targetHeightBleedFactor);

                                    scaleFactorWidth = targetWidth * targetWidthBleedFactor;
                                    scaleFactorHeight = targetHeight * targetHeightBleedFactor;

                                    Log.i(TAG, "instantiateItem: [overlay] scaleFactorWidth = "
                                        + scaleFactorWidth);
                                    Log.i(TAG, "instantiateItem: [overlay] scaleFactorHeight = "
                                        + scaleFactorHeight);

                                    img.setTargetWidthFactor(scaleFactorWidth);
                                    img.setTargetHeightFactor(scaleFactorHeight);

                                    overlayTargetSet = true;
                                }
                            }
                            break;
                        case "foregroundEdit":
                            img.setForegroundScaleFactor(1.0f);
                            break;
                        default:
                            break;
                    }

                    // Second pass: for rotatable portrait photos, crop, mask and border images are
                    // replaced by the copy in the rotated folder when that file exists; otherwise
                    // the first image loaded is kept.
                    switch (asset.getType()) {
                        case "crop":
                        case "mask":
                        case "border":
                            // check photo's rotation parameter
                            // for rotatable product type, if photo's rotation is true, use rotated resource
                            if (isRotatable && finalPrintItem.isPortrait()) {
                                File rotatedFolder =
                                    new File(mContext.getFilesDir(), "rotated");
                                File file = new File(rotatedFolder, asset.getSource());
                                if (file.exists()) {
                                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Third pass puts the loaded image into the view slot for its type; both
                    // foreground types share one slot, so a later asset of either type replaces an
                    // earlier one.
                    if (bitmap != null) {
                        switch (asset.getType()) {
                            case "crop":
                                img.setBitmapCrop(bitmap);
                                break;
                            case "foregroundEdit":
                            case "foregroundPreview":
                                img.setBitmapForeground(bitmap);
                                break;
                            case "mask":
                                img.setBitmapMask(bitmap);
                                break;
                            case "border":
                                img.setBitmapDashBorder(bitmap);
                                break;
                            case "foregroundCrop":
                                img.setBitmapCropFrame(bitmap);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else if (product.getMop() == 2) {
            Log.i(TAG, "instantiateItem: MOP v2");

            // The view is told the MOP version here; MOP 1 and the other paths leave it unchanged.
            img.setMopVersion(product.getMop());

            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();

            if (overlaysPreviews != null) {
                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "instantiateItem: defaultOrientation = " + defaultOrientation);

                // Rotation is needed when the photo's orientation differs from the item default: a
                // portrait photo with default "landscape" gives true. Any other default string
                // gives false, and the default must not be null.
                boolean needToRotate = false;
                // check photo's orientation is the same with the default orientation of the item's
                if (defaultOrientation.equals("landscape") && finalPrintItem.isPortrait()
                    || defaultOrientation.equals("portrait")
                    && !finalPrintItem.isPortrait()) {
                    needToRotate = true;
                }

                Log.i(TAG, "instantiateItem: needToRotate = " + needToRotate);

                // The mask image and its crop image share one file name; the crop copy lives in a
                // "pressed" subfolder, and the rotated folder is used only when the product is
                // rotatable and rotation is needed.
                Mask mask = overlaysPreviews.getMask();
                if (mask != null) {
                    if (isRotatable && needToRotate) {
                        File rotatedFolder = new File(mContext.getFilesDir(), "rotated");

                        // mask
                        File file = new File(rotatedFolder, mask.getSource());
                        if (file.exists()) {
                            img.setBitmapMask(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            // The dashed border is switched off only when a mask image was
                            // actually found.
                            img.setDrawDashBorder(false);
                        }

                        // crop
                        File pressedFolder = new File(rotatedFolder, "pressed");
                        File fileCrop = new File(pressedFolder, mask.getSource());
                        if (fileCrop.exists()) {
                            img.setBitmapCrop(BitmapFactory.decodeFile(fileCrop.getAbsolutePath()));
                        }
                    } else {
                        // mask
                        File file = new File(mContext.getFilesDir(), mask.getSource());
                        if (file.exists()) {
                            img.setBitmapMask(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            img.setDrawDashBorder(false);
                        }

                        // crop
                        File pressedFolder = new File(mContext.getFilesDir(), "pressed");
                        File fileCrop = new File(pressedFolder, mask.getSource());
                        if (fileCrop.exists()) {
                            img.setBitmapCrop(BitmapFactory.decodeFile(fileCrop.getAbsolutePath()));
                        }
                    }
                }

                // The overlay file must exist in the files directory even when the rotated copy is
                // the one shown; if it is missing, neither the foreground nor the crop frame is
                // set.
                OverlayV2 overlay = overlaysPreviews.getOverlay();
                if (overlay != null) {
                    // overlay
                    File file = new File(mContext.getFilesDir(), overlay.getSource());
                    if (file.exists()) {
                        if (isRotatable && needToRotate) {
                            File rotatedFolder =
                                new File(mContext.getFilesDir(), "rotated");

                            // overlay
                            File srcFile = new File(rotatedFolder, overlay.getSource());
                            if (srcFile.exists()) {
                                img.setBitmapForeground(BitmapFactory.decodeFile(srcFile.getAbsolutePath()));
                            }

                            // crop frame
                            File pressedFolder = new File(rotatedFolder, "pressed");
                            File pressedFile = new File(pressedFolder, overlay.getSource());
                            if (pressedFile.exists()) {
                                img.setBitmapCropFrame(
                                    BitmapFactory.decodeFile(pressedFile.getAbsolutePath()));
                            }
                        } else {
                            // overlay
                            img.setBitmapForeground(BitmapFactory.decodeFile(file.getAbsolutePath()));

                            // crop frame
                            File pressedFolder = new File(mContext.getFilesDir(), "pressed");
                            File pressedFile = new File(pressedFolder, overlay.getSource());
                            if (pressedFile.exists()) {
                                img.setBitmapCropFrame(BitmapFactory.decodeFile(pressedFile.getAbsolutePath()));
                            }
                        }
                    }

                    // Both scale factors are set to 1.0 whether or not any overlay image was
                    // found.
                    img.setForegroundScaleFactor(1.0f);

                    img.setCropFrameScaleFactor(1.0f);

                    // Same calculation as the MOP 1 foregroundCrop target, except the swap depends
                    // on needToRotate rather than on the photo being landscape.
                    TargetV2 target = overlay.getTarget();
                    if (target != null) {
                        // scale factor
                        float scaleFactorWidth = 0.0f;
                        float scaleFactorHeight = 0.0f;

                        // target width and height
                        float targetWidth = 0.0f;
                        float targetHeight = 0.0f;

                        // bleed factors
                        float targetWidthBleedFactor = 0.0f;
                        float targetHeightBleedFactor = 0.0f;

                        if (isRotatable && needToRotate) {
                            // rotated
                            targetWidth = target.getHeight();
                            targetHeight = target.getWidth();

                            targetWidthBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);
                            targetHeightBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                        } else {
                            // not rotated
                            targetWidth = target.getWidth();
                            targetHeight = target.getHeight();

                            targetWidthBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                            targetHeightBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);
                        }

                        Log.i(TAG, "instantiateItem: overlay target Width = " + targetWidth);
                        Log.i(TAG, "instantiateItem: overlay target Height = " + targetHeight);
                        Log.i(TAG, "instantiateItem: targetWidthBleedFactor = "
                            + targetWidthBleedFactor);
                        Log.i(TAG, "instantiateItem: targetHeightBleedFactor = "
                            + targetHeightBleedFactor);

                        scaleFactorWidth = targetWidth * targetWidthBleedFactor;
                        scaleFactorHeight = targetHeight * targetHeightBleedFactor;

                        Log.i(TAG, "instantiateItem: [overlay] scaleFactorWidth = "
                            + scaleFactorWidth);
                        Log.i(TAG, "instantiateItem: [overlay] scaleFactorHeight = "
                            + scaleFactorHeight);

                        img.setTargetWidthFactor(scaleFactorWidth);
                        img.setTargetHeightFactor(scaleFactorHeight);

                        overlayTargetSet = true;
                    }
                }
            }
        }

        // try to set mask for templates
        try {
            if (ProductUtils.isTemplates(product)) {
                // Example: a target 600 wide and 800 high gives 1.333.
                productRatio = (productHeightMM / productWidthMM);
                if (mProject != null && mProject.getIxritraId() != null) {
                    Log.i(TAG, "instantiateItem: mask mProject.getIxritraId(): "
                        + mProject.getIxritraId() + ", templateResponse.getId(): "
                        + templateResponse.getId());
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                    if (ixriTra != null) {
                        // get target based on template index
                        Target target =
                            ProductUtils.getPhotoTargetFromTemplate(mContext, position, templateResponse);
                        if (target != null && target.getMask() != null
                            && target.getMask().getSource() != null) {
                            // Only the final name part of the source path is kept; its folder is
                            // replaced by the local template folder.
                            File fileMask = new File(target.getMask().getSource());
                            String fileName = fileMask.getName();

                            Log.i(TAG, "instantiateItem: mask target.getMask().getSource(): "
                                + target.getMask().getSource() + ", folder: "
                                + TemplateUtil.getTemplateFolder(mContext, templateResponse.getId())
                                + ", fileName: " + fileName);

                            File file = new File(TemplateUtil.getTemplateFolder(mContext, templateResponse.getId()),
                                fileName);
                            if (file.exists()) {
                                img.setBitmapMask(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                // A template mask also turns off the dashed border and the crop
                                // grid, which the MOP paths leave unchanged.
                                img.setDrawDashBorder(false);
                                img.setDrawCropGrid(false);

                                try {
                                    // The pressed copy with the same name becomes the crop frame;
                                    // a missing folder or file just leaves no frame.
                                    File pressedFolder =
                                        new File(TemplateUtil.getTemplateFolder(mContext, templateResponse.getId()), "pressed");
                                    if (pressedFolder.exists()) {
                                        File pressedFile = new File(pressedFolder, fileName);
                                        if (pressedFile.exists()) {
                                            img.setBitmapCropFrame(
                                                BitmapFactory.decodeFile(pressedFile.getAbsolutePath()));
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            } else {
                                Log.i(TAG, "instantiateItem: mask fileMask is null!");
                            }
                        } else {
                            Log.i(TAG, "instantiateItem: mask target is null!");
                        }
                    } else {
                        // ixriTra is null
                        Log.i(TAG, "instantiateItem: ixriTra is null!");
                    }
                } else {
                    Log.i(TAG, "instantiateItem: mProject is null!");
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "instantiateItem: scaleFactorWidth = " + img.getTargetWidthFactor());
        Log.i(TAG, "instantiateItem: scaleFactorHeight = " + img.getTargetHeightFactor());
        Log.i(TAG, "instantiateItem: overlayTargetSet = " + overlayTargetSet);

        // surface
        if (!ProductUtils.isMPSSForSelectedProduct(mContext)) {
            String editMethod = product.getEditMethod();
            Log.i(TAG, "instantiateItem: editMethod = " + editMethod);
            if (editMethod.equalsIgnoreCase("surface")) {
                float xOffset =
                    ProductUtils.getTargetXOffset(product); // get offset for target width
                float yOffset =
                    ProductUtils.getTargetYOffset(product); // get offset for target height
                Log.i(TAG, "instantiateItem: surface xOffset = " + xOffset);
                Log.i(TAG, "instantiateItem: surface yOffset = " + yOffset);

                float targetWidthRatio =
                    ProductUtils.getTargetWidthRatio(product); // get surface target width ratio
                float targetHeightRatio =
                    ProductUtils.getTargetHeightRatio(product); // get surface target height ratio
                Log.i(TAG, "instantiateItem: surface targetWidthRatio = " + targetWidthRatio);
                Log.i(TAG, "instantiateItem: surface targetHeightRatio = " + targetHeightRatio);


                float targetWidthBleedFactor =
                    ProductUtils.getTargetWidthBleedFactor(product); // get width bleed factor
                float targetHeightBleedFactor =
                    ProductUtils.getTargetHeightBleedFactor(product); // get height bleed factor
                Log.i(TAG, "instantiateItem: surface targetWidthBleedFactor = "
                    + targetWidthBleedFactor);
                Log.i(TAG, "instantiateItem: surface targetHeightBleedFactor = "
                    + targetHeightBleedFactor);

                float scaleFactorWidth = 0.0f;
                float scaleFactorHeight = 0.0f;
                // Rotatable landscape photos apply bleed with swapped factors unless an overlay
                // target already included bleed. The surface factors record that bleed-inclusive
                // size, and the x and y offsets are swapped as well.
                if (isRotatable && !finalPrintItem.isPortrait()) {
                    // bleed - rotatable landscape
                    if (!overlayTargetSet) {
                        img.setTargetWidthFactor(img.getTargetWidthFactor()
                            * targetHeightBleedFactor);
                        img.setTargetHeightFactor(img.getTargetHeightFactor()
                            * targetWidthBleedFactor);
                    }

                    img.setSurfaceWidthFactor(img.getTargetWidthFactor());
                    img.setSurfaceHeightFactor(img.getTargetHeightFactor());
                    img.setSurfaceXOffset(yOffset);
                    img.setSurfaceYOffset(xOffset);

                    // With an overlay target the width and height ratios are swapped onto the
                    // factors; without one, the width result is taken from the height factor and
                    // the height result from the width factor.
                    if (overlayTargetSet) {
                        scaleFactorWidth = img.getTargetWidthFactor() * targetHeightRatio;
                        scaleFactorHeight = img.getTargetHeightFactor() * targetWidthRatio;
                    } else {
                        scaleFactorWidth = img.getTargetHeightFactor() * targetHeightRatio;
                        scaleFactorHeight = img.getTargetWidthFactor() * targetWidthRatio;
                    }

                } else {
                    // bleed - non-rotatable or rotatable portrait
                    if (!overlayTargetSet) {
                        img.setTargetWidthFactor(img.getTargetWidthFactor()
                            * targetWidthBleedFactor);
                        img.setTargetHeightFactor(img.getTargetHeightFactor()
                            * targetHeightBleedFactor);
                    }
                    img.setSurfaceWidthFactor(img.getTargetWidthFactor());
                    img.setSurfaceHeightFactor(img.getTargetHeightFactor());
                    img.setSurfaceXOffset(xOffset);
                    img.setSurfaceYOffset(yOffset);

                    scaleFactorWidth = img.getTargetWidthFactor() * targetWidthRatio;
                    scaleFactorHeight = img.getTargetHeightFactor() * targetHeightRatio;
                }

                img.setSurfaceColor(ProductUtils.getSurfaceBackgroundColor(product));

                Log.i(TAG, "instantiateItem: surface [final] scaleFactorWidth = " + scaleFactorWidth);
                Log.i(TAG, "instantiateItem: surface [final] scaleFactorHeight = " + scaleFactorHeight);
                // The final target factors are the surface factors scaled by the ratios, while the
                // surface factors keep the size before the ratios were applied.
                img.setTargetWidthFactor(scaleFactorWidth);
                img.setTargetHeightFactor(scaleFactorHeight);
            }
        }

        RectF layoutRect = null;

        // get the width/height ratio for the layout ratio, keep the largest value to 1.0
        float ratio = Math.min(productWidthMM, productHeightMM) / Math.max(productWidthMM, productHeightMM);
        // Rotatable products follow the photo's own portrait flag; the others follow the product's
        // shape, and a square target counts as landscape.
        if (product.getSpecifications().isRotatable()) {
            if (finalPrintItem.isPortrait()) {
                layoutRect = new RectF(0.0f, 0.0f, ratio, 1.0f);
            } else {
                layoutRect = new RectF(0.0f, 0.0f, 1.0f, ratio);
            }
        } else {
            if (productHeightMM > productWidthMM) {
                layoutRect = new RectF(0.0f, 0.0f, ratio, 1.0f);
            } else {
                layoutRect = new RectF(0.0f, 0.0f, 1.0f, ratio);
            }
        }

        Log.i(TAG, "instantiateItem: before: layoutRect: " + layoutRect);

        // set layout rect, based on product spec, it may have bleed of Surface
        try {
            // Outside multi-photo surfaces, slot 0 is still read, and a negative x is treated as
            // bleed that pushes the layout past the unit rectangle. Any failure, such as an empty
            // surface list, keeps the unexpanded rectangle.
            if (! ProductUtils.isMPSSForSelectedProduct(mContext)) {
                ai.ixritra.aibooks.products.item.Target target =
                    ProductUtils.getMPSSPhotoTarget(mContext, 0);
                if (target != null) {
                    float offset = Math.max(target.getX() * -1, 0);
                    if (offset > 0) {
                        float surfaceWidth =
                            product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth();
                        float surfaceHeight =
                            product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight();

                        // Example: x = -3 on a 200 by 150 surface gives a short-side value of
                        // 3/150 = 0.02 and a long-side value of 3/200 = 0.015; only the long-side
                        // value expands the rectangle.
                        float offsetWidth = offset / Math.min(surfaceWidth, surfaceHeight);
                        float offsetHeight = offset / Math.max(surfaceWidth, surfaceHeight);

                        Log.i(TAG, "instantiateItem: bleed: " + offset + ", surfaceWidth: "
                            + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                        Log.i(TAG, "instantiateItem: shortSideBleed: " + offsetWidth
                            + ", longSideBleed: " + offsetHeight);

                        // Same orientation test as the layout above: portrait layouts get a
                        // short-over-long surface ratio, and landscape layouts get
                        // long-over-short.
                        if ((product.getSpecifications().isRotatable()
                            && finalPrintItem.isPortrait()) || (!product.getSpecifications().isRotatable()
                            && productHeightMM > productWidthMM)) {
                            // set the width factor
                            img.setSurfaceRatio(1.0f * Math.min(productWidthMM, productHeightMM) / Math.max(productWidthMM, productHeightMM));
                            // With the values above for a portrait layout, the bounds become
                            // (-0.015, -0.015, 0.765, 1.015).
                            layoutRect =
                                new RectF(0.0f - offsetHeight, 0.0f - offsetHeight, ratio + offsetHeight, 1.0f + offsetHeight);
                        } else {
                            // set the height factor
                            img.setSurfaceRatio(1.0f * Math.max(productWidthMM, productHeightMM) / Math.min(productWidthMM, productHeightMM));
                            layoutRect =
                                new RectF(0.0f - offsetHeight, 0.0f - offsetHeight, 1.0f + offsetHeight, ratio + offsetHeight);
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "instantiateItem: after layoutRect: " + layoutRect);

        img.setTargetBounds(layoutRect);
        img.setUpdatedSourceRect(false);
        img.setEditMode(enableCropping);
        img.setZoomCallback(new EditPhotoViewV2.ZoomCallback() {
            @Override
            public void onZoomChanged() {
                // Writing the view's current bounds back into the shared item is what keeps a zoom
                // or pan across page rebuilds and makes it available to the list owner.
                finalPrintItem.setCropRect(img.getSourceBounds());
            }
        });
        try {
            // Forwards each touch-up to whatever callback the field holds at that moment; none is
            // called while the field is null.
            img.setTouchCallback(new EditPhotoViewV2.TouchCallback() {
                @Override
                public void onTouchUp() {
                    if (touchCallback != null) {
                        touchCallback.onTouchUp();
                    }
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Added to the pager and returned as the page key, which isViewFromObject compares by
        // identity.
        collection.addView(layout);

        return layout;
    }

    /**
     * Only pages built after this call get the new edit mode; call notifyDataSetChanged to rebuild
     * the existing pages.
     */
    public void setEnableCropping(boolean enableCropping) {
        this.enableCropping = enableCropping;
    }

    public void setTouchCallback(EditPhotoViewV2.TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The object is the layout returned by instantiateItem, so it can be removed directly.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // Calendar products opened in cover-only mode show a single page, position 0; everything
        // else pages the full item list.
        if (ProductUtils.isCalendarForSelectedProduct(mContext)) {
            Log.i(TAG, "getCount: isCoverOnly: " + isCoverOnly + ", printItems.size(): "
                + printItems.size());
            if (isCoverOnly) {
                // calendar album for cover only
                return 1;
            } else {
                return Math.max(0, printItems.size());
            }
        } else {
            return printItems.size();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The item's file path is used as the title, so it is empty for slots with no photo yet.
        PrintItem printItem = printItems.get(position);
        return printItem.getPath();
    }

    /**
     * Reads the caption fields from the application, which must be the story application reached
     * through an Activity context. Each field gets a fixed input type and a watcher, and a failure
     * on one field is printed and the loop moves on to the next.
     */
    private void addTextWatcher() {
        try {
            List<AppCompatEditText> editTextList =
                ((StoryApplication) ((Activity) mContext).getApplication()).getCaptionList();
            if (editTextList != null && editTextList.size() > 0) {
                for (int i = 0; i < editTextList.size(); i++) {
                    try {
                        final AppCompatEditText editText =
                            ((StoryApplication) ((Activity) mContext).getApplication()).getCaptionList().get(i);

                        editText.setInputType(663585);

                        if (editText != null) {
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {
                                    // Re-measures the field on every text change so its size
                                    // follows the caption as it grows or shrinks.
                                    editText.requestLayout();
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged destroy and rebuild every page, so they re-read crop rects,
        // factors and assets from the current items and project.
        return POSITION_NONE;
    }
}
