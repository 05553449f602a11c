package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.dialog.PayInStoreDialog;
import ai.ixritra.aibooks.checkout.dialog.PickupDeliveryDialog;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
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
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.text.TextRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG;

    private class UploadLayoutTask extends AsyncTask<String, Integer, Void> {
        private ShoppingCartItem cartItem;
        private File file;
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
        protected Void doInBackground(String... strings) {
            Log.i(TAG, "UploadLayoutTask:doInBackground before file = " + file.getName());

            int counter = 0;
            boolean result;

            // Repeats until uploadLayoutFile returns true, with no attempt limit and no pause
            // between attempts. assetsCompleted is reached only after a successful upload.
            do {
                counter++;
                result = uploadLayoutFile(file, signedUrl, cartItem.getBookId());
                cartItem.appendLogLine("UploadLayoutTask", "uploading layout", file.getName() + " completed = " + result);

                Log.i(TAG, "UploadLayoutTask:doInBackground after file = " + file.getName() +
                        " result = " + result +
                        " counter = " + counter);
            } while (!result);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            assetsCompleted(cartItem);
            super.onPostExecute(aVoid);
        }
    }

    private class UploadFileTask extends AsyncTask<String, Integer, Void> {
        private UploadInfo uploadInfo;
        private int counter;
        private ShoppingCartItem cartItem;

        public UploadFileTask(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // A cancelled upload does nothing here. An upload already marked completed is logged
            // but not sent again.
            if (!uploadInfo.isCancelled()) {
                File file = uploadInfo.getFile();
                String signedUr = uploadInfo.getSignedUrl();
                boolean layoutCompleted = uploadInfo.isCompleted();
                Log.i(TAG, "UploadFileTask:doInBackground before uploading file = " + file.getName() +
                        " completed = " + layoutCompleted);
                // 1048576 is 2^20 bytes, so 3,145,728 bytes prints as "3.00 MB". Formatting uses
                // the default locale, so the decimal separator may be a comma.
                String fileSizeString = String.format("%.2f MB", file.length() / 1048576.0);
                cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " size: " + fileSizeString + " exists: " + file.exists());

                if (!layoutCompleted) {
                    boolean result;
                    // Each attempt stores its result in uploadInfo, so the completion flag always
                    // reflects the latest attempt. The pause grows with the count: 2 s, 4 s, 6 s,
                    // 8 s and 10 s after attempts one to five, about 30 s in all. A pause also
                    // follows a successful attempt before the loop ends.
                    do {
                        counter++;
                        long startTime = System.currentTimeMillis();
                        result = uploadFileToGPS(file, signedUr, uploadInfo.isCover(), cartItem.getBookId());
                        long endTime = System.currentTimeMillis();
                        uploadInfo.setCompleted(result);
                        cartItem.appendLogLine("UploadFileTask", "uploading",file.getName() + " completed = " + result + " timeTaken: " + (endTime-startTime));

                        Log.i(TAG, "UploadFileTask:doInBackground after uploading file = " + file.getName() +
                                " result = " + result +
                                " counter = " + counter);

                        // The limit is checked after every attempt. The sixth attempt returns at
                        // once without pausing, leaves the item in UPLOAD_PAUSED and marks its
                        // layout as not uploaded. counter is a field, but an AsyncTask instance
                        // runs only once, so each task starts from zero.
                        if (counter>5) {
                            cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                            cartItem.setLayOutUploaded(false);
                            return null;
                        }

                        try {
                            Thread.sleep(counter * 2000);
                        } catch (InterruptedException e) {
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
            // The callback fires only when the upload ended completed. That includes a file that
            // was already completed and skipped, so it can fire without any upload in this task. A
            // cancelled or paused upload gets no callback.
            if (uploadInfo.getCallback() != null && uploadInfo.isCompleted()) {
                uploadInfo.getCallback().onCompleted();
            }
        }
    }

    private class PreparePhotosTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private ShoppingCartItem cartItem;
        private PrintProject printProject;

        PreparePhotosTask(Context context, ShoppingCartItem cartItem) {
            this.context = context;
            this.cartItem = cartItem;
            this.printProject = cartItem.getPrintProject();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();
            Product product = printProject.getProduct();

            // Reading the print type must not stop preparation, so any failure is only printed.
            try {
                cartItem.appendLogLine("preparePhotos", "printType", product.getPrintType());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // In each branch the cover is prepared first, then the photos, and the layout file
            // last.
            if (ProductUtils.isIxriTra(product)) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());

                // If no photo book is found, nothing is prepared for the book. The file list and
                // project update below still run.
                if (ixriTra != null) {
                    try {
                        // The cover layout is registered from the downloaded template only when
                        // the layout engine has none. A failure here is swallowed and preparation
                        // continues.
                        if (CoverLayoutEngine.getCoverLayout(CheckoutActivity.this, ixriTra.getCoverTemplate()) == null) {
                            TemplateUtil.addDownloadedCoverLayoutElements(CheckoutActivity.this, TemplateUtil.getDownloadedTemplateItem(CheckoutActivity.this, ixriTra.getCoverTemplate()));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    prepareCoverForBooks(ixriTra, cartItem);
                    preparePhotosForBooks(ixriTra, cartItem);
                    prepareLayoutFileForBooks(cartItem);
                }

            } else {
                prepareCoverForPrints(cartItem);
                preparePhotosForPrints(printProject, cartItem);
                
                if (ProductUtils.isTemplates(product)) {
                    if (ProductUtils.isCalendar(product)) {
                        prepareLayoutFileForCalendar(cartItem);
                    } else {
                        prepareLayoutFileForProductWithTemplate(cartItem);
                    }
                } else if (ProductUtils.isMPSS(product)) {
                    prepareLayoutFileForMPSS(cartItem);
                } else {
                    prepareLayoutFileForPrints(cartItem);
                }
            }

            // Runs for every product type after preparation, followed by saving the project.
            getFileList(cartItem);
            PrintProjectDatabaseHelper.updateProject(printProject, context);

            long endTime = System.currentTimeMillis();

            Log.i(TAG, "PreparePhotosTask:doInBackground: timeTaken = " + (endTime-startTime));

            return null;
        }
    }

    private void prepareTextElements(CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem cartItem, int index, int pageNum, boolean isCover, Layout.Alignment alignment) {
        try
        {
            Log.i(TAG, "prepareTextElements: + surfaceIndex: " + index + ", isCover: " + isCover);

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

            float pageWidthInMM = ProductUtils.getWidthMMForProduct(printProject.getProduct());
            // Millimetres to pixels: mm * dpi / 25.4, rounded. For example, 210 mm at 300 dpi
            // gives 2480.3, which rounds to 2480 px.
            double pageWidth = Math.round(pageWidthInMM*dpi/25.4f);
            double pageHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct())*dpi/25.4f);
            if (isCover) {
                if (index == 0) {
                    pageWidth = Math.round(ProductUtils.getWidthMMForProductCover(printProject.getProduct()) * dpi / 25.4f);
                    pageHeight = Math.round(ProductUtils.getHeightMMForProductCover(printProject.getProduct()) * dpi / 25.4f);

                    // A cover that is not single is twice one cover face. Its height is doubled
                    // for top-to-bottom or bottom-to-top binding, and its width for left-to-right
                    // or right-to-left. Any other direction keeps one face.
                    if (!ProductUtils.isSingleCoverForSelectedProduct(this)) {
                        if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ttb") ||
                                ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("btt")) {
                            pageHeight = pageHeight * 2;
                        } else if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ltr") ||
                                ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("rtl")) {
                            pageWidth = pageWidth * 2;
                        }
                    }
                }
            }

            File imageFile;
            File externalFilesDirectory = getExternalFilesDir(null);
            File subFolder = new File(externalFilesDirectory, cartItem.getBookId());
            // This is a directory named ".nomedia" inside the book folder, and the rendered images
            // are written into it. mkdirs returns false when it already exists, so the logged
            // value is not an error on its own.
            File subFolderNomedia = new File(subFolder, ".nomedia");
            boolean createdResult = subFolderNomedia.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + createdResult);

            // Render the text element to an image file
            try {
                String text = pageElement.getText();

                // The name depends only on index and pageNum. Rendering the same element again
                // overwrites the file, and the map check below keeps the first entry.
                imageFile = new File(subFolderNomedia, "text_" + index + "_" + pageNum + ".png");
                Typeface fontTypeface = null;
                String fileTextPath = imageFile.getAbsolutePath();
                // The layout rect holds fractions of the page. A rect from 0.1 to 0.6 on a 2480 px
                // page gives a 1240 px wide image. Casting to int truncates.
                int width = (int)(pageWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int height = (int)(pageHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                try {
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(CheckoutActivity.this, printProject.getIxritraId());
                    fontTypeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                    Log.i(TAG, "prepareTextElements: user selected typeface: " + fontTypeface);

                    // The font falls back in order: the user's typeface, then the template font
                    // for the element's assetId, then "pages_font". Template fonts are only tried
                    // for template products. If any lookup throws, rendering still goes ahead with
                    // whatever was found, possibly null.
                    if (fontTypeface == null && ProductUtils.isTemplates(printProject.getProduct())) {
                        TemplateUtil.setBookFontsMapToUiLib(CheckoutActivity.this, ixriTra.getCoverTemplate());
                        if (pageElement.getPageElementExtra() != null) {
                            String assetId = pageElement.getPageElementExtra().getAssetId();
                            fontTypeface = (Typeface) IxriTraUiEngine.getInstance().getBookFontsMap().get(assetId);
                            Log.i(TAG, "prepareTextElements: from assetId: " + assetId + ", typeface: " + fontTypeface);
                        }

                        if (fontTypeface == null) {
                            fontTypeface = (Typeface) IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");
                            Log.i(TAG, "prepareTextElements: get pages_font, typeface: " + fontTypeface);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                Float fontSize = 0.0f;
                int fontColor = pageElement.getTextColor();

                Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPath + ", width: " + width + ", height: " + height + ", typeface: " + fontTypeface + ", fontSize: " + fontSize + ", textColor: " + fontColor);
                TextRenderer.getInstance().render(text, fileTextPath, alignment, width, height, 0, fontTypeface, fontSize, fontColor, 0.9f);

                // Update page elements to point to the rendered file
                pageElement.setFilePath(fileTextPath);
                // The element is saved pointing at the rendered image, so the stored page refers
                // to the PNG rather than only the text.
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                // Add to upload map and file list
                UploadInfo uploadInfo = (UploadInfo) cartItem.getUploadInfoMap().get(imageFile.getName());
                // Entries are keyed by file name. An existing entry keeps the MD5 computed when it
                // was first added, even after the file is rendered again.
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(imageFile);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(imageFile.getName());
                    fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                    cartItem.getFileInfos().add(fileInfo);

                    cartItem.getFiles().add(imageFile.getAbsolutePath());
                    cartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Log.i(TAG, "prepareTextElements: -");
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private void prepareEvents(GetTemplateResponse calendarTemplate, CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem cartItem, String eventType, int index) {
        try
        {
            Log.i(TAG, "prepareEvents: +");

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

            float pageWidthInMM = ProductUtils.getWidthMMForProduct(printProject.getProduct());
            double pageWidth = Math.round(pageWidthInMM*dpi/25.4f);
            double pageHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct())*dpi/25.4f);
            File imageFile;
            File externalFilesDirectory = getExternalFilesDir(null);
            File subFolder = new File(externalFilesDirectory, cartItem.getBookId());
            File subFolderNomedia = new File(subFolder, ".nomedia");
            boolean createdResult = subFolderNomedia.mkdirs();
            Log.i(TAG, "prepareEvents: subFolder.mkdirs = " + createdResult);

            // Render the event text to an image file
            try {
                String text = pageElement.getText();

                // Event images get no cover sizing and no typeface. They are named by event type
                // and index, so events of different types with the same index do not collide.
                imageFile = new File(subFolderNomedia, "event_" + eventType + "_" + index + ".png");
                String fileTextPath = imageFile.getAbsolutePath();

                int width = (int)(pageWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int height = (int)(pageHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                Float fontSize = 0.0f;
                int fontColor = pageElement.getTextColor();

                Log.i(TAG, "prepareEvents: fileTextPath: " + fileTextPath + ", width: " + width + ", height: " + height + ", typeface: " + null + ", fontSize: " + fontSize + ", textColor: " + fontColor);

                // Centred unless the template gives "natural". That maps to normal alignment when
                // the locale is left-to-right (direction 0) and opposite otherwise. The template
                // is always read at position 0, whatever the event index. Any other value stays
                // centred.
                Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
                try {
                    if (Utils.getEventAlignment(this, calendarTemplate, 0) != null) {
                        if (Utils.getEventAlignment(this, calendarTemplate, 0).equalsIgnoreCase("natural")) {
                            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 0) {
                                alignment = Layout.Alignment.ALIGN_NORMAL;
                            } else {
                                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                TextRenderer.getInstance().render(text, fileTextPath, alignment, width, height, 0, null, fontSize, fontColor, 0.9f);

                // Update page elements to point to the rendered file
                pageElement.setFilePath(fileTextPath);
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                // Add to upload map and file list
                UploadInfo uploadInfo = (UploadInfo) cartItem.getUploadInfoMap().get(imageFile.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(imageFile);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(imageFile.getName());
                    fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                    cartItem.getFileInfos().add(fileInfo);

                    cartItem.getFiles().add(imageFile.getAbsolutePath());
                    cartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Log.i(TAG, "prepareEvents: -");
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private void startHelpPickupDelivery(final PickupDeliveryDialog pickupDeliveryDialog) {
        // Start the help journey for the dialog after a short delay
        final SpotLightView spotLight = (SpotLightView) findViewById(com.puppibook.app.R.id.spotlight);
        // The spotlight starts 250 ms later. If the dialog has no rootView by then, an empty item
        // list is passed to the help journey.
        spotLight.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Spotlight the Pickup and Deliver
                List<HelpJourneyItem> helpItems = new ArrayList<>();
                View rootView = pickupDeliveryDialog.findViewById(com.puppibook.app.R.id.rootView);
                if (rootView != null) {
                    helpItems.add(new HelpJourneyItem(rootView, getString(com.puppibook.app.R.string.txt_pick_up_delivery_message), "checkout_pick_up_delivery"));
                }
                HelpUtils.startHelpJourney(CheckoutActivity.this, helpItems, spotLight);
            }
        }, 250);
    }

    private void startHelpPayInStore(final PayInStoreDialog payInStoreDialog) {
        // Start the help journey for the dialog after a short delay
        final SpotLightView spotLight = (SpotLightView) findViewById(com.puppibook.app.R.id.spotlight);
        // Same 250 ms delay and empty-list behaviour as the pickup and delivery help.
        spotLight.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Spotlight the Pay In Store
                List<HelpJourneyItem> helpItems = new ArrayList<>();
                View rootView = payInStoreDialog.findViewById(com.puppibook.app.R.id.rootView);
                if (rootView != null) {
                    helpItems.add(new HelpJourneyItem(rootView, getString(com.puppibook.app.R.string.txt_pay_in_store_message), "checkout_pay_in_store"));
                }
                HelpUtils.startHelpJourney(CheckoutActivity.this, helpItems, spotLight);
            }
        }, 250);
    }

    private void logDeviceState(String tag, ShoppingCartItem cartItem) {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // Available and total memory in MB, using 1048576 bytes per MB.
            String memoryState = String.format("%.2f", (memoryInfo.availMem/1048576.0)) + "/" +
                    String.format("%.2f", (memoryInfo.totalMem/1048576.0)) + " MB" +
                    " lowMemory: " + memoryInfo.lowMemory;

            cartItem.appendLogLine(tag, "memory", memoryState);

            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, getNetworkCapabilities returns null and the next line
            // throws. The memory line has already been logged by then, and the exception is caught
            // below.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

            String networkState = "mobileData: " + nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) +
                    " wifi: " + nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) +
                    " signalStrength: " + nc.getSignalStrength();

            cartItem.appendLogLine(tag, "network", networkState);
        } catch (Exception e) {
            Log.e(TAG, "logDeviceState: error = "+e.getMessage());
        }
    }
}
