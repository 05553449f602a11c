package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;

    private List<PrintItem> printItems = new ArrayList<>();
    private ConstraintLayout tabEdit;
    private ConstraintLayout tabFilter;
    /**
     * Fixed at seven slots. The code reads indices 0, 3 and 4 directly.
     */
    private ConstraintLayout[] tabs = new ConstraintLayout[7];
    private Bitmap userBitmap;

    private WeakReference<RelativeLayout> preview;
    private PrintProject project;
    private Product product;
    private GetTemplateResponse templateResponse;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Draw overlays on the preview on printItem index
     * @param overlays The OverlaysPreviews object to draw the preview
     * @param printItem the print item to draw
     * @param targetRectPreview rectangle to draw the photo
     * @param canvas the canvas to draw
     */
    private void drawOverlays(OverlaysPreviews overlays, PrintItem printItem, Rect targetRectPreview, Canvas canvas){
        if(overlays.getOverlay() != null){
            OverlayV2 overlay = overlays.getOverlay();
            Rect overlayRect = new Rect();
            boolean isRotatable = product.getSpecifications().isRotatable();
            Log.i(TAG, "drawOverlays: rotatable = "+isRotatable);
            String defaultOrientation = overlays.getDefaultOrientation();
            Log.i(TAG, "drawOverlays: defaultOrientation = "+defaultOrientation);
            boolean needToRotate = false;
            // && binds tighter than ||, so this is true only when the overlay's default
            // orientation is the opposite of the photo's. Any orientation string other than
            // "landscape" or "portrait" leaves needToRotate false. defaultOrientation must not be
            // null here.
            if(defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait()){
                needToRotate = true;
            }
            Log.i(TAG, "drawOverlays: needToRotate = "+needToRotate);
            if(isRotatable && needToRotate){
                if(overlay.getRotated() != null){
                    Log.i(TAG, "drawOverlays: rotated overlay from OC");
                    overlay = overlay.getRotated();
                    File overlayFile = new File(getFilesDir(), overlay.getSource());
                    // If the overlay file is missing, nothing is drawn and no error is raised. The
                    // same holds in the two branches below.
                    if (overlayFile.exists()) {
                        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                        TargetV2 target = overlay.getTarget();
                        // Target width and height are fractions of the overlay that the photo slot
                        // covers, so dividing the slot size by them gives the full overlay size,
                        // centred on the slot. Example: a 300 px wide slot with target width 0.75
                        // gives a 400 px overlay, left = centerX - 200.
                        overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getWidth())/2);
                        overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getHeight())/2);
                        overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getWidth())/2);
                        overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getHeight())/2);
                        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                    }
                }else{
                    Log.i(TAG, "drawOverlays: rotated overlay from app");
                    // An overlay rotated in the app is read from the "rotated" folder under the
                    // files directory, under the same source name as the unrotated file.
                    File rotatedCacheDir = new File(getFilesDir(),"rotated");
                    File overlayFile = new File(rotatedCacheDir, overlay.getSource());
                    if (overlayFile.exists()) {
                        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                        TargetV2 target = overlay.getTarget();
                        // The rotated file sits beside the unrotated target data. The target's
                        // width and height are therefore swapped to match the slot, which the
                        // caller has already turned by 90 degrees.
                        overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getHeight())/2);
                        overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getWidth())/2);
                        overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getHeight())/2);
                        overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getWidth())/2);
                        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                    }
                }
            }else{
                Log.i(TAG, "drawOverlays: no rotation");
                File overlayFile = new File(getFilesDir(), overlay.getSource());
                if (overlayFile.exists()) {
                    Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    TargetV2 target = overlay.getTarget();
                    overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getWidth())/2);
                    overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getHeight())/2);
                    overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getWidth())/2);
                    overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getHeight())/2);
                    canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                }
            }
        }
    }

    /**
     * Create project cover when project is created or updated.
     * We use OverlayV2
     */
    private void createProjectCoverV2(){
        // Builds the project cover in layers: background, optional shadow, product preview (photo
        // or template), then overlays. The result is saved to the project's cover path.
        Log.i(TAG, "createProjectCoverV2+");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews != null) {
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverV2: rotatable = "+product.getSpecifications().isRotatable());
            if (thumbnail != null){
                Background background = thumbnail.getBackground();
                Bitmap bitmap;
                int color = Color.WHITE;
                Log.i(TAG, "createProjectCoverV2: preview bg = "+background.getSource());
                if (background.getSource() != null) {
                    File file = new File(getFilesDir(), background.getSource());
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        // With no background image, a 1080 x 1080 canvas is filled with the
                        // background colour. parseColor throws if the colour string is not a valid
                        // colour.
                        bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                        color = Color.parseColor(background.getColor());
                    }
                } else {
                    bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    color = Color.parseColor(background.getColor());
                }

                // If decodeFile cannot read the background, nothing is drawn and no cover file is
                // written.
                if (bitmap != null) {
                    Log.i(TAG, "createProjectCoverV2: background size = " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    Bitmap bitmapPreview = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvasPreview = new Canvas();
                    canvasPreview.setBitmap(bitmapPreview);
                    Paint paintPreview = new Paint();
                    paintPreview.setColor(color);
                    // The colour is painted before the background bitmap so that transparent areas
                    // show it, white by default. This also leaves the JPEG with no undefined
                    // pixels.
                    canvasPreview.drawRect(0,0,bitmap.getWidth(),bitmap.getHeight(),paintPreview);
                    canvasPreview.drawBitmap(bitmap,0,0, null);

                        // Only the first print item is used for the cover. With an empty list, the
                        // cover is just the background.
                        if (printItems.size() > 0) {
                            PrintItem printItem = printItems.get(0);
                            Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());
                            TargetV2 targetPreview = new TargetV2();
                            if(overlaysPreviews.getOverlay() != null){
                                targetPreview = overlaysPreviews.getOverlay().getTarget();
                            }else{
                                float width = ProductUtils.getTargetWidthMMForProduct(product);
                                float height = ProductUtils.getTargetHeightMMForProduct(product);
                                Log.i(TAG, "createProjectCoverV2: product width = "+width+" height = "+height);
                                // Without an overlay, the slot is 75% of the cover along the
                                // product's longer side, keeps the product's aspect ratio, and is
                                // centred. Example: 200 x 100 mm gives width 0.75, height 0.375, x
                                // 0.125, y 0.3125.
                                if (width > height){
                                    targetPreview.setWidth(0.75f);
                                    targetPreview.setHeight(0.75f * height/width);
                                }else{
                                    targetPreview.setHeight(0.75f);
                                    targetPreview.setWidth(0.75f * width/height);
                                }
                                targetPreview.setX(0.5f - targetPreview.getWidth()/2);
                                targetPreview.setY(0.5f - targetPreview.getHeight()/2);
                                Log.i(TAG, "createProjectCoverV2: target = "+targetPreview);
                            }
                            boolean isEngineReady = false;
                            setUserImage(0,isEngineReady);
                            // The overlay's target may be null. Also, if userBitmap is still null
                            // after setUserImage, the photo, mask, shadow and overlay steps are
                            // all skipped and the cover holds only the background.
                            if (userBitmap != null && targetPreview != null) {
                                Log.i(TAG, "createProjectCoverV2: photo size = "+userBitmap.getWidth()+" x "+userBitmap.getHeight());
                                Rect childRectPreview = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                Log.i(TAG, "createProjectCoverV2: sourceRect = "+childRectPreview.left+","+childRectPreview.top+","+childRectPreview.right+","+childRectPreview.bottom);

                                // Target fractions are scaled to background pixels. Example: x
                                // 0.125 and width 0.75 on a 1080 px background give left 135 and
                                // right 945.
                                Rect targetRectPreview = new Rect((int) (targetPreview.getX()* bitmap.getWidth()),
                                        (int) (targetPreview.getY()* bitmap.getHeight()),
                                        (int) ((targetPreview.getX()+targetPreview.getWidth())* bitmap.getWidth()),
                                        (int) ((targetPreview.getY()+targetPreview.getHeight())* bitmap.getHeight()));
                                Log.i(TAG, "createProjectCoverV2: targetRect = "+targetRectPreview.left+","+targetRectPreview.top+","+targetRectPreview.right+","+targetRectPreview.bottom);

                                int centerXPreview = (int) ((targetPreview.getX() + targetPreview.getWidth() / 2) * bitmap.getWidth());
                                int centerYPreview = (int) ((targetPreview.getY() + targetPreview.getHeight() / 2) * bitmap.getHeight());

                                boolean isRotatable = product.getSpecifications().isRotatable();
                                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                                Log.i(TAG, "createProjectCoverV2: defaultOrientation = "+defaultOrientation);
                                boolean needToRotate = false;
                                if(defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait()){
                                    needToRotate = true;
                                }
                                Log.i(TAG, "createProjectCoverV2: needToRotate = "+needToRotate);
                                Rect targetRectOverlayPreview = new Rect();
                                if(isRotatable && needToRotate){
                                    // Turning the slot by 90 degrees swaps its width and height
                                    // around the same centre. Example: a 810 x 405 slot centred at
                                    // (540, 540) becomes 405 x 810, from (337, 135) to (742, 945).
                                    targetRectOverlayPreview.set(centerXPreview - targetRectPreview.height() / 2,
                                            centerYPreview - targetRectPreview.width() / 2,
                                            centerXPreview + targetRectPreview.height() / 2,
                                            centerYPreview + targetRectPreview.width() / 2);
                                }else {
                                    targetRectOverlayPreview.set(targetRectPreview);
                                }

                                //Draw product preview
                                Bitmap productPreview = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                                Canvas canvasProductPreview = new Canvas();
                                canvasProductPreview.setBitmap(productPreview);
                                Paint paintProductPreview = new Paint();

                                String editMethod = product.getEditMethod();
                                Log.i(TAG, "createProjectCoverV2: editMethod = "+editMethod);
                                if(editMethod.equalsIgnoreCase("surface")){
                                    int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                                    // A surface colour of 0 means no fill is drawn behind the
                                    // photo.
                                    if(surfaceColor!=0){
                                        paintProductPreview.setColor(surfaceColor);
                                        canvasProductPreview.drawRect(targetRectOverlayPreview,paintProductPreview);
                                    }
                                    int xOffset;
                                    int yOffset;
                                    int width;
                                    int height;
                                    // This swap tests only whether the product is rotatable and
                                    // the photo is landscape. It does not use needToRotate: the
                                    // product's X/Y offsets and width/height ratios trade places.
                                    if(product.getSpecifications().isRotatable() && !printItem.isPortrait()){
                                        xOffset = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetYOffset(product));
                                        yOffset=(int) (targetRectOverlayPreview.height()*ProductUtils.getTargetXOffset(product));
                                        width = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetHeightRatio(product));
                                        height = (int) (targetRectOverlayPreview.height()*ProductUtils.getTargetWidthRatio(product));

                                    }else{
                                        xOffset = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetXOffset(product));
                                        yOffset=(int) (targetRectOverlayPreview.height()*ProductUtils.getTargetYOffset(product));
                                        width = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetWidthRatio(product));
                                        height = (int) (targetRectOverlayPreview.height()*ProductUtils.getTargetHeightRatio(product));
                                    }

                                    // Offsets and sizes are measured from the top-left of the
                                    // unshrunk slot. Example: a 400 px wide slot with x offset 0.1
                                    // and width ratio 0.8 gives left + 40 to left + 360.
                                    targetRectOverlayPreview.set(targetRectOverlayPreview.left + xOffset,
                                            targetRectOverlayPreview.top+yOffset,
                                            targetRectOverlayPreview.left + xOffset + width,
                                            targetRectOverlayPreview.top + yOffset + height);

                                    Log.i(TAG, "createProjectCoverV2: targetRectPreview = "+targetRectOverlayPreview.width()+" x "+targetRectOverlayPreview.height());
                                }

                                // Templates are drawn straight onto the cover canvas, not onto
                                // productPreview, and the user photo is not drawn in this branch.
                                // Any Throwable is swallowed, so the cover falls back to the
                                // background plus overlays.
                                if(ProductUtils.isTemplates(product)){
                                    //Draw Templates
                                    try {
                                        PreviewV2 preview = overlaysPreviews.getPreview();
                                        if (preview != null && preview.getTargets() != null && preview.getTargets().size() > 0) {
                                            if (ixriTra != null){
                                                TargetV2 targetPreviewForTemplate = preview.getTargets().get(0);
                                                if(templateResponse != null && targetPreviewForTemplate != null){

                                                    // The template is rendered at screen width with the
                                                    // target's aspect ratio, then scaled into the slot.
                                                    // Example: screen width 1080 with target 0.5 x 0.75
                                                    // renders 1080 x 1620. A zero target width gives a
                                                    // non-finite height, which fails in createBitmap and
                                                    // is caught below.
                                                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                                                    float width = targetPreviewForTemplate.getWidth() * 1.0f;
                                                    float height = targetPreviewForTemplate.getHeight() * 1.0f;
                                                    float aspectRatio = height / width;
                                                    int screenHeight = (int) (screenWidth * aspectRatio);
                                                    Log.i(TAG, "createProjectCoverV2: surfaceWidth: " + screenWidth+", surfaceHeight: "+screenHeight);
                                                    Bitmap bitmapPreviewForTemplate = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                                                    Canvas templateCanvas = new Canvas();
                                                    templateCanvas.setBitmap(bitmapPreviewForTemplate);
                                                    drawSurfaceWithTemplate(templateResponse, templateCanvas);

                                                    Log.i(TAG, "createProjectCoverV2: targetRectPreview: "+targetRectOverlayPreview);
                                                    if (bitmapPreviewForTemplate != null) {
                                                        canvasPreview.drawBitmap(bitmapPreviewForTemplate, null, targetRectOverlayPreview, null);
                                                    }else{
                                                        Log.i(TAG, "createProjectCoverV2: bitmapSurface is null!");
                                                    }
                                                }else{
                                                    Log.i(TAG, "createProjectCoverV2: templateResponse or surfaceTarget is null!");
                                                }
                                            }else{
                                                Log.i(TAG, "createProjectCoverV2: photoBooks is null!");
                                            }
                                        }else{
                                            Log.i(TAG, "createProjectCoverV2: preview is null!");
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    // Draw Overlays
                                    boolean isPortrait= printItem.isPortrait();
                                    // With no mask, the photo is drawn unmasked into the slot and
                                    // no shadow is drawn.
                                    Bitmap mask = getOverlayMask(isPortrait);
                                    if(mask == null){
                                        if(editMethod.equalsIgnoreCase("surface")) {

                                        }

                                        canvasProductPreview.drawBitmap(userBitmap,childRectPreview,targetRectOverlayPreview,null);
                                    }else{
                                        // Mask the user photo with the overlay mask
                                        canvasProductPreview.save();
                                        float rotateDegree=0f;
                                        canvasProductPreview.rotate(rotateDegree, targetRectOverlayPreview.centerX(), targetRectOverlayPreview.centerY());
                                        canvasProductPreview.drawBitmap(userBitmap, childRectPreview, targetRectOverlayPreview, null);
                                        // DST_IN keeps the photo pixels only where the mask is
                                        // opaque. It only has an effect because the photo was
                                        // drawn first, and it acts on the whole target rect.
                                        paintProductPreview.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        canvasProductPreview.drawBitmap(mask, null, targetRectOverlayPreview, paintProductPreview);
                                        canvasProductPreview.restore();
                                    }

                                    //Draw shadow for overlays
                                    if (mask!= null) { // shadow is drawn only when a mask is used
                                        // Shadow: drawing productPreview with SRC_OUT into a
                                        // fresh, empty ALPHA_8 bitmap copies only its alpha, which
                                        // gives the silhouette of the masked photo. That
                                        // silhouette is then drawn black and blurred by 10 px onto
                                        // canvasPreview. It is drawn before productPreview is
                                        // composited at the end, so it sits underneath.
                                        Bitmap alpha = Bitmap.createBitmap(productPreview.getWidth(),productPreview.getHeight(),Bitmap.Config.ALPHA_8);
                                        Canvas tempCanvas = new Canvas(alpha);
                                        paintProductPreview.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                                        tempCanvas.drawBitmap(productPreview, 0, 0, paintProductPreview);
                                        //Change blur radius to change blur level
                                        BlurMaskFilter mbf = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
                                        // reset() clears the SRC_OUT xfermode. Without it, the
                                        // shadow draw would be composited with SRC_OUT onto the
                                        // cover.
                                        paintProductPreview.reset();
                                        paintProductPreview.setAntiAlias(true);
                                        paintProductPreview.setColor(Color.BLACK);
                                        paintProductPreview.setMaskFilter(mbf);
                                        paintProductPreview.setFilterBitmap(true);
                                        canvasPreview.drawBitmap(alpha,0,0,paintProductPreview);
                                    }
                                }

                                //After drawing the product preview
                                drawOverlays(overlaysPreviews,printItem,targetRectOverlayPreview,canvasProductPreview);
                                canvasPreview.drawBitmap(productPreview,0,0,null);
                            }
                        }

                    // The cover is written as JPEG at quality 90 whatever was drawn above. Write
                    // errors are only printed.
                    try {
                        File cover = new File(project.getCoverFilePath(getApplicationContext()));
                        Log.i(TAG, "createProjectCoverV2: coverPath = "+cover.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(cover);
                        bitmapPreview.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "createProjectCoverV2: completed.");
                }
            }
        }
    }

    /**
     * Without overlay data, the 2D preview is set up at once. Otherwise the download task is
     * started.
     */
    private void downloadOverlaysV2(){
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlays = product.getOverlaysPreviews();
        if (overlays != null){
            new DownloadOverlaysTaskV2(overlays).execute();
        }else{
            init2DPreviewV2();
        }
    }

    private void init2DPreviewV2(){
        Log.i(TAG, "init2DPreviewV2+");
        // The progress dialog is hidden before the help journey starts.
        hideProgressDialog();
        startHelpJourney();
        // Enable preview button
        OverlaysPreviews overlays = product.getOverlaysPreviews();
        if (overlays != null) {
            PreviewV2 preview = overlays.getPreview();
            if(preview != null) {
                // The 3D model engine is only started for mugs and photo blocks.
                if(ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)){
                    initModelViewerEngine();
                }
                //Preview button is disabled for MPSS & Calendar & Template
                if(ProductUtils.isCalendar(product)|| ProductUtils.isMPSS(product) || ProductUtils.isTemplates(product)){
                    Log.i(TAG, "init2DPreviewV2: preview button disabled for MPSS");
                }else {
                    // Every entry in tabs must be set before this point, or getId() throws on a
                    // null slot.
                    for (ConstraintLayout tab : tabs) {
                        if (tab.getId() == R.id.tab_preview) {
                            tab.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else{
                //Remove Preview button
                for (ConstraintLayout tab : tabs) {
                    if (tab.getId() == R.id.tab_preview) {
                        tab.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The close and next listeners are attached whatever the overlay data holds.
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreviewV2: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreviewV2: onClick: Preview2D [Next]");
                goToCheckoutScreen();
            }
        });
    }

    private void updateTabView(){
        try {
            Log.i(TAG, "updateTabView: +");
            // Products of the listed kinds open on the filter tab. All other products open on the
            // edit tab.
            if(!ProductUtils.isMPSSForSelectedProduct(this) && !ProductUtils.isQuikPrintsForSelectedProduct(this) && !ProductUtils.isCalendarForSelectedProduct(this) && !ProductUtils.isTemplatesForSelectedProduct(this)) {
                selectTab(tabEdit, true);
                selectTab(tabFilter, false);
                tabEdit.setSelected(true);

                tabs[0].setVisibility(View.VISIBLE);
                tabs[3].setVisibility(View.GONE);
                tabs[4].setVisibility(View.GONE);

                getTvNumOfPhotosShortListedPhotos().setVisibility(View.GONE);
            } else {
                selectTab(tabEdit, false);
                selectTab(tabFilter, true);
                // performClick runs the filter tab's own click handler, not just its selected
                // look.
                tabFilter.performClick();

                tabs[0].setVisibility(View.GONE);
                tabs[3].setVisibility(View.VISIBLE);
                tabs[4].setVisibility(View.VISIBLE);


                getTvNumOfPhotosShortListedPhotos().setVisibility(View.VISIBLE);
                // The photo count shown is the number of print items.
                String strNumOfPrintPhotos = String.format(getResources().getString(R.string.txt_photos___d), printItems.size());
                getTvNumOfPhotosShortListedPhotos().setText(strNumOfPrintPhotos);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ProgressDialog mProgressDialogTemplate;

    public void showProgressDialogTemplate() {
        try {
            // The dialog is built once and reused on later calls. It cannot be dismissed by back
            // or by touching outside.
            if (mProgressDialogTemplate == null) {
                mProgressDialogTemplate = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialogTemplate.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialogTemplate.setCancelable(false);
                mProgressDialogTemplate.setCanceledOnTouchOutside(false);
                mProgressDialogTemplate.setIndeterminate(true);
            }
            // A failure to show the dialog is logged and swallowed.
            mProgressDialogTemplate.show();
        }catch(Exception e){
            Log.i(TAG, "hideProgressDialog: error = "+e.getMessage());
        }
    }

}
