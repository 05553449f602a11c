package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ArrangeCalActivity extends AppCompatActivity {
    private static final String TAG;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private Bitmap userBitmap;
    private GetTemplateResponse templateResponse;
    private Product product;

    /**
     * Builds the cover image for every "square" preview and writes each one to the same cover path
     * as a JPEG at quality 90, so a later square preview overwrites an earlier one. Any failure is
     * logged and leaves the previous cover file in place.
     */
    private void createProjectCover() {
        try {
            Log.i(TAG, "createProjectCover+");
            List<Preview> previews = product.getPreview();
            Log.i(TAG, "createProjectCover: rotatable = " + product.getSpecifications().isRotatable());
            if (previews == null)
                return;
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCover: preview type = " + preview.getType());
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCover: preview bg = " + preview.getSource());
                    Bitmap backgroundBitmap = null;
                    File file = new File(getFilesDir(), preview.getSource());
                    float rotate = preview.getRotate();
                    boolean addShadow = preview.isAddShadows();
                    // A file in the app files dir takes precedence over the bundled asset under
                    // "preview/". If neither decodes, this preview is skipped and no cover is
                    // written for it.
                    if (file.exists()) {
                        backgroundBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            backgroundBitmap = BitmapFactory.decodeStream(getAssets().open("preview/" + preview.getSource()));
                        } catch (Throwable t) {
                            Log.i(TAG, "createProjectCover: load from assets failed " + t.getMessage());
                        }
                    }
                    if (backgroundBitmap != null) {
                        Log.i(TAG, "createProjectCover: background size = " + backgroundBitmap.getWidth() + " x " + backgroundBitmap.getHeight());
                        Bitmap previewBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(previewBitmap);
                        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
                        if (printItems.size() > 0) {
                            //add photo
                            ProductUtils.getMPSSNumOfMaxPages(product);
                            int numOfImages = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                            String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                            Log.i(TAG, "createProjectCover: surfaceBGColor: " + surfaceBGColor);
                            int count = 0;
                            for (int i = 0; i < this.printItems.size(); i++) {
                                // a failure while drawing the surface is logged and the photo is still drawn
                                try {
                                    // A surface is painted once per group of numOfImages photos,
                                    // before that group's first photo. count then equals i /
                                    // numOfImages, so it indexes the same target the photos use.
                                    // With 4 per page, surfaces 0, 1 and 2 are drawn at i = 0, 4
                                    // and 8.
                                    if (surfaceBGColor != null && i % numOfImages == 0) {
                                        Log.i(TAG, "createProjectCover: i: " + i + ", surfaceIndex: " + count);
                                        int surfaceIndex = count;
                                        ai.ixritra.aibooks.products.item.Target scaledTarget = (ai.ixritra.aibooks.products.item.Target) preview.getTargets().get(surfaceIndex);

                                        // Despite their names, w and h are the left and top edges,
                                        // and x and y are the right and bottom edges. A target at
                                        // (10, 20) of size 100 x 50 gives Rect(10, 20, 110, 70).
                                        int w = (int)(scaledTarget.getX());
                                        int h = (int)(scaledTarget.getY());
                                        int x = (int)(w + scaledTarget.getWidth());
                                        int y = (int)(h + scaledTarget.getHeight());
                                        Rect surfaceTargetRect = new Rect(w, h, x, y);
                                        Log.i(TAG, "createProjectCover: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                        //apply surface
                                        Paint surfacePaint = new Paint();
                                        surfacePaint.setColor(Color.parseColor(surfaceBGColor));

                                        if (addShadow)
                                            surfacePaint.setShadowLayer(8.0f, 3.0f, 3.0f, Color.GRAY);
                                        canvas.drawRect(surfaceTargetRect, surfacePaint);
                                        count ++;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                PrintItem item = this.printItems.get(i);
                                Log.i(TAG, "createProjectCover: path = " + item.getPath());
                                setUserImage(i, false);
                                if (userBitmap != null) {
                                    Log.i(TAG, "createProjectCover: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "createProjectCover: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    // Photo i goes to target i / numOfImages, in slot i %
                                    // numOfImages. With 3 photos per page, photo 7 lands in target
                                    // 2, slot 1. numOfImages must be positive: zero throws here,
                                    // outside the inner try, and the outer catch abandons the
                                    // whole cover.
                                    ai.ixritra.aibooks.products.item.Target scaledTarget = (ai.ixritra.aibooks.products.item.Target) preview.getTargets().get(i / numOfImages);
                                    Relative relPhoto = ProductUtils.getMPSSPhotoRelative(product, i % numOfImages);
                                    // Slot position and size are fractions of the target. With
                                    // target x = 100, width = 200, and relative x = 0.1, width =
                                    // 0.5, the photo spans 120 to 220.
                                    int relX = (int)(scaledTarget.getX() + relPhoto.getX() * scaledTarget.getWidth());
                                    int relY = (int)(scaledTarget.getY() + relPhoto.getY() * scaledTarget.getHeight());
                                    int relRight = (int)(relX + relPhoto.getWidth() * scaledTarget.getWidth());
                                    int relBottom = (int)(relY + relPhoto.getHeight() * scaledTarget.getHeight());
                                    Rect targetRect = new Rect(relX, relY, relRight, relBottom);
                                    Log.i(TAG, "createProjectCover: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                    // Each photo is composed on its own full-size transparent
                                    // layer. DST_IN then trims only this photo to the mask and
                                    // leaves the background and earlier photos untouched.
                                    Bitmap overlayBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas overlayCanvas = new Canvas();
                                    overlayCanvas.setBitmap(overlayBitmap);
                                    Paint paint = new Paint();

                                    // The mask is decoded again for every photo. When there is no
                                    // mask, the photo is drawn unrotated and unclipped.
                                    Bitmap maskBitmap = getOverlayMask();
                                    if (maskBitmap == null)
                                        overlayCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    else {
                                        overlayCanvas.save();
                                        // Rotation is about the slot centre and covers both the
                                        // photo and the mask draw, so the mask stays aligned with
                                        // the rotated photo. restore() keeps it from affecting the
                                        // next photo.
                                        overlayCanvas.rotate(rotate, (float) targetRect.centerX(), (float) targetRect.centerY());
                                        overlayCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        overlayCanvas.drawBitmap(maskBitmap, null, targetRect, paint);
                                        overlayCanvas.restore();
                                    }
                                    canvas.drawBitmap(overlayBitmap, 0f, 0f, null);
                                }
                            }
                        }

                        try {
                            File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                            Log.i(TAG, "createProjectCover: coverPath = " + coverFile.getAbsolutePath());
                            FileOutputStream outputStream = new FileOutputStream(coverFile);

                            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.close();

                        } catch (Throwable t1) {
                            t1.printStackTrace();
                        }
                        Log.i(TAG, "createProjectCover: completed.");
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads only the first overlay. If several assets have type "mask", the last one decoded wins.
     * Returns null when there is no overlay or mask, or when loading fails.
     */
    private Bitmap getOverlayMask() {
        Bitmap maskBitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                Overlay overlay = overlays.get(0);
                for (Asset asset : overlay.getAssets()) {
                    if (asset.getType().equals("mask")) {
                        // The files dir takes precedence over the bundled asset under "masks/".
                        File file = new File(getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try {
                                maskBitmap = BitmapFactory.decodeStream(getAssets().open("masks/" + asset.getSource()));
                            } catch (Throwable tt) {
                                tt.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return maskBitmap;
    }

    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            // Without a signed-in user the flow goes to sign-in (request 3000) instead of checkout
            // (request 2000).
            if (OpenCartManager.getCurrentUser(this) == null) {
                Intent intent = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intent, 3000);
            } else {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");
                intent.putExtra("project.id", project.getId());
                startActivityForResult(intent, 2000);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void goToMonthEditScreen(int position) {
        try {
            // When the template has no calendar cover, the list position is shifted down by one.
            // The clamp keeps position 0 from becoming -1, so both 0 and 1 open item 0.
            int visibleIndex = position;
            if (!ProductUtils.isCalendarCover(this, this.templateResponse))
                visibleIndex --;
            Log.i(TAG, "goToMonthEditScreen+ position: " + visibleIndex);
            Intent intent = new Intent(this, MonthEditActivity.class);
            intent.putExtra("project_id", this.project.getId());
            intent.putExtra("current_item", Math.max(0, visibleIndex));
            intent.putExtra("request_code", 4001);
            startActivityForResult(intent, 4001);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void goToCoverEditScreen() {
        try {
            Log.i(TAG, "goToCoverEditScreen+ ");
            Intent intent = new Intent(this, CoverEditCalActivity.class);
            intent.putExtra("project_id", this.project.getId());
            // This shares request code 4001 with the month editor, so a result cannot tell which
            // editor returned.
            intent.putExtra("request_code", 4001);
            startActivityForResult(intent, 4001);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void goToGalleryToAddPhotos() {
        try {
            final ArrayList<String> allPhotos = new ArrayList<>();
            final ArrayList<String> disabledPhotos = new ArrayList<>();
            final ArrayList<String> preSelectedPhotos = new ArrayList<>();
            String cover = null;

            try {
                // The cover photo is taken to be the first print item. With no items, get(0)
                // throws, the error is logged, and no cover photo is passed.
                if (ProductUtils.isCoverPhotoInCalendar(this, this.templateResponse))
                    cover = printItems.get(0).getPath();
            } catch(Throwable t) {
                t.printStackTrace();
            }
            final String finalCoverPhoto = cover;


            // Removes duplicate paths but keeps the first-seen order.
            for (PrintItem item : printItems) {
                if (!preSelectedPhotos.contains(item.getPath())) {
                    preSelectedPhotos.add(item.getPath());
                }
            }

            // With a source collection, the picker opens only after the media list callback
            // delivers. Paths that are null or repeated are skipped.
            if (ixriTra.getSourceCollectionId() != null) {
                IxriTraUiEngine.getInstance().getMediaList(ArrangeCalActivity.this, values -> {
                    try {
                        for (CollectionMediaDescriptorDatabase.Media item : values) {
                            try {
                                if (item.getFilePath() != null && !allPhotos.contains(item.getFilePath()))
                                    allPhotos.add(item.getFilePath());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    Intent intent = new Intent(ArrangeCalActivity.this, ShortlistedPhotosActivity.class);
                    intent.putExtra("request_code", 5000);
                    intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                    intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                    intent.putStringArrayListExtra("all_photos", allPhotos);
                    // Minimum and maximum are the same value, so the picker asks for exactly that
                    // many photos.
                    intent.putExtra("min_selection", ProductUtils.getMPSSMaxNumOfPhtos(ArrangeCalActivity.this));
                    intent.putExtra("max_selection", ProductUtils.getMPSSMaxNumOfPhtos(ArrangeCalActivity.this));
                    if (finalCoverPhoto != null)
                        intent.putExtra("cover_photo", finalCoverPhoto);
                    intent.putExtra("max.scroll.to.media", this.printItems.get(0).getPath());
                    startActivityForResult(intent, 1002);
                });
            }
            else {
                // Without a source collection, the gallery picker opens directly. It gets no
                // all_photos list and no scroll target.
                final Intent intent = new Intent(this, PhotoPickerActivity.class);
                intent.putExtra("request_code", 5000);
                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                if (finalCoverPhoto != null)
                    intent.putExtra("cover_photo", finalCoverPhoto);
                intent.putExtra("min_selection", ProductUtils.getMPSSMaxNumOfPhtos(this));
                intent.putExtra("max_selection", ProductUtils.getMPSSMaxNumOfPhtos(this));
                startActivityForResult(intent, 1002);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
