package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.calendar.Utils;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateUtil {
    public final static String TAG;

    private static Map<Integer, List<Label>> mapLabelList;
    private static Map<Integer, TemplateData> mapDefaultCoverTemplate;

    /**
     * Collects the template's typefaces into one map and hands it to the UI engine. Keys are
     * "cover_font", "pages_font" and each asset id, so an asset id equal to one of those names
     * replaces that entry. Each block has its own catch, so one bad font does not stop the rest.
     * Font files may be downloaded here, which blocks; SetBookFontsMapTask runs it off the main
     * thread.
     */
    public static void setBookFontsMapToUiLib(Context context, String templateId) {
        try {
            Log.i(TAG, "setBookFontsMapToUiLib: +");
            Map<String, Typeface> bookFontsMap = new HashMap<>();

            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, templateId);

            /* cover font */
            try {
                if (templateResponse != null &&
                        templateResponse.getCover() != null &&
                        templateResponse.getCover().getFont() != null &&
                        templateResponse.getCover().getFont().getSource() != null &&
                        templateResponse.getCover().getFont().getPostScriptName() != null) {
                    String url = templateResponse.getCover().getFont().getSource();
                    // The extension is whatever follows the last dot of the URL. For example,
                    // "fonts/Lato-Bold.ttf" gives "ttf". With no dot, lastIndexOf returns -1, so
                    // the whole URL becomes the extension. Any query string after the dot is kept
                    // as part of it.
                    String fontType = url.substring(url.lastIndexOf(".") + 1);
                    File fontFile = TemplateUtil.getFontsPathFile(context, templateResponse.getCover().getFont().getPostScriptName(), fontType);
                    Log.i(TAG, "setBookFontsMapToUiLib: start cover_font fontFile: " + fontFile);
                    // Fonts are cached under a file named from the PostScript name and extension.
                    // Once that file exists it is used without downloading again.
                    if (fontFile.exists()) {
                        Log.i(TAG, "setBookFontsMapToUiLib: fontFile.getAbsolutePath(): " + fontFile.getAbsolutePath());
                        Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                        if (fontTypeFace != null) {
                            Log.i(TAG, "setBookFontsMapToUiLib: PUT cover_font, fontFile: " + fontFile.getName());
                            bookFontsMap.put("cover_font", fontTypeFace);
                        }
                    } else {
                        try {
                            Log.i(TAG, "setBookFontsMapToUiLib: download fontFile: " + fontFile);
                            // Any download failure is caught right here, so the font is simply
                            // left out of the map and the later blocks still run.
                            TemplateUtil.downloadFile(url, fontFile);
                            if (fontFile.exists()) {
                                Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                if (fontTypeFace != null) {
                                    Log.i(TAG, "setBookFontsMapToUiLib: PUT cover_font, fontFile: " + fontFile.getName());
                                    bookFontsMap.put("cover_font", fontTypeFace);
                                } else {
                                    Log.i(TAG, "setBookFontsMapToUiLib: cover_font after download fontTypeFace is still null!");
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            /* pages font */
            try {
                if (templateResponse != null &&
                        templateResponse.getPages() != null &&
                        templateResponse.getPages().getFont() != null &&
                        templateResponse.getPages().getFont().getSource() != null &&
                        templateResponse.getPages().getFont().getPostScriptName() != null) {
                    String url = templateResponse.getPages().getFont().getSource();
                    String fontType = url.substring(url.lastIndexOf(".") + 1);
                    File fontFile = TemplateUtil.getFontsPathFile(context, templateResponse.getPages().getFont().getPostScriptName(), fontType);
                    Log.i(TAG, "setBookFontsMapToUiLib: start pages_font fontFile: " + fontFile);
                    if (fontFile.exists()) {
                        Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                        if (fontTypeFace != null) {
                            Log.i(TAG, "setBookFontsMapToUiLib: PUT pages_font, fontFile: " + fontFile.getName());
                            bookFontsMap.put("pages_font", fontTypeFace);
                        }
                    } else {
                        try {
                            Log.i(TAG, "setBookFontsMapToUiLib: download fontFile: " + fontFile);
                            TemplateUtil.downloadFile(url, fontFile);
                            if (fontFile.exists()) {
                                Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                if (fontTypeFace != null) {
                                    Log.i(TAG, "setBookFontsMapToUiLib: PUT pages_font, fontFile: " + fontFile.getName());
                                    bookFontsMap.put("pages_font", fontTypeFace);
                                } else {
                                    Log.i(TAG, "setBookFontsMapToUiLib: pages_font after download fontTypeFace is still null!");
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "setBookFontsMapToUiLib: ");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            /* cover asset fonts */
            try {
                if (templateResponse != null &&
                        templateResponse.getCover() != null &&
                        templateResponse.getCover().getAssets() != null &&
                        templateResponse.getCover().getAssets().size() > 0) {
                    List<Asset> sortedAssets = new ArrayList<>();
                    if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null) {
                        // Assets go in z-index order. Later assets with the same id overwrite
                        // earlier ones, and page assets (handled after this block) overwrite cover
                        // assets that share an id.
                        sortedAssets = Utils.sortAssetsByzIndex(context, templateResponse.getCover().getAssets());
                    }

                    for (Asset asset : sortedAssets) {
                        try {
                            if (asset.getSource() != null &&
                                    asset.getSource().getFont() != null &&
                                    asset.getSource().getFont().getSource() != null &&
                                    asset.getSource().getFont().getPostScriptName() != null) {

                                String url = asset.getSource().getFont().getSource();
                                String fontType = url.substring(url.lastIndexOf(".") + 1);
                                File fontFile = TemplateUtil.getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), fontType);

                                if (fontFile.exists()) {
                                    Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                    if (fontTypeFace != null) {
                                        Log.i(TAG, "setBookFontsMapToUiLib: COVER PUT asset.getId(): " + asset.getId() + ", fontFile: " + fontFile.getName());
                                        bookFontsMap.put(asset.getId(), fontTypeFace);
                                    }
                                } else {
                                    try {
                                        Log.i(TAG, "setBookFontsMapToUiLib: COVER download fontFile: " + fontFile);
                                        TemplateUtil.downloadFile(url, fontFile);
                                        if (fontFile.exists()) {
                                            Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                            if (fontTypeFace != null) {
                                                Log.i(TAG, "setBookFontsMapToUiLib: COVER PUT asset.getId(): " + asset.getId() + ", fontFile: " + fontFile.getName());
                                                bookFontsMap.put(asset.getId(), fontTypeFace);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "setBookFontsMapToUiLib: COVER templateResponse or assets is null!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            /* page asset fonts */
            try {
                // Both asset blocks write into the same map. When a cover asset and a page asset
                // share an id, the page font is the one that is kept.
                if (templateResponse != null &&
                        templateResponse.getPages() != null &&
                        templateResponse.getPages().getAssets() != null &&
                        templateResponse.getPages().getAssets().size() > 0) {
                    List<Asset> sortedAssets = new ArrayList<>();
                    if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                        sortedAssets = Utils.sortAssetsByzIndex(context, templateResponse.getPages().getAssets());
                    }

                    for (Asset asset : sortedAssets) {
                        try {
                            if (asset.getSource() != null &&
                                    asset.getSource().getFont() != null &&
                                    asset.getSource().getFont().getSource() != null &&
                                    asset.getSource().getFont().getPostScriptName() != null) {

                                String url = asset.getSource().getFont().getSource();
                                String fontType = url.substring(url.lastIndexOf(".") + 1);

                                File fontFile = TemplateUtil.getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), fontType);

                                if (fontFile.exists()) {
                                    Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                    if (fontTypeFace != null) {
                                        Log.i(TAG, "setBookFontsMapToUiLib: PAGE PUT asset.getId(): " + asset.getId() + ", fontFile: " + fontFile.getName());
                                        bookFontsMap.put(asset.getId(), fontTypeFace);
                                    }
                                } else {
                                    try {
                                        Log.i(TAG, "setBookFontsMapToUiLib: PAGE download fontFile: " + fontFile);
                                        TemplateUtil.downloadFile(url, fontFile);
                                        if (fontFile.exists()) {
                                            Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                                            if (fontTypeFace != null) {
                                                Log.i(TAG, "setBookFontsMapToUiLib: PAGE PUT asset.getId(): " + asset.getId() + ", fontFile: " + fontFile.getName());
                                                bookFontsMap.put(asset.getId(), fontTypeFace);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "setBookFontsMapToUiLib: PAGE templateResponse or assets is null!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                Log.i(TAG, "setBookFontsMapToUiLib: bookFontsMap.size(): " + bookFontsMap.size());
                for ( Map.Entry<String, Typeface> entry : bookFontsMap.entrySet()) {
                    String key = entry.getKey();
                    Typeface value = entry.getValue();
                    Log.i(TAG, "setBookFontsMapToUiLib: key: " + key + ", value: " + value);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The map is handed over even when it is empty or only partly filled, so the UI engine
            // must cope with any key being absent.
            IxriTraUiEngine.getInstance().setBookFontsMap(bookFontsMap);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared static map itself, not a copy. Changes made through it are seen by every
     * caller, and it stays null until something assigns it.
     */
    public static Map<Integer, TemplateData> getMapDefaultCoverTemplate() {
        return mapDefaultCoverTemplate;
    }

    /**
     * Same shared static map as above. findSelectedLabelIndex reads it by product id.
     */
    public static Map<Integer, List<Label>> getMapLabelList() {
        return mapLabelList;
    }

    /**
     * Writes an inverted, half-transparent copy of the mask image to templateFolder/pressed under
     * the same file name. Nothing happens if the source file is missing. A source that fails to
     * decode ends up in the outer catch.
     */
    public static void createCropMask(File templateFolder, String maskFileND) {
        try {
            Log.i(TAG, "createCropMask: folder: " + templateFolder + ", fileName: " + maskFileND);
            File file = new File(templateFolder, maskFileND);

            if(file.exists()){
                Log.i(TAG, "createCropMask: -- original file.path = " + file.getAbsolutePath());

                File pressedFolder = new File(templateFolder, "pressed");
                pressedFolder.mkdirs();

                String fileName = file.getName();
                final File outFile = new File(pressedFolder, fileName);

                // An existing pressed copy is reused as is. After the source mask changes, delete
                // the file in "pressed" or the old result stays.
                if(!outFile.exists()){
                    //get the original bitmap
                    Bitmap map = BitmapFactory.decodeFile(file.getAbsolutePath());

                    // create a new bitmap with the same attributes
                    Bitmap pressedmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(),Bitmap.Config.ARGB_8888);

                    //define new paint, make it Black and change Alpha to make it translucent original = 255, transulcent = 128
                    Paint maskpaint = new Paint();
                    maskpaint.setColor(Color.BLACK);
                    maskpaint.setAlpha(128);

                    //now, lets create a canvas to draw pressed Map
                    Canvas cmap = new Canvas();
                    cmap.setBitmap(pressedmap);

                    //now Draw the painted image
                    cmap.drawRect(0, 0, pressedmap.getWidth(), pressedmap.getHeight(), maskpaint);

                    //Now Original image again !
                    maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    // The paint still carries alpha 128, so it also scales the bitmap before
                    // DST_OUT removes that much of the grey. A fully opaque mask pixel ends at
                    // about alpha 64, a transparent one stays at 128, and one at alpha 128 ends
                    // near 96. The result is an inverted, translucent copy of the mask.
                    cmap.drawBitmap(map, 0, 0, maskpaint);

                    try {
                        FileOutputStream fileoutputStream = new FileOutputStream(outFile);
                        // For PNG the quality value is ignored, because the format is lossless.
                        pressedmap.compress(Bitmap.CompressFormat.PNG, 90, fileoutputStream);
                        fileoutputStream.close();
                    } catch (Exception e) {
                        // A failed write is only logged. The caller still gets no exception and
                        // the log lines below report the file state.
                        Log.i(TAG, "createCropMask: -- error");
                    }
                }

                Log.i(TAG, "createCropMask: -- pressed file.path = " + outFile.getAbsolutePath());
                Log.i(TAG, "createCropMask: -- pressed file.length = " + outFile.length());
                Log.i(TAG, "createCropMask: -- pressed file.exists = " + outFile.exists());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first label whose template names match the current cover template,
     * ignoring case. For example, labels [A:{t1}, B:{t2, T3}] with cover template "t3" give 1. It
     * returns 0 when the template id is null, when the product has no labels or fewer than two,
     * when nothing matches, or when anything throws.
     */
    public static int findSelectedLabelIndex(Context context, int productId) {
        Log.i(TAG, "findSelectedLabelIndex: + productId: " + productId);
        try {
            String templateId = IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate();
            Log.i(TAG, "findSelectedLabelIndex: templateId: " + templateId);
            if (templateId != null) {
                List<Label> labelList = getMapLabelList().get(productId);
                // With a single label the answer would be 0 anyway, so the search only runs for
                // two or more.
                if (labelList != null && labelList.size() >= 2) {
                    Log.i(TAG, "findSelectedLabelIndex: labelList.size(): " + labelList.size());
                    for (int i = 0; i < labelList.size(); i++) {
                        Label label = labelList.get(i);
                        if (label != null &&
                                label.getTemplates() != null && label.getTemplates().size() > 0) {
                            Log.i(TAG, "findSelectedLabelIndex: label.getName(): " + label.getName() + ", label.getTemplates().size(): " + label.getTemplates().size());
                            boolean foundTemplateInside = false;
                            for (int j = 0; j < label.getTemplates().size(); j++) {
                                String templateName = label.getTemplates().get(j);
                                if (templateName != null) {
                                    Log.i(TAG, "findSelectedLabelIndex: templateName: " + templateName);
                                    if (templateId.equalsIgnoreCase(templateName)) {
                                        foundTemplateInside = true;
                                        break;
                                    }
                                }
                            }
                            if (foundTemplateInside) {
                                Log.i(TAG, "findSelectedLabelIndex: return selectedLabelIndex: " + i);
                                return i;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "findSelectedLabelIndex: return 0!");

        return 0;
    }

    public static class DownloadTemplateTask extends AsyncTask<Void, Integer, Void> {@Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                    // Only fires when an adapter is registered. It reports the template id before
                    // the background work begins.
                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onStartedDownload(templateResponse.getId());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private Context context;
        private GetTemplateResponse templateResponse;

        public DownloadTemplateTask(Context context, String templateId) {
            this.context = context;
            // The template is looked up once, at construction. An id not present in the template
            // map leaves templateResponse null, and the start notification then throws inside its
            // try and is dropped.
            templateResponse = TemplateManager.getTemplateMap().get(templateId);
        }
    }

    /**
     * Loads the book fonts on a background thread, because the loading may download files, then
     * runs the callback on the UI thread. The context must be an Activity, since onPostExecute
     * casts it.
     */
    public static class SetBookFontsMapTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private String mTemplateId;
        private Runnable mCallback;
        public SetBookFontsMapTask(Context context, String templateId, Runnable callback) {
            mContext = context;
            mTemplateId = templateId;
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            TemplateUtil.setBookFontsMapToUiLib(mContext, mTemplateId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The callback is optional. A null callback just means nothing runs after the
                    // fonts are set.
                    if(mCallback != null){
                        mCallback.run();
                    }
                }
            });
        }
    }
}
