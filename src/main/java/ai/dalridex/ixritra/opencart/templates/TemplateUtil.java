package ai.dalridex.ixritra.opencart.templates;

import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Font;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.v2.ixritra.CoverLayoutEngine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Handles downloaded template files: checking versions, saving and reading their JSON descriptors,
// and loading them into the cover layout engine.
public class TemplateUtil {
    public static final String COVER_FRAME_ASSET_ID = "coverElement1";
    public static final String TAG = "TemplateUtil";
    public static final String TYPE_GRID = "GRID";
    public static final String TYPE_IMAGE = "IMAGE";
    public static final String TYPE_PHOTO = "PHOTO";
    public static final String TYPE_QR = "QR";
    public static final String TYPE_TEXT = "TEXT";

    // 32 MB
    private static int cacheSize = 33554432;

    /**
     * Entries are weighed by getByteCount(), so the 32 MB limit is in bytes. One 1000x1000
     * ARGB_8888 bitmap is 4,000,000 bytes, so about 8 such bitmaps fit before the least recently
     * used ones are evicted.
     */
    private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            try {
                Log.i(TAG, "LruCache: sizeOf: cacheSize: " + cacheSize + ", bitmap.getByteCount(): " + bitmap.getByteCount());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap.getByteCount();
        }
    };

    private static int numOfInvalidCover = 0;
    private static List<TemplateData> templates = new ArrayList<>();
    private static List<TemplateData> checkExistTemplates = new ArrayList<>();
    private static List<Label> labelList = new ArrayList<>();
    private static List<Label> labels = new ArrayList<>();
    private static Map<Integer, TemplateData> mapDefaultCoverTemplate = new HashMap<>();
    private static Map<Integer, List<Label>> mapLabelList = new HashMap<>();

    public static void addTemplateToCoverLayoutEngine(Context context, TemplateData templateData) {
        File templatesFolder = new File(context.getFilesDir(), "templates");
        File folder = new File(templatesFolder, templateData.getId());
        folder.mkdirs();

        // The folder is set before the task starts, so the background task and
        // createDownloadedCoverLayout can rely on getFolder() being non-null.
        templateData.setFolder(folder);

        String templateId = templateData.getId();

        Log.i(TAG, "addTemplateToCoverLayoutEngine: templateData.getId(): " + templateId);

        DownloadThumbnailTask downloadThumbnailTask = new DownloadThumbnailTask(context, templateData);
        // THREAD_POOL_EXECUTOR lets several template thumbnails download in parallel, rather than
        // one at a time behind other AsyncTasks on the serial default executor.
        downloadThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when version.json is absent or when the stored version or revision differs from
     * the new one. Any read or parse error yields false.
     */
    public static boolean isNeedToUpdateTemplate(Context context, File folder, String newVersion, String newRevision) {
        try {

            File file = new File(folder, "version.json");

            if(!file.exists()) {
                Log.i(TAG, "isNeedToUpdateTemplate: there is no download template, need to download!");
                return true;
            }

            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = bufferedReader.readLine();
            }

            bufferedReader.close();

            String response = stringBuilder.toString();

            JSONObject responseJsonObject = new JSONObject(response);

            // get() throws when a key is missing, so a version.json without "version" or
            // "revision" ends in the catch and the method returns false. That means a corrupt or
            // incomplete file counts as up to date, while only a missing file forces a download.
            String oldVersion = responseJsonObject.get("version").toString();
            String oldRevision = responseJsonObject.get("revision").toString();

            Log.i(TAG, "isNeedToUpdateTemplate: folder: " + folder + ", oldVersion: " + oldVersion + ", newVersion: " + newVersion);
            // The template needs updating when either value differs. Equal values fall through to
            // false. The strings are compared exactly, so "2" and "2.0" count as different.
            if(oldVersion != null && newVersion != null && !oldVersion.equals(newVersion)) {
                return true;
            }

            Log.i(TAG, "isNeedToUpdateTemplate: folder: " + folder + ", oldRevision: " + oldRevision + ", newRevision: " + newRevision);
            if(oldRevision != null && newRevision != null && !oldRevision.equals(newRevision)) {
                return true;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void downloadFile(String fromUri, File toFile) {

        try {
            Log.i(TAG, "downloadFile: fromUri: " + fromUri + ", toFile: " + toFile);

            URL url = new URL(fromUri);

            InputStream in = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));

            OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));

            // Copies one byte per call. The buffered wrappers keep each read and write from going
            // to the network or disk directly.
            for ( int i; (i = in.read()) != -1; ) {
                out.write(i);
            }

            in.close();
            out.close();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = true;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                Log.i(TAG, "isNetworkConnected: getTypeName = " + netInfo.getTypeName() + " isConnected = " + netInfo.isConnected());
                isConnected = netInfo.isConnected();
                if(isConnected) {
                    Log.i(TAG, "isNetworkConnected: netInfo.isConnected() == true");
                } else {
                    Log.i(TAG, "isNetworkConnected: netInfo.isConnected() == false");
                }
            } else {
                Log.i(TAG, "isNetworkConnected: netInfo is null!");
                isConnected = false;
            }
        } catch (Exception ex) {
            // If the connectivity check itself throws, the device is treated as connected. Only a
            // null or disconnected active network yields false.
            isConnected = true;
            ex.printStackTrace();
        }

        return isConnected;
    }

    public static boolean isExistInDownloadTemplateList(Context context, String gpsId) {
        Log.i(TAG, "isExistInDownloadTemplateList: gpsId: " + gpsId);
        // A null id never matches any cover.
        if(gpsId == null) {
            return false;
        }

        try {
            Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);

            if(coverList != null) {
                Log.i(TAG, "isExistInDownloadTemplateList: coverList.size(): " + coverList.size());
            } else {
                Log.i(TAG, "isExistInDownloadTemplateList: coverList is null!");
                coverList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE);
            }

            if (coverList != null) {
                for (int i = 0; i < coverList.size(); i++) {

                    try {
                        CoverLayoutEngine.CoverLayout cover = (CoverLayoutEngine.CoverLayout) coverList.values().toArray()[i];

                        // GPS ids match ignoring case, so "ABC" and "abc" count as the same
                        // template. An exception on one entry is logged and the loop moves on to
                        // the next.
                        if (cover != null && cover.getGpsId() != null && cover.getGpsId().equalsIgnoreCase(gpsId)) {
                            Log.i(TAG, "isExistInDownloadTemplateList: already exist: " + gpsId);
                            return true;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static void createDownloadedCoverLayout(Context context, TemplateData templateData) {
        try {

            if(templateData == null) {
                Log.i(TAG, "createDownloadedCoverLayout: templateData is null");
                return;
            }

            File folder = templateData.getFolder();
            File iconFile = new File(templateData.getFolder(), "icon.png");

            String gpsId = templateData.getId();

            // getFolder() is null unless addTemplateToCoverLayoutEngine ran first. The File built
            // above does not throw on a null parent, so this check is where the method stops.
            if (folder == null) {
                Log.i(TAG, "createDownloadedCoverLayout: folder: " + folder + ", iconFile: " + iconFile);
                return;
            }

            Log.i(TAG, "createDownloadedCoverLayout: folder: " + folder + ", iconFile: " + iconFile + ", gpsId: " + gpsId);

            CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout();
            coverLayout.setName(folder.getName());
            coverLayout.setGpsId(gpsId);
            coverLayout.setOrder(templateData.getOrder());

            String iconPath = null;

            try {
                iconPath = iconFile.getAbsolutePath();
                Log.i(TAG, "createDownloadedCoverLayout: iconPath: " + iconPath);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The icon element is added whether or not icon.png exists yet. Only the path is
            // needed here.
            if(iconPath != null) {
                RectF iconDstRect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);

                Log.i(TAG, "createDownloadedCoverLayout: >> coverLayout.getElementList().add ICON");
                CoverLayoutEngine.Graphics graphics = new CoverLayoutEngine.Graphics(iconDstRect, new CoverLayoutEngine.IconAsset(iconPath, 0), CoverLayoutEngine.Element.Type.ICON);
                coverLayout.elementList.add(graphics);
            }

            // The layout is registered before the cached response is read. A template with no
            // cache entry still appears, but with only its icon element.
            CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);

            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, templateData.getId());

            if(getTemplateResponse != null) {
                TemplateManager.saveTemplateToCache(context, getTemplateResponse);
                // The properties are re-saved from the cached response before the item is read
                // back from properties.json, so the elements use the colours from the cache.
                TemplateUtil.addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context, getTemplateResponse.getId()));
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isDownloadedTemplate(Context context, String templateId) {
        Log.i(TAG, "isDownloadedTemplate: + ");

        try {
            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, templateId);

            Log.i(TAG, "isDownloadedTemplate: templateId: " + templateId + ", templateResponse: " + getTemplateResponse);

            if(getTemplateResponse != null && !isNeedToUpdateTemplate(context, TemplateUtil.getTemplateFolder(context, templateId), "" + getTemplateResponse.getVersion(), "" + getTemplateResponse.getRevision())) {
                Log.i(TAG, "isDownloadedTemplate: templateId: " + templateId + ", return true!");
                return true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "isDownloadedTemplate: templateId: " + templateId + ", return false!");
        return false;
    }

    /**
     * Overwrites version.json with the keys that isNeedToUpdateTemplate reads back. Both values
     * are stored as JSON strings.
     */
    public static void saveVersionJson(Context context, File folder, String version, String revision) {
        try {

            Log.i(TAG, "saveVersionJson: folder: " + folder + ", version: " + version + ", revision: " + revision);

            // add to json
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", version);
            jsonObject.put("revision", revision);

            String stringData = jsonObject.toString();

            File file = new File(folder, "version.json");

            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(stringData);
            bufferedWriter.close();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes properties.json with the colour, order and gpsId keys that getDownloadedTemplateItem
     * reads. It does nothing when the response is null.
     */
    public static void savePropertiesJson(Context context, GetTemplateResponse templateResponse) {
        try {

            Log.i(TAG, "savePropertiesJson: +");

            if(templateResponse == null) {
                return;
            }

            if(getTemplateFolder(context, templateResponse.getId()) == null) {
                return;
            }

            String titleColorFormatted = "FF000000";
            String subtitleColorFormatted = "FF000000";
            String spineColorFormatted = "FF000000";

            JSONObject jsonObject = new JSONObject();

            // Every colour starts as opaque black and changes only when the cover has assets, a
            // default font, and a font colour other than "#000000". The title, subtitle and spine
            // all take the same cover font colour. Each is set only if an asset with that id
            // exists.
            if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null && templateResponse.getCover().getFont() != null) {
                List<Asset> assetList = templateResponse.getCover().getAssets();
                Font defaultFont = templateResponse.getCover().getFont();

                for (Asset asset : assetList) {
                    if (asset.getId().equals("title1")) {
                        if (defaultFont != null && defaultFont.getColor() != null && !defaultFont.getColor().equals("#000000")) {
                            String titleColor = defaultFont.getColor();
                            // Drops the leading '#' and prefixes a full alpha byte. For example,
                            // "#1A2B3C" becomes "FF1A2B3C". The colour must start with a single
                            // character before the hex digits, or the result is malformed.
                            titleColor = titleColor.substring(1);
                            titleColor = "FF" + titleColor;
                            titleColorFormatted = titleColor;
                        }
                    }

                    if (asset.getId().equals("subtitle1")) {
                        if (defaultFont != null && defaultFont.getColor() != null && !defaultFont.getColor().equals("#000000")) {
                            String subtitleColor = defaultFont.getColor();
                            subtitleColor = subtitleColor.substring(1);
                            subtitleColor = "FF" + subtitleColor;
                            subtitleColorFormatted = subtitleColor;
                        }
                    }

                    if (asset.getId().equals("spine1")) {
                        Log.i(TAG, "addCoverLayoutElements: onPostExecute: >>> elementList spine1");
                        if (defaultFont != null && defaultFont.getColor() != null && !defaultFont.getColor().equals("#000000")) {
                            String spineColor = defaultFont.getColor();
                            spineColor = spineColor.substring(1);
                            spineColor = "FF" + spineColor;
                            spineColorFormatted = spineColor;
                        }
                    }
                }
            }

            // add to json
            jsonObject.put("titleColor", titleColorFormatted);
            jsonObject.put("subtitleColor", subtitleColorFormatted);
            jsonObject.put("spineColor", spineColorFormatted);
            jsonObject.put("order", templateResponse.getOrder());
            jsonObject.put("gpsId", templateResponse.getId());

            String stringData = jsonObject.toString();

            File file = new File(TemplateUtil.getTemplateFolder(context, templateResponse.getId()), "properties.json");

            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(stringData);
            bufferedWriter.close();

            Log.i(TAG, "savePropertiesJson: folder: " + getTemplateFolder(context, templateResponse.getId()) + ", titleColor: " + titleColorFormatted + ", subTitleColor: " + subtitleColorFormatted + ", spineColor: "
                    + spineColorFormatted + ", gpsId: " + templateResponse.getId());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void loadDownloadedTemplates(Context context) {
        try {
            Log.i(TAG, "loadDownloadedTemplates: ");

            File templatesFolder = new File(context.getFilesDir(), "templates");

            List<String> coverFolderList = new ArrayList<>();

            // A missing or empty templates folder ends the load early. Nothing is added to the
            // cover layout engine.
            if(templatesFolder.exists() && templatesFolder.list() != null && templatesFolder.list().length > 0) {
                for (int i = 0; i < templatesFolder.list().length; i++) {
                    coverFolderList.add(templatesFolder.list()[i]);
                }
            } else {
                Log.i(TAG, "loadDownloadedTemplates: templatesFolder is not exists!");
                Log.i(TAG, "loadDownloadedTemplates: -");
                return;
            }

            if (coverFolderList != null && coverFolderList.size() > 0) {
                for (String templateId : coverFolderList) {

                    Log.i(TAG, "loadDownloadedTemplates: templateId: " + templateId);

                    try {
                        // Only folders whose cached response matches version.json are loaded. A
                        // folder name is taken as the template id.
                        if(isDownloadedTemplate(context, templateId)) {
                            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, templateId);

                            // The context must be an AppCompatActivity whose application is a
                            // StoryApplication. Otherwise the cast throws, the inner catch logs
                            // it, and this template is skipped.
                            String selectedProductSku = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getSku();
                            if(getTemplateResponse != null) {
                                for (String templateSku : getTemplateResponse.getProducts()) {
                                    try {
                                        Log.i(TAG, "loadDownloadedTemplates: selectedProductSku: " + selectedProductSku + ", templateSku: " + templateSku);

                                        // A template is added only if its product list contains
                                        // the selected SKU, ignoring case. The break adds it at
                                        // most once even if the SKU is listed twice.
                                        if(templateSku.equalsIgnoreCase(selectedProductSku)) {
                                            addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context, templateId));
                                            break;
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            } else {
                Log.i(TAG, "loadDownloadedTemplates: coverFolderList is null or 0!");
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            return;
        }

        Log.i(TAG, "loadDownloadedTemplates: -");
    }

    /**
     * Never returns null. When properties.json is missing or unreadable, the caller gets an item
     * with only the fields set before the failure, or none at all.
     */
    public static DownloadedTemplateItem getDownloadedTemplateItem(Context context, String templateId) {
        DownloadedTemplateItem downloadedTemplateItem = new DownloadedTemplateItem();

        Log.i(TAG, "getDownloadedTemplateItem: + templateId: " + templateId);
        try {
            File templatesFolder = new File(context.getFilesDir(), "templates");

            File coverFolder = new File(templatesFolder, templateId);

            // get properties
            File file = new File(coverFolder, "properties.json");

            if(file.exists()) {

                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null) {
                    stringBuilder.append(line).append("\n");
                    line = bufferedReader.readLine();
                }

                bufferedReader.close();

                String response = stringBuilder.toString();
                JSONObject responseJsonObject = new JSONObject(response);

                String order = responseJsonObject.get("order").toString();
                String titleColor = responseJsonObject.get("titleColor").toString();
                String subtitleColor = responseJsonObject.get("subtitleColor").toString();
                String spineColor = responseJsonObject.get("spineColor").toString();
                String gpsId = responseJsonObject.get("gpsId").toString();

                // The chain runs left to right. If Integer.valueOf fails, for example when order
                // is "3.5", the id and folder are already set but the colours and gpsId are not. A
                // stored JSON number 3 reads back as "3" and becomes 3.
                downloadedTemplateItem.setId(templateId).setFolder(coverFolder).setOrder(Integer.valueOf(order)).setTitleColor(titleColor).setSubTitleColor(subtitleColor).setSpineColor(spineColor).setGpsId(gpsId);
            } else {
                Log.i(TAG, "getDownloadedTemplateItem: file is null!");
            }

            Log.i(TAG, "getDownloadedTemplateItem: downloadedTemplateItem: " + downloadedTemplateItem.toString());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "getDownloadedTemplateItem: - ");

        return downloadedTemplateItem;
    }
}
