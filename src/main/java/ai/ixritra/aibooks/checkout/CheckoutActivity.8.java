package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.item.Spine;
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
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;
import com.dranoto.v3.text.TextRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG = CheckoutActivity.class.getSimpleName();

    /**
     * Queues every print item's photo for upload, with its filter applied if it has one, and
     * records its name and MD5 in the cart item.
     */
    private void preparePhotosForPrints(PrintProject printProject, ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForPrints+");
        List<PrintItem> printItems = printProject.getPrintItems();
        Log.i(TAG, "preparePhotosForPrints printItems.size = " + printItems.size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "printItems size", printItems.size());
        for (PrintItem printItem : printItems) {
            String filePath = printItem.getPath();
            try {
                // A filter is applied only when one is named and it is not the NONE effect. The
                // effect is rendered at the longer side of the item.
                if (printItem.getFilterName() != null && !printItem.getFilterName().equals(MvEffects.Type.NONE.getName())) {
                    int effectSize = Math.max(printItem.getWidth(), printItem.getHeight());
                    filePath = GpsPage.generateFileWithEffect(this, printItem.getPath(), getEffectsInstance(), printItem.getFilterName(), effectSize);
                    Log.i(TAG, "preparePhotosForPrints: uploadPath = " + filePath);
                }
            } catch (Throwable e) {
                shoppingCartItem.appendLogLine("preparePhotosForPrints", "error", e.getMessage());
                e.printStackTrace();
            }

            // This also covers generateFileWithEffect returning null.
            if (filePath == null)
                filePath = printItem.getPath();

            File file = new File(filePath);
            printItem.setUploadPath(filePath);

            // Items are de-duplicated by file name, so a photo printed several times is queued
            // once, while every item still gets its upload path set.
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(file);

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file.getName());
                fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(file.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
                shoppingCartItem.appendLogLine("preparePhotosForPrints", "file", file.getName());
            }
        }
        unInitEffects();

        Log.i(TAG, "preparePhotosForPrints: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "status", "completed");
        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
    }

    /**
     * Collects the page photos, caption text bitmaps and cover photos of a book
     * and records them for upload.
     */
    private void preparePhotosForBooks(final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForBooks+");
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "started");
        long bookPageCount = ixriTra.getNumberOfPages() - 1; // minus cover page
        long bookPageCountForLayout = ixriTra.getNumberOfPages();

        long selectedPhotoCount = ixriTra.getSelectedPhotoCount();

        int leftPageId = -1;


        // Without a single first page, layout starts at page 1 instead of -1 and one page fewer is
        // laid out. bookPageCount is only logged.
        if (!ixriTra.isStartWithSinglePage()) {
            bookPageCountForLayout -= 1;
            bookPageCount -= 1;
            leftPageId = 1;
        }

        if (!ixriTra.isEndWithSinglePage()) {
            bookPageCountForLayout -= 1;
            bookPageCount -= 1;
        }

        // Each call lays out one spread starting at startPage, hence the step of 2. With 22 pages
        // and single first and last pages the starts are -1, 1, ..., 19, which is 11 spreads. With
        // neither single page the count drops to 20 and the starts are 1, 3, ..., 19, which is 10
        // spreads.
        for (int startPage = leftPageId; startPage < leftPageId + bookPageCountForLayout; startPage = startPage + 2) {
            Log.d(TAG, "preparePhotosForBooks: pageList.startPage = " + startPage);
            final int finalStartPage = startPage;

            // uploadPageList and captionList are read right after this loop. The steps below
            // depend on this callback having run for every spread before the call returns.
            IxriTraUiEngine.getInstance().createPageRectSync(getApplicationContext(), ixriTra.getIxriTraId(), startPage, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    Log.d(TAG, "preparePhotosForBooks: pageList.size = " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page pageDescriptor : pageList) {
                        Log.d(TAG, "preparePhotosForBooks: getPageType = " + pageDescriptor.getPageType());

                        // Descriptors with a negative page index are never queued for upload, but
                        // they are still logged below if they have a file path.
                        if (pageDescriptor.getPageIndex() >= 0) {
                            if (pageDescriptor.getPageType() != null) {
                                switch (pageDescriptor.getPageType()) {
                                    case BOOK:
                                        if (pageDescriptor.getFilePath() != null && !pageDescriptor.getFilePath().isEmpty()) {
                                            shoppingCartItem.getUploadPageList().add(new GpsPage(pageDescriptor));
                                        }
                                        break;
                                    case PAGE_NUMBER:
                                        if (ixriTra.showPageNumber()) {
                                            shoppingCartItem.getCaptionList().add(pageDescriptor);
                                        }
                                        break;
                                    case CAPTION:
                                        if (pageDescriptor.getText() != null && !pageDescriptor.getText().isEmpty())
                                            if (pageDescriptor != null && pageDescriptor.getLayoutRect() != null && pageDescriptor.getLayoutRect().top != pageDescriptor.getLayoutRect().bottom)
                                                shoppingCartItem.getCaptionList().add(pageDescriptor);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (pageDescriptor.getFilePath() != null && !pageDescriptor.getFilePath().isEmpty()) {
                                // pages without a type are treated as book pages
                                shoppingCartItem.getUploadPageList().add(new GpsPage(pageDescriptor));
                            }
                        }

                        try {
                            if (pageDescriptor.getFilePath() != null) {
                                String info = " FROM LayoutBuilder: filePath: " + pageDescriptor.getFilePath() + ", layoutRect: " + pageDescriptor.getLayoutRect() + ", sourceRect: " + pageDescriptor.getSourceRect() + ", preferRect: " + pageDescriptor.getPreferRect() + ", pageIndex: ";
                                shoppingCartItem.appendLogLine("preparePhotosForBooks", info, pageDescriptor.getPageIndex().intValue());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // push log
                        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_layout_start_page_" + finalStartPage, shoppingCartItem.getLog());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        Log.i(TAG, "preparePhotosForBooks: bookPageCount = " + bookPageCount);
        Log.i(TAG, "preparePhotosForBooks: selectedPhotoCount = " + selectedPhotoCount);
        Log.i(TAG, "preparePhotosForBooks: uploadPageList.size = " + shoppingCartItem.getUploadPageList().size());
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());

        shoppingCartItem.appendLogLine("preparePhotosForBooks", "bookPageCount", (int) bookPageCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "selectedPhotoCount", (int) selectedPhotoCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "uploadPageList.size", shoppingCartItem.getUploadPageList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "captionList.size", shoppingCartItem.getCaptionList().size());

        // Text bitmaps are written under files/<bookId>/.nomedia with the prefix "text_". mkdirs
        // also creates the book folder, and its result is ignored.
        File destPath = new File(getFilesDir(), String.valueOf(shoppingCartItem.getBookId()));
        File renderTextPath = new File(destPath, ".nomedia");
        renderTextPath.mkdirs();

        TextRenderer.setBookFontsMap(IxriTraUiEngine.getInstance().getBookFontsMap());
        TextRenderer.setPageTextColor(IxriTraUiEngine.getInstance().getPageTextColor());

        // The spine width stays 0 when there are no spine ranges or the lookup throws. If reading
        // the cover size throws, the asset sizes are not updated at all.
        float spineWidth = 0;
        try {
            PrintProject printProject = shoppingCartItem.getPrintProject();

            float dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            // Millimetres become pixels as mm * dpi / 25.4, rounded. For example, 210 mm at 300
            // dpi gives 2480.3, which rounds to 2480.
            float coverWidth = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
            float coverHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);

            // calculate spine width
            int spineCount = 0;
            try {
                spineCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                if (spineCount > 0) {
                    double spineMMWidth = 0;

                    // The spine lookup counts pages without the cover. Below the first range's
                    // lower limit it uses the first width, and above the last range's upper limit
                    // it uses the last width. Otherwise it takes the first range holding
                    // totalPage. A count that falls between ranges leaves the width at 0.
                    int totalPage = ixriTra.getNumberOfPages().intValue() - 1;
                    if (totalPage < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                        spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                    } else if (totalPage > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getUpperLimit()) {
                        spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getWidth();
                    } else {
                        for (int i = 0; i < spineCount; i++) {
                            int lowerLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                            int upperLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();

                            if (totalPage >= lowerLimit && totalPage <= upperLimit) {
                                spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                break;
                            }

                        }
                    }

                    // The spine width is converted like the cover but not rounded, so 5 mm at 300
                    // dpi gives about 59.06 px.
                    spineWidth = (float) (spineMMWidth * dpi / 25.4f);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            Map<String, Size> assetSizeMap = new HashMap<>();
            // Cover assets are sized against the whole spread: back cover, spine and front cover.
            // With the numbers above that is 2480 * 2 + 59.06, truncated to 5019.
            Size sizeTitle1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "title1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("title1", sizeTitle1);
            Size sizeSubTitle1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "subtitle1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("subtitle1", sizeSubTitle1);
            Size sizeSpine1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "spine1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("spine1", sizeSpine1);

            IxriTraUiEngine.getInstance().updateMapCoverAssetsSize(assetSizeMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        com.dranoto.v3.gps.model.Product product = new com.dranoto.v3.gps.model.Product(2.1f);
        Template pageTemplate = (Template) product.getTargetTemplate().get("page");


        IxriTraUiEngine.getInstance().renderText(
                this,
                ixriTra.getIxriTraId(),
                renderTextPath.getAbsolutePath() + "/text_",
                new TextRenderer.RenderStrategy().setGpsTitle(true)
                        .setPageWidth((int) (pageTemplate.getWidth() - pageTemplate.getBleed().getLeft() - pageTemplate.getBleed().getRight()))
                        .setPageHeight((int) (pageTemplate.getHeight() - pageTemplate.getBleed().getBottom() - pageTemplate.getBleed().getTop())),
                new TextRenderer.CallBack() {
                    @Override
                    public void onTextBitmapSaved(CollectionMediaDescriptorDatabase.Page pageDescriptor, String filePath) {
                        Log.i(TAG, "onTextBitmapSaved: type = " + pageDescriptor.getPageType() + " filePath = " + filePath);
                        // Captions are matched to rendered bitmaps by id, and only the first match
                        // gets the path.
                        for (CollectionMediaDescriptorDatabase.Page pd : shoppingCartItem.getCaptionList()) {
                            Log.d(TAG, "onTextBitmapSaved: ++ " + pd.getId() + " " + pageDescriptor.getId());
                            if (pd.getId().equals(pageDescriptor.getId())) {
                                Log.d(TAG, "onTextBitmapSaved: +++ " + filePath);
                                pd.setFilePath(filePath);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCoverTextBitmapSaved(String ixriTraID, String type, String filePath) {
                        Log.i(TAG, "onCoverTextBitmapSaved: type = " + type + " filePath = " + filePath);

                        // Cover text entries are put into the map without checking for an existing
                        // one, so they replace any entry with the same file name. An unknown type
                        // is still queued for upload, just without a cover flag.
                        UploadInfo uploadInfo = new UploadInfo();
                        File file = new File(filePath);
                        uploadInfo.setFile(file);

                        Source.AwsS3Source source = new Source.AwsS3Source();
                        String filename = file.getName();
                        source.setFileName(filename);

                        switch (type) {
                            case "front.cover.title":
                                uploadInfo.setCoverSource(true, "title");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "title", source);
                                break;
                            case "front.cover.sub.title":
                                uploadInfo.setCoverSource(true, "sub.title");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "sub.title", source);
                                break;
                            case "spine.title":
                                uploadInfo.setCoverSource(true, "spine");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "spine", source);
                                break;
                            default:
                                break;
                        }

                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(filename);
                        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                        shoppingCartItem.getFileInfos().add(fileInfo);
                        shoppingCartItem.getFiles().add(file.getAbsolutePath());

                        shoppingCartItem.getUploadInfoMap().put(filename, uploadInfo);
                    }
                });


        // The file lists get an entry for every page, but the map is keyed by bare file name. The
        // first entry for a name is kept, and pages sharing a name share it.
        for (GpsPage gpsPage : shoppingCartItem.getUploadPageList()) {
            File file = new File(gpsPage.getUploadFilePath(this, getEffectsInstance()));

            Source.AwsS3Source ignoreResource = new Source.AwsS3Source();
            String fileName = file.getName();
            ignoreResource.setFileName(fileName);
            // The page's source file name is recorded before anything is uploaded.
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), gpsPage.getPage(), ignoreResource);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(fileName);
            fileInfo.setMd5(fileToMD5(file.getAbsolutePath())
            );
            shoppingCartItem.getFileInfos().add(fileInfo);
            shoppingCartItem.getFiles().add(file.getAbsolutePath());

            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(file);
                uploadInfo.setImageSource(true);
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        }

        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        for (CollectionMediaDescriptorDatabase.Page pageDescriptor : shoppingCartItem.getCaptionList()) {
            // Caption file paths are the ones set in onTextBitmapSaved during renderText, so this
            // loop must run after it.
            if (pageDescriptor != null && pageDescriptor.getLayoutRect() != null && pageDescriptor.getLayoutRect().top != pageDescriptor.getLayoutRect().bottom) {
                File file = new File(pageDescriptor.getFilePath());
                Source.AwsS3Source ignoreResource = new Source.AwsS3Source();
                String fileName = file.getName();
                ignoreResource.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), pageDescriptor, ignoreResource);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(file.getAbsolutePath());

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(file);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                }
            }
        }

        // There are two cover pages, index 0 and 1. A cover path with no file is skipped.
        for (int i = 0; i < 2; i++) {
            GpsPage gpsPage = new GpsPage(IxriTraUiEngine.getInstance().getCoverPage(this, ixriTra, i));

            String coverPhotoPath = gpsPage.getUploadFilePath(this, getEffectsInstance());
            if (coverPhotoPath != null) {
                File coverPhotoFile = new File(coverPhotoPath);
                Log.i(TAG, "preparePhotosForBooks: coverPhoto = " + coverPhotoFile.getName());

                Source.AwsS3Source coverPhotoAwsS3Source = new Source.AwsS3Source();
                String fileName = coverPhotoFile.getName();
                coverPhotoAwsS3Source.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), IxriTraUiEngine.getInstance().getCoverPage(getApplicationContext(), i), coverPhotoAwsS3Source);

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverPhotoFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverPhotoFile.getAbsolutePath());

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileName);
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(coverPhotoFile);
                    uploadInfo.setCoverSource(true, i);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                } else {
                    uploadInfo.setFile(coverPhotoFile);
                    uploadInfo.setCoverSource(true, i);
                }
            }
        }
        unInitEffects();

        Log.i(TAG, "preparePhotosForBooks: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "completed");
        try {
            // push log
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_preparePhotosForBooks", shoppingCartItem.getLog());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the cart item as uploading and registers its pending files in chunks of 20.
     */
    private void registerUploads(final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "registerUploads+");
        // The state is set before any chunk is registered, even when there is nothing left to
        // register.
        shoppingCartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);
        List<FileInfo> fileInfos = new ArrayList<>();
        for (FileInfo fileInfo : shoppingCartItem.getFileInfos()) {
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileInfo.getName());
            // Only files that have an upload entry and no file key yet are registered. Files that
            // already have a key are left out, and names missing from the map are skipped.
            if (uploadInfo != null && uploadInfo.getFileKey() == null) {
                fileInfos.add(fileInfo);
            }
        }

        Log.i(TAG, "registerUploads cartItem fileInfos.size = " + shoppingCartItem.getFileInfos().size());
        Log.i(TAG, "registerUploads register fileInfos.size = " + fileInfos.size());
        // register in chunks of 20 files
        int chunkNum = 20;
        // The loop runs size / 20 + 1 times, so an exact multiple of 20 gives one extra, empty
        // slice, which the size check below skips. For example, 45 files give slices 0-20, 20-40
        // and 40-45, while 40 files give a third, empty slice. Chunk numbers passed on start at 1.
        for (int i = 0; i < fileInfos.size() / chunkNum + 1; i++) {
            int indexFrom = i * chunkNum;
            int indexTo = Math.min(fileInfos.size(), (i + 1) * chunkNum);

            List<FileInfo> uploadFileInfos = fileInfos.subList(indexFrom, indexTo);
            if (uploadFileInfos.size() != 0) {
                registerUploadChunk(shoppingCartItem, i + 1, uploadFileInfos);
            }
        }
    }

}
