package ai.ixritra.aibooks.checkout;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.GpsPage;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.util.Log;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;
import com.dranoto.v3.text.TextRenderer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the upload lists of a cart item: FileInfo with MD5, absolute file paths, and an
 * UploadInfo map keyed by file name.
 */
public class UploadActivity extends AppCompatActivity {
    private static final String TAG;

    /**
     * Registers each print item for upload. A filter other than NONE renders a copy sized to the
     * item's longer side. Every file gets one FileInfo with its MD5, its absolute path and an
     * UploadInfo keyed by file name.
     */
    private void preparePhotosForPrints(PrintProject printProject, ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForPrints+");
        List<PrintItem> printList = printProject.getPrintItems();
        Log.i(TAG, "preparePhotosForPrints printItems.size = " + printList.size());
        for (PrintItem printItem : printList) {
            String uploadPath = printItem.getPath();
            try {
                if (printItem.getFilterName() != null && !printItem.getFilterName().equals(MvEffects.Type.NONE.getName())) {
                    int maxWidth = Math.max(printItem.getWidth(), printItem.getHeight());
                    uploadPath = GpsPage.generateFileWithEffect(this, printItem.getPath(), getEffectsInstance(), printItem.getFilterName(), maxWidth);
                    Log.i(TAG, "preparePhotosForPrints: uploadPath = " + uploadPath);
                }
            } catch (Throwable throwable) {
                shoppingCartItem.appendLogLine("registerAndUploadCover", "error", throwable.getMessage());
                throwable.printStackTrace();
            }
            // The filtered path stays the original when there is no filter, when generation
            // throws, or when it returns null.
            if (uploadPath == null) uploadPath = printItem.getPath();
            File imageFile = new File(uploadPath);
            printItem.setUploadPath(uploadPath);
            // Entries are deduplicated by bare file name. A later item whose file has the same
            // name reuses the first entry and adds no FileInfo or path.
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(imageFile.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(imageFile);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(imageFile.getName());
                fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(imageFile.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
            }
        }
        // Effects are released once, after every item has been processed.
        unInitEffects();
        Log.i(TAG, "preparePhotosForPrints: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
    }

    /**
     * A cover file that does not exist is skipped; only the path log line records it.
     */
    private void prepareCoverForPrints(final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "prepareCoverForPrints+");
        PrintProject printProject = shoppingCartItem.getPrintProject();
        String coverFilePath = printProject.getCoverFilePath(this);
        shoppingCartItem.appendLogLine("prepareCoverForPrints", "coverFilePath", coverFilePath);
        File coverFile = new File(coverFilePath);
        if (coverFile.exists()) {
            registerAndUploadCover(shoppingCartItem, coverFile);
        }
        Log.i(TAG, "prepareCoverForPrints-");
    }

    /**
     * Collects the book's page photos, captions and page numbers, text bitmaps and two cover
     * photos into the cart item's upload lists and map, then pushes each file's source name to the
     * engine.
     */
    private void preparePhotosForBooks(final CollectionMediaDescriptorDatabase.IxriTra book, final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForBooks+");
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "started");
        // Worked example: 22 pages, starting and ending on a single page, gives bookPageCount 22,
        // realBookPageCount 21 and start -1, so spreads -1, 1 … 19 are built (11 calls). Starting
        // and ending on a double page gives 20, 19 and start 1, so spreads 1, 3 … 19 are built (10
        // calls).
        long bookPageCount = book.getNumberOfPages();
        long realBookPageCount = book.getNumberOfPages() - 1;
        int startPageIndex = -1;
        if (!book.isStartWithSinglePage()) {
            bookPageCount -= 1;
            realBookPageCount -= 1;
            startPageIndex = 1;
        }
        if (!book.isEndWithSinglePage()) {
            bookPageCount -= 1;
            realBookPageCount -= 1;
        }
        long photoCount = book.getSelectedPhotoCount();
        for (int index = startPageIndex; index < startPageIndex + bookPageCount; index += 2) {
            Log.d(TAG, "preparePhotosForBooks: pageList.startPage = " + index);
            final int finalIndex = index;
            // The logs and the upload loop after this for-loop read the lists filled in this
            // callback, so they rely on every callback having run before this call returns.
            IxriTraUiEngine.getInstance().createPageRectSync(getApplicationContext(), book.getIxriTraId(), index, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    Log.d(TAG, "preparePhotosForBooks: pageList.size = " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        Log.d(TAG, "preparePhotosForBooks: getPageType = " + page.getPageType());
                        // Entries with a negative page index, as the spread at -1 can give, are
                        // never uploaded, but they still reach the logging below.
                        if (page.getPageIndex() >= 0) {
                            if (page.getPageType() != null) {
                                // A page with a type other than these three is dropped. A page
                                // with a null type is handled like BOOK.
                                switch (page.getPageType()) {

                                    case BOOK: {
                                        if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                            shoppingCartItem.getUploadPageList().add(new GpsPage(page));
                                        }
                                        break;
                                    }
                                    case PAGE_NUMBER: {
                                        if (book.showPageNumber()) {
                                            shoppingCartItem.getCaptionList().add(page);
                                        }
                                        break;
                                    }
                                    case CAPTION: {
                                        if (page.getText() != null && !page.getText().isEmpty()) {
                                            // Captions with a zero-height layout rect are not
                                            // collected. The caption loop below applies the same
                                            // check again, which also covers page-number entries
                                            // added without it.
                                            if (page != null && page.getLayoutRect() != null && page.getLayoutRect().top != page.getLayoutRect().bottom)
                                                shoppingCartItem.getCaptionList().add(page);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                    shoppingCartItem.getUploadPageList().add(new GpsPage(page));
                                }
                            }
                        }
                        try {
                            if (page.getFilePath() != null) {
                                String log = " FROM LayoutBuilder: filePath: " + page.getFilePath() + ", layoutRect: " + page.getLayoutRect() + ", sourceRect: " + page.getSourceRect() + ", preferRect: " + page.getPreferRect() + ", pageIndex: ";
                                // Any failure while logging is swallowed, so a page never stops
                                // collection.
                                shoppingCartItem.appendLogLine("upload_preparePhotosForBooks", log, page.getPageIndex().intValue());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // One log is pushed per spread, keyed by its start index. A failed push
                        // does not stop the layout.
                        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_upload_layout_start_page_" + finalIndex, shoppingCartItem.getLog());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        Log.i(TAG, "preparePhotosForBooks: bookPageCount = " + realBookPageCount);
        Log.i(TAG, "preparePhotosForBooks: selectedPhotoCount = " + photoCount);
        Log.i(TAG, "preparePhotosForBooks: uploadPageList.size = " + shoppingCartItem.getUploadPageList().size());
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "bookPageCount", (int) realBookPageCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "selectedPhotoCount", (int) photoCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "uploadPageList.size", shoppingCartItem.getUploadPageList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "captionList.size", shoppingCartItem.getCaptionList().size());
        // mkdirs creates the book directory and a directory named .nomedia inside it. The rendered
        // text bitmaps are written there with the prefix text_.
        File fontPath = getFilesDir();
        File bookDir = new File(fontPath, String.valueOf(shoppingCartItem.getBookId()));
        File noMedia = new File(bookDir, ".nomedia");
        noMedia.mkdirs();
        // The font map and text colour must be set before renderText below.
        TextRenderer.setBookFontsMap(IxriTraUiEngine.getInstance().getBookFontsMap());
        TextRenderer.setPageTextColor(IxriTraUiEngine.getInstance().getPageTextColor());

        try {
            PrintProject printProject = shoppingCartItem.getPrintProject();
            // cover dimensions are in millimetres; convert to pixels at the product dpi
            final int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            final double rawW = printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth();
            final double rawH = printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight();

            // Worked example: 210 mm at 300 dpi is 210 * 300 / 25.4 = 2480.3, which rounds to 2480
            // px.
            final float w = Math.round(rawW * dpi / 25.4f);
            final float h = Math.round(rawH * dpi / 25.4f);
            float spine = 0.0f;
            try {
                int spineSize = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                if (spineSize > 0) {
                    // The spine uses the raw page count minus one, not the spread-adjusted counts
                    // above. A count below the first range takes the first width, and a count
                    // above the last range takes the last width. A count between two ranges that
                    // fit neither leaves rawSpine at 0.
                    int pageCount = book.getNumberOfPages().intValue() - 1;
                    double rawSpine = 0.0d;
                    if (pageCount < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                        rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                    } else if (pageCount > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineSize - 1).getUpperLimit()) {
                        rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineSize - 1).getWidth();
                    } else {
                        for (int i = 0; i < spineSize; i++) {
                            int lowerLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                            int upperLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();
                            if (pageCount >= lowerLimit && pageCount <= upperLimit) {
                                rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                break;
                            }
                        }
                    }
                    // Worked example: a 5 mm spine at 300 dpi is 59.06 px. Unlike w and h, this is
                    // not rounded, and it is truncated only by the int cast of the total width.
                    spine = (float) (rawSpine * dpi / 25.4f);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Map<String, Size> sizeMap = new HashMap<>();
            // The full cover width is back, front and spine. For example, w 2480 and spine 59.06
            // give (int) 5019.06 = 5019.
            sizeMap.put("title1", TemplateUtil.getCoverAssetSizeById(this, book, "title1", (int) (w * 2 + spine), (int) h));
            sizeMap.put("subtitle1", TemplateUtil.getCoverAssetSizeById(this, book, "subtitle1", (int) (w * 2 + spine), (int) h));
            sizeMap.put("spine1", TemplateUtil.getCoverAssetSizeById(this, book, "spine1", (int) (w * 2 + spine), (int) h));
            IxriTraUiEngine.getInstance().updateMapCoverAssetsSize(sizeMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The text render size is the page template size minus its left/right and top/bottom
        // bleed.
        Template pageTemplate = new Product(2.1f).getTargetTemplate().get("page");
        IxriTraUiEngine.getInstance().renderText(this, book.getIxriTraId(), noMedia.getAbsolutePath() + "/text_", new TextRenderer.RenderStrategy().setGpsTitle(true).setPageWidth((int) (pageTemplate.getWidth() - pageTemplate.getBleed().getLeft() - pageTemplate.getBleed().getRight())).setPageHeight((int) (pageTemplate.getHeight() - pageTemplate.getBleed().getBottom() - pageTemplate.getBleed().getTop())), new TextRenderer.CallBack() {
            @Override
            public void onTextBitmapSaved(CollectionMediaDescriptorDatabase.Page page, String s) {
                Log.i(TAG, "onTextBitmapSaved: type = " + page.getPageType() + " filePath = " + s);
                for (CollectionMediaDescriptorDatabase.Page captionPage : shoppingCartItem.getCaptionList()) {
                    Log.d(TAG, "onTextBitmapSaved: ++ " + captionPage.getId() + " " + page.getId());
                    if (captionPage.getId().equals(page.getId())) {
                        Log.d(TAG, "onTextBitmapSaved: +++ " + s);
                        captionPage.setFilePath(s);
                        break;
                    }
                }
            }

            @Override
            public void onCoverTextBitmapSaved(String ixriTraId, String type, String path) {
                Log.i(TAG, "onCoverTextBitmapSaved: type = " + type + " filePath = " + path);
                UploadInfo uploadInfo = new UploadInfo();
                File coverFile = new File(path);
                uploadInfo.setFile(coverFile);
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = coverFile.getName();
                source.setFileName(fileName);
                switch (type) {
                    case "front.cover.title":
                        uploadInfo.setCoverSource(true, "title");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "title", source);
                        break;
                    case "front.cover.sub.title":
                        uploadInfo.setCoverSource(true, "sub.title");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "sub.title", source);
                        break;
                    case "spine.title":
                        uploadInfo.setCoverSource(true, "spine");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "spine", source);
                        break;
                }
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverFile.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        });

        // The FileInfo and path lists get one entry per page, even when the file name repeats. The
        // map keeps the first UploadInfo for that name, with the flags it was created with.
        for (GpsPage uploadPage : shoppingCartItem.getUploadPageList()) {
            String uploadPath = uploadPage.getUploadFilePath(this, getEffectsInstance());
            File imageFile = new File(uploadPath);
            Source.AwsS3Source source = new Source.AwsS3Source();
            String fileName = imageFile.getName();
            source.setFileName(fileName);
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), uploadPage.getPage(), source);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(fileName);
            fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
            shoppingCartItem.getFileInfos().add(fileInfo);
            shoppingCartItem.getFiles().add(imageFile.getAbsolutePath());
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(imageFile.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(imageFile);
                uploadInfo.setImageSource(true);
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        }
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        for (CollectionMediaDescriptorDatabase.Page textPage : shoppingCartItem.getCaptionList()) {
            if (textPage != null && textPage.getLayoutRect() != null && textPage.getLayoutRect().top != textPage.getLayoutRect().bottom) {
                File textFile = new File(textPage.getFilePath());
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = textFile.getName();
                source.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), textPage, source);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(textFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(textFile.getAbsolutePath());
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(textFile.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(textFile);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                }
            }
        }
        // Two cover slots, 0 and 1. A file name already in the map is re-marked as the cover
        // source for slot i.
        for (int i = 0; i < 2; i++) {
            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, book, i);
            String uploadPath = new GpsPage(coverPage).getUploadFilePath(this, getEffectsInstance());
            // A slot whose upload path is null is skipped entirely.
            if (uploadPath != null) {
                File coverPhoto = new File(uploadPath);
                Log.i(TAG, "preparePhotosForBooks: coverPhoto = " + coverPhoto.getName());
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = coverPhoto.getName();
                source.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), IxriTraUiEngine.getInstance().getCoverPage(getApplicationContext(), i), source);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverPhoto.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverPhoto.getAbsolutePath());
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileName);
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(coverPhoto);
                    uploadInfo.setCoverSource(true, i);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                } else {
                    uploadInfo.setFile(coverPhoto);
                    uploadInfo.setCoverSource(true, i);
                }
            }
        }
        // Effects are released only after the last getEffectsInstance use, which is in the cover
        // loop, so this must stay after it.
        unInitEffects();
        Log.i(TAG, "preparePhotosForBooks: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "completed");
        try {
            // A failed push is swallowed, so preparation still counts as completed.
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_upload_preparePhotosForBooks", shoppingCartItem.getLog());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
