/*
 * Shows each print item as a non-editable photo preview with quantity and delete controls, styled
 * from the chosen Product. The constructor copies the items into an adapter-owned list and works
 * out once whether quantity controls are hidden. onBindViewHolder sets up the EditPhotoViewV2 from
 * the item's crop, flip, rotation and orientation. It loads mask and overlay bitmaps by the
 * product's MOP version (1 or 2), rescales the target when the edit method is "surface", then sets
 * the target aspect bounds. A posted runnable places the delete buttons once the view is measured
 * and fires the bind callback. Click handlers in ViewHolder change the shared printItems list in
 * place and then tell the item-click listener.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.Target;
import ai.ixritra.aibooks.products.item.TargetV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.puppibook.app.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each row's preview setup depends only on the product and that row's PrintItem. All quantity and
 * delete changes go to the one printItems list held here.
 */
public class QuikPrintsAdapter extends RecyclerView.Adapter<QuikPrintsAdapter.ViewHolder> {
    private static final String TAG = "QuikPrintsAdapter";

    /**
     * Called from the posted runnable after each bind, with the bind-time position plus one and a
     * fixed delay of 200.
     */
    private BindViewCallbck bindViewCallbck;

    private Product product;
    /**
     * Owned by the adapter. getPrintItems hands out this same instance, so the quantity and delete
     * handlers' edits are visible to callers without a copy.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;
    /**
     * Set once in the constructor. If ProductUtils throws, it stays false and the quantity
     * controls stay visible.
     */
    private boolean isUniquePhotos;

    /**
     * Copies the given items' references, so adding or removing in the caller's list later does
     * not change the adapter. A null list throws, because addAll is outside the try.
     */
    public QuikPrintsAdapter(Context context, Product product, List<PrintItem> printItems) {
        this.mInflater = LayoutInflater.from(context);
        this.product = product;
        this.printItems.clear();
        this.printItems.addAll(printItems);
        // Any failure here is only printed, leaving isUniquePhotos false.
        try {
            this.isUniquePhotos = ProductUtils.isUniquePhotos(product);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Replaces the whole content and redraws every row. A null argument throws a
     * NullPointerException before the notify.
     */
    public void updatePrintItems(List<PrintItem> printItems) {
        this.printItems.clear();
        this.printItems.addAll(printItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = mInflater.inflate(R.layout.item_quik_print, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // isUniquePhotos is fixed for the adapter's life, so every holder hides the quantity
            // frame the same way and none needs it made visible again.
            if (isUniquePhotos) {
                holder.frmQuantity.setVisibility(View.GONE);
            }

            PrintItem printItem = printItems.get(position);
            // Target size in millimetres, used only at the end to build the aspect-ratio bounds.
            float width = ProductUtils.getTargetWidthMMForProduct(product);
            float height = ProductUtils.getTargetHeightMMForProduct(product);
            Log.i(TAG, "onBindViewHolder: width x height = " + width + " x " + height);

            final boolean isRotatable = product.getSpecifications().isRotatable();

            holder.ivPrintPhoto.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorEditPageBG));
            // Decodes the item's photo at size 512 with its named filter applied.
            ImageViewUtils.setImage(holder.ivPrintPhoto, printItem.getPath(), 512, printItem.getFilterName(), true);

            // MATRIX scaling lets the view place the bitmap itself from the crop rect, flip and
            // user rotation set below.
            holder.ivPrintPhoto.setScaleType(ImageView.ScaleType.MATRIX);
            holder.ivPrintPhoto.setSourceBounds(printItem.getCropRect());
            holder.ivPrintPhoto.setFlip(printItem.isFlip());
            holder.ivPrintPhoto.setUserRotation(printItem.getRotation());
            holder.ivPrintPhoto.setTag(position);
            holder.ivPrintPhoto.setBorderColor(printItem.getBorderColor());
            holder.ivPrintPhoto.setDrawBorder(false);
            holder.ivPrintPhoto.setPortrait(printItem.isPortrait());
            holder.ivPrintPhoto.setRotatable(isRotatable);

            // Default 0.9 factors. The MOP 1 "foregroundCrop" asset, the MOP 2 overlay target and
            // the surface branch below may each overwrite them.
            holder.ivPrintPhoto.setTargetHeightFactor(0.9f);
            holder.ivPrintPhoto.setTargetWidthFactor(0.9f);

            holder.ivPrintPhoto.setHasShadows(true);
            try {
                holder.ivPrintPhoto.setShadowRectF(ProductUtils.getSurfacesTarget(product));
                // For a landscape item on a rotatable product, the shadow rect is mirrored across
                // the diagonal by swapping x and y. For example (l 0.1, t 0.2, r 0.9, b 0.8)
                // becomes (l 0.2, t 0.1, r 0.8, b 0.9).
                if (isRotatable && !printItem.isPortrait()) {
                    RectF rctBeforeRotation = ProductUtils.getSurfacesTarget(product);
                    RectF rctAfterRotation = new RectF();
                    rctAfterRotation.left = rctBeforeRotation.top;
                    rctAfterRotation.top = rctBeforeRotation.left;
                    rctAfterRotation.right = rctBeforeRotation.bottom;
                    rctAfterRotation.bottom = rctBeforeRotation.right;
                    holder.ivPrintPhoto.setShadowRectF(rctAfterRotation);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            Log.i(TAG, "onBindViewHolder: printType = " + product.getPrintType() + ", isUniquePhotos = " + isUniquePhotos);
            Log.i(TAG, "onBindViewHolder: product id = " + product.getId() + ", sku = " + product.getSku());

            holder.ivPrintPhoto.setAllowOutsideTouch(false);

            // Loading asset/masks directory files list
            List<String> loadedAssetsFiles = new ArrayList<>();
            try {
                String files[] = holder.itemView.getContext().getAssets().list("masks");
                if (files != null) {
                    loadedAssetsFiles = Arrays.asList(files);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                // Set true only when a MOP 2 overlay target has already applied bleed factors. The
                // surface branch checks it so bleed is not applied twice.
                boolean hasOverlayTarget = false;
                // MOP 1 reads only the first overlay's asset list. Products with no overlays skip
                // straight to the edit-method check.
                if (product.getMop() == 1) {
                    List<Overlay> overlays = product.getOverlays();
                    if (overlays != null && overlays.size() > 0) {
                        for (Asset assetItem : overlays.get(0).getAssets()) {
                            Log.i(TAG, "onBindViewHolder: asset type = " + assetItem.getType() + " source = " + assetItem.getSource());
                            // Cache lookup keyed by source name and size 512. On a miss, the
                            // bitmap is decoded from assets/masks if the name is bundled,
                            // otherwise from the files directory, and is cached only if decoding
                            // succeeded.
                            Bitmap bitmap = ImageViewUtils.getImageCache(holder.itemView.getContext()).getSync(assetItem.getSource(), 512);
                            if (bitmap == null) {
                                if (!loadedAssetsFiles.contains(assetItem.getSource())) {
                                    File file = new File(holder.itemView.getContext().getFilesDir(), assetItem.getSource());
                                    if (file.exists()) {
                                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                } else {
                                    try (InputStream inputStream = holder.itemView.getContext().getAssets().open("masks/" + assetItem.getSource())) {
                                        bitmap = BitmapFactory.decodeStream(inputStream);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                if (bitmap != null) {
                                    ImageViewUtils.getImageCache(holder.itemView.getContext()).push(assetItem.getSource(), 512, bitmap);
                                }
                            }

                            Log.i(TAG, "onBindViewHolder: bitmap: " + bitmap + ", asset.getType(): " + assetItem.getType());
                            if (bitmap != null) {
                                Log.i(TAG, "onBindViewHolder: bitmap size: width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

                                // Chooses the view slot by asset type, and unknown types are
                                // ignored. A null type makes the switch throw, which the catch
                                // below handles, skipping the rest of the assets and the surface
                                // step.
                                switch (assetItem.getType()) {
                                    case "mask":
                                        holder.ivPrintPhoto.setBitmapMask(bitmap);
                                        break;
                                    case "crop":
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap);
                                        break;
                                    case "border":
                                        holder.ivPrintPhoto.setBitmapDashBorder(bitmap);
                                        break;
                                    case "foregroundEdit":
                                        holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                        holder.ivPrintPhoto.setForegroundScaleFactor(1f);
                                        break;
                                    // Uses the asset as a crop frame at full scale and sizes the
                                    // target from the asset's relative width and height. For a
                                    // landscape item on a rotatable product the two are swapped,
                                    // so relative 0.8 x 0.6 gives width 0.6 and height 0.8.
                                    case "foregroundCrop":
                                        holder.ivPrintPhoto.setBitmapCropFrame(bitmap);
                                        holder.ivPrintPhoto.setCropFrameScaleFactor(1f);
                                        Target target = assetItem.getTarget();
                                        if (target != null && target.getRelative() != null) {
                                            float scaleFactorWidth;
                                            float scaleFactorHeight;

                                            Relative relative = target.getRelative();
                                            if (isRotatable) {
                                                if (printItem.isPortrait()) {
                                                    scaleFactorWidth = relative.getWidth();
                                                    scaleFactorHeight = relative.getHeight();
                                                } else {
                                                    scaleFactorWidth = relative.getHeight();
                                                    scaleFactorHeight = relative.getWidth();
                                                }
                                            } else {
                                                scaleFactorWidth = relative.getWidth();
                                                scaleFactorHeight = relative.getHeight();
                                            }

                                            Log.i(TAG, "instantiateItem: scaleFactorWidth = " + scaleFactorWidth);
                                            Log.i(TAG, "instantiateItem: scaleFactorHeight = " + scaleFactorHeight);

                                            // set relative scale factor
                                            holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                                            holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);
                                        }
                                        break;
                                    case "foregroundPreview":
                                        holder.ivPrintPhoto.setBitmapForeground(bitmap);
                                        break;
                                }
                            }
                        }
                    }
                } else if (product.getMop() == 2) {
                    Log.i(TAG, "onBindViewHolder: MOP v2");
                    holder.ivPrintPhoto.setMopVersion(product.getMop());
                    final OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
                    if (overlaysPreviews != null) {
                        String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                        Log.i(TAG, "onBindViewHolder: defaultOrientation = " + defaultOrientation);

                        boolean needToRotate = false;
                        // A null defaultOrientation throws here. Any value other than "landscape"
                        // or "portrait" means no rotation. For example, default "landscape" with a
                        // portrait item sets needToRotate.
                        if (defaultOrientation.equals("landscape") && printItem.isPortrait()) {
                            needToRotate = true;
                        } else if (defaultOrientation.equals("portrait") && !printItem.isPortrait()) {
                            needToRotate = true;
                        }

                        Log.i(TAG, "onBindViewHolder: needToRotate = " + needToRotate);

                        // Setups mask
                        Mask mask = overlaysPreviews.getMask();
                        if (mask != null) {
                            // Rotated variants are read from files/rotated, and their pressed
                            // versions from files/rotated/pressed. Rotated files are used only
                            // when the product is rotatable, and a missing file means that setter
                            // is not called.
                            if (isRotatable && needToRotate) {
                                // Loads rotated mask
                                File dirRotated = new File(holder.itemView.getContext().getFilesDir(), "rotated");
                                File mskFile = new File(dirRotated, mask.getSource());

                                // The dashed border is switched off only when a mask bitmap file
                                // was actually found.
                                if (mskFile.exists()) {
                                    Bitmap bitmapMask = BitmapFactory.decodeFile(mskFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapMask(bitmapMask);
                                    holder.ivPrintPhoto.setDrawDashBorder(false);
                                }

                                // Loads pressed rotated version
                                File dirPressed = new File(dirRotated, "pressed");
                                File pressedFile = new File(dirPressed, mask.getSource());

                                if (pressedFile.exists()) {
                                    Bitmap bitmapPressed = BitmapFactory.decodeFile(pressedFile.getAbsolutePath());
                                    // The pressed mask goes into the crop bitmap slot.
                                    holder.ivPrintPhoto.setBitmapCrop(bitmapPressed);
                                }
                            } else {
                                // Loads original mask
                                File mskFile = new File(holder.itemView.getContext().getFilesDir(), mask.getSource());

                                if (mskFile.exists()) {
                                    Bitmap bitmapMask = BitmapFactory.decodeFile(mskFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapMask(bitmapMask);
                                    holder.ivPrintPhoto.setDrawDashBorder(false);
                                }

                                // Loads pressed original version
                                File dirPressed = new File(holder.itemView.getContext().getFilesDir(), "pressed");
                                File pressedFile = new File(dirPressed, mask.getSource());

                                if (pressedFile.exists()) {
                                    Bitmap bitmapPressed = BitmapFactory.decodeFile(pressedFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapCrop(bitmapPressed);
                                }
                            }
                        }

                        // Setups overlay
                        OverlayV2 overlay = overlaysPreviews.getOverlay();
                        if (overlay != null) {
                            // get overlay path
                            File overlayFile = new File(holder.itemView.getContext().getFilesDir(), overlay.getSource());

                            // Even the rotated overlay is loaded only when the unrotated overlay
                            // file exists at the files root.
                            if (overlayFile.exists()) {
                                if (isRotatable && needToRotate) {
                                    // Load rotated overlay
                                    File dirRotated = new File(holder.itemView.getContext().getFilesDir(), "rotated");
                                    File overlayRotatedFile = new File(dirRotated, overlay.getSource());

                                    if (overlayRotatedFile.exists()) {
                                        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayRotatedFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapForeground(overlayBitmap);
                                    }

                                    // Load pressed rotated overlay
                                    File dirPressed = new File(dirRotated, "pressed");
                                    File overlayPressedFile = new File(dirPressed, overlay.getSource());

                                    if (overlayPressedFile.exists()) {
                                        Bitmap overlayPressedBitmap = BitmapFactory.decodeFile(overlayPressedFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapCropFrame(overlayPressedBitmap);
                                    }
                                } else {
                                    // Load original overlay
                                    Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                                    holder.ivPrintPhoto.setBitmapForeground(overlayBitmap);

                                    // Load pressed overlay
                                    File dirPressed = new File(holder.itemView.getContext().getFilesDir(), "pressed");
                                    File overlayPressedFile = new File(dirPressed, overlay.getSource());

                                    if (overlayPressedFile.exists()) {
                                        Bitmap overlayPressedBitmap = BitmapFactory.decodeFile(overlayPressedFile.getAbsolutePath());
                                        holder.ivPrintPhoto.setBitmapCropFrame(overlayPressedBitmap);
                                    }
                                }
                            }

                            // Reset to full scale whenever an overlay entry exists, even if none
                            // of its files were found.
                            holder.ivPrintPhoto.setForegroundScaleFactor(1f);
                            holder.ivPrintPhoto.setCropFrameScaleFactor(1f);

                            // Overlay target sizes are multiplied by the product's bleed factors,
                            // and both pairs are swapped when rotating. For example, target 0.9 x
                            // 0.7 with width bleed 1.05 and height bleed 1.1 gives 0.945 x 0.77
                            // unrotated, and 0.77 x 0.945 rotated.
                            TargetV2 overlayTarget = overlay.getTarget();
                            if (overlayTarget != null) {
                                float scaleFactorWidth;
                                float scaleFactorHeight;
                                float scaleFactorWidthBleed;
                                float scaleFactorHeightBleed;

                                if (isRotatable && needToRotate) {
                                    scaleFactorWidth = overlayTarget.getHeight();
                                    scaleFactorHeight = overlayTarget.getWidth();
                                    scaleFactorWidthBleed = ProductUtils.getTargetHeightBleedFactor(product);
                                    scaleFactorHeightBleed = ProductUtils.getTargetWidthBleedFactor(product);
                                } else {
                                    scaleFactorWidth = overlayTarget.getWidth();
                                    scaleFactorHeight = overlayTarget.getHeight();
                                    scaleFactorWidthBleed = ProductUtils.getTargetWidthBleedFactor(product);
                                    scaleFactorHeightBleed = ProductUtils.getTargetHeightBleedFactor(product);
                                }

                                Log.i(TAG, "onBindViewHolder: overlay target Width = " + scaleFactorWidth);
                                Log.i(TAG, "onBindViewHolder: overlay target Height = " + scaleFactorHeight);
                                Log.i(TAG, "onBindViewHolder: targetWidthBleedFactor = " + scaleFactorWidthBleed);
                                Log.i(TAG, "onBindViewHolder: targetHeightBleedFactor = " + scaleFactorHeightBleed);

                                scaleFactorWidth *= scaleFactorWidthBleed;
                                scaleFactorHeight *= scaleFactorHeightBleed;

                                Log.i(TAG, "onBindViewHolder: [overlay] scaleFactorWidth = " + scaleFactorWidth);
                                Log.i(TAG, "onBindViewHolder: [overlay] scaleFactorHeight = " + scaleFactorHeight);

                                // set overlay scale factor
                                holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                                holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);

                                // Tells the surface branch that bleed is already in the target
                                // factors.
                                hasOverlayTarget = true;
                            }
                        }
                    }
                }

                // Runs for every MOP version. A null edit method throws here and is caught below,
                // skipping surface scaling.
                String editMethod = product.getEditMethod();
                Log.i(TAG, "onBindViewHolder: editMethod = " + editMethod);
                // Surface products draw the photo inside a coloured surface. The current target
                // factors, with bleed added, become the surface size, and the photo target is that
                // size scaled by the target ratios.
                if (editMethod.equalsIgnoreCase("surface")) {
                    float xOffset = ProductUtils.getTargetXOffset(product);
                    float yOffset = ProductUtils.getTargetYOffset(product);
                    Log.i(TAG, "onBindViewHolder: xOffset = " + xOffset);
                    Log.i(TAG, "onBindViewHolder: yOffset = " + yOffset);

                    float targetWidthRatio = ProductUtils.getTargetWidthRatio(product);
                    float targetHeightRatio = ProductUtils.getTargetHeightRatio(product);

                    Log.i(TAG, "onBindViewHolder: targetWidthRatio = " + targetWidthRatio);
                    Log.i(TAG, "onBindViewHolder: targetHeightRatio = " + targetHeightRatio);

                    float targetWidthBleedFactor = ProductUtils.getTargetWidthBleedFactor(product);
                    float targetHeightBleedFactor = ProductUtils.getTargetHeightBleedFactor(product);

                    Log.i(TAG, "onBindViewHolder: targetWidthBleedFactor = " + targetWidthBleedFactor);
                    Log.i(TAG, "onBindViewHolder: targetHeightBleedFactor = " + targetHeightBleedFactor);


                    float scaleFactorWidth;
                    float scaleFactorHeight;
                    // This is the landscape-on-rotatable case. Bleed factors and offsets are
                    // swapped between axes, just as the shadow rect was transposed above.
                    if (isRotatable && !printItem.isPortrait()) {
                        // set overlay factor
                        if (!hasOverlayTarget) {
                            // Bleed is applied only when no overlay target did it already. For
                            // example, the default 0.9 with height bleed 1.1 gives a width factor
                            // of 0.99.
                            holder.ivPrintPhoto.setTargetWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor() * targetHeightBleedFactor);
                            holder.ivPrintPhoto.setTargetHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor() * targetWidthBleedFactor);
                        }

                        // The surface takes the target size before the ratio scaling below, so it
                        // keeps the bleed-only size.
                        holder.ivPrintPhoto.setSurfaceWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor());
                        holder.ivPrintPhoto.setSurfaceHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor());

                        holder.ivPrintPhoto.setSurfaceXOffset(yOffset);
                        holder.ivPrintPhoto.setSurfaceYOffset(xOffset);

                        // set surface factor
                        if (hasOverlayTarget) {
                            // With an overlay target, each axis keeps its own factor. Without one,
                            // the factors are crossed. For example, width 0.6, height 0.8, width
                            // ratio 0.5 and height ratio 0.75 give 0.45 x 0.4 with an overlay
                            // target, and 0.6 x 0.3 without.
                            scaleFactorWidth = holder.ivPrintPhoto.getTargetWidthFactor() * targetHeightRatio;
                            scaleFactorHeight = holder.ivPrintPhoto.getTargetHeightFactor() * targetWidthRatio;
                        } else {
                            scaleFactorWidth = holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightRatio;
                            scaleFactorHeight = holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthRatio;
                        }

                    } else {
                        // set overlay factor
                        if (!hasOverlayTarget) {
                            // The portrait or non-rotatable case applies bleed and offsets along
                            // their own axes.
                            holder.ivPrintPhoto.setTargetWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthBleedFactor);
                            holder.ivPrintPhoto.setTargetHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightBleedFactor);
                        }

                        holder.ivPrintPhoto.setSurfaceWidthFactor(holder.ivPrintPhoto.getTargetWidthFactor());
                        holder.ivPrintPhoto.setSurfaceHeightFactor(holder.ivPrintPhoto.getTargetHeightFactor());

                        holder.ivPrintPhoto.setSurfaceXOffset(xOffset);
                        holder.ivPrintPhoto.setSurfaceYOffset(yOffset);

                        // set surface factor
                        scaleFactorWidth = holder.ivPrintPhoto.getTargetWidthFactor() * targetWidthRatio;
                        scaleFactorHeight = holder.ivPrintPhoto.getTargetHeightFactor() * targetHeightRatio;

                    }

                    int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                    holder.ivPrintPhoto.setSurfaceColor(surfaceColor);

                    Log.i(TAG, "onBindViewHolder: [final] scaleFactorWidth = " + scaleFactorWidth);
                    Log.i(TAG, "onBindViewHolder: [final] scaleFactorHeight = " + scaleFactorHeight);
                    // These replace the target factors. The surface factors set above keep the
                    // larger, bleed-only size.
                    holder.ivPrintPhoto.setTargetWidthFactor(scaleFactorWidth);
                    holder.ivPrintPhoto.setTargetHeightFactor(scaleFactorHeight);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // The short side over the long side, so the longer bounds edge is always 1. For
            // example, 100 x 150 mm gives about 0.667. Both sizes being zero gives NaN.
            final float ratio = Math.min(width, height) * 1.0f / Math.max(width, height);
            RectF rectTarget;
            // Rotatable products follow the item's orientation, and others follow the product's
            // own proportions. A square product gets (0,0,1,1) either way, because the ratio is 1.
            if (product.getSpecifications().isRotatable()) {
                if(printItem.isPortrait()){
                    rectTarget = new RectF(0, 0, ratio, 1);
                } else {
                    rectTarget = new RectF(0, 0, 1, ratio);
                }
            } else {
                if (height > width) {
                    rectTarget = new RectF(0, 0, ratio, 1);
                } else {
                    rectTarget = new RectF(0, 0, 1, ratio);
                }
            }
            Log.i(TAG, "onBindViewHolder: layoutRect: " + rectTarget);
            holder.ivPrintPhoto.setTargetBounds(rectTarget);
            // The list shows previews only, so editing stays off.
            holder.ivPrintPhoto.setEditMode(false);

            holder.tvQuantity.setText("" + printItems.get(position).getQuantity());

            // Posted so it runs after layout. A width of 0 means the view is not measured yet, so
            // the delete buttons are hidden instead of placed wrongly.
            holder.ivPrintPhoto.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (holder.ivPrintPhoto.getWidth() > 0) {
                            holder.ivDelete.setVisibility(View.VISIBLE);
                            holder.ivDeleteEx.setVisibility(View.VISIBLE);
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.ivDelete.getLayoutParams();
                            // Puts the buttons 35 px inside the top-right corner of the measured
                            // target bounds, with both margins clamped at 0. For example, a target
                            // top of 50 gives 15, and a view width of 400 with right edge 380
                            // gives max(0, 20 - 35) = 0.
                            int topMargin = Math.max(0, holder.ivPrintPhoto.getTargetBoundsMeasuredPage().top - 35);
                            int endMargin = Math.max(0, holder.ivPrintPhoto.getWidth() - holder.ivPrintPhoto.getTargetBoundsMeasuredPage().right - 35);
                            try {
                                // When a foreground is shown, the corner comes from the first MOP
                                // 1 overlay asset's relative rect instead. For example, y 0.1 on a
                                // 600 px view gives 25. For products without such an asset the
                                // lookup throws and the target-based margins are kept.
                                if (holder.ivPrintPhoto.getBitmapForeground() != null) {
                                    float yRelative = product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getY();
                                    float xRelative = product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getX() + product.getOverlays().get(0).getAssets().get(0).getTarget().getRelative().getWidth();
                                    topMargin = Math.max(0, (int) (yRelative * holder.ivPrintPhoto.getHeight()) - 35);
                                    endMargin = Math.max(0, (int) (holder.ivPrintPhoto.getWidth() - xRelative * holder.ivPrintPhoto.getWidth()) - 35);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            // Both delete views get the same margins, so they overlap at the same
                            // corner.
                            layoutParams.setMargins(0, topMargin, endMargin, 0);
                            holder.ivDelete.requestLayout();

                            ConstraintLayout.LayoutParams layoutParamsEx = (ConstraintLayout.LayoutParams) holder.ivDeleteEx.getLayoutParams();
                            layoutParamsEx.setMargins(0, topMargin, endMargin, 0);
                            holder.ivDeleteEx.requestLayout();
                            Log.i(TAG, "onBindViewHolder: TargetBoundsMeasuredPage: " + holder.ivPrintPhoto.getTargetBoundsMeasuredPage() + ", ForegroundImageRect: " + holder.ivPrintPhoto.getForegroundImageRect() + ", topMargin: " + topMargin + ", endMargin: " + endMargin);
                        } else {
                            holder.ivDelete.setVisibility(View.INVISIBLE);
                            holder.ivDeleteEx.setVisibility(View.INVISIBLE);
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Kept in its own try, so the callback still fires if button placement failed.
                    // It passes the position captured at bind time, not the current one.
                    try {
                        if (bindViewCallbck != null) {
                            bindViewCallbck.onBindView(holder.ivPrintPhoto, position + 1, 200);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Matches the live list, which the delete handler shrinks in place.
        return printItems.size();
    }


    /**
     * Stored only. The ViewHolder handlers read this field at click time, so a listener set after
     * binding still receives clicks.
     */
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public void setBindViewCallbck(BindViewCallbck callback) {
        this.bindViewCallbck = callback;
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it are drawn only after a
     * notify call.
     */
    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    /**
     * Adds up every item's quantity. An empty list gives 0, and a failure part way through returns
     * the partial sum.
     */
    private int getTotalPhotos() {
        int total = 0;

        try {
            for (PrintItem item : printItems) {
                total += item.getQuantity();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return total;
    }

    /**
     * Only onClickPrintItem receives data. The quantity and delete callbacks fire after the list
     * has already changed, so listeners read the new state through getPrintItems.
     */
    public interface OnItemClickListener {
        void onClickPrintItem(int position, PrintItem printItem);

        void onClickPlusQuantity();

        void onClickMinusQuantity();

        void onClickDeleteItem();
    }

    /**
     * The tag argument receives a 1-based row number.
     */
    public interface BindViewCallbck {
        void onBindView(View view, int tag, long delayMillis);
    }

    /**
     * Click handlers are set once per holder and look up the row through getBindingAdapterPosition
     * at click time, so they follow rebinds. A holder with no position (-1) makes the list lookup
     * throw, and the catch swallows it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        EditPhotoViewV2 ivPrintPhoto;
        ImageView ivMinus;
        ImageView ivPlus;
        TextView tvQuantity;
        ImageView ivDelete;
        ImageView ivDeleteEx;
        LinearLayout frmQuantity;

        ViewHolder(View itemView) {
            super(itemView);
            try {
                // A missing view id leaves a field null, and the first listener setup then throws.
                // The outer catch stops the remaining listeners from being set.
                ivPrintPhoto = (EditPhotoViewV2) itemView.findViewById(R.id.ivPrintPhoto);
                ivMinus = (ImageView) itemView.findViewById(R.id.ivMinus);
                ivPlus = (ImageView) itemView.findViewById(R.id.ivPlus);
                tvQuantity = (TextView) itemView.findViewById(R.id.tvQuantity);
                ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
                ivDeleteEx = (ImageView) itemView.findViewById(R.id.ivDeleteEx);
                frmQuantity = (LinearLayout) itemView.findViewById(R.id.frm_quantity);

                ivPrintPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.i(TAG, "onClick: ivPrintPhoto position = " + getBindingAdapterPosition());
                            if (mItemClickListener != null) {
                                mItemClickListener.onClickPrintItem(getBindingAdapterPosition(), printItems.get(getBindingAdapterPosition()));
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.i(TAG, "onClick: ivMinus position = " + getBindingAdapterPosition());
                            // Quantity never drops below 1, so minus on 1 leaves it at 1. Only
                            // this row's text is updated, with no adapter notify.
                            printItems.get(getBindingAdapterPosition()).setQuantity(Math.max(1, printItems.get(getBindingAdapterPosition()).getQuantity() - 1));
                            tvQuantity.setText("" + printItems.get(getBindingAdapterPosition()).getQuantity());

                            if (mItemClickListener != null) {
                                mItemClickListener.onClickMinusQuantity();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.i(TAG, "onClick: ivPlus position = " + getBindingAdapterPosition());
                            // Plus has no upper bound. Like minus, it updates only this row's
                            // text.
                            printItems.get(getBindingAdapterPosition()).setQuantity(printItems.get(getBindingAdapterPosition()).getQuantity() + 1);
                            tvQuantity.setText("" + printItems.get(getBindingAdapterPosition()).getQuantity());

                            if (mItemClickListener != null) {
                                mItemClickListener.onClickPlusQuantity();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });

                ivDeleteEx.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.i(TAG, "onClick: frmDelete position = " + getBindingAdapterPosition());
                            // Removes the row and redraws every row, because the positions of all
                            // later rows move down by one.
                            printItems.remove(getBindingAdapterPosition());
                            notifyDataSetChanged();
                            if (mItemClickListener != null) {
                                mItemClickListener.onClickDeleteItem();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }


        /**
         * Only logs. The listeners set in the constructor handle the real clicks.
         */
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }

    }
}
