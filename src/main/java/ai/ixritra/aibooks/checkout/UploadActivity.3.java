package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.view.CircularProgressBar;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.ElementV2;
import com.dranoto.v3.gps.model.ProductV2;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.SurfaceV2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG;
    private CircularProgressBar progressBar;

    /**
     * Builds the ProductV2 layout for a templated product from its photo book, writes it as JSON
     * and records the file path on the item. When the photo book is not found, nothing is built
     * and no log is pushed.
     */
    private void prepareLayoutFileForProductWithTemplate(ShoppingCartItem item) {
        Log.i(TAG, "prepareLayoutFileForProductWithTemplate+");
        PrintProject project = item.getPrintProject();
        List<PrintItem> printItems = project.getPrintItems();
        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "started");
        String ixritraId = project.getIxritraId();

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(UploadActivity.this, ixritraId);
        if (ixriTra != null) {
            // The page count is the product's maximum, not the number of print items.
            int numOfPages = ProductUtils.getMPSSNumOfMaxPages(project.getProduct());
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(project.getProduct());
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: numOfPages: " + numOfPages + ", numOfPhotosPerPage: " + numOfPhotosPerPage);

            ProductV2 product = new ProductV2(2.1f);
            product.setBookId(item.getBookId());
            product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            product.setTemplateId(ixriTra.getCoverTemplate());
            product.setType(project.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // surfaces
            for (int q = 0; q < numOfPages; q++) {
                // Every page reads the same cover template, and each asset's strategy list decides
                // which pages it appears on. A missing or empty template skips the page, so no
                // surface with that index is added.
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(UploadActivity.this, ixriTra.getCoverTemplate());
                if (templateResponse == null || templateResponse.getPages() == null || templateResponse.getPages().getAssets() == null || templateResponse.getPages().getAssets().size() <= 0) {
                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: templateResponse is null!");
                    continue;
                }

                SurfaceV2 surface = new SurfaceV2();
                surface.setType(SurfaceV2.Type.PAGE);
                // Pages are numbered from 1 for strategy matching and for surfaceIndex.
                int targetStrategy = q + 1;
                surface.setSurfaceIndex(String.valueOf(targetStrategy));

                // Starting at -1 gives the first matched photo or text on each page index 0.
                int photoIndex = -1;
                int textIndex = -1;

                // Assets are handled in z-order, which also sets the order in which photo frames
                // take print items.
                List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(UploadActivity.this, templateResponse.getPages().getAssets());
                for (Asset asset : sortedAssetList) {
                    if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                        for (int strategy : asset.getStrategy()) {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                        }
                    }

                    int startCycle = 0;
                    if (asset.getCycle() != null) {
                        startCycle = asset.getCycle();
                    }

                    boolean match = false;
                    if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                        match = true;
                    } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                        for (int strategy : asset.getStrategy()) {
                            try {
                                // advance through the cycles until the target page is reached or passed
                                while (targetStrategy >= strategy + startCycle) {
                                    if (targetStrategy == strategy + startCycle) {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + startCycle);
                                        match = true;
                                        break;
                                    }
                                    startCycle += asset.getCycle();
                                }
                            } catch (Throwable e) {
                                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    // Each asset has its own catch, so a malformed asset with a missing target,
                    // source or crop is logged and skipped without losing the rest of the page.
                    try {
                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex());
                        ElementV2 element = new ElementV2();
                        element.setId(asset.getId());
                        element.setType(asset.getType());
                        element.setzIndex(asset.getzIndex());
                        element.setTarget(new Rect((double) asset.getTarget().getRelative().getLeft().floatValue(),
                                (double) asset.getTarget().getRelative().getTop().floatValue(),
                                (double) asset.getTarget().getRelative().getRight().floatValue(),
                                (double) asset.getTarget().getRelative().getBottom().floatValue()));

                        // photos
                        if (match && asset.getType().equalsIgnoreCase("PHOTO")) {
                            element.setType("IMAGE");
                            photoIndex += 1;

                            // Print items are taken page by page, numOfPhotosPerPage each, in the
                            // z-order of the matched photo assets. With 2 per page, the second
                            // photo on page index 3 is item 3*2+1 = 7. An index past the list
                            // throws, and the catch below logs it and leaves the frame out.
                            PrintItem photo = printItems.get(q * numOfPhotosPerPage + photoIndex);
                            Source.AwsS3Source source = new Source.AwsS3Source();
                            source.setFileName(new File(photo.getUploadPath()).getName());
                            source.setOriginalFile(photo.getUploadPath());
                            source.setFlipHorizontal(photo.isFlip());
                            source.setRotate((int) photo.getRotation());

                            RectF cropRect = new RectF(photo.getCropRect().left, photo.getCropRect().top, photo.getCropRect().right, photo.getCropRect().bottom);

                            // The 0.5 pivot treats the crop as normalized 0–1 coordinates, and the
                            // mirror is applied after the rotation. mapRect returns the crop's
                            // bounding box in the turned frame. For example, the left half (0, 0,
                            // 0.5, 1) rotated 90 becomes the top half (0, 0, 1, 0.5).
                            Matrix matrix = new Matrix();
                            matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                            if (source.isFlipHorizontal()) {
                                matrix.postScale(-1, 1, 0.5f, 0.5f);
                            }
                            matrix.mapRect(cropRect);

                            source.setCrop(new Rect((double) cropRect.left,
                                    (double) cropRect.top,
                                    (double) cropRect.right,
                                    (double) cropRect.bottom));

                            element.setSource(source);
                            surface.getElements().add(element);
                        }
                        else if (!match || !asset.getType().equalsIgnoreCase("IMAGE")) {
                            if (match && asset.getType().equalsIgnoreCase("TEXT")) {
                                // text assets
                                element.setType("IMAGE");

                                try {
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }

                                textIndex += 1;
                                // Caption page indices are spaced 100 per page, starting at 100,
                                // so the first text on page index 2 is 300. They stay distinct
                                // only while a page has fewer than 100 text assets.
                                int finalTextIndex = q * 100 + 100 + textIndex;
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = CollectionMediaDescriptorDatabase.Pages.queryAll(UploadActivity.this, project.getIxritraId(), finalTextIndex);
                                CollectionMediaDescriptorDatabase.Page textElement;
                                // With no stored caption, one is built from the template's default
                                // text. It is only added to this list, not written through Pages
                                // here. Without a target it is not added, and the asset is skipped
                                // below.
                                if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null) {
                                    textElement = new CollectionMediaDescriptorDatabase.Page();
                                    textElement.setIxriTraId(ixriTra.getIxriTraId());
                                    textElement.setId(0L);
                                    textElement.setPageIndex((long) finalTextIndex);
                                    textElement.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                        textElement.setText(asset.getSource().getText());
                                    } else {
                                        textElement.setText("");
                                    }
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", text: " + textElement.getText());
                                    textElement.setTextColor(Color.WHITE);
                                    try {
                                        // Captions fall back to white and use the cover font color
                                        // even on inner pages. An unparsable color keeps white.
                                        if (templateResponse.getCover().getFont() != null && templateResponse.getCover().getFont().getColor() != null) {
                                            textElement.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        }
                                    } catch (Throwable e) {
                                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    // Orientation 3 turns the caption 180. Any other non-null
                                    // orientation leaves rotate unset, and null sets "0".
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                        if (asset.getSource().getOrientation() == 3) {
                                            textElement.setRotate("180");
                                        }
                                    } else {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                        textElement.setRotate("0");
                                    }
                                    textElement.setEnable(true);
                                    textElement.setSpread(1L);
                                    textElement.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                            .setLeft(0).setTop(0).setRight(1).setBottom(1));
                                    Target textElementTarget = asset.getTarget();
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());
                                    if (textElementTarget != null) {
                                        textElement.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                .setLeft(textElementTarget.getRelative().getLeft().floatValue()).setTop(textElementTarget.getRelative().getTop().floatValue())
                                                .setRight(textElementTarget.getRelative().getRight().floatValue()).setBottom(textElementTarget.getRelative().getBottom().floatValue()));
                                        textElementList.add(textElement);

                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT page.getId(): " + textElement.getId()
                                                + ", text: " + textElement.getText());
                                    }
                                }

                                if (textElementList.size() <= 0) {
                                    // This continues the asset loop, so a text asset with neither
                                    // stored nor default text adds nothing to the surface.
                                    continue;
                                }

                                Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;
                                try {
                                    if (asset.getAlign() != null) {
                                        if (asset.getAlign().equalsIgnoreCase("left")) {
                                            // Template "left" and "right" mean physical sides.
                                            // When progressBar lays out right to left, NORMAL is
                                            // the right side, so the two swap. Any other value or
                                            // a missing one stays centered.
                                            if (ViewUtils.isLayoutRtl(progressBar)) {
                                                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                                            } else {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                            if (ViewUtils.isLayoutRtl(progressBar)) {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            } else {
                                                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                                            }
                                        } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                            textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                prepareTextElements(textElementList.get(0), item, q, textIndex + 1, false, textAlignment);

                                Source.AwsS3Source source = new Source.AwsS3Source();
                                source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                source.setOriginalFile(textElementList.get(0).getFilePath());
                                // A text asset without a source throws here, and the outer catch
                                // drops its element.
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                source.setCrop(new Rect((double) 0,
                                        (double) 0,
                                        (double) 1,
                                        (double) 1));

                                element.setSource(source);
                                surface.getElements().add(element);
                            }
                        }
                        // image assets
                        else {
                            // Matched IMAGE assets point at template artwork by asset name and
                            // folder key instead of an uploaded file.
                            Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                            source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                            source.setFlipVertical(asset.getSource().getFlipVertical());
                            source.setOrientation(asset.getSource().getOrientation());
                            source.setRotate(asset.getSource().getRotate());
                            // intValue() truncates each crop edge to a whole number, so 0.75
                            // becomes 0.0 and 1.0 stays 1.0.
                            source.setCrop(new Rect((double) asset.getSource().getCrop().getLeft().intValue(),
                                    (double) asset.getSource().getCrop().getTop().intValue(),
                                    (double) asset.getSource().getCrop().getRight().intValue(),
                                    (double) asset.getSource().getCrop().getBottom().intValue()));
                            source.setFolderKey(asset.getSource().getFolderKey());

                            element.setSource(source);
                            surface.getElements().add(element);
                        }
                    } catch (Throwable e) {
                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                // background settings
                if (ixriTra != null) {
                    try {
                        // The engine singleton is pointed at this photo book before each per-page
                        // lookup.
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        surface.setBackgroundColor(GpsClient.intToColor(
                                IxriTraUiEngine.getInstance().getBackgroundColor(UploadActivity.this, q, false)));
                        // apply color to template
                        try {
                            // The engine color stays when the page uses an auto or color
                            // background. Otherwise the template's page background color replaces
                            // it, and an unparsable template color keeps the engine color.
                            boolean defaultBackgroundSelected = !(IxriTraUiEngine.getInstance().isAutoPageBackground(UploadActivity.this, q, false) || IxriTraUiEngine.getInstance().isColorPageBackground(UploadActivity.this, q, false));
                            if (defaultBackgroundSelected && templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                                String backgroundColor = templateResponse.getPages().getBackgroundColor();
                                if (backgroundColor != null) {
                                    surface.setBackgroundColor(GpsClient.intToColor(Color.parseColor(backgroundColor)));
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                surfaceList.add(surface);
            }

            product.setSurfaces(surfaceList);

            // Resets every source to an EXIF orientation code (1–8) taken from its rotate and
            // horizontal flip. This overwrites any orientation copied from the template above.
            // Rotations other than 0, 90, 180 and 270 keep code 1, and at rotate 0 only a
            // horizontal flip changes the code.
            for (SurfaceV2 surface : product.getSurfaces()) {
                for (ElementV2 element : surface.getElements()) {
                    if (element.getSource() != null) {
                        Source source = element.getSource();

                        source.setOrientation(1);
                        if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                            switch (source.getRotate()) {
                                case 0: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(2);
                                    }
                                    break;
                                }
                                case 90: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(5);
                                    } else {
                                        source.setOrientation(6);
                                    }
                                    break;
                                }
                                case 180: {
                                    // A 180° turn plus a horizontal mirror gives the same image as
                                    // a vertical mirror, so the flags are rewritten to match code
                                    // 4: no rotation and a vertical flip only.
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(4);
                                        source.setFlipHorizontal(false);
                                        source.setRotate(0);
                                        source.setFlipVertical(true);
                                    } else {
                                        source.setOrientation(3);
                                    }
                                    break;
                                }
                                case 270: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(7);
                                    } else {
                                        source.setOrientation(8);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            try {
                // A failed meta info lookup is logged, and the file is still written without it.
                product.setMetaInfo(GpsClient.getMetaInfo(UploadActivity.this));
            } catch (Throwable e) {
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            // Without serializeSpecialFloatingPointValues, Gson throws on NaN or infinite values.
            // With it they are written as NaN or Infinity, which strict JSON parsers reject.
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
            String jsonString = gson.toJson(product);

            try {
                File root = getFilesDir();
                // There is one file per book id in app-private storage, and a rerun overwrites it.
                String fileName = "product_" + item.getBookId() + ".json";
                File layoutFile = new File(root, fileName);
                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: layout file path = " + layoutFile.getAbsolutePath());

                FileOutputStream outputStream = new FileOutputStream(layoutFile);
                outputStream.write(jsonString.getBytes());
                outputStream.close();

                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "layoutFile", layoutFile.getName());
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "completed");
                // The path is set only after a successful write, so a failed write leaves the
                // item's layout path unchanged.
                item.setLayoutFilePath(layoutFile.getAbsolutePath());
            } catch (Throwable e) {
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            // push logs to GPS
            GPSManager.getInstance().pushLog(item.getBookId(), item.getLog());
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate-");
        } else {
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: ixriTra is null!");
        }
    }

}
