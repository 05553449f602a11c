package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.lb.NativeLayoutBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.text.TextRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UploadActivity extends AppCompatActivity {

    private static final String TAG = UploadActivity.class.getSimpleName();

    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    private void prepareTextElements(CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem shoppingCartItem, int pageI, int elementI, boolean isCover, Layout.Alignment alignment) {
        try {

            Log.i(TAG, "prepareTextElements: + surfaceIndex: " + pageI + ", isCover: " + isCover);

            PrintProject p = shoppingCartItem.getPrintProject();
            int dpi = p.getProduct().getSpecifications().getBase().getDpi();

            // Converts millimetres to pixels at the product's DPI and rounds to whole pixels. For
            // example, 210 mm at 300 dpi gives 210 * 300 / 25.4 = 2480.3, which rounds to 2480.
            double layoutWidth = Math.round(ProductUtils.getWidthMMForProduct(p.getProduct()) * dpi / 25.4f);
            double layoutHeight = Math.round(ProductUtils.getHeightMMForProduct(p.getProduct()) * dpi / 25.4f);

            // Only the first surface of a cover uses the cover size. A double cover doubles the
            // height for "ttb"/"btt" and the width for "ltr"/"rtl", compared case-insensitively.
            // Any other direction keeps the single size.
            if (isCover && pageI == 0)
            {
                layoutWidth = Math.round(ProductUtils.getWidthMMForProductCover(p.getProduct()) * dpi / 25.4f);
                layoutHeight = Math.round(ProductUtils.getHeightMMForProductCover(p.getProduct()) * dpi / 25.4f);
                if (!ProductUtils.isSingleCoverForSelectedProduct(this)) // double
                {
                    if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("btt")) // TTB or BTT
                        layoutHeight *= 2;
                    else if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("rtl")) // LTR or RTL
                        layoutWidth *= 2;
                }
            }

            File path = getExternalFilesDir(null);
            File folder = new File(path, shoppingCartItem.getBookId());
            File subFolder = new File(folder, ".nomedia");
            // mkdirs returns false when the folder already exists, so the result is only logged
            // and never checked.
            boolean result = subFolder.mkdirs();

            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + result);

            try {

                String text = pageElement.getText();

                // The name depends only on the page and element index, so re-rendering the same
                // element overwrites the same file. That name is also the key in the upload map
                // below.
                File fileText = new File(subFolder, "text_" + pageI + "_" + elementI + ".png");
                String fileTextPath = fileText.getAbsolutePath();
                // The layout rect is a fraction of the page, so the pixel size is the fraction
                // times the layout size. For example, left 0.1 and right 0.6 on a 2480 px width
                // gives 1240 px. The cast truncates.
                int w = (int)(layoutWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int h = (int)(layoutHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                int textColor = pageElement.getTextColor();
                // The renderer always receives a font size of 0 here. It receives a null typeface
                // when no font is found.
                Float fontSize = 0.0f;
                Typeface tf = null;

                try {

                    CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, p.getIxritraId());
                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, book);
                    Log.i(TAG, "prepareTextElements: user selected typeface: " + tf);

                    // Font lookup order is the user's typeface, then the element's asset id, then
                    // "pages_font". The fallbacks apply only to template products.
                    if (tf == null && ProductUtils.isTemplates(p.getProduct())) {

                        TemplateUtil.setBookFontsMapToUiLib(this, book.getCoverTemplate());

                        if (pageElement.getPageElementExtra() != null) {
                            String assetId = pageElement.getPageElementExtra().getAssetId();
                            tf = IxriTraUiEngine.getInstance().getBookFontsMap().get(assetId);
                            Log.i(TAG, "prepareTextElements: from assetId: " + assetId + ", typeface: " + tf);
                        }

                        if (tf == null) {
                            tf = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");
                            Log.i(TAG, "prepareTextElements: get pages_font, typeface: " + tf);

                        }
                    }

                } catch (Throwable th) {
                    th.printStackTrace();
                }

                Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPath + ", width: " + w + ", height: " + h + ", typeface: " + tf + ", fontSize: " + fontSize + ", textColor: " + textColor);

                TextRenderer.getInstance().render(text, fileTextPath, alignment, w, h, 0, tf, fontSize, textColor, 0.9f);
                // The path is stored on the element and persisted only after the render call
                // returns. A render failure skips both.
                pageElement.setFilePath(fileTextPath);

                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                // Files are keyed by name, so a repeated call for the same element adds nothing.
                // The MD5, file info and path are recorded only the first time a name is seen.
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileText.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(fileText);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(fileText.getName());
                    fileInfo.setMd5(fileToMD5(fileText.getAbsolutePath()));

                    shoppingCartItem.getFileInfos().add(fileInfo);
                    shoppingCartItem.getFiles().add(fileText.getAbsolutePath());

                    shoppingCartItem.getUploadInfoMap().put(fileText.getName(), uploadInfo);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "prepareTextElements: -");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Same flow as prepareTextElements, except that events always use the page size (never the
     * cover size) and always pass a null typeface.
     */
    private void prepareEvents(GetTemplateResponse templateResponse, CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem shoppingCartItem, String dateIndex, int elementI) {
        try {

            Log.i(TAG, "prepareEvents: +");

            PrintProject p = shoppingCartItem.getPrintProject();
            int dpi = p.getProduct().getSpecifications().getBase().getDpi();

            double layoutWidth = Math.round(ProductUtils.getWidthMMForProduct(p.getProduct()) * dpi / 25.4f);
            double layoutHeight = Math.round(ProductUtils.getHeightMMForProduct(p.getProduct()) * dpi / 25.4f);

            File path = getExternalFilesDir(null);
            File folder = new File(path, shoppingCartItem.getBookId());
            File subFolder = new File(folder, ".nomedia");
            boolean result = subFolder.mkdirs();

            Log.i(TAG, "prepareEvents: subFolder.mkdirs = " + result);

            try {

                String text = pageElement.getText();

                // Event files are named by date index and element index, which keeps them apart
                // from text_ files in the same folder.
                File fileText = new File(subFolder, "event_" + dateIndex + "_" + elementI + ".png");
                String fileTextPath = fileText.getAbsolutePath();
                int w = (int) (layoutWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int h = (int) (layoutHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                int textColor = pageElement.getTextColor();
                Float fontSize = 0.0f;
                Typeface tf = null;

                Log.i(TAG, "prepareEvents: fileTextPath: " + fileTextPath + ", width: " + w + ", height: " + h + ", typeface: " + tf + ", fontSize: " + fontSize + ", textColor: " + textColor);

                // Centered unless the template asks for "natural". Natural means normal alignment
                // in a left-to-right locale and opposite alignment otherwise.
                Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

                // get alignment
                try {

                    if ((Utils.getEventAlignment(this, templateResponse, 0) != null)
                            && (Utils.getEventAlignment(this, templateResponse, 0).equalsIgnoreCase("natural"))) {
                        alignment = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR ?
                                Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                TextRenderer.getInstance().render(text, fileTextPath, alignment, w, h, 0, tf, fontSize, textColor, 0.9f);
                pageElement.setFilePath(fileTextPath);

                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileText.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(fileText);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(fileText.getName());
                    fileInfo.setMd5(fileToMD5(fileText.getAbsolutePath()));

                    shoppingCartItem.getFileInfos().add(fileInfo);
                    shoppingCartItem.getFiles().add(fileText.getAbsolutePath());

                    shoppingCartItem.getUploadInfoMap().put(fileText.getName(), uploadInfo);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "prepareEvents: -");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void logDeviceState(String method, ShoppingCartItem shoppingCartItem) {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Bytes divided by 1048576 gives MiB. For example, 2147483648 gives "2048.00".
            // String.format uses the default locale, so the decimal separator can differ.
            shoppingCartItem.appendLogLine(method, "memory", String.format("%.2f", memoryInfo.availMem / 1048576.0) + "/" + String.format("%.2f", memoryInfo.totalMem / 1048576.0) + " MB lowMemory: " + memoryInfo.lowMemory);

            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the capabilities can be null. The resulting exception is
            // caught below, so device logging never stops the caller.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            shoppingCartItem.appendLogLine(method, "network", "mobileData: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) + " wifi: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) + " signalStrength: " + capabilities.getSignalStrength());
        } catch (Exception e) {
            Log.e(TAG, "logDeviceState: error = " + e.getMessage());
        }
    }

    /**
     * Back presses are ignored, so the activity stays open.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * One task uploads one file. setCartItem must be called before execute, because doInBackground
     * reads the cart item unconditionally.
     */
    private class UploadFileTask extends AsyncTask<String, Integer, Void> {

        private ShoppingCartItem cartItem;
        private int counter;
        private UploadInfo uploadInfo;

        public UploadFileTask(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        @Override
        protected Void doInBackground(String... params) {

            // Cancelled uploads do nothing. Already completed uploads are logged but not sent
            // again.
            if (!uploadInfo.isCancelled()) {
                File file = uploadInfo.getFile();
                String signedUrl = uploadInfo.getSignedUrl();
                boolean completed = uploadInfo.isCompleted();
                Log.i(TAG, "UploadFileTask:doInBackground before uploading file = " + file.getName() + " completed = " + completed);

                String size = String.format("%.2f MB", file.length() / 1048576.0);
                cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " size: " + size + " exists: " + file.exists());

                if (!completed) {
                    boolean result;
                    // At most six attempts are made. The sixth returns right after its result is
                    // recorded.
                    do {
                        counter++;
                        long startTime = System.currentTimeMillis();
                        result = uploadFileToGPS(file, signedUrl, uploadInfo.isCover(), cartItem.getBookId());
                        long endTime = System.currentTimeMillis();
                        uploadInfo.setCompleted(result);
                        cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " completed = " + result + " timeTaken: " + (endTime - startTime));
                        Log.i(TAG, "UploadFileTask:doInBackground after uploading file = " + file.getName() + " result = " + result + " counter = " + counter);

                        // give up after too many attempts
                        if (counter > 5) {
                            return null;
                        }

                        // back off a little longer after each attempt
                        try {
                            // Waits 2 s, 4 s, 6 s, 8 s and 10 s after attempts one to five. This
                            // wait also happens after a successful attempt, before the loop ends.
                            Thread.sleep(counter * 2000L);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the current wait short. Retrying continues.
                            e.printStackTrace();
                        }
                    } while (!result);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The callback runs only for a completed upload. After six failed attempts it is not
            // called.
            if (uploadInfo.getCallback() != null && uploadInfo.isCompleted()) {
                uploadInfo.getCallback().onCompleted();
            }
        }
    }

    /**
     * setFile, setSignedUrl and setCartItem must all be called before execute.
     */
    private class UploadLayoutTask extends AsyncTask<String, Integer, Void> {

        private File file;
        private ShoppingCartItem cartItem;
        private String signedUrl;

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        public void setSignedUrl(String signedUrl) {
            this.signedUrl = signedUrl;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(String... params) {

            boolean result;
            int counter = 0;
            Log.i(TAG, "UploadLayoutTask:doInBackground before file = " + file.getName());
            // Repeats until the upload reports success. The counter is used only in the log.
            do {
                counter++;
                result = uploadLayoutFile(file, signedUrl, cartItem.getBookId());
                Log.i(TAG, "UploadLayoutTask:doInBackground after file = " + file.getName() + " result = " + result + " counter = " + counter);
            } while (!result);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once the layout upload has succeeded.
            assetsCompleted(cartItem);
            super.onPostExecute(aVoid);
        }
    }

    private class PrepareFilesTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            Log.i(TAG, "PrepareFilesTask+");

            // Without a "bookIds" extra, no cart items are built.
            String[] bookIds = UploadActivity.this.getIntent().getStringArrayExtra("bookIds");
            if (bookIds != null) {

                Log.i(TAG, "PrepareFilesTask: bookIds = " + Arrays.toString(bookIds));


                // get specified bookIds
                for (String bookId : bookIds) {
                    // Ids with no matching project are skipped silently.
                    PrintProject p = PrintProjectDatabaseHelper.getProjectByGPSBookId(getApplicationContext(), bookId);
                    if (p != null) {
                        Product product = p.getProduct();
                        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();

                        shoppingCartItem.setBookId(p.getGpsBookId());
                        shoppingCartItem.setPrintProject(p);
                        // The item is added to the list before any files are prepared, so it stays
                        // in the list even if preparation finds nothing.
                        shoppingCartItems.add(shoppingCartItem);

                        shoppingCartItem.appendLogLine("resumeUploads", "state", "started");
                        logDeviceState("resumeUploads", shoppingCartItem);

                        if (ProductUtils.isIxriTra(product)) {
                            try {
                                // Flip and RTL are static settings. They are set for each book
                                // before its files are prepared, so each book overrides the
                                // previous one's value.
                                if (ProductUtils.isRTLBook(product))
                                    NativeLayoutBuilder.setFlip(true);
                                else
                                    NativeLayoutBuilder.setFlip(false);
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }

                            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(UploadActivity.this, p.getIxritraId());
                            // A book with no ixritra record gets no cover, photos or layout, but
                            // getFileList still runs for it.
                            if (ixriTra != null) {
                                
                                try {
                                    // The cover layout must be available before
                                    // prepareCoverForBooks. If it is missing, it is rebuilt from
                                    // the downloaded template.
                                    if (CoverLayoutEngine.getCoverLayout(UploadActivity.this, ixriTra.getCoverTemplate()) == null) {
                                        TemplateUtil.addDownloadedCoverLayoutElements(UploadActivity.this, TemplateUtil.getDownloadedTemplateItem(UploadActivity.this, ixriTra.getCoverTemplate()));
                                    }
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }

                                // Defaults to left-to-right when the product lookup throws.
                                boolean isRTL = false;
                                try {
                                    isRTL = ProductUtils.isRTLBook(p.getProduct());
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }

                                GpsClient.setRtl(isRTL);

                                // Cover, then photos, then the layout file.
                                prepareCoverForBooks(ixriTra, shoppingCartItem);
                                preparePhotosForBooks(ixriTra, shoppingCartItem);
                                prepareLayoutFileForBooks(shoppingCartItem);
                            }
                        } else {
                            prepareCoverForPrints(shoppingCartItem);
                            preparePhotosForPrints(p, shoppingCartItem);

                            // Template products split into calendar and other template layouts.
                            // Non-template products split into MPSS and plain prints.
                            if (ProductUtils.isTemplates(product)) {
                                if (ProductUtils.isCalendar(product))
                                    prepareLayoutFileForCalendar(shoppingCartItem);
                                else
                                    prepareLayoutFileForProductWithTemplate(shoppingCartItem);
                            } else {
                                if (ProductUtils.isMPSS(product))
                                    prepareLayoutFileForMPSS(shoppingCartItem);
                                else
                                    prepareLayoutFileForPrints(shoppingCartItem);
                            }
                        }

                        // Called last, after every prepare step for this item.
                        getFileList(shoppingCartItem);
                    }
                }
            }

            return null;
        }
    }
}
