/*
 * Keeps cover templates from a remote service on disk and turns them into cover layouts for the
 * selected product. Listing calls walk the service page by page through a cursor, collect
 * templates and labels in static lists and per-product maps, and queue a thumbnail task per
 * template; DownloadTemplateTask then stores icon, frame, fonts, images and masks under
 * files/templates/<id> and writes properties.json and version.json. Layout code reads those files
 * and the cached GetTemplateResponse to fill CoverLayoutEngine, preview views, page backgrounds
 * and font maps. A response must be in TemplateManager's template map before a download task is
 * built.
 */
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
import java.io.Closeable;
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
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import android.graphics.Color;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import android.content.res.AssetManager;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dranoto.common.media.utils.MediaUtils;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import android.app.Activity;
import android.util.Size;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import android.graphics.Canvas;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import ai.ixritra.aibooks.calendar.Utils;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import com.dranoto.asset.ixritra.ui.items.ImageItem;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Source;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

// Handles downloaded template files: checking versions, saving and reading their JSON descriptors,
// and loading them into the cover layout engine.
public class TemplateUtil {
    /**
     * Asset id of the cover frame graphic. The download task saves this asset's image as frame.png
     * in the template folder, and the layout builder and the preview code look for that file name
     * when they add or crop the frame.
     */
    public static final String COVER_FRAME_ASSET_ID = "coverElement1";
    public static final String TAG = "TemplateUtil";
    /**
     * Asset type names. Matching below is done on literals: cover text assets match "TEXT"
     * ignoring case, while page image assets must equal "IMAGE" exactly, so an asset typed "image"
     * in lower case is not shown on pages.
     */
    public static final String TYPE_GRID = "GRID";
    public static final String TYPE_IMAGE = "IMAGE";
    public static final String TYPE_PHOTO = "PHOTO";
    public static final String TYPE_QR = "QR";
    public static final String TYPE_TEXT = "TEXT";
    // 32 MB
    private static int cacheSize = 33554432;
    /**
     * Bitmap cache shared by every caller in the process. Because sizeOf returns each bitmap's
     * byte count, the 32 MB budget counts bytes, not entries: a 1000 x 750 ARGB_8888 bitmap takes
     * 3,000,000 bytes, so about eleven of them fit before the least recently used one is evicted.
     * Only setDefaultCoverImage fills it, keyed by the frame file path.
     */
    private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            try {
                // Logging sits in its own try so a failure there cannot stop the byte count from
                // being returned to the cache.
                Log.i(TAG, "LruCache: sizeOf: cacheSize: " + cacheSize + ", bitmap.getByteCount(): " + bitmap.getByteCount());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap.getByteCount();
        }
    };
    /**
     * Static, so the count lives for the whole process and is shared by every caller; nothing in
     * this class writes it to storage.
     */
    private static int numOfInvalidCover = 0;
    /**
     * Templates collected across every page fetched by checkAndDownloadDefaultCover. Pages are
     * merged with a contains check, so duplicates are judged by TemplateData.equals. Nothing here
     * clears the list, so templates from earlier calls stay in it and its first element stays the
     * first one ever received.
     */
    private static List<TemplateData> templates = new ArrayList<>();
    /**
     * Same role for checkExistCover. The synchronized wrapper makes each single add or contains
     * atomic when network callbacks touch it. checkExistCover later assigns the sorted result back
     * to this field, which is the same list object because sorting happens in place.
     */
    private static List<TemplateData> checkExistTemplates = Collections.synchronizedList(new ArrayList<TemplateData>());
    /**
     * Merged labels: one entry per label name, with template ids from every response folded in.
     * Both listing flows merge into this same list and then copy it into mapLabelList under the
     * product id.
     */
    private static List<Label> labelList = Collections.synchronizedList(new ArrayList<Label>());
    /**
     * Raw labels as received from list responses, deduplicated only by Label.equals. The merge by
     * name into labelList happens from here once the last page of a listing has arrived.
     */
    private static List<Label> labels = Collections.synchronizedList(new ArrayList<Label>());
    /**
     * Selected product id to the template treated as its default cover. Both listing flows store
     * the first template of their list here; checkExistCover replaces it with the lowest-order
     * template when the current template is no longer offered.
     */
    private static Map<Integer, TemplateData> mapDefaultCoverTemplate = new HashMap<>();
    /**
     * Selected product id to its label list. loadTemplateFromMap and findSelectedLabelIndex read
     * it, so a product has no templates queued and no label index until one of the listing flows
     * has processed its last page.
     */
    private static Map<Integer, List<Label>> mapLabelList = new HashMap<>();
    /**
     * Gives the template a folder files/templates/<id>, creating it first so the thumbnail can be
     * written there, and records it on the TemplateData, which DownloadThumbnailTask reads in its
     * constructor. The method returns at once; the icon download, the placeholder layout and the
     * need-to-download flag all happen later, in the background and then on the main thread.
     */
    public static void addTemplateToCoverLayoutEngine(Context context, TemplateData templateData) {
        File templatesFolder = new File(context.getFilesDir(), "templates");
        File folder = new File(templatesFolder, templateData.getId());
        folder.mkdirs();

        templateData.setFolder(folder);

        String templateId = templateData.getId();

        Log.i(TAG, "addTemplateToCoverLayoutEngine: templateData.getId(): " + templateId);

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets several thumbnails load in parallel;
        // plain execute would queue every AsyncTask of the app on one serial executor, one after
        // another.
        DownloadThumbnailTask downloadThumbnailTask = new DownloadThumbnailTask(context, templateData);
        downloadThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Decides whether a template folder is stale by comparing version.json with the given strings.
     * It returns true when the file is absent or when either stored value differs as text, and
     * false when both match or when reading or parsing fails. Example: stored version "3" and
     * revision "1" with new "3" and "2" passes the version check and returns true at the revision
     * check. Comparison is plain String.equals, so any difference in formatting counts as a
     * change.
     */
    public static boolean isNeedToUpdateTemplate(Context context, File folder, String newVersion, String newRevision) {
        try {

            File file = new File(folder, "version.json");

            // A folder without version.json has not finished a full download, because in this
            // class only DownloadTemplateTask.onPostExecute writes this file; such folders always
            // count as needing a download.
            if(!file.exists()) {
                Log.i(TAG, "isNeedToUpdateTemplate: there is no download template, need to download!");
                return true;
            }

            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder stringBuilder = new StringBuilder();
            // The file is read line by line and re-joined with newlines; JSONObject ignores the
            // added whitespace when parsing.
            String line = bufferedReader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = bufferedReader.readLine();
            }

            bufferedReader.close();

            String response = stringBuilder.toString();

            JSONObject responseJsonObject = new JSONObject(response);

            // JSONObject.get throws when a key is absent, and the catch below then returns false,
            // so a version.json lacking either key is treated as current rather than stale.
            String oldVersion = responseJsonObject.get("version").toString();
            String oldRevision = responseJsonObject.get("revision").toString();

            Log.i(TAG, "isNeedToUpdateTemplate: folder: " + folder + ", oldVersion: " + oldVersion + ", newVersion: " + newVersion);
            // oldVersion comes from toString and cannot be null; the null tests matter only for a
            // null newVersion, which skips this check instead of forcing an update.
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
    /**
     * Copies the body of a URL into toFile, truncating any existing file first. The input is
     * opened through FirebasePerfUrlConnection.openStream, the Firebase Performance wrapper for
     * URL streams, so the request is recorded by that library. Failures are only logged: callers
     * learn the outcome by checking toFile.exists() afterwards, which is why a partial file is
     * deleted. It blocks for the whole transfer and must not run on the main thread, where Android
     * refuses network access.
     */
    public static void downloadFile(String fromUri, File toFile) {

        InputStream in = null;
        OutputStream out = null;
        try {
            Log.i(TAG, "downloadFile: fromUri: " + fromUri + ", toFile: " + toFile);

            // A malformed URL throws here before any stream is opened, so the target file is left
            // exactly as it was.
            URL url = new URL(fromUri);

            in = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url));

            out = new BufferedOutputStream(new FileOutputStream(toFile));

            // Reads one byte per call; the buffered wrappers on both sides turn these single-byte
            // calls into block reads and writes on the underlying streams.
            for ( int i; (i = in.read()) != -1; ) {
                out.write(i);
            }

            // Closing the buffered output flushes its buffer; without the close the tail of the
            // file would stay in memory and never reach disk.
            in.close();
            out.close();

        } catch (Throwable e) {
            e.printStackTrace();
            closeQuietly(in);
            closeQuietly(out);
            // A partly written file is removed so that existence checks fetch it again.
            if (out != null) {
                // out is non-null only once FileOutputStream has opened, which has already
                // truncated toFile; if the URL failed to open, out is still null and an older copy
                // at toFile is left in place for later existence checks.
                toFile.delete();
            }
        }
    }
    /**
     * Closes a stream when present and logs any close error, so cleanup inside a catch block
     * cannot throw a second exception over the first one.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports whether the active network is connected. With no active network it returns false; a
     * network that exists but has not finished connecting, for example Wi-Fi still negotiating,
     * gives isConnected() false and so a false result.
     */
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
            // If the lookup itself throws, for example when getSystemService returns null, the
            // method reports connected, so callers go ahead and attempt the download.
            isConnected = true;
            ex.printStackTrace();
        }

        return isConnected;
    }
    /**
     * Tells whether a layout with this gpsId, compared ignoring case, is already registered. It
     * searches the DOWNLOAD cover list and falls back to the TEMPLATE list. Null gpsId or any
     * error gives false.
     */
    public static boolean isExistInDownloadTemplateList(Context context, String gpsId) {
        Log.i(TAG, "isExistInDownloadTemplateList: gpsId: " + gpsId);
        if(gpsId == null) {
            return false;
        }

        try {
            Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);

            if(coverList != null) {
                Log.i(TAG, "isExistInDownloadTemplateList: coverList.size(): " + coverList.size());
            } else {
                Log.i(TAG, "isExistInDownloadTemplateList: coverList is null!");
                // The fallback is taken only when the DOWNLOAD list is null; an empty DOWNLOAD map
                // is not null, so the TEMPLATE list is not consulted for it.
                coverList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.TEMPLATE);
            }

            if (coverList != null) {
                for (int i = 0; i < coverList.size(); i++) {

                    try {
                        // values().toArray() is rebuilt on each pass and index i walks the map's
                        // own iteration order; an exception for one entry only skips that entry
                        // and the search goes on.
                        CoverLayoutEngine.CoverLayout cover = (CoverLayoutEngine.CoverLayout) coverList.values().toArray()[i];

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
    /**
     * Registers a minimal layout for a template whose thumbnail is on disk: named after its
     * folder, carrying gpsId and order, with one ICON element on the front rectangle pointing at
     * icon.png. If the full template response is already cached, it then writes properties.json
     * and rebuilds the complete layout through addDownloadedCoverLayoutElements, which registers
     * again under the same template id. DownloadThumbnailTask calls this only for templates not
     * yet in the list.
     */
    public static void createDownloadedCoverLayout(Context context, TemplateData templateData) {
        try {

            if(templateData == null) {
                Log.i(TAG, "createDownloadedCoverLayout: templateData is null");
                return;
            }

            File folder = templateData.getFolder();
            // new File(null, name) is legal in Java and yields a relative path, so building
            // iconFile before the folder check cannot throw even when the folder is null.
            File iconFile = new File(templateData.getFolder(), "icon.png");

            // The template id serves as the gpsId of the layout, the value other methods compare
            // against an ixritra's cover template.
            String gpsId = templateData.getId();

            if (folder == null) {
                Log.i(TAG, "createDownloadedCoverLayout: folder: " + folder + ", iconFile: " + iconFile);
                return;
            }

            Log.i(TAG, "createDownloadedCoverLayout: folder: " + folder + ", iconFile: " + iconFile + ", gpsId: " + gpsId);

            CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout();
            // The folder name equals the template id, because addTemplateToCoverLayoutEngine names
            // the folder after it; startDownloadTemplate later passes this name on as a template
            // id.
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

            if(iconPath != null) {
                // The icon element uses the rectangle the engine computes for the front cover, the
                // same rectangle the full layout builder gives its icon.
                RectF iconDstRect = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);

                Log.i(TAG, "createDownloadedCoverLayout: >> coverLayout.getElementList().add ICON");
                CoverLayoutEngine.Graphics graphics = new CoverLayoutEngine.Graphics(iconDstRect, new CoverLayoutEngine.IconAsset(iconPath, 0), CoverLayoutEngine.Element.Type.ICON);
                coverLayout.elementList.add(graphics);
            }

            // The placeholder is registered before the cache lookup, so the template appears in
            // the list even when no full response has been cached yet.
            CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);

            // Only a cached response carries the asset targets needed for the full layout; without
            // one the icon-only layout stays in place until a download completes and rebuilds it.
            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, templateData.getId());

            if(getTemplateResponse != null) {
                // properties.json is written from the cached response first, because
                // getDownloadedTemplateItem on the next line reads the item back from that file.
                TemplateUtil.savePropertiesJson(context, getTemplateResponse);
                TemplateUtil.addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context, getTemplateResponse.getId()));
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * True only when a template response is cached and its version and revision match version.json
     * in the template folder. A cached response with an outdated or absent folder, a missing
     * response, or any error all give false. Several callers use this as the test for whether a
     * cover can be shown without downloading it first.
     */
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
     * Writes a JSON object with version and revision to version.json, replacing any earlier file.
     * isNeedToUpdateTemplate and isDownloadedTemplate read it back, so this file marks a completed
     * download; DownloadTemplateTask writes it only after its fetch loop has run. A failed write
     * is only logged, which leaves the folder counted as not downloaded.
     */
    public static void saveVersionJson(Context context, File folder, String version, String revision) {
        try {

            Log.i(TAG, "saveVersionJson: folder: " + folder + ", version: " + version + ", revision: " + revision);

            // add to json
            JSONObject jsonObject = new JSONObject();
            // Values are stored as strings, and isNeedToUpdateTemplate reads them back with
            // toString, so the comparison is text against text.
            jsonObject.put("version", version);
            jsonObject.put("revision", revision);

            String stringData = jsonObject.toString();

            File file = new File(folder, "version.json");

            // FileWriter truncates any earlier version.json before the new content is written.
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(stringData);
            bufferedWriter.close();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Writes properties.json for a template: three ARGB hex colour strings, the order and the
     * gpsId. Each colour starts as opaque black and is replaced by the cover font colour when an
     * asset with the matching id exists and the colour is not exactly "#000000". Example: font
     * colour "#1A2B3C" with a title1 asset gives titleColor "FF1A2B3C", while subtitleColor stays
     * "FF000000" if there is no subtitle1 asset. getDownloadedTemplateItem reads this file back.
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

            // "FF000000" is opaque black written as ARGB hex, the form the colours below are
            // converted to.
            String titleColorFormatted = "FF000000";
            String subtitleColorFormatted = "FF000000";
            String spineColorFormatted = "FF000000";

            JSONObject jsonObject = new JSONObject();

            // All three colours share one source, the cover-level font; per-asset font colours are
            // not consulted here, and a cover without assets or font keeps all three black.
            if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null && templateResponse.getCover().getFont() != null) {
                List<Asset> assetList = templateResponse.getCover().getAssets();
                Font defaultFont = templateResponse.getCover().getFont();

                for (Asset asset : assetList) {
                    if (asset.getId().equals("title1")) {
                        if (defaultFont != null && defaultFont.getColor() != null && !defaultFont.getColor().equals("#000000")) {
                            String titleColor = defaultFont.getColor();
                            // substring(1) drops the leading '#', then "FF" is prefixed as full
                            // alpha, turning a six-digit RGB string into an eight-digit ARGB one.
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
            // order and gpsId are stored so the layout can be rebuilt from this file alone,
            // without the network; the template id doubles as gpsId.
            jsonObject.put("order", templateResponse.getOrder());
            jsonObject.put("gpsId", templateResponse.getId());

            String stringData = jsonObject.toString();

            // The folder is not created here; if it does not exist, the FileWriter throws and the
            // error is only logged, so no properties.json is written.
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
    /**
     * Rebuilds cover layouts for templates already on disk. It lists folder names under
     * files/templates, keeps those that pass isDownloadedTemplate, and for each whose cached
     * product SKU list contains the selected product's SKU, ignoring case, reads properties.json
     * and adds the layout. Folders of other products or with outdated versions are skipped but not
     * deleted. Everything runs on the calling thread with no network access.
     */
    public static void loadDownloadedTemplates(Context context) {
        try {
            Log.i(TAG, "loadDownloadedTemplates: ");

            File templatesFolder = new File(context.getFilesDir(), "templates");

            List<String> coverFolderList = new ArrayList<>();

            // A missing or empty templates folder ends the method early; this is the normal state
            // before any template has been downloaded.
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
                        // isDownloadedTemplate needs both a cached response and a matching
                        // version.json, so a folder whose download never reached onPostExecute is
                        // passed over here.
                        if(isDownloadedTemplate(context, templateId)) {
                            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, templateId);

                            // The context must be an AppCompatActivity whose application is
                            // StoryApplication; otherwise the cast throws and the per-template
                            // catch skips this folder.
                            String selectedProductSku = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getSku();
                            if(getTemplateResponse != null) {
                                // getProducts() holds the SKUs the template applies to; a null
                                // list throws here and skips the template.
                                for (String templateSku : getTemplateResponse.getProducts()) {
                                    try {
                                        Log.i(TAG, "loadDownloadedTemplates: selectedProductSku: " + selectedProductSku + ", templateSku: " + templateSku);

                                        if(templateSku.equalsIgnoreCase(selectedProductSku)) {
                                            addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context, templateId));
                                            // break stops after the first matching SKU, so the
                                            // layout is built once even if the same SKU is listed
                                            // twice.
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
     * Reads properties.json of a template into a DownloadedTemplateItem and always returns an
     * item, never null. If the file is absent or unreadable the item comes back with no fields set
     * by this method. Because chained setter arguments are evaluated in order, a non-numeric order
     * makes Integer.valueOf throw after setId and setFolder have already run, leaving only those
     * two fields set.
     */
    public static DownloadedTemplateItem getDownloadedTemplateItem(Context context, String templateId) {
        DownloadedTemplateItem downloadedTemplateItem = new DownloadedTemplateItem();

        Log.i(TAG, "getDownloadedTemplateItem: + templateId: " + templateId);
        try {
            File templatesFolder = new File(context.getFilesDir(), "templates");

            File coverFolder = new File(templatesFolder, templateId);

            // get properties
            File file = new File(coverFolder, "properties.json");

            // Without properties.json the item is returned empty; savePropertiesJson is what
            // creates the file.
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

                // Values are read with get().toString(), so the number written by
                // savePropertiesJson comes back as text such as "5" and is parsed below, while the
                // colours stay as ARGB hex strings.
                String order = responseJsonObject.get("order").toString();
                String titleColor = responseJsonObject.get("titleColor").toString();
                String subtitleColor = responseJsonObject.get("subtitleColor").toString();
                String spineColor = responseJsonObject.get("spineColor").toString();
                String gpsId = responseJsonObject.get("gpsId").toString();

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
    /**
     * Builds the full cover layout of one downloaded template for the selected product and
     * registers it in the DOWNLOAD list. Cover size comes from the product in millimetres,
     * converted to pixels at the product dpi and pushed to CoverControlBuilder and the engine's
     * layout setting. Elements are added in this order: wrapped photo, frame graphic, text items,
     * two spine shadows, the icon, a page colour. The response comes from TemplateManager's cache,
     * so the cache must already hold it; DownloadTemplateTask saves it just before calling here.
     */
    public static void addDownloadedCoverLayoutElements(Context context, DownloadedTemplateItem downloadedTemplateItem) {

        try {

            Log.i(TAG, "addDownloadedCoverLayoutElements: > getId(): " + downloadedTemplateItem.getId());

            // The selected product, not the template, decides the dimensions, so the same template
            // yields different pixel layouts for different products.
            Product product = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct();
            Log.i(TAG, "addDownloadedCoverLayoutElements: product: " + product.toString());

            float coverWidth = 0;
            float coverHeight = 0;

            float coverSpine = 0;
            // May be null; then no photo, frame or text elements are added, but the shadows, the
            // icon and a white page colour still are.
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, downloadedTemplateItem.getId());

            // A product without cover dimensions gets an empty layout so the template still has an
            // entry in the list; none of the size settings below are changed for it.
            if (product.getSpecifications().getDimensions().getCover() == null) {

                // No cover: store an empty layout.
                CoverLayoutEngine.Element[] emptyElements = new CoverLayoutEngine.Element[0];
                // An empty element array gives a layout with nothing to draw, carrying only a
                // name, gpsId and order.
                CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout(emptyElements);

                coverLayout.setName(downloadedTemplateItem.getId());
                coverLayout.setGpsId(downloadedTemplateItem.getGpsId());
                coverLayout.setOrder(downloadedTemplateItem.getOrder());

                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);

            } else {
                int dpi = product.getSpecifications().getBase().getDpi();

                // Convert millimetres to pixels at the product's dpi.
                double coverHeightDim = product.getSpecifications().getDimensions().getCover().getHeight();
                double coverWidthDim = product.getSpecifications().getDimensions().getCover().getWidth();
                // dpi is pixels per inch and 25.4 is millimetres per inch, so px = mm x dpi /
                // 25.4, rounded. Example: a 210 x 297 mm cover at 300 dpi gives 2480 x 3508 px.
                coverHeight = Math.round(coverHeightDim * dpi / 25.4f);
                coverWidth = Math.round(coverWidthDim * dpi / 25.4f);

                try {
                    if (product.getSpecifications().getDimensions().getCover() != null && product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                        // The spine width comes from the last entry of the spines list; a 10 mm
                        // spine at 300 dpi gives 118 px. An empty list makes get(-1) throw, which
                        // is caught and leaves the spine at zero.
                        coverSpine = Math.round(product.getSpecifications().getDimensions().getCover().getSpines().get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1).getWidth() * dpi / 25.4f);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The spread canvas is back cover, spine and front cover side by side, 2 x cover +
                // spine wide. With the example above that is 2 x 2480 + 118 = 5078 px wide and
                // 3508 px high.
                Log.i(TAG, "addDownloadedCoverLayoutElements: coverSpine: " + coverSpine + ", canvasWidth: " + (int) (2 * coverWidth + coverSpine) + ", coverWidth: " + coverWidth + ", coverHeight: " + coverHeight);

                // CoverControlBuilder and then the engine's layout setting receive this canvas
                // size before any computeTargetRect call below, so those rectangles are computed
                // after the engine holds this product's sizes.
                CoverControlBuilder.updatedCoverInformation(0f, 0f, 0f, 0f, coverSpine,
                        (int) (2 * coverWidth + coverSpine), (int) coverHeight, (int) coverWidth, (int) coverHeight);
                // Set in engine as well.
                CoverLayoutEngine.setLayoutSetting(new CoverLayoutEngine.LayoutSetting(0f, 0f, 0f, 0f, (int) (2 * coverWidth + coverSpine), (int) coverHeight, coverWidth));

                CoverLayoutEngine.Element[] elements = new CoverLayoutEngine.Element[0];
                // The element array starts empty; every element is appended to elementList in the
                // steps below.
                CoverLayoutEngine.CoverLayout coverLayout = new CoverLayoutEngine.CoverLayout(elements);

                coverLayout.setName(downloadedTemplateItem.getId());
                coverLayout.setGpsId(downloadedTemplateItem.getGpsId());
                coverLayout.setOrder(downloadedTemplateItem.getOrder());
                // Every layout built here gets the same fixed ratio string; its format belongs to
                // CoverLayoutEngine.
                coverLayout.setCoverPhotoRatio("grb2,5,5|-2|-2|2|1");

                Log.i(TAG, "addDownloadedCoverLayoutElements: > templateResponse: " + templateResponse);

                // These stay in millimetres. The rotated-text maths below only forms ratios of
                // them, so the unit cancels and pixel values would give the same rectangles.
                float productWidth = product.getSpecifications().getDimensions().getCover().getWidth().floatValue();
                float productHeight = product.getSpecifications().getDimensions().getCover().getHeight().floatValue();

                float productSpine = 0;

                try {
                    if (product.getSpecifications().getDimensions().getCover() != null && product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                        productSpine = (float) product.getSpecifications().getDimensions().getCover().getSpines().get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1).getWidth();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "addDownloadedCoverLayoutElements: width: " + productWidth + ", height: " + productHeight + ", spineWidth: " + productSpine);

                List<Asset> coverAssets = null;
                // The asset lookup has its own try so a malformed response leaves coverAssets null
                // instead of ending the whole method.
                if (templateResponse != null) {
                    try {
                        if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null) {
                            coverAssets = templateResponse.getCover().getAssets();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                if (coverAssets != null) {
                    for (Asset asset: coverAssets) {
                        try {
                            // photo1 becomes the wrapped photo slot; its relative target is used
                            // unchanged, in fractions of the full spread.
                            if (asset.getId().equals("photo1")) {
                                Log.i(TAG, "addDownloadedCoverLayoutElements: > elementList photo1");

                                // IMAGE COVERS

                                RectF rectF = new RectF(asset.getTarget().getRelative().getLeft(), asset.getTarget().getRelative().getTop(), asset.getTarget().getRelative().getRight(), asset.getTarget().getRelative().getBottom());
                                Log.i(TAG, "addDownloadedCoverLayoutElements: SERVER: " + asset.getTarget().getRelative().getLeft() + ", " + asset.getTarget().getRelative().getTop() + ", " + asset.getTarget().getRelative().getRight() + ", " + asset.getTarget().getRelative().getBottom());
                                Log.i(TAG, "addDownloadedCoverLayoutElements: RECT: " + rectF.left + ", " + rectF.top + ", " + rectF.right + ", " + rectF.bottom);
                                coverLayout.elementList.add(new CoverLayoutEngine.Image(rectF, CoverLayoutEngine.Element.Type.WRAPPED));
                                Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList photo1");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // GRAPHICS COVERS

                    for (Asset coverAsset: coverAssets) {
                        try {
                            // coverElement1 is the frame artwork, drawn from frame.png in the
                            // template folder; when that file is absent no frame element is added
                            // and the rest of the cover still loads.
                            if (coverAsset.getId().equals("coverElement1")) {
                                Log.i(TAG, "addDownloadedCoverLayoutElements: > elementList coverElement1");

                                File iconPath = downloadedTemplateItem.getFolder();
                                File iconImageFile = new File(iconPath, "frame.png");
                                if (iconImageFile.exists()) {

                                    RectF rectF2 = new RectF(coverAsset.getTarget().getRelative().getLeft(), coverAsset.getTarget().getRelative().getTop(), coverAsset.getTarget().getRelative().getRight(), coverAsset.getTarget().getRelative().getBottom());
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: >> elementList rectF: " + rectF2.left + ", " + rectF2.top + ", " + rectF2.right + ", " + rectF2.bottom);
                                    // BitmapAsset gets the absolute path, so the frame is loaded
                                    // from internal storage rather than from the app's bundled
                                    // assets.
                                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(rectF2, new CoverLayoutEngine.BitmapAsset(iconImageFile.getAbsolutePath()), CoverLayoutEngine.Element.Type.WRAPPED));
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList coverElement1");
                                } else {
                                    Log.i(TAG, "addDownloadedCoverLayoutElements: onPostExecute: frame is null!");
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // TEXT COVERS

                    for (Asset coverAsset: coverAssets) {

                        // Non-TEXT assets are ignored in this pass. The getType and parseColor
                        // calls here sit outside any inner try, so a null type or an unparsable
                        // cover font colour ends the whole method through the outer catch and the
                        // layout is not registered.
                        if (coverAsset.getType().equalsIgnoreCase("TEXT")) {

                            // The cover font colour is the starting colour for each text asset; an
                            // asset's own font colour, when it parses, overrides it below.
                            int color = Color.parseColor(templateResponse.getCover().getFont().getColor());

                            if (coverAsset.getId().equals("spine1")) {

                                // Swap the target's width and height around its center for the rotated spine text.
                                float totalWidth = 2 * productWidth + productSpine;

                                // Worked example with a 210 mm cover and 10 mm spine, so
                                // totalWidth 430 and height 297: target left 0.49, right 0.51, top
                                // 0.1, bottom 0.9 gives targetWidth 0.8 x 297 = 237.6 and
                                // targetHeight 0.02 x 430 = 8.6, centred at 215, 148.5. The result
                                // is about left 0.224, top 0.486, right 0.776, bottom 0.514: a
                                // wide, short box with the same centre, which after the 90 degree
                                // rotation covers the tall spine strip.
                                float targetWidth = (coverAsset.getTarget().getRelative().getBottom()  - coverAsset.getTarget().getRelative().getTop()) * productHeight;
                                float targetHeight = (coverAsset.getTarget().getRelative().getRight()  - coverAsset.getTarget().getRelative().getLeft()) * totalWidth;

                                // Centres are computed in absolute units so the swap happens in
                                // one coordinate space before the edges are divided back into
                                // fractions of width and height.
                                float centerX = (coverAsset.getTarget().getRelative().getLeft() + coverAsset.getTarget().getRelative().getRight()) * totalWidth / 2f;
                                float centerY = (coverAsset.getTarget().getRelative().getTop() + coverAsset.getTarget().getRelative().getBottom()) * productHeight / 2f;

                                RectF rectF1 = new RectF(
                                        (centerX - targetWidth / 2f)/totalWidth,
                                        (centerY - targetHeight / 2f)/productHeight,
                                        (centerX + targetWidth / 2f)/totalWidth,
                                        (centerY + targetHeight / 2f)/productHeight
                                );

                                Log.i(TAG, "addDownloadedCoverLayoutElements: " + "coverAsset.getId(): " + coverAsset.getId() + ", " + "orientation: " + coverAsset.getSource().getOrientation() + ", " + "totalWidth: " + totalWidth + ", " + "height: " + productHeight + ", " + "targetWidth: " + targetWidth + ", " + "targetHeight: " + targetHeight + ", " + "centerX: " + centerX + ", " + "centerY: " + centerY + ", " + "rectF: " + rectF1);

                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(rectF1);
                                // The asset id is also the key setBookFontsMapToUiLib uses for
                                // this asset's typeface, and zIndex travels with the text for
                                // stacking.
                                text.setId(coverAsset.getId());
                                text.setzIndex(coverAsset.getzIndex());

                                try {
                                    // An asset-level font colour overrides the cover font colour;
                                    // an unparsable one is logged and the cover colour stays.
                                    if (coverAsset.getSource().getFont() != null && coverAsset.getSource().getFont().getColor() != null) {
                                        color = Color.parseColor(coverAsset.getSource().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Spine text defaults: size factor 1.0, rotated 90 degrees and
                                // left aligned; the other text assets below use 0.6 and centre
                                // alignment instead.
                                text.setTextType(CoverLayoutEngine.Text.Type.SPINE);
                                text.setColor(color);
                                text.setFontSize(1.0f);
                                text.setRotation(90f);
                                text.setAlignment(CoverLayoutEngine.Text.Alignment.LEFT);

                                try {
                                    // Only "center" and "right", ignoring case, change the spine
                                    // alignment; any other value, or none, keeps it left.
                                    if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("center")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.CENTER);
                                    } else if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("right")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.RIGHT);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                coverLayout.elementList.add(text);

                                // The spine's right edge, as a fraction of the spread, is passed
                                // to CoverControlBuilder as the front cover's starting point.
                                CoverControlBuilder.setFrontStartTarget(coverAsset.getTarget().getRelative().getRight());
                            } else {

                                // Unrotated text uses its relative target exactly as the template
                                // gives it.
                                RectF rectF1 = new RectF(coverAsset.getTarget().getRelative().getLeft(), coverAsset.getTarget().getRelative().getTop(), coverAsset.getTarget().getRelative().getRight(), coverAsset.getTarget().getRelative().getBottom());

                                // Rotated text (orientation 6 or 8): swap the target's width and height around its center.
                                try {
                                    // Only orientation values 6 and 8 are treated as rotated,
                                    // turning to 90 and 270 degrees further down; any other value
                                    // leaves the text upright with its original rectangle.
                                    if (coverAsset.getSource().getOrientation() == 6 || coverAsset.getSource().getOrientation() == 8) {
                                        float totalWidth = 2 * productWidth + productSpine;

                                        float targetWidth = (coverAsset.getTarget().getRelative().getBottom()  - coverAsset.getTarget().getRelative().getTop()) * productHeight;
                                        float targetHeight = (coverAsset.getTarget().getRelative().getRight()  - coverAsset.getTarget().getRelative().getLeft()) * totalWidth;

                                        float centerX = (coverAsset.getTarget().getRelative().getLeft() + coverAsset.getTarget().getRelative().getRight()) * totalWidth / 2f;
                                        float centerY = (coverAsset.getTarget().getRelative().getTop() + coverAsset.getTarget().getRelative().getBottom()) * productHeight / 2f;

                                        rectF1 = new RectF(
                                                (centerX - targetWidth / 2f)/totalWidth,
                                                (centerY - targetHeight / 2f)/productHeight,
                                                (centerX + targetWidth / 2f)/totalWidth,
                                                (centerY + targetHeight / 2f)/productHeight
                                        );

                                        Log.i(TAG, "addDownloadedCoverLayoutElements: " + "coverAsset.getId(): " + coverAsset.getId() + ", " + "orientation: " + coverAsset.getSource().getOrientation() + ", " + "totalWidth: " + totalWidth + ", " + "height: " + productHeight + ", " + "targetWidth: " + targetWidth + ", " + "targetHeight: " + targetHeight + ", " + "centerX: " + centerX + ", " + "centerY: " + centerY + ", " + "rectF: " + rectF1);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                CoverLayoutEngine.Text text = new CoverLayoutEngine.Text(rectF1);
                                text.setId(coverAsset.getId());
                                text.setzIndex(coverAsset.getzIndex());
                                // Default alignment is centre; only "left" and "right", ignoring
                                // case, change it.
                                text.setAlignment(CoverLayoutEngine.Text.Alignment.CENTER);

                                try {
                                    if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("left")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.LEFT);
                                    } else if (coverAsset.getSource().getAlign() != null && coverAsset.getSource().getAlign().equalsIgnoreCase("right")) {
                                        text.setAlignment(CoverLayoutEngine.Text.Alignment.RIGHT);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (coverAsset.getSource().getFont() != null && coverAsset.getSource().getFont().getColor() != null) {
                                        color = Color.parseColor(coverAsset.getSource().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Text type is set only for title1 and subtitle1; any other text
                                // asset keeps the Text default.
                                if (coverAsset.getId().equals("title1")) {
                                    text.setTextType(CoverLayoutEngine.Text.Type.TITLE);
                                } else if (coverAsset.getId().equals("subtitle1")) {
                                    text.setTextType(CoverLayoutEngine.Text.Type.SUBTITLE);
                                }
                                text.setColor(color);
                                text.setFontSize(0.6f);

                                try {
                                    // Rotation is applied last; orientations other than 6 and 8
                                    // leave the rotation at its default.
                                    if (coverAsset.getSource().getOrientation() == 6) {
                                        text.setRotation(90f);
                                    } else if (coverAsset.getSource().getOrientation() == 8) {
                                        text.setRotation(270f);
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                coverLayout.elementList.add(text);
                            }
                        }
                    }
                }

                // Shadow images come from the app's bundled assets, not from the template folder.
                // A cover aspect ratio below 1 picks the portrait files, 1 or above the landscape
                // ones.
                RectF frontRectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);
                if (ProductUtils.getCoverAspectRatioForSelectedProduct(context) < 1f) {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(frontRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_right_portrait.png"), CoverLayoutEngine.Element.Type.SPINE));
                } else {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(frontRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_right.png"), CoverLayoutEngine.Element.Type.SPINE));
                }
                RectF backRectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.BACK);
                if (ProductUtils.getCoverAspectRatioForSelectedProduct(context) < 1f) {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(backRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_left_portrait.png"), CoverLayoutEngine.Element.Type.SPINE));
                } else {
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(backRectF, new CoverLayoutEngine.BitmapAsset("spine/spine_shadow_left.png"), CoverLayoutEngine.Element.Type.SPINE));
                }

                // Get folder and note icon.png is static.
                File iconPath = downloadedTemplateItem.getFolder();
                File iconImageFile = new File(iconPath, "icon.png");
                // The icon is added only when icon.png exists; a missing icon leaves the layout
                // without one and nothing else changes.
                if (iconImageFile.exists()) {
                    Log.i(TAG, "addDownloadedCoverLayoutElements: iconPath: " + iconImageFile.getAbsolutePath());
                    // The icon uses the front cover rectangle, the same area the placeholder
                    // layout gave it.
                    RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.FRONT);
                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList ICON");
                    coverLayout.elementList.add(new CoverLayoutEngine.Graphics(rectF, new CoverLayoutEngine.IconAsset(iconImageFile.getAbsolutePath(), 0), CoverLayoutEngine.Element.Type.ICON));
                }

                // Page background colour, white when the template has none.
                try {

                    Log.i(TAG, "addDownloadedCoverLayoutElements: >>> elementList PAGE COLOR");

                    int pageBackgroundColor;
                    if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                        // "#RRGGBB" becomes "FFRRGGBB" and is parsed as a long, because opaque
                        // ARGB values exceed Integer.MAX_VALUE; intValue then gives the signed
                        // colour int. Example: "#F5F5F5" gives 0xFFF5F5F5, which is -657931 as an
                        // int.
                        pageBackgroundColor = Long.valueOf("FF" + templateResponse.getPages().getBackgroundColor().substring(1), 16).intValue();

                        // The page colour element spans the whole wrapped area.
                        RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.WRAPPED);
                        coverLayout.elementList.add(new CoverLayoutEngine.Color(rectF, pageBackgroundColor, CoverLayoutEngine.Color.Type.PAGE));

                        Log.i(TAG, "addDownloadedCoverLayoutElements: pageBackgroundColor:  " + templateResponse.getPages().getBackgroundColor() + ", pageBackgroundColor: " + pageBackgroundColor);
                    } else {
                        // 0xFFFFFFFF becomes -1 as an int, which is opaque white.
                        pageBackgroundColor = Long.valueOf("FFFFFFFF", 16).intValue();

                        RectF rectF = CoverLayoutEngine.computeTargetRect(CoverLayoutEngine.Element.Type.WRAPPED);
                        coverLayout.elementList.add(new CoverLayoutEngine.Color(rectF, pageBackgroundColor, CoverLayoutEngine.Color.Type.PAGE));

                        Log.i(TAG, "addDownloadedCoverLayoutElements: pageBackgroundColor: WHITE pageBackgroundColor: " + pageBackgroundColor);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Registration happens last, after all elements are in place; any exception
                // earlier that reaches the outer catch skips it, and the previous layout under
                // this name stays.
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds the DOWNLOAD cover list for the current product: it clears the list, re-adds
     * layouts for templates already downloaded, then queues thumbnail tasks for every template in
     * the product's labels. The product argument is only tested for null; both helpers read the
     * selected product from the application, so it must be set there first, as
     * validateIxritraCover does.
     */
    public static void loadCoverTemplates(Context context, Product product) {
        try {
            Log.i(TAG, "loadCoverTemplates: +");
            if (product != null) {
                // Clearing first means layouts of a previously selected product do not stay in the
                // DOWNLOAD list.
                CoverLayoutEngine.clearDownloadCoverList();
                // Downloaded templates are added synchronously before the thumbnail tasks are
                // queued, so they are in the list as soon as this method returns; the others
                // appear only when their tasks finish.
                loadDownloadedTemplates(context);
                loadTemplateFromMap(context);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    /**
     * Takes the label list stored for the selected product id and calls
     * addTemplateToCoverLayoutEngine for each template id found in TemplateManager's data map. Ids
     * missing from that map are skipped. A template listed in two labels is queued twice. With no
     * stored labels, as before a listing flow has finished, nothing happens.
     */
    private static void loadTemplateFromMap(Context context) {
        try {
            Log.i(TAG, "loadTemplateFromMap: +");
            // The context must be an AppCompatActivity; a failing cast is caught and nothing is
            // loaded.
            int productId = ((StoryApplication)
                    ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

            List<Label> mapLabelList = getMapLabelList().get(productId);
            if (mapLabelList != null && mapLabelList.size() > 0) {
                Iterator<Label> iterator = mapLabelList.iterator();
                while (iterator.hasNext()) {
                    Label label = iterator.next();
                    for (String templateId : label.getTemplates()) {
                        try {
                            Log.i(TAG, "loadTemplateFromMap: templateId: " + templateId);
                            TemplateData templateData = TemplateManager.getTemplateDataMap()
                                    .get(templateId);
                            if (templateData != null) {
                                Log.i(TAG, "loadTemplateFromMap: >> addTemplateToCoverLayoutEngine: "
                                        + templateData.getId());
                                addTemplateToCoverLayoutEngine(context, templateData);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    } // templates
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    /**
     * Reads a whole file from the app's assets into a UTF-8 string, sizing the buffer with
     * available() and reading once; returns null on any error.
     */
    private static String loadJSONFromAsset(Context context, String jsonFilePath) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(jsonFilePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            Log.i(TAG, "loadJSONFromAsset: good!");
            json = new String(buffer, "UTF-8");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return json;
    }
    /**
     * Sorts template ids in place by the order of their cached template responses, ascending, and
     * returns the same list. An id with no cached response compares equal to every other id.
     * Collections.sort is stable, so equal orders keep their incoming sequence. Example: ["a"
     * order 3, "b" order 1, "c" order 3] becomes ["b", "a", "c"].
     */
    public static List<String> sortCoverByOrder(final Context context, List<String> coverList) {
        Log.i(TAG, "sortCoverByOrder: ");
        long begin = System.currentTimeMillis();

        try {
            Collections.sort(coverList, new Comparator<String>() {
                @Override
                public int compare(String cover1, String cover2) {
                    try {
                        TemplateData templateData1 = TemplateManager.getTemplateFromCache(context, cover1);
                        TemplateData templateData2 = TemplateManager.getTemplateFromCache(context, cover2);
                        if (templateData1 == null || templateData2 == null) {
                            return 0;
                        }

                        int order1 = TemplateManager.getTemplateFromCache(context, cover1).getOrder();
                        int order2 = TemplateManager.getTemplateFromCache(context, cover2).getOrder();
                        if (cover1 != null) {
                            Log.i(TAG, "sortCoverByOrder: compare: cover1: " + cover1 + ", order: " + order1);
                        }
                        if (cover2 != null) {
                            Log.i(TAG, "sortCoverByOrder: compare: cover2: " + cover2 + ", order: " + order2);
                        }
                        if (order1 == order2) {
                            return 0;
                        } else if (order1 < order2) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return 0;
                    }
                }
            });
            long end = System.currentTimeMillis();
            long taken = end - begin;
            Log.i(TAG, "sortCoverByOrder: takenTime: " + taken + " ms");
        } catch (Throwable th) {
            th.printStackTrace();
        }

        Log.i(TAG, "sortCoverByOrder: -");
        return coverList;
    }
    /**
     * Sorts TemplateData in place by getOrder, ascending, and returns the same list. A null
     * element throws inside compare, which is caught and counted as equal to the other side.
     */
    public static List<TemplateData> sortTemplateByOrder(final Context context, List<TemplateData> coverList) {
        Log.i(TAG, "sortTemplateByOrder: ");
        long begin = System.currentTimeMillis();

        try {
            Collections.sort(coverList, new Comparator<TemplateData>() {
                @Override
                public int compare(TemplateData cover1, TemplateData cover2) {
                    try {
                        int order1 = cover1.getOrder();
                        int order2 = cover2.getOrder();
                        if (cover1 != null) {
                            Log.i(TAG, "sortTemplateByOrder: compare: cover1: " + cover1 + ", order: " + order1);
                        }
                        if (cover2 != null) {
                            Log.i(TAG, "sortTemplateByOrder: compare: cover2: " + cover2 + ", order: " + order2);
                        }
                        if (order1 == order2) {
                            return 0;
                        } else if (order1 < order2) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    return 0;
                }
            });
            long end = System.currentTimeMillis();
            long taken = end - begin;
            Log.i(TAG, "sortTemplateByOrder: takenTime: " + taken + " ms");
        } catch (Throwable th) {
            th.printStackTrace();
        }

        Log.i(TAG, "sortTemplateByOrder: -");
        return coverList;
    }
    /**
     * Sorts template ids in place by their order in TemplateManager's data map; an id missing from
     * that map throws inside compare and is treated as equal.
     */
    public static List<String> sortTemplateNamesByOrder(final Context context, List<String> coverList) {
        Log.i(TAG, "sortTemplateNamesByOrder: ");
        long begin = System.currentTimeMillis();

        try {
            Collections.sort(coverList, new Comparator<String>() {
                @Override
                public int compare(String cover1, String cover2) {
                    try {
                        int order1 = TemplateManager.getTemplateDataMap().get(cover1).getOrder();
                        int order2 = TemplateManager.getTemplateDataMap().get(cover2).getOrder();
                        if (cover1 != null) {
                            Log.i(TAG, "sortTemplateNamesByOrder: compare: cover1: " + cover1 +
                                    ", order: " + order1);
                        }
                        if (cover2 != null) {
                            Log.i(TAG, "sortTemplateNamesByOrder: compare: cover2: " + cover2 +
                                    ", order: " + order2);
                        }
                        if (order1 == order2) {
                            return 0;
                        } else if (order1 < order2) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return 0;
                    }
                }
            });
            long end = System.currentTimeMillis();
            long taken = end - begin;
            Log.i(TAG, "sortTemplateNamesByOrder: takenTime: " + taken + " ms");
        } catch (Throwable th) {
            th.printStackTrace();
        }

        Log.i(TAG, "sortTemplateNamesByOrder: -");
        return coverList;
    }
    /**
     * Copies an asset file or folder from the APK into internal storage, recursing through
     * folders. Existing target files are kept, not overwritten. Example: source
     * "templates/covers/abc" with destination ".../files/templates/covers" creates
     * ".../files/templates/abc" and copies "templates/covers/abc/frame.png" to
     * ".../files/templates/abc/frame.png".
     */
    public static void copyAssetsDirToTargetDir(Context ctx, String srcFileName, String distFilePath) {
        Log.d(TAG, "copyAssetsDirToSDCard() called with: context = [" + ctx + "]," +
                " assetsDirName = [" + srcFileName + "], targetDirPath = [" + distFilePath + "]");
        try {
            // Any "/templates/covers" in the destination is shortened to "/templates" at every
            // level of the recursion, so covers shipped in a nested asset folder land directly
            // under the templates folder.
            distFilePath = distFilePath.replace("/templates/covers", "/templates");
            String targetDirPath = distFilePath;
            Log.i(TAG, "copyAssetsDirToTargetDir: targetDirPath: " + targetDirPath);

            AssetManager assetManager = ctx.getAssets();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String[] listFiles = assetManager.list(srcFileName);
            // AssetManager.list returns an empty array for a plain file, which is how a file is
            // told apart from a folder here.
            if (listFiles.length == 0) {
                // it's a file >> finish recursion tasks >> copy it
                inputStream = assetManager.open(srcFileName);

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = -1;
                // lastIndexOf('/') keeps the slash in the name, so the path has a doubled
                // separator, which File collapses to a single one.
                File targetFile = new File(distFilePath + File.separator
                        + srcFileName.substring(srcFileName.lastIndexOf('/')));
                // An existing target is left as it is, so a file changed inside the APK does not
                // replace an older copy already on disk.
                if (targetFile.exists()) {
                    inputStream.close();
                    return;
                }
                targetFile.createNewFile();
                Log.i(TAG, "copyAssetsDirToTargetDir: COPY >> " + targetFile.getAbsolutePath());
                outputStream = new FileOutputStream(targetFile);
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            } else {
                String avaiablePath = null;
                // it's a folder >> do recursion
                if (srcFileName.contains("/")) {
                    avaiablePath = srcFileName.substring(srcFileName.lastIndexOf('/') + 1);
                } else {
                    avaiablePath = srcFileName;
                }
                // The folder's last path segment is appended to the destination, so the tree below
                // the source folder is recreated under it.
                distFilePath += File.separator + avaiablePath;
                File targetFileDir = new File(distFilePath);
                if (!targetFileDir.exists()) {
                    targetFileDir.mkdirs();
                }
                for (String fileName : listFiles) {
                    // subRes = 2nd, 3rd, etc subResFileName
                    String subRes = srcFileName + File.separator + fileName;
                    copyAssetsDirToTargetDir(ctx, subRes, distFilePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills a cover preview: background colour, a cropped front-cover image from the template's
     * frame.png, the photo slot position, and title and subtitle visibility, margins and colour.
     * It chooses the first layout in the cover list, or a downloaded one when the first is not
     * downloaded. The frame is decoded at a quarter of its size and cached. Spread fractions are
     * mapped to view pixels using the image views' layout params, so those params must hold pixel
     * sizes.
     */
    public static void setDefaultCoverImage(
            Context context, ImageView ivCoverBG,
            ImageView ivCoverTemplate, ImageView ivPhoto,
            TextView tvTitle, TextView tvSubtitle
    ) {
        try {
            if (CoverLayoutEngine.getCoverList() == null || CoverLayoutEngine.getCoverList().size() <= 0) {
                Log.i(TAG, "setDefaultCoverImage: getCoverList() is null!");
                return;
            }
            Log.i(TAG, "setDefaultCoverImage: getCoverList().size: " + CoverLayoutEngine.getCoverList().size());

            // Index 0 is the first entry in the map's iteration order.
            CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
            if (coverLayout != null) {
                // the first cover is not downloaded yet: fall back to a downloaded one, if any
                if (!isDownloadedTemplate(context, coverLayout.getGpsId())) {
                    Map<String, CoverLayoutEngine.CoverLayout> downloadList = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
                    for (int i = 0; i < downloadList.size(); i++) {
                        CoverLayoutEngine.CoverLayout downloadLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i];
                        if (downloadLayout != null && isDownloadedTemplate(context, downloadLayout.getGpsId())) {
                            coverLayout = downloadLayout;
                            break;
                        }
                    }
                }
            }
            if (coverLayout == null) return;

            Log.i(TAG, "setDefaultCoverImage: coverLayout.getName(): " + coverLayout.getName());

            // The layout name is the template id, so it is also the cache key and the folder name
            // used just below.
            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, coverLayout.getName());

            File templateDir = new File(context.getFilesDir(), "templates");
            File coverTemplateDir = new File(templateDir, coverLayout.getName());

            File fileCoverFrame = new File(coverTemplateDir, "frame.png");
            Log.i(TAG, "setDefaultCoverImage: fileCoverFrame path: " + fileCoverFrame.getAbsolutePath());
            // Without frame.png there is nothing to crop, so all the views are left unchanged.
            if (!fileCoverFrame.exists()) {
                Log.i(TAG, "setDefaultCoverImage: fileCoverFrame is null!");
                return;
            }

            // decode the frame at a quarter of its resolution
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = 4;

            // Try to get cached bitmap first
            String cacheKey = "default_cover_" + fileCoverFrame.getAbsolutePath();
            // The cache key includes the absolute path, so frames of different templates never
            // share an entry; a frame file replaced on disk keeps serving the old bitmap until it
            // is evicted.
            Bitmap bitmapCover = getBitmapFromMemCache(cacheKey);
            if (bitmapCover == null) {
                // decodeFile returns null for a missing or undecodable file, and a null bitmap is
                // not cached.
                bitmapCover = BitmapFactory.decodeFile(fileCoverFrame.getAbsolutePath(), opt);
                if (bitmapCover != null) {
                    addBitmapToMemoryCache(cacheKey, bitmapCover);
                }
            } else {
                Log.i(TAG, "setDefaultCoverImage: using cached bitmap for: " + fileCoverFrame.getAbsolutePath());
            }

            Product product = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct();
            int dpi = product.getSpecifications().getBase().getDpi();

            // Same millimetre-to-pixel conversion as the layout builder; only the scaled results
            // are used further on.
            float coverWidth = (float) Math.round(product.getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
            float coverHeight = (float) Math.round(product.getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);
            float coverSpine = 0;
            try {
                if (product.getSpecifications().getDimensions().getCover() != null &&
                        product.getSpecifications().getDimensions().getCover().getSpines() != null) {
                    coverSpine =
                            (float) Math.round(product.getSpecifications().getDimensions().getCover().getSpines()
                                    .get(product.getSpecifications().getDimensions().getCover().getSpines().size() - 1)
                                    .getWidth() * dpi / 25.4f);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            RectF originalSize = MediaUtils.decodeImageFileForSize(context, fileCoverFrame.getAbsolutePath());

            float originalMaxLength = Math.max(originalSize.width(), originalSize.height());
            // A null bitmap throws here and the outer catch ends the preview before any view is
            // touched.
            float maxLengthAfterEncode = Math.max(bitmapCover.getWidth(), bitmapCover.getHeight());

            // resizingRate is the decoded bitmap's longer side over the longer side reported by
            // decodeImageFileForSize. Example: a 4000 x 2000 frame decoded at inSampleSize 4 is
            // 1000 x 500, so the rate is 0.25 and a 2480 px cover width becomes 620.
            float resizingRate = maxLengthAfterEncode / originalMaxLength;
            Log.i(TAG, "setDefaultCoverImage: BEFORE coverWidth: " + coverWidth
                    + ", coverHeight: " + coverHeight
                    + ", coverSpine: " + coverSpine
            );
            coverWidth *= resizingRate;
            coverHeight *= resizingRate;
            coverSpine *= resizingRate;

            Log.i(TAG, "setDefaultCoverImage: AFTER coverWidth: " + coverWidth
                    + ", coverHeight: " + coverHeight
                    + ", coverSpine: " + coverSpine
                    + ", resizingRate: " + resizingRate
            );
            // fullCoverWidth is back plus spine plus front at the decoded scale.
            float fullCoverWidth = coverWidth * 2 + coverSpine;

            try {
                // Background colour comes from the template's cover backgroundColor; 0, fully
                // transparent, when there is none.
                ivCoverBG.setBackgroundColor(getCoverBackgroundColor(context, coverLayout.getName()));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // getTemplateResponse can be null here for a layout whose response is not cached; the
            // call then throws and the outer catch stops the preview with only the background
            // colour set.
            List<Asset> asset = getTemplateResponse.getCover().getAssets();

            // place the photo view
            for (Asset asset1 : asset) {
                try {
                    if (asset1.getId().equals("photo1")) {
                        // convert percentages to px
                        float ivWidth = ivCoverTemplate.getLayoutParams().width;
                        float ivHeight = ivCoverTemplate.getLayoutParams().height;

                        float diffX = coverSpine / 2 / (fullCoverWidth * 1f) / 2;
                        Log.i(TAG, "setDefaultCoverImage: frontCoverWidth: " + ivWidth + ", frontCoverHeight: " + ivHeight);
                        // The mapping (x * 2 - 1) * width treats the front cover as the right half
                        // of the spread: relative x 0.55 maps to 0.1 of the view width, 40 px on a
                        // 400 px view, and 0.95 maps to 360 px.
                        float targetLeft = (asset1.getTarget().getRelative().getLeft() * 2 - 1) * ivWidth - diffX;
                        float targetTop = asset1.getTarget().getRelative().getTop() * ivHeight;
                        float targetRight = (asset1.getTarget().getRelative().getRight() * 2 - 1) * ivWidth + diffX;
                        float targetBottom = asset1.getTarget().getRelative().getBottom() * ivHeight;

                        ViewGroup.LayoutParams paramTmp = ivPhoto.getLayoutParams();
                        // Example continued: the slot width is 360 - 40 = 320 px plus a 4%
                        // allowance of 16 px, so 336 px.
                        int offsetWidth = (int) (ivWidth * 0.04f);
                        int offsetHeight = 0;

                        paramTmp.width = (int) (targetRight - targetLeft) + offsetWidth;
                        ivPhoto.getLayoutParams().height = (int) (targetBottom - targetTop) + offsetHeight;

                        // The cast requires the photo view to sit in a FrameLayout; otherwise it
                        // throws and the placement of the photo is skipped.
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) ivPhoto.getLayoutParams();

                        // When the view is wider than tall, half the difference is added to the
                        // top margin. Example: a 400 x 300 view adds (400 - 300) / 2 = 50 px.
                        int sizeDiff = 0;
                        if (ivWidth > ivHeight) {
                            sizeDiff = (int) ((ivWidth - ivHeight) / 2.0f);
                        }

                        // Top margin with no side margin; the branch below sets it again together
                        // with a side margin when the slot is off centre.
                        param.setMargins(0, (int) targetTop + sizeDiff, 0, 0);

                        float rightSpace = ivWidth - targetRight;
                        // When the free space left and right of the slot differs, a margin on the
                        // wider side shifts it. Example: 400 px view, slot from 80 to 360 px,
                        // width 296 px: rightSpace is 40, so mLeft = 400 - 296 = 104 and
                        // marginLeft = 104 x (80 - 40) / 400 = 10 px.
                        if (targetLeft != rightSpace) {
                            try {
                                float mLeft = ivWidth - ivPhoto.getLayoutParams().width;
                                if (targetLeft > rightSpace) {
                                    int marginLeft = (int) (mLeft * ((targetLeft - rightSpace) / ivWidth));
                                    param.setMargins(marginLeft, (int) targetTop + sizeDiff, 0, 0);
                                    Log.i(TAG, "setDefaultCoverImage: marginLeft: " + marginLeft);
                                } else {
                                    int marginRight = (int) (mLeft * ((rightSpace - targetLeft) / ivWidth));
                                    param.setMargins(0, (int) targetTop + sizeDiff, marginRight, 0);
                                    Log.i(TAG, "setDefaultCoverImage: marginRight: " + marginRight);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        ivPhoto.setLayoutParams(param);

                        Log.i(TAG, "setDefaultCoverImage: photo1: targetLeft: " + targetLeft
                                + ", targetTop: " + targetTop
                                + ", targetRight: " + targetRight
                                + ", targetBottom: " + targetBottom
                                + ", coverWidth: " + coverWidth
                                + ", coverHeight: " + coverHeight
                                + ", frontCoverWidth: " + ivWidth
                                + ", frontCoverHeight: " + ivHeight
                                + ", bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                                + ", ivPhoto.getLayoutParams().width: " + ivPhoto.getLayoutParams().width
                                + ", ivPhoto.getLayoutParams().height: " + ivPhoto.getLayoutParams().height
                                + ", offsetWidth: " + offsetWidth
                                + ", offsetHeight: " + offsetHeight
                                + ", sizeDiff: " + sizeDiff
                        );
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            // crop the front cover out of the frame
            for (Asset asset1 : asset) {
                try {
                    if (asset1.getId().equals("coverElement1")) {
                        // coverElement1's target may reach past 0 and 1 to cover bleed. The
                        // denominator simplifies to right - left, so coverSpreadWidth is bitmap
                        // pixels per unit of spread. Example: a target from -0.05 to 1.05 both
                        // ways on a 1100 x 550 bitmap gives 1000 and 500.
                        float coverSpreadWidth = (float) bitmapCover.getWidth() / ((1 - asset1.getTarget().getRelative().getLeft()) + (asset1.getTarget().getRelative().getRight() - 1));
                        float coverSpreadHeight = (float) bitmapCover.getHeight() / ((1 - asset1.getTarget().getRelative().getTop()) + (asset1.getTarget().getRelative().getBottom() - 1));
                        try {
                            Log.i(TAG, "setDefaultCoverImage: bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                    + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                                    + ", coverSpreadWidth: " + coverSpreadWidth
                                    + ", coverSpreadHeight: " + coverSpreadHeight
                            );
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        // Example continued: top 500 x 0.05 = 25, right 1100 - 1000 x 0.05 = 1050,
                        // bottom 550 - 25 = 525. The crop is a box 500 px high whose width follows
                        // the product's cover aspect ratio, ending at the right edge; ratio 1.0
                        // gives left 550, the right-hand part of the spread.
                        int targetTop = (int) (coverSpreadHeight * Math.abs(asset1.getTarget().getRelative().getTop()));
                        int targetRight = bitmapCover.getWidth() - (int) (coverSpreadWidth * (asset1.getTarget().getRelative().getRight() - 1.0));
                        int targetBottom = bitmapCover.getHeight() - (int) (coverSpreadHeight * (asset1.getTarget().getRelative().getBottom() - 1.0));
                        float targetLeft = targetRight - ((targetBottom - targetTop) * ProductUtils.getCoverAspectRatioForSelectedProduct(context));

                        try {
                            Log.i(TAG, "setDefaultCoverImage: coverElement1: targetLeft: " + targetLeft
                                    + ", targetTop: " + targetTop
                                    + ", targetRight: " + targetRight
                                    + ", targetBottom: " + targetBottom
                                    + ", coverWidth: " + coverWidth
                                    + ", coverHeight: " + coverHeight
                                    + ", bitmapCover.getWidth(): " + bitmapCover.getWidth()
                                    + ", bitmapCover.getHeight(): " + bitmapCover.getHeight()
                            );
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            // For right-to-left books the same region is cut and then mirrored
                            // left to right about its centre, so the preview shows the cover
                            // flipped.
                            if (ProductUtils.isRTLBook(product)) {
                                bitmapCover = Bitmap.createBitmap(bitmapCover, (int) targetLeft, targetTop, (int) (targetRight - targetLeft), targetBottom - targetTop);
                                // mirror horizontally for right-to-left books
                                Matrix matrix = new Matrix();
                                matrix.postScale(-1.0f, 1.0f, bitmapCover.getWidth() / 2.0f, bitmapCover.getHeight() / 2.0f);
                                bitmapCover = Bitmap.createBitmap(bitmapCover, 0, 0, bitmapCover.getWidth(), bitmapCover.getHeight(), matrix, true);
                            } else {
                                bitmapCover = Bitmap.createBitmap(bitmapCover, (int) targetLeft, targetTop, (int) (targetRight - targetLeft), targetBottom - targetTop);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        // setImageBitmap runs even when cropping failed, in which case the view
                        // shows the whole decoded frame.
                        ivCoverTemplate.setImageBitmap(bitmapCover);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            boolean hasTitle = false;
            boolean hasSubtitle = false;

            for (Asset asset2 : asset) {
                try {
                    if (asset2.getId().equals("title1")) {
                        hasTitle = true;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    if (asset2.getId().equals("subtitle1")) {
                        // convert percentages to px
                        int ivWidth = ivCoverTemplate.getLayoutParams().width;
                        int ivHeight = ivCoverTemplate.getLayoutParams().height;

                        // Subtitle bottom margin is the view height below the target's bottom
                        // edge. Example: 300 px high with bottom 0.9 gives 300 - 270 = 30 px, plus
                        // sizeDiff when the view is wider than tall.
                        float marginBottom = ivHeight - (asset2.getTarget().getRelative().getBottom() * ivHeight);

                        // The subtitle view must sit in a LinearLayout for this cast; otherwise
                        // its margin is skipped and hasSubtitle stays false.
                        LinearLayout.LayoutParams paramSubTitle = (LinearLayout.LayoutParams) tvSubtitle.getLayoutParams();

                        int sizeDiff = 0;
                        if (ivWidth > ivHeight) {
                            sizeDiff = (int) ((ivWidth - ivHeight) / 2.0f);
                        }

                        paramSubTitle.setMargins(0, 0, 0, (int) (marginBottom + sizeDiff));
                        tvSubtitle.setLayoutParams(paramSubTitle);

                        Log.i(TAG, "setDefaultCoverImage: subtitle1: marginBottom: " + marginBottom
                                + ", sizeDiff: " + sizeDiff
                        );
                        hasSubtitle = true;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            try {
                // Both text views take the cover font colour; a null or unparsable colour leaves
                // their current colours.
                int color = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                tvTitle.setTextColor(color);
                tvSubtitle.setTextColor(color);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // Title and subtitle are shown only when the template has a title1 or subtitle1
                // cover asset; both are hidden otherwise.
                if (hasTitle) {
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    tvTitle.setVisibility(View.GONE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                if (hasSubtitle) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                } else {
                    tvSubtitle.setVisibility(View.GONE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    /**
     * Returns the template's cover backgroundColor as a colour int, or 0, fully transparent, when
     * the id is null, nothing is cached, no colour is set or parsing fails. Color.parseColor
     * accepts forms such as "#RRGGBB" and "#AARRGGBB".
     */
    public static int getCoverBackgroundColor(Context context, String templateId) {
        Log.i(TAG, "getCoverBackgroundColor: templateId: " + templateId);
        int coverBackgroundColor = 0;
        try {
            if (templateId != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, templateId);
                if (templateResponse != null && templateResponse.getCover() != null) {
                    String strColor = null;
                    strColor = templateResponse.getCover().getBackgroundColor();
                    Log.i(TAG, "getCoverBackgroundColor: strColor: " + strColor + ", templateId: " + templateId);
                    if (strColor != null) {
                        coverBackgroundColor = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "getCoverBackgroundColor: coverBackgroundColor: " + coverBackgroundColor + ", templateId: " + templateId);
        return coverBackgroundColor;
    }
    /**
     * Stores a bitmap only when the key has no entry yet, so the first bitmap cached for a frame
     * path stays until it is evicted.
     */
    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        try {
            if (getBitmapFromMemCache(key) == null) {
                Log.i(TAG, "addBitmapToMemoryCache: PUT key: " + key);
                memoryCache.put(key, bitmap);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * LruCache.get also marks the entry as most recently used, so frames read often survive
     * eviction longer.
     */
    private static Bitmap getBitmapFromMemCache(String key) {
        Log.i(TAG, "getBitmapFromMemCache: GET key: " + key);
        return memoryCache.get(key);
    }
    /**
     * Copies the selected product's limits into the engines, then reloads its cover templates and
     * switches the engine to the DOWNLOAD cover list.
     */
    public static void updateIxritraInformation(Context context) {
        try {
            Product product = ((StoryApplication) ((Activity) context).getApplication()).getSelectedProduct();

            int minPages = product.getSpecifications().getMin().getPages();
            int minPhotos = product.getSpecifications().getMin().getPhotos();
            int maxPages = product.getSpecifications().getMax().getPages();
            int maxPhotos = product.getSpecifications().getMax().getPhotos();
            Log.i(TAG, "updateIxritraInformation: minPages: " + minPages +
                    ", minPhotos: " + minPhotos +
                    ", maxPages: " + maxPages +
                    ", maxPhotos: " + maxPhotos
            );
            // Page limits apply only when both min and max pages are positive, and photo limits
            // likewise; a zero on either side leaves the previous limits in place.
            if (minPages > 0 && maxPages > 0) {
                IxriTraEngine.updatePageLimit(minPages, maxPages);
            }
            if (minPhotos > 0 && maxPhotos > 0) {
                MediaPicker.setMinSelectPhotos(minPhotos);
                MediaPicker.setMaxSelectPhotos(maxPhotos);
            }
            if (ProductUtils.isLayflatBookForSelectedProduct(context)) {
                IxriTraEngine.setLayoutEngineVersion(13L);
            } else {
                IxriTraEngine.setLayoutEngineVersion(13L);
            }
            // Start-with-single-page and layflat flags are both taken from the selected product.
            IxriTraEngine.setStartWithSinglePage(ProductUtils.isStartWithSinglePageForSelectedProduct(context));
            IxriTraEngine.setLayFlatBook(ProductUtils.isLayflatBookForSelectedProduct(context));
            try {
                // Dividing millimetres by 10 gives centimetres, matching the CM unit passed: a 210
                // x 297 mm cover becomes 21 x 29.7, at the product's minimum dpi.
                DpiUtils.addBookSize(product.getSpecifications().getDimensions().getCover().getWidth().floatValue() / 10,
                        product.getSpecifications().getDimensions().getCover().getHeight().floatValue() / 10,
                        product.getSpecifications().getMin().getDpi().floatValue(),
                        DpiUtils.BookSize.Type.CM);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Templates are reloaded for the product just applied, and only then is the engine
            // pointed at the DOWNLOAD list.
            loadCoverTemplates(context, product);
            CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Looks up a cover asset of the project's template by id and returns its relative target as a
     * Rect, or null if the id, template or asset is missing or an error occurs. With isRTL the
     * rectangle is mirrored horizontally: left 0.55 and right 0.95 become left 0.05 and right
     * 0.45, while top and bottom are unchanged.
     */
    public static com.dranoto.v3.gps.model.Rect getTargetRectById(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String id, boolean isRTL) {
        try {
            if (ixriTra != null && id != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (!isDownloadedTemplate(context, ixriTra.getCoverTemplate())) {
                    templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                }
                if (templateResponse != null) {
                    List<Asset> assetList = templateResponse.getCover().getAssets();
                    for (int i = 0; i < assetList.size(); i++) {
                        Asset any = assetList.get(i);
                        // Ids match exactly and case matters here, unlike the gpsId comparisons
                        // elsewhere in this class.
                        if (any.getId().equals(id)) {
                            Rect targetRect = new Rect(any.getTarget().getRelative().getLeft().floatValue(),
                                    any.getTarget().getRelative().getTop().floatValue(),
                                    any.getTarget().getRelative().getRight().floatValue(),
                                    any.getTarget().getRelative().getBottom().floatValue());
                            Log.i(TAG, "getTargetRectById: id: " + id + ", targetRect: " + targetRect.getLeft() + ", " + targetRect.getTop() + ", " + targetRect.getRight() + ", " + targetRect.getBottom());
                            if (isRTL) {
                                // Mirror the rectangle horizontally for right-to-left layouts
                                try {
                                    targetRect.setLeft(1f - any.getTarget().getRelative().getRight());
                                    targetRect.setRight(1f - any.getTarget().getRelative().getLeft());
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return targetRect;
                        }
                    }
                } else {
                    Log.i(TAG, "getTargetRectById: templateResponse is null!");
                }
            } else {
                Log.i(TAG, "getTargetRectById: ixriTra or id is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the pixel size of a cover asset's target for a given cover size, truncating toward
     * zero. Example: left 0.25, right 0.75 on an 800 px width and top 0, bottom 0.5 on a 600 px
     * height give 400 x 300. Returns null when the template or the id is not found.
     */
    public static Size getCoverAssetSizeById(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String id, int coverWidth, int coverHeight) {
        try {
            if (ixriTra != null && id != null) {
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (!isDownloadedTemplate(context, ixriTra.getCoverTemplate())) {
                    templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                }
                if (templateResponse != null) {
                    List<Asset> assetList = templateResponse.getCover().getAssets();
                    for (int i = 0; i < assetList.size(); i++) {
                        Asset any = assetList.get(i);
                        if (any.getId().equals(id)) {
                            int outWidth = (int) ((any.getTarget().getRelative().getRight() - any.getTarget().getRelative().getLeft()) * coverWidth);
                            int outHeight = (int) ((any.getTarget().getRelative().getBottom() - any.getTarget().getRelative().getTop()) * coverHeight);
                            Size targetSize = new Size(outWidth, outHeight);
                            Log.i(TAG, "getCoverAssetSizeById: id: " + id + ", cover size: " + coverWidth + "x" + coverHeight + ", size: " + targetSize.getWidth() + "x" + targetSize.getHeight());
                            return targetSize;
                        }
                    }
                } else {
                    Log.i(TAG, "getCoverAssetSizeById: templateResponse is null!");
                }
            } else {
                Log.i(TAG, "getCoverAssetSizeById: ixriTra or id is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * True when the template's layout has no Text element, when no layout is found, or on error;
     * false as soon as one Text element appears. The layout must already be registered, so the
     * answer depends on which layouts are currently loaded.
     */
    public static boolean isNotTextPrintableCover(Context context, String templateId) {
        try {
            Log.i(TAG, "isNotTextPrintableCover: templateId: " + templateId);
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, templateId);
            if (coverLayout != null) {
                // Any Text element counts, whatever its text type.
                for (CoverLayoutEngine.Element element : coverLayout.getElementList()) {
                    if (element instanceof CoverLayoutEngine.Text) {
                        CoverLayoutEngine.Text text = (CoverLayoutEngine.Text) element;
                        Log.i(TAG, "isNotTextPrintableCover: text: " + text);
                        return false;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isNotTextPrintableCover: return true");
        return true;
    }
    /**
     * Starts downloading one template: it reports 10% at once, finds the template's layout in the
     * DOWNLOAD list by id, and only if that layout is flagged as needing download fetches the
     * template response. The response goes into TemplateManager's template map before
     * DownloadTemplateTask is created, because the task's constructor reads it from there. Without
     * a network the adapter gets NO_INTERNET; a layout already downloaded reports finished without
     * a request. A failed request is only logged.
     */
    public static void startDownloadTemplate(Context context, String templateId) {
        Log.i(TAG, "startDownloadTemplate: templateId: " + templateId);
        int productId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();
        GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
        getTemplateRequest.setKey("YOUR_API_KEY");
        getTemplateRequest.setId(productId);
        getTemplateRequest.setTemplateId(templateId);
        getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
        getTemplateRequest.setEnv("prod");
        Log.i(TAG, "startDownloadTemplate: addCover: productId: " + productId + ", templateId: " + templateId);

        try {
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                // 10 is the first progress value reported for this template, sent before any
                // request is made.
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateId, 10);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // The layout must already be in the DOWNLOAD list; its need-to-download flag is set to
        // true by DownloadThumbnailTask for templates not yet downloaded.
        CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);

        if (coverLayout.isNeedToDownload()) {
            // Only a layout flagged as needing download triggers the template request; the flag is
            // tested again in the callback on the same layout object.
            OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest)
                    .enqueue(new Callback<GetTemplateResponse>() {
                        @Override
                        public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                            try {
                                if (response.isSuccessful()) {
                                    GetTemplateResponse responseItem = response.body();
                                    if (responseItem != null) {
                                        // Stored before the task is built, because
                                        // DownloadTemplateTask reads its response from this map by
                                        // id.
                                        TemplateManager.getTemplateMap().put(responseItem.getId(), responseItem);
                                        if (coverLayout != null) {
                                            if (coverLayout.isNeedToDownload()) {
                                                if (isNetworkConnected(context)) {
                                                    // The layout name is the template id, so the task
                                                    // finds the response just stored under that id.
                                                    new TemplateUtil.DownloadTemplateTask(context, coverLayout.getName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                } else {
                                                    if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload(coverLayout.getName(),
                                                                IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal());
                                                    } else {
                                                        Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                                    }
                                                }
                                            } else {
                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());

                                                } else {
                                                    Log.i(TAG, "startDownloadTemplate: getDownloadTemplateAdapter is null!");
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "startDownloadTemplate: coverLayout is null!");
                                        }
                                    }
                                } else {

                                    Log.i(TAG, "startDownloadTemplate: addCover: onResponse: is not successful!");
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                            Log.i(TAG, "startDownloadTemplate: addCover: onFailure: " + t.getMessage());
                        }
                    });
        } else {
            Log.i(TAG, "startDownloadTemplate: don't need to call get template API");
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(coverLayout.getName());
            }
        }
    }
    /**
     * The count grows by one for each cover that either validateIxritraCover overload replaces.
     * It changes nowhere else except through the setter.
     */
    public static int getNumOfInvalidCover() {
        return numOfInvalidCover;
    }
    public static void setNumOfInvalidCover(int numOfInvalidCover) {
        TemplateUtil.numOfInvalidCover = numOfInvalidCover;
    }
    /**
     * Makes sure the project's ixritra uses a cover from the DOWNLOAD list for its product. If
     * it does not, the ixritra is switched to the first listed cover, the cover is saved, and
     * the invalid-cover count grows by one. It returns quietly for a null project, product or
     * ixritra, for non-ixritra products, and for an empty list.
     */
    public static void validateIxritraCover(Context context, PrintProject printProject) {
        try {
            Log.i(TAG, "validateIxritraCover: 1 ");
            if (printProject == null || printProject.getProduct() == null) {
                return;
            }
            Log.i(TAG, "validateIxritraCover: printProject: " + printProject);
            if (ProductUtils.isIxriTra(printProject.getProduct())) {
                Log.i(TAG, "validateIxritraCover: printProject.getProduct(): " + printProject.getProduct() + ", printProject.getIxritraId(): " + printProject.getIxritraId());
                // The ixritra is read from the database by the project's ixritra id; a project
                // without a stored ixritra is left alone.
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());
                if (ixriTra == null) {
                    return;
                }

                ((StoryApplication) ((AppCompatActivity) context).getApplication()).setSelectedProduct(printProject.getProduct());
                // The project's product becomes the application's selected product first, because
                // loadCoverTemplates and its helpers read the product from the application, and
                // this changes the selection for the rest of the app as well. Reloading rebuilds
                // the DOWNLOAD list synchronously only from templates already downloaded;
                // templates queued through thumbnail tasks arrive later, so they are not yet in
                // the list checked below.
                loadCoverTemplates(context, printProject.getProduct());
                Map coverLayoutMap = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
                if (coverLayoutMap == null || coverLayoutMap.size() == 0) {
                    return;
                }
                Log.i(TAG, "validateIxritraCover: coverList.size(): " + coverLayoutMap.size() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                boolean validCoverExist = false;
                for (int i = 0; i < coverLayoutMap.size(); i++) {
                    CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[i];
                    try {
                        Log.i(TAG, "validateIxritraCover: coverLayout.getGpsId(): " + coverLayout.getGpsId() + ", ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    // The match is by gpsId, ignoring case, against the ixritra's cover template
                    // id.
                    if (coverLayout != null && coverLayout.getGpsId() != null && coverLayout.getGpsId().equalsIgnoreCase(ixriTra.getCoverTemplate())) {
                        validCoverExist = true;
                        Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is exists!, ixriTra.getProductId(): " + ixriTra.getProductId());
                        break;
                    }
                }
                if (!validCoverExist) {
                    Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is not valid!, ixriTra.getProductId(): " + ixriTra.getProductId());
                    if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                        // Fall back to the first available cover template
                        CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                        // The replacement is the first layout in the map's iteration order, and it
                        // needs a gpsId to be used.
                        if (coverLayout != null && coverLayout.getGpsId() != null) {
                            Log.i(TAG, "validateIxritraCover: >>> update to " + coverLayout.getGpsId() + ", ixriTra.getProductId(): " + ixriTra.getProductId());
                            ixriTra.editor().updateCoverTemplate(context, coverLayout.getGpsId());
                            // The project's cover image is redrawn with the new template before
                            // the counter grows.
                            saveCoverForBooks(context, ixriTra, printProject);
                            setNumOfInvalidCover(getNumOfInvalidCover() + 1);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Same check against the DOWNLOAD list as it currently stands, without changing the selected
     * product or reloading. After a replacement it redraws the cover image of every saved project
     * linked to this ixritra.
     */
    public static void validateIxritraCover(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            Log.i(TAG, "validateIxritraCover: + ");
            if (ixriTra == null) {
                return;
            }
            // An empty or missing DOWNLOAD list ends the check without touching the ixritra.
            Map coverLayoutMap = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
            if (coverLayoutMap == null || coverLayoutMap.size() == 0) {
                return;
            }
            Log.i(TAG, "validateIxritraCover: coverList.size(): " + coverLayoutMap.size());
            boolean validCoverExist = false;
            for (int i = 0; i < coverLayoutMap.size(); i++) {
                CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[i];
                try {
                    Log.i(TAG, "validateIxritraCover: coverLayout.getGpsId(): " + coverLayout.getGpsId() + ", ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                if (coverLayout != null && coverLayout.getGpsId() != null && coverLayout.getGpsId().equalsIgnoreCase(ixriTra.getCoverTemplate())) {
                    validCoverExist = true;
                    Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is exists!");
                    break;
                }
            }
            if (!validCoverExist) {
                Log.i(TAG, "validateIxritraCover: " + ixriTra.getCoverTemplate() + " is not valid!");
                if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                    // Fall back to the first available cover template
                    CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                    if (coverLayout != null && coverLayout.getGpsId() != null) {
                        Log.i(TAG, "validateIxritraCover: >>> update to " + coverLayout.getGpsId());
                        ixriTra.editor().updateCoverTemplate(context, coverLayout.getGpsId());
                        // The counter grows before the saved projects are redrawn, so it counts
                        // the replacement even if every redraw then fails.
                        setNumOfInvalidCover(getNumOfInvalidCover() + 1);
                        try {
                            // After a replacement, only projects in the SAVED state whose
                            // ixritra id equals this ixritra's id are re-saved. A failure on
                            // one project does not stop the rest.
                            for (PrintProject printProject : PrintProjectDatabaseHelper.getProjectsForState(context, PrintProject.State.SAVED)) {
                                try {
                                    // Projects are matched by ixritra id with equals, so the
                                    // comparison is exact.
                                    if (printProject.getIxritraId() != null && printProject.getIxritraId().equals(ixriTra.getIxriTraId())) {
                                        Log.i(TAG, "validateIxritraCover: >> saveCoverForBooks, ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
                                        saveCoverForBooks(context, ixriTra, printProject);
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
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
    /**
     * Draws the ixritra's cover into a 580 px high bitmap whose width follows the cover aspect
     * ratio, then writes it as JPEG at quality 90 to the project's cover file path. Example:
     * aspect ratio 0.75 gives a 435 x 580 image. The background colour comes from the cover
     * template, 0 when there is none. Null arguments do nothing and errors are only logged.
     */
    public static void saveCoverForBooks(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, PrintProject currentPrintProject) {
        Log.i(TAG, "saveCoverForBooks+");

        if (ixriTra != null && currentPrintProject != null) {
            try {
                int maxWidthHeight = 580;

                // The width is truncated after multiplying, so 580 x 0.7 = 406.0 px and any
                // fraction is dropped.
                Bitmap coverBitmap = Bitmap.createBitmap((int)((float)maxWidthHeight * ixriTra.getIxriTraParameters().getCoverAspectRatio()), maxWidthHeight, Bitmap.Config.ARGB_8888);
                Canvas coverImageCanvas = new Canvas(coverBitmap);

                int toColor = getCoverBackgroundColor(context, ixriTra.getCoverTemplate());

                // drawCover paints over the full canvas height, with the template's cover colour
                // passed as the background.
                IxriTraPageAdapterV3.drawCover(context, ixriTra, coverImageCanvas, 0, coverImageCanvas.getHeight(), 0, toColor);

                // FileOutputStream truncates the existing cover file, so the new image replaces it
                // completely.
                FileOutputStream outputStream = new FileOutputStream(currentPrintProject.getCoverFilePath(context));
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
                // recycle frees the pixel memory at once; the bitmap must not be used after this
                // point.
                coverBitmap.recycle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        Log.i(TAG, "saveCoverForBooks-");
    }
    /**
     * Page text colour of the template used by the engine's current ixritra, falling back to black
     * when there is no ixritra, the template is not cached, the pages have no font colour or the
     * colour cannot be parsed.
     */
    public static int getDefaultPageTextColor(Context context) {
        int color = Color.BLACK;

        try {

            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {

                Log.i(TAG, "getDefaultPageTextColor: getCoverTemplate(): " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());

                if (templateResponse != null) {
                    if (templateResponse.getPages() != null && templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                        Log.i(TAG, "getDefaultPageTextColor: templateResponse.getPages().getFont().getColor(): " + templateResponse.getPages().getFont().getColor());
                        color = Color.parseColor(templateResponse.getPages().getFont().getColor());
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return color;
    }
    /**
     * Returns the live static list, not a copy; changes by the caller affect later listing calls.
     */
    public static List<TemplateData> getTemplates() {
        return templates;
    }
    /**
     * Fetches the product's template list page by page, then sets up defaults and downloads the
     * first template. Each page's templates and labels are appended to the static lists; while the
     * cursor reports more pages the method calls itself with the next cursor, and only the last
     * page's callback does the processing. That step merges labels by name, sorts, stores the
     * product's labels and default template, registers every template and queues its thumbnail,
     * then requests the first template and downloads it when its folder is outdated.
     */
    public static void checkAndDownloadDefaultCover(final Context context, String cursor) {
        Log.i(TAG, "checkAndDownloadDefaultCover: + ");

        try {

            StoryApplication storyApplication = (StoryApplication) ((AppCompatActivity)context).getApplication();
            // productId is read from the selected product each time a page is requested; the value
            // from the last page's request is the key used for storage.
            final int productId = storyApplication.getSelectedProduct().getId();

            ListTemplatesRequest listTemplatesRequest = new ListTemplatesRequest();
            listTemplatesRequest.setKey("YOUR_API_KEY");
            listTemplatesRequest.setId(productId);
            listTemplatesRequest.setCursor(cursor);
            listTemplatesRequest.setLanguage(LocaleUtils.getLanguage());
            listTemplatesRequest.setEnv("prod");

            OpenCartManagerV2.getInstance().getOpenCartInterface().listTemplates(listTemplatesRequest).enqueue(new Callback<ListTemplatesResponse>() {
                @Override
                public void onResponse(Call<ListTemplatesResponse> call, Response<ListTemplatesResponse> response) {

                    try {

                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: " + response + ", response.isSuccessful(): " + response.isSuccessful());

                        if (response.isSuccessful()) {
                            ListTemplatesResponse listTemplatesResponse = response.body();
                            if (listTemplatesResponse != null) {

                                Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: listTemplatesResponse.getData(): " + listTemplatesResponse.getData() + ", listTemplatesResponse.getLabels(): " +listTemplatesResponse.getLabels());

                                if (listTemplatesResponse.getData() != null && listTemplatesResponse.getData().size() > 0) {
                                    for (TemplateData td: listTemplatesResponse.getData()) {
                                        // contains uses TemplateData.equals, so a template already
                                        // collected is not added a second time.
                                        if (!templates.contains(td)) {
                                            templates.add(td);
                                        }
                                    }
                                }

                                if (listTemplatesResponse.getLabels() != null && listTemplatesResponse.getLabels().size() > 0) {
                                    for (Label label: listTemplatesResponse.getLabels()) {
                                        // Labels are deduplicated by Label.equals here; merging of
                                        // same-named labels happens only after the last page.
                                        if (!labels.contains(label)) {
                                            labels.add(label);
                                        }
                                    }
                                }

                                // Until the cursor reports no further page, this callback only
                                // collects; everything below runs once, in the callback of the
                                // final page.
                                if (listTemplatesResponse.getCursor() != null && listTemplatesResponse.getCursor().isHasAfter()) {
                                    // fetch the next page before processing the collected results
                                    checkAndDownloadDefaultCover(context, listTemplatesResponse.getCursor().getAfter());
                                }

                                else if (templates != null && templates.size() > 0) {

                                    Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templates.size(): " + templates.size());

                                    if (labels != null && labels.size() > 0) {
                                        // merge the received labels into labelList
                                        for (Label dataLabel: labels) {
                                            try {
                                                // isAdded marks that a label of the same name
                                                // exists; its template ids are merged into that
                                                // label instead of adding a second one. Example:
                                                // labelList holds "Kids" with [t1] and a response
                                                // label "Kids" has [t1, t2], so t2 is appended and
                                                // the list still has one "Kids".
                                                boolean isAdded = false;
                                                for (Label labelItem: labelList) {
                                                    try {
                                                        if (labelItem.getName().equals(dataLabel.getName())) {
                                                            isAdded = true;
                                                            for (String template: dataLabel.getTemplates()) {
                                                                try {
                                                                    if (!labelItem.getTemplates().contains(template)) {
                                                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> add template to exist label, template: " + template);
                                                                        labelItem.getTemplates().add(template);
                                                                    }
                                                                } catch (Throwable t) {
                                                                    t.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }
                                                }

                                                if (!isAdded) {
                                                    // The response's label object itself is stored, so
                                                    // it is shared between labels and labelList; later
                                                    // merges into it show up in both.
                                                    labelList.add(dataLabel);
                                                    Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> add label: " + dataLabel.getName());
                                                } else {
                                                    Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> label: " + dataLabel.getName() + " is already there!" );
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: labels is null!");
                                    }

                                    // Templates inside each label are sorted by their cached
                                    // order, and then the labels by their own order.
                                    for (Label label: labelList) {
                                        label.setTemplates(sortCoverByOrder(context, label.getTemplates()));
                                    }

                                    // Labels with equal order keep their merge sequence, since
                                    // Collections.sort is stable.
                                    sortLabelByOrder(context, labelList);

                                    try {
                                        // The previous list for this product is cleared in place,
                                        // so any holder of that list sees it empty, and a fresh
                                        // copy of labelList is stored instead.
                                        if (getMapLabelList().get(productId) != null) {
                                            getMapLabelList().get(productId).clear();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                    // The copy shares Label objects with labelList but not the
                                    // list itself, so later adds to labelList do not change this
                                    // product's entry.
                                    List<Label> newListLabel = new ArrayList<>(labelList);
                                    getMapLabelList().put(productId, newListLabel);

                                    // NOTE: default is the first template
                                    getMapDefaultCoverTemplate().put(productId, templates.get(0));

                                    // Every template goes into TemplateManager's data map before
                                    // its thumbnail task is queued, so loadTemplateFromMap and
                                    // sortTemplateNamesByOrder can find it by id.
                                    for (TemplateData templateItem : templates) {
                                        if (templateItem != null) {
                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: getTemplateDataMap().put: " + templateItem.getId());
                                            TemplateManager.getTemplateDataMap().put(templateItem.getId(), templateItem);
                                            addTemplateToCoverLayoutEngine(context, templateItem);
                                        }
                                    }

                                    // templates.get(0) is the first template collected, in arrival
                                    // order, not the one with the lowest order value.
                                    String templateId = templates.get(0).getId();

                                    if (templateId != null) {

                                        GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
                                        getTemplateRequest.setKey("YOUR_API_KEY");
                                        getTemplateRequest.setId(productId);
                                        getTemplateRequest.setTemplateId(templateId);
                                        getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
                                        getTemplateRequest.setEnv("prod");

                                        Log.i(TAG, "checkAndDownloadDefaultCover: addCover: productId: " + productId + ", templateId: " + templateId);

                                        OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest).enqueue(new Callback<GetTemplateResponse>() {
                                            @Override
                                            public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                                                try {
                                                    if (response.isSuccessful()) {
                                                        final GetTemplateResponse templateResponse = response.body();
                                                        if (templateResponse != null) {
                                                            File templateFolderUnzipRoot = new File(context.getFilesDir(), "templates");
                                                            File templateFolderUnzip = new File(templateFolderUnzipRoot, templateResponse.getId());
                                                            // Creating the folder writes no version.json, so the
                                                            // check below still reports the template as needing
                                                            // a download.
                                                            templateFolderUnzip.mkdirs();

                                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templateResponse.getId(): " + templateResponse.getId());

                                                            // Stored in the template map before the task is
                                                            // created, because DownloadTemplateTask reads the
                                                            // response from this map in its constructor.
                                                            TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);

                                                            // Version and revision are turned into strings with
                                                            // "" + value, the same form saveVersionJson stores.
                                                            if (isNeedToUpdateTemplate(context, getTemplateFolder(context, templateResponse.getId()), "" + templateResponse.getVersion(), "" + templateResponse.getRevision())) {
                                                                DownloadTemplateTask downloadTemplateTask = new DownloadTemplateTask(context, templateResponse.getId());
                                                                downloadTemplateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            } else {
                                                                // An up-to-date folder reports finished without
                                                                // downloading anything.
                                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
                                                                }
                                                            }
                                                        } else {
                                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templateResponse is null! ");

                                                            // Each failure point passes its own tag,
                                                            // "defaultCover 0" to "defaultCover 10", always with
                                                            // code UNKNOWN, so logs show which step failed.
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 0", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                        }
                                                    } else {
                                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: is not successful!");

                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 1", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();

                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 2", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                                                Log.i(TAG, "checkAndDownloadDefaultCover: onFailure: " + t.getMessage());

                                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 3", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                            }
                                        });
                                    } else {
                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templateId is null!");

                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 4", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                    }

                                } else {
                                    Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templates is null!");

                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 5", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                }
                            } else {
                                Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: listTemplatesResponse is null!");

                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 6", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        } else {
                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: response isSuccessful false!");

                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 7", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();

                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 8", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    }
                }

                @Override
                public void onFailure(Call<ListTemplatesResponse> call, Throwable t) {
                    Log.i(TAG, "checkAndDownloadDefaultCover: onFailure: " + t.getMessage());

                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 9", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();

            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 10", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
        }
    }
    /**
     * Live static list used by checkExistCover; callers receive the list itself, not a copy.
     */
    public static List<TemplateData> getCheckExistTemplates() {
        return checkExistTemplates;
    }
    /**
     * Merged label list shared by both listing flows; callers receive the live list.
     */
    public static List<Label> getLabelList() {
        return labelList;
    }
    /**
     * Raw, deduplicated labels from list responses; callers receive the live list.
     */
    public static List<Label> getLabels() {
        return labels;
    }
    /**
     * Confirms that currentTemplateId is still offered for the product. It pages through the
     * template list like checkAndDownloadDefaultCover, collecting into checkExistTemplates and
     * labels; on the last page it registers every template, merges and sorts labels, and updates
     * the product's stored label list in place. A matching id, compared ignoring case, reports
     * finished to the check adapter; otherwise the lowest-order template becomes the default, the
     * engine switches to it, and the adapter gets NOT_EXIST.
     */
    public static void checkExistCover(final Context context, String cursor, final String currentTemplateId)
    {
        Log.i(TAG, "checkExistCover: + currentTemplateId: " + currentTemplateId);

        try
        {
            if (currentTemplateId != null)
            {
                // The context must be an AppCompatActivity; a failing cast reaches the outer catch
                // and reports "isExistCover 8".
                final int productId = ((StoryApplication) ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

                ListTemplatesRequest listTemplatesRequest = new ListTemplatesRequest();
                listTemplatesRequest.setKey("YOUR_API_KEY");
                listTemplatesRequest.setId(productId);
                listTemplatesRequest.setCursor(cursor);
                listTemplatesRequest.setLanguage(LocaleUtils.getLanguage());
                listTemplatesRequest.setEnv("prod");
                OpenCartManagerV2.getInstance().getOpenCartInterface().listTemplates(listTemplatesRequest).enqueue(new Callback<ListTemplatesResponse>()
                {
                    @Override
                    public void onResponse(Call<ListTemplatesResponse> call, Response<ListTemplatesResponse> response)
                    {
                        try
                        {
                            Log.i(TAG, "checkExistCover: onResponse: " + response + ", response.isSuccessful(): " + response.isSuccessful());
                            if (response.isSuccessful())
                            {
                                ListTemplatesResponse listTemplatesResponse = response.body();
                                if (listTemplatesResponse != null)
                                {
                                    Log.i(TAG, "checkExistCover: onResponse: listTemplatesResponse.getData(): " + listTemplatesResponse.getData() + ", listTemplatesResponse.getLabels(): " + listTemplatesResponse.getLabels());
                                    if (listTemplatesResponse.getData() != null && listTemplatesResponse.getData().size() > 0)
                                    {
                                        for (TemplateData templateData : listTemplatesResponse.getData())
                                        {
                                            // contains uses TemplateData.equals, so pages that
                                            // repeat a template add it only once.
                                            if (!checkExistTemplates.contains(templateData))
                                            {
                                                checkExistTemplates.add(templateData);
                                            }
                                        }
                                    }

                                    if (listTemplatesResponse.getLabels() != null && listTemplatesResponse.getLabels().size() > 0)
                                    {
                                        for (Label label : listTemplatesResponse.getLabels())
                                        {
                                            if (!labels.contains(label))
                                            {
                                                labels.add(label);
                                            }
                                        }
                                    }

                                    // While more pages remain, this callback only collects and
                                    // requests the next page with the same template id.
                                    if (listTemplatesResponse.getCursor() != null && listTemplatesResponse.getCursor().isHasAfter())
                                    {
                                        // More pages to fetch
                                        Log.i(TAG, "checkExistCover: onResponse: [Not completed] labelList.size = " + labelList.size());
                                        checkExistCover(context, listTemplatesResponse.getCursor().getAfter(), currentTemplateId);
                                    }
                                    else
                                    {
                                        // get default templateId
                                        getMapDefaultCoverTemplate().put(productId, checkExistTemplates.get(0));
                                        // add group templates
                                        for (TemplateData templateData : checkExistTemplates)
                                        {
                                            if (templateData != null)
                                            {
                                                Log.i(TAG, "checkExistCover: onResponse: getTemplateDataMap().put: " + templateData.getId());
                                                // Before this loop the first template in arrival
                                                // order was stored as the product's default; when
                                                // the current id is missing it is replaced below by
                                                // the first after sorting. An empty list throws at
                                                // that earlier get(0) and ends in the "isExistCover
                                                // 5" error.
                                                TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);
                                                addTemplateToCoverLayoutEngine(context, templateData);
                                            }
                                        }

                                        boolean isExistCover = false;
                                        if (labels != null && labels.size() > 0)
                                        {
                                            for (Label mainLabel : labels)
                                            {
                                                // Reset for each response label, so each one is
                                                // checked against labelList on its own.
                                                isExistCover = false;
                                                try
                                                {
                                                    for (Label label : labelList)
                                                    {
                                                        try
                                                        {
                                                            if (label.getName().equals(mainLabel.getName()))
                                                            {
                                                                isExistCover = true;

                                                                // Merge templates into the existing label
                                                                for (String templateId : mainLabel.getTemplates())
                                                                {
                                                                    try
                                                                    {
                                                                        if (!label.getTemplates().contains(templateId))
                                                                        {
                                                                            Log.i(TAG, "checkExistCover: onResponse: >> add template to exist label, template: " + templateId);
                                                                            label.getTemplates().add(templateId);
                                                                        }
                                                                    }
                                                                    catch (Throwable e)
                                                                    {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        catch (Throwable e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                    // continue skips adding this label when the scan
                                                    // over labelList itself throws.
                                                    continue;
                                                }
                                                if (!isExistCover)
                                                {
                                                    labelList.add(mainLabel);
                                                    Log.i(TAG, "checkExistCover: onResponse: >> add label: " + mainLabel.getName());
                                                }
                                                else
                                                {
                                                    Log.i(TAG, "checkExistCover: onResponse: >> label: " + mainLabel.getName() + " is already there!");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            Log.i(TAG, "checkExistCover: onResponse: labels is null!");
                                        }

                                        // Sort labels by order value
                                        for (Label label : labelList)
                                        {
                                            // Sort covers in labels
                                            label.setTemplates(sortCoverByOrder(context, label.getTemplates()));
                                        }
                                        // Labels are sorted only after all templates inside them
                                        // have been sorted.
                                        TemplateUtil.sortLabelByOrder(context, labelList);

                                        // Unlike the default-cover flow, the existing list object
                                        // is refilled, so anyone holding it sees the new labels.
                                        if (TemplateUtil.getMapLabelList().get(productId) != null)
                                        {
                                            TemplateUtil.getMapLabelList().get(productId).clear();
                                            TemplateUtil.getMapLabelList().get(productId).addAll(labelList);
                                        }
                                        else
                                        {
                                            ArrayList<Label> tmp = new ArrayList<>(labelList);
                                            TemplateUtil.getMapLabelList().put(productId, tmp);
                                        }

                                        if (checkExistTemplates != null && checkExistTemplates.size() > 0)
                                        {
                                            Log.i(TAG, "checkExistCover: onResponse: templates.size(): " + checkExistTemplates.size());

                                            // Sorting is in place, so the field keeps the same
                                            // list; ascending order puts the lowest order value
                                            // first.
                                            TemplateUtil.checkExistTemplates = TemplateUtil.sortTemplateByOrder(context, checkExistTemplates);

                                            boolean result = false;
                                            for (TemplateData templateData : checkExistTemplates)
                                            {
                                                if (templateData != null)
                                                {
                                                    // The comparison ignores case and skips templates
                                                    // without an id.
                                                    if (templateData.getId() != null && templateData.getId().equalsIgnoreCase(currentTemplateId))
                                                    {
                                                        result = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (result)
                                            {
                                                // Call to sdk engine
                                                IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onFinishedDownload(currentTemplateId);
                                                Log.i(TAG, "checkExistCover: onResponse: isExistCover: true: " + currentTemplateId);
                                            }
                                            else
                                            {
                                                // Set default cover ( get first element)
                                                TemplateData defaultCover = checkExistTemplates.get(0);
                                                // The first template after sorting, the lowest order
                                                // value, becomes the default for the product.
                                                TemplateUtil.getMapDefaultCoverTemplate().put(productId, defaultCover);
                                                String coverId = defaultCover.getId();
                                                // The engine switches the ixritra to this template
                                                // before the adapter hears NOT_EXIST.
                                                IxriTraUiEngine.getInstance().updateCoverTemplate(context, coverId);

                                                // Check results go to the check adapter, not the
                                                // download adapter, tagged "isExistCover 1" to
                                                // "isExistCover 8".
                                                IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 1", IxriTraUiEngine.DownloadTemplateErrorCode.NOT_EXIST.ordinal());
                                                Log.i(TAG, "checkExistCover: onResponse: isExistCover: false: " + coverId);
                                            }
                                        }
                                        else
                                        {
                                            Log.i(TAG, "checkExistCover: onResponse: templates is null!");
                                            IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 2", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                        }
                                    }
                                }
                                else
                                {
                                    Log.i(TAG, "checkExistCover: onResponse: listTemplatesResponse is null!");

                                    IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 3", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                }
                            }
                            else
                            {
                                Log.i(TAG, "checkExistCover: onResponse: response isSuccessful false!");

                                IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 4", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();

                            IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 5", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    }

                    @Override
                    public void onFailure(Call<ListTemplatesResponse> call, Throwable t)
                    {
                        Log.i(TAG, "checkExistCover: onFailure: " + t.getMessage());

                        IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 6", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    }
                });
            }
            else
            {
                IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 7", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            IxriTraUiEngine.getInstance().getCheckExistCoverAdapter().onErrorDownload("isExistCover 8", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
        }
    }
    /**
     * Fetches one template and downloads it again when version or revision differs from
     * version.json in its folder. The response is put in the template map first, as
     * DownloadTemplateTask requires. When nothing changed, the download adapter is told through
     * onErrorDownload with tag "updateCover 0", so callers see an unchanged template on the error
     * path rather than as finished.
     */
    public static void checkRevisionAndUpdateCover(final Context context, int productId, final String templateId)
    {
        try
        {
            Log.i(TAG, "checkRevisionAndUpdateCover: productId: " + productId + ", templateId: " + templateId);
            if (templateId != null)
            {
                GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
                getTemplateRequest.setKey("YOUR_API_KEY");
                getTemplateRequest.setId(productId);
                getTemplateRequest.setTemplateId(templateId);
                getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
                getTemplateRequest.setEnv("prod");
                OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest).enqueue(new Callback<GetTemplateResponse>()
                {
                    @Override
                    public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response)
                    {
                        try
                        {
                            if (response.isSuccessful())
                            {
                                GetTemplateResponse templateResponse = response.body();
                                if (templateResponse != null)
                                {
                                    // Create template folder
                                    File downloadURLFile = context.getFilesDir();
                                    File tmplFile = new File(downloadURLFile, "templates");
                                    // Creating the folder writes no version.json, so a brand-new
                                    // folder counts as needing a download.
                                    new File(tmplFile, templateResponse.getId()).mkdirs();

                                    Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: templateResponse.getId(): " + templateResponse.getId());
                                    TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);

                                    // Version and revision are compared as the strings made here,
                                    // the same form saveVersionJson writes.
                                    boolean needToDownloadTemplate = isNeedToUpdateTemplate(context, TemplateUtil.getTemplateFolder(context, templateResponse.getId()), templateResponse.getVersion() + "", templateResponse.getRevision() + "");
                                    if (needToDownloadTemplate)
                                    {
                                        Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: revision is not the same - need to download!");
                                        new DownloadTemplateTask(context, templateResponse.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    else
                                    {
                                        Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: revision is the same - no need to update!");

                                        // Every outcome except a started download reaches
                                        // onErrorDownload, each with its own "updateCover" tag.
                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 0", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                    }
                                }
                                else
                                {
                                    Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: templateResponse is null!");

                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 1", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                }
                            }
                            else
                            {
                                Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: is not successful!");

                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 2", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();

                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 3", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    }

                    @Override
                    public void onFailure(Call<GetTemplateResponse> call, Throwable t)
                    {
                        Log.i(TAG, "checkRevisionAndUpdateCover: onFailure: " + t.getMessage());

                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 4", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    }
                });
            }
            else
            {
                Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: templateId is null!");

                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 5", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("updateCover 6", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
        }
    }
    /**
     * Builds files/templates/<id> without creating it; the result is never null. Example: id "abc"
     * gives <filesDir>/templates/abc.
     */
    public static File getTemplateFolder(Context context, String templateId)
    {
        return new File(context.getFilesDir(), "templates" + File.separator + templateId);
    }
    /**
     * Returns files/fonts/<fontName>.<type>, creating the fonts folder if needed. Fonts are keyed
     * by PostScript name, not by template, so templates using the same font share one file and it
     * is fetched once. Example: "Serif-Bold" with "ttf" gives <filesDir>/fonts/Serif-Bold.ttf.
     */
    public static File getFontsPathFile(Context context, String fontName, String type)
    {
        try
        {
            Log.i(TAG, "getFontsPathFile: fontName: " + fontName + ", extension: " + type);

            // Check fonts folder
            File fontFolder = new File(context.getFilesDir(), "fonts");
            if (!fontFolder.exists())
            {
                Log.i(TAG, "getFontsPathFile: run mkdirs()");
                fontFolder.mkdirs();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // The path is built the same way whether or not creating the folder succeeded.
        return new File(context.getFilesDir(), "fonts" + File.separator + fontName + "." + type);
    }
    /**
     * Sorts labels in place by order, ascending; a null label compares equal to anything. Lists
     * with fewer than two entries are left as they are.
     */
    public static void sortLabelByOrder(final Context context, List<Label> labels)
    {
        Log.i(TAG, "sortLabelByOrder: +");
        try
        {
            if (labels != null && labels.size() > 1)
            {
                // Create a comparator
                Comparator<Label> labelComparator = new Comparator<Label>()
                {
                    @Override
                    public int compare(Label o1, Label o2)
                    {
                        try
                        {
                            if (o1 != null && o2 != null)
                            {
                                int order1 = o1.getOrder();
                                int order2 = o2.getOrder();

                                Log.i(TAG, "sortLabelByOrder: compare: label1: " + o1.toString() + ", label2: " + o2.toString());

                                if (order1 == order2)
                                {
                                    return 0;
                                }
                                else if (order1 < order2)
                                {
                                    return -1;
                                }
                                else
                                {
                                    return 1;
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                };

                // Sorting
                Collections.sort(labels, labelComparator);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        Log.i(TAG, "sortLabel: -");
    }
    /**
     * Prepares page backgrounds for one spread. The builder is reset to white with no drawable,
     * then receives template images behind and in front of the page content. When the spread has
     * neither, the page colour of the cover layout for the current template is used instead. If
     * collecting the images throws, the builder is left untouched, because the reset comes after
     * those calls.
     */
    public static void setImageAssetList(final Context context, final PageViewBuilder builder, final int spreadIndex) {
        try {
            List<ImageItem> backgroundImageItemList = getImageList(context, spreadIndex, false);
            List<ImageItem> foregroundImageItemList = getImageList(context, spreadIndex, true);
            builder.setBackground(null);
            // White is the background until a cover page colour replaces it below.
            builder.setBackgroundColor(Color.WHITE);
            if (backgroundImageItemList.size() > 0) {
                builder.setBackgroundImageItemList(backgroundImageItemList);
            }
            if (foregroundImageItemList.size() > 0) {
                builder.setForegroundImageItemList(foregroundImageItemList);
            }
            // No template graphics for this spread: fall back to the cover layout's page colour
            if (backgroundImageItemList.size() <= 0 && foregroundImageItemList.size() <= 0
                    && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                // The current template's layout must be registered for its page colour to apply;
                // otherwise the spread stays white.
                CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                if (coverLayout != null) {
                    int backgroundColor = coverLayout.getPageColor();
                    builder.setBackground(new ColorDrawable(backgroundColor));
                    builder.setBackgroundColor(backgroundColor);
                    Log.i(TAG, "setImageAssetList: not exist graphic, coverLayout.getName(): "+coverLayout.getName()+", coverLayout.getPageColor(): "+coverLayout.getPageColor());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Collects the page image assets shown on a spread, from the current ixritra's template. An
     * asset applies when its strategy list contains the spread index, or, if cyclable with a
     * positive cycle, when the index equals a strategy index plus a whole multiple of the cycle.
     * Only IMAGE assets whose file exists in the template folder are used; zIndex above 0 goes to
     * the foreground, 0 or below to the background. The ixritra lookup is outside any try, so a
     * missing ixritra throws to the caller.
     */
    public static List<ImageItem> getImageList(final Context context, final int spreadIndex, final boolean isForeground) {
        List<ImageItem> imageItemList = new ArrayList<ImageItem>();
        GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
        if (templateResponse != null) {
            List<Asset> assetList = new ArrayList<>();
            if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                // Assets are visited in the order returned by sortAssetsByzIndex, which fixes
                // their order in the returned lists.
                assetList = Utils.sortAssetsByzIndex(context, templateResponse.getPages().getAssets());
            }
            if (assetList != null) {
                for (Asset asset : assetList) {
                    try {
                        boolean isNeedShowAsset = false;
                        Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", spreadIndex: "+spreadIndex);
                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                            for (int strategy : asset.getStrategy()) {
                                Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", spreadIndex: "+spreadIndex+", strategy: "+strategy);
                            }
                        }
                        int offsetCycle = 0;
                        if (asset.getCycle() != null) {
                            offsetCycle = asset.getCycle();
                        }
                        // Example: strategy [2] with cycle 3 shows the asset on spreads 2, 5, 8
                        // and so on. For spread 8 the loop tests 2 + 3 = 5, then 2 + 6 = 8 and
                        // matches; for spread 7 it tests 5, then stops because 8 exceeds 7.
                        if (asset.getStrategy() != null && asset.getStrategy().contains(spreadIndex)) {
                            Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", strategy contains spreadIndex: "+spreadIndex);
                            isNeedShowAsset = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                            // A cyclable asset repeats every getCycle() spreads after each strategy spread
                            for (int strategy : asset.getStrategy()) {
                                int strategyCycle = strategy;
                                offsetCycle = asset.getCycle();
                                while (spreadIndex >= (strategyCycle + offsetCycle)) {
                                    try {
                                        if (spreadIndex == (strategyCycle + offsetCycle)) {
                                            Log.i(TAG, "getImageList: asset.getId(): "+asset.getId()+", cycle contains spreadIndex: "+spreadIndex+", cycle: "+offsetCycle);
                                            isNeedShowAsset = true;
                                            break;
                                        } else {
                                            offsetCycle += asset.getCycle();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }
                        if (isNeedShowAsset && asset.getType() != null && asset.getType().equals("IMAGE")) {
                            Log.i(TAG, "getImageList: >> TYPE_IMAGE spreadIndex: "+spreadIndex+", asset.getId(): "+asset.getId()+" ------------------------ ");
                            File file = null;
                            // The file name is the last path segment of the URL, the same name
                            // DownloadTemplateTask saved it under, so both must derive it the same
                            // way. A resized copy is preferred over the original.
                            if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                File tempFile = new File(asset.getSource().getResized().get(0));
                                String filename = tempFile.getName();
                                file = new File(getTemplateFolder(context, templateResponse.getId()), filename);
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                File tempFile = new File(asset.getSource().getOriginal());
                                String filename = tempFile.getName();
                                file = new File(getTemplateFolder(context, templateResponse.getId()), filename);
                            }
                            if (file != null && file.exists()) {
                                Log.i(TAG, "getImageList: file.getAbsolutePath(): "+file.getAbsolutePath());
                                // && binds tighter than ||, so this reads (foreground and zIndex
                                // above 0) or (background and zIndex 0 or below); each asset lands
                                // in exactly one of the two lists.
                                if (isForeground && asset.getzIndex() > 0 || !isForeground && asset.getzIndex() <= 0) {
                                    ImageItem imageItem = new ImageItem();
                                    // This BitmapDrawable constructor decodes the file at full
                                    // size on the calling thread.
                                    imageItem.setDrawable(new BitmapDrawable(context.getResources(),file.getAbsolutePath()));
                                    RectF rectF = new RectF();
                                    rectF.set(asset.getTarget().getRelative().getLeft().floatValue(),asset.getTarget().getRelative().getTop().floatValue(),asset.getTarget().getRelative().getRight().floatValue(),asset.getTarget().getRelative().getBottom().floatValue());
                                    imageItem.setSourceBounds(rectF);
                                    imageItemList.add(imageItem);
                                }
                            } else {
                                Log.i(TAG, "getImageList: >> TYPE_IMAGE spreadIndex: "+spreadIndex+", asset.getId: "+asset.getId()+", file is null!");
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } else {
            Log.i(TAG, "getImageList: templateResponse is null!");
        }

        Log.i(TAG, "getImageList: spreadIndex: "+spreadIndex+", isForeground: "+isForeground+", imageItemList: "+imageItemList.size());

        return imageItemList;
    }
    /**
     * Builds, for each spread of the ixritra, the list of page background elements from the
     * template's page assets, keyed by spread index from 1. Selection follows the same strategy
     * and cycle rules as getImageList, but each element describes the asset by name, crop, flips,
     * folder key and orientation instead of by downloaded file. A missing template or page asset
     * list returns an empty map.
     */
    public static Map<Integer, List<Element>> getMapPageBgElementList(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Map<Integer, List<Element>> mapPageBgElementList = new HashMap<>();
        try {
            int totalSpreadNumber = 0;
            int totalPageNumber = ixriTra.getNumberOfPages().intValue();
            // Counts the even numbers from 0 to the page count, which is pages / 2 + 1. Example:
            // 20 pages gives 0, 2, ..., 20, so 11 spreads keyed 1 to 11.
            for (int i = 0; i <= totalPageNumber; i = i + 2) totalSpreadNumber++;
            if (totalSpreadNumber > 0) {
                Log.i(TAG, "getMapPageBgElementList: + totalSpreadNumber: " + totalSpreadNumber);
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
                if (templateResponse != null) {
                    if (templateResponse.getPages() != null) {
                        if (templateResponse.getPages().getAssets() != null) {
                            if (templateResponse.getPages().getAssets().size() > 0) {
                                List<Asset> assetList = new ArrayList<>();
                                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                                    assetList = Utils.sortAssetsByzIndex(context, templateResponse.getPages().getAssets());
                                }
                                // Spread keys run from 1 to the count, so spread 0 never gets an
                                // entry.
                                for (int spreadIndex=1; spreadIndex<=totalSpreadNumber; spreadIndex++) {
                                    try {
                                        List<Element> pageBgElementList = new ArrayList<>();
                                        for (Asset asset : assetList) {
                                            try {
                                                boolean isNeedShowAsset = false;
                                                Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", spreadIndex: " + spreadIndex);
                                                if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                                    for (int strategy : asset.getStrategy()) {
                                                        Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", spreadIndex: " + spreadIndex + ", strategy: " + strategy);
                                                    }
                                                }
                                                int offsetCycle = 0;
                                                if (asset.getCycle() != null) {
                                                    offsetCycle = asset.getCycle();
                                                }
                                                if (asset.getStrategy() != null && asset.getStrategy().contains(spreadIndex)) {
                                                    Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", strategy contains spreadIndex: " + spreadIndex);
                                                    isNeedShowAsset = true;
                                                } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                                    for (int strategy : asset.getStrategy()) {
                                                        int strategyCycle = strategy;
                                                        offsetCycle = asset.getCycle();
                                                        while (spreadIndex >= (strategyCycle + offsetCycle)) {
                                                            try {
                                                                if (spreadIndex == (strategyCycle + offsetCycle)) {
                                                                    Log.i(TAG, "getMapPageBgElementList: asset.getId(): " + asset.getId() + ", cycle contains spreadIndex: " + spreadIndex + ", cycle: " + offsetCycle);
                                                                    isNeedShowAsset = true;
                                                                    break;
                                                                } else {
                                                                    offsetCycle += asset.getCycle();
                                                                }
                                                            } catch (Throwable t) {
                                                                t.printStackTrace();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (isNeedShowAsset && asset.getType() != null && asset.getType().equals("IMAGE")) {
                                                    Element pageBgElement = new Element();
                                                    Source.AssetSource assetSource = new Source.AssetSource(asset.getSource().getAssetName());
                                                    // Crop values are truncated to ints by intValue; an
                                                    // asset without crop data throws here and is left
                                                    // out of this spread only.
                                                    assetSource.setCrop(new Rect(
                                                            asset.getSource().getCrop().getLeft().intValue(),
                                                            asset.getSource().getCrop().getTop().intValue(),
                                                            asset.getSource().getCrop().getRight().intValue(),
                                                            asset.getSource().getCrop().getBottom().intValue()
                                                    ));
                                                    assetSource.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                                    assetSource.setFlipVertical(asset.getSource().getFlipVertical());
                                                    assetSource.setFolderKey(asset.getSource().getFolderKey());
                                                    assetSource.setOrientation(asset.getSource().getOrientation());
                                                    // Every element gets the same fixed source type,
                                                    // whatever the asset's origin.
                                                    assetSource.setType(Source.Type.AWS_S3);
                                                    pageBgElement.setSource(assetSource);
                                                    pageBgElement.setTarget(new Rect(
                                                            asset.getTarget().getRelative().getLeft().floatValue(),
                                                            asset.getTarget().getRelative().getTop().floatValue(),
                                                            asset.getTarget().getRelative().getRight().floatValue(),
                                                            asset.getTarget().getRelative().getBottom().floatValue()
                                                    ));
                                                    pageBgElement.setType(Element.Type.IMAGE);
                                                    // zIndex is copied so elements keep the template's
                                                    // layer order.
                                                    pageBgElement.setzIndex(asset.getzIndex());
                                                    pageBgElementList.add(pageBgElement);
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                        Log.i(TAG, "getMapPageBgElementList: spreadIndex: "+spreadIndex+", pageBgElementList.size(): "+pageBgElementList.size());
                                        // Every spread gets an entry, an empty list when no asset
                                        // applies.
                                        mapPageBgElementList.put(spreadIndex, pageBgElementList);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return mapPageBgElementList;
    }
    /**
     * Gathers typefaces for the current book and hands them to the UI engine as one map. Keys are
     * "cover_font", "pages_font" and the id of each cover or page asset that names a font. A font
     * file missing from files/fonts is downloaded first, blocking the calling thread;
     * SetBookFontsMapTask runs this in the background. Page asset entries are added after cover
     * ones, so a shared asset id ends up with the page font.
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
                    // The extension is everything after the last dot of the URL:
                    // ".../Serif-Bold.ttf" gives "ttf".
                    String fontType = url.substring(url.lastIndexOf(".") + 1);
                    File fontFile = TemplateUtil.getFontsPathFile(context, templateResponse.getCover().getFont().getPostScriptName(), fontType);
                    Log.i(TAG, "setBookFontsMapToUiLib: start cover_font fontFile: " + fontFile);
                    if (fontFile.exists()) {
                        Log.i(TAG, "setBookFontsMapToUiLib: fontFile.getAbsolutePath(): " + fontFile.getAbsolutePath());
                        // Typeface.createFromFile throws for a file it cannot read as a font; the
                        // catch then drops only this entry.
                        Typeface fontTypeFace = Typeface.createFromFile(fontFile);
                        if (fontTypeFace != null) {
                            Log.i(TAG, "setBookFontsMapToUiLib: PUT cover_font, fontFile: " + fontFile.getName());
                            bookFontsMap.put("cover_font", fontTypeFace);
                        }
                    } else {
                        try {
                            Log.i(TAG, "setBookFontsMapToUiLib: download fontFile: " + fontFile);
                            // downloadFile deletes a partial file on failure, so the exists check
                            // afterwards tells whether the download succeeded.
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
                    // The pages font follows the same path and naming as the cover font, so one
                    // file serves both when the PostScript names match.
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
                        // Cover assets are visited in zIndex order; for two assets with the same
                        // id, the later one's font stays in the map.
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
                if (templateResponse != null &&
                        templateResponse.getPages() != null &&
                        templateResponse.getPages().getAssets() != null &&
                        templateResponse.getPages().getAssets().size() > 0) {
                    List<Asset> sortedAssets = new ArrayList<>();
                    if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                        // Page assets use the same lookup and download rules as cover assets
                        // above.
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

            // Replaces the engine's font map in one call, even when nothing was found.
            IxriTraUiEngine.getInstance().setBookFontsMap(bookFontsMap);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Live map of product id to default template; the listing flows write it.
     */
    public static Map<Integer, TemplateData> getMapDefaultCoverTemplate() {
        return mapDefaultCoverTemplate;
    }
    /**
     * Live map of product id to label list; the listing flows write it and loadTemplateFromMap and
     * findSelectedLabelIndex read it.
     */
    public static Map<Integer, List<Label>> getMapLabelList() {
        return mapLabelList;
    }
    /**
     * Creates pressed/<name> inside the template folder from a mask image, once per file name. The
     * output is a half-transparent black layer with the mask's opaque parts cut away. Nothing
     * happens when the mask is absent or the output already exists; a failed decode throws and is
     * only logged.
     */
    public static void createCropMask(File templateFolder, String maskFileND) {
        try {
            Log.i(TAG, "createCropMask: folder: " + templateFolder + ", fileName: " + maskFileND);
            File file = new File(templateFolder, maskFileND);

            if(file.exists()){
                Log.i(TAG, "createCropMask: -- original file.path = " + file.getAbsolutePath());

                // The output folder sits beside the mask, in the same template folder.
                File pressedFolder = new File(templateFolder, "pressed");
                pressedFolder.mkdirs();

                String fileName = file.getName();
                final File outFile = new File(pressedFolder, fileName);

                // An existing output is kept, so a changed mask with the same file name is not
                // processed again.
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
                    // With DST_OUT the black layer is kept in proportion to one minus the mask's
                    // alpha: a fully opaque mask pixel leaves 0 alpha, a transparent one leaves
                    // 128, and a half-opaque one about 64.
                    cmap.drawBitmap(map, 0, 0, maskpaint);

                    try {
                        FileOutputStream fileoutputStream = new FileOutputStream(outFile);
                        // PNG is lossless, so compress ignores the quality value 90.
                        pressedmap.compress(Bitmap.CompressFormat.PNG, 90, fileoutputStream);
                        fileoutputStream.close();
                    } catch (Exception e) {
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
     * Returns the index of the first label in the product's stored list that contains the current
     * ixritra's template id, ignoring case. It returns 0 when there are fewer than two labels,
     * when nothing matches, or on error. Example: labels [A: t1] and [B: t2, t3] with template
     * "T3" give 1.
     */
    public static int findSelectedLabelIndex(Context context, int productId) {
        Log.i(TAG, "findSelectedLabelIndex: + productId: " + productId);
        try {
            String templateId = IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate();
            Log.i(TAG, "findSelectedLabelIndex: templateId: " + templateId);
            if (templateId != null) {
                List<Label> labelList = getMapLabelList().get(productId);
                // With fewer than two labels the search is skipped and 0 is returned.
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

    /**
     * Downloads every file a template needs into its folder and the fonts folder, then saves the
     * descriptor files and rebuilds the cover layout. The template response must already be in
     * TemplateManager's template map when the task is built. Progress is reported to the download
     * adapter as completed steps over an estimated total.
     */
    public static class DownloadTemplateTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download; a null response throws and is only
            // logged, so no start event is sent.
            try {
                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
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
            // The response is read once, here; later changes to the template map do not reach this
            // task.
            templateResponse = TemplateManager.getTemplateMap().get(templateId);
        }
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // With no response nothing is downloaded.
                if(templateResponse==null) return null;
                //count total asset
                float totalAsset = 4.f;
                Iterator<Asset> itr;

                // The total starts at 4 for the icon, frame, cover font and pages font steps; each
                // asset then adds one for a resized image, one for a named font and one for a
                // mask. Example: two cover assets with resized images, one of them with a font,
                // give 4 + 2 + 1 = 7, so the icon step reports 1/7 = 14% and the frame step 28%.
                if (templateResponse.getCover() != null) {
                    if(templateResponse.getCover().getAssets()!=null) {
                        itr = templateResponse.getCover().getAssets().iterator();
                        while (itr.hasNext()) {
                            Asset asset = itr.next();

                            try {
                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: counting asset: asset.getId(): " + asset.getId());
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getResized()!=null && asset.getSource().getResized().size()>0) {
                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: counting exist original" );
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }


                            try {
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getFont()!=null) {
                                        if(asset.getSource().getFont().getSource()!=null && asset.getSource().getFont().getPostScriptName()!=null) {
                                            Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: asset.getId(): " + asset.getId() + ", asset.getSource().getFont().getPostScriptName(): " + asset.getSource().getFont().getPostScriptName());
                                            totalAsset++;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            try {
                                if(asset.getTarget()!=null) {
                                    if(asset.getTarget().getMask()!=null && asset.getTarget().getMask().getSource()!=null) {
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }

                // Page assets are counted with the same three rules as cover assets.
                if (templateResponse.getPages() != null) {
                    if(templateResponse.getPages().getAssets()!=null) {
                        itr = templateResponse.getPages().getAssets().iterator();
                        while (itr.hasNext()) {
                            Asset asset = itr.next();

                            try {
                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: counting asset: asset.getId(): " + asset.getId());
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getResized()!=null && asset.getSource().getResized().size()>0) {
                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: counting exist original" );
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }


                            try {
                                if(asset.getSource()!=null) {
                                    if(asset.getSource().getFont()!=null) {
                                        if(asset.getSource().getFont().getSource()!=null && asset.getSource().getFont().getPostScriptName()!=null) {
                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: asset.getId(): " + asset.getId() + ", asset.getSource().getFont().getPostScriptName(): " + asset.getSource().getFont().getPostScriptName());
                                            totalAsset++;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            try {
                                if(asset.getTarget()!=null) {
                                    if(asset.getTarget().getMask()!=null && asset.getTarget().getMask().getSource()!=null) {
                                        totalAsset++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }

                // Steps below advance only when an adapter is present; Math.min caps reports at
                // 100, since an asset with only an original image adds a step the count above did
                // not include.
                float currentAsset = 0.f;

                try {
                    //fetch icon
                    File iconFile = new File(getTemplateFolder(context, templateResponse.getId()), "icon.png");
                    // The icon is fetched only when absent, from the first resized thumbnail of
                    // the full response.
                    if (!iconFile.exists()) {
                        Log.i(TAG, "DownloadTemplateTask: doInBackground: icon path: " + iconFile.getAbsolutePath());
                        downloadFile(templateResponse.getThumbnail().getResized().get(0), iconFile);
                    }
                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: ICON currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    //fetch frame
                    File frameFile = new File(getTemplateFolder(context, templateResponse.getId()), "frame.png");
                    // The frame URL starts from the response's assets entry and is replaced by the
                    // first resized image of a coverElement1 asset when one exists. The frame is
                    // downloaded every time, replacing any earlier frame.png. A null assets object
                    // throws here and skips the frame step.
                    String toDownload = templateResponse.getAssets().getCoverElement1();
                    if (templateResponse.getCover() != null) {
                        if (templateResponse.getCover().getAssets() != null) {
                            itr = templateResponse.getCover().getAssets().iterator();
                            while (itr.hasNext()) {
                                Asset asset = itr.next();
                                try {
                                    if (asset.getId() != null) {
                                        if (asset.getId().equalsIgnoreCase("coverElement1")) {
                                            if (asset.getSource() != null) {
                                                if (asset.getSource().getResized() != null) {
                                                    if (asset.getSource().getResized().size() > 0) {
                                                        toDownload = asset.getSource().getResized().get(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                    //original frame in coverElement1
                    downloadFile(toDownload, frameFile);
                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: FRAME currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }



                try {
                    //fetch font for cover
                    if (templateResponse.getCover() != null) {
                        if (templateResponse.getCover().getFont() != null) {
                            if (templateResponse.getCover().getFont().getSource() != null) {
                                if (templateResponse.getCover().getFont().getPostScriptName() != null) {

                                    String fromUrl = templateResponse.getCover().getFont().getSource();
                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                    File file = getFontsPathFile(context, templateResponse.getCover().getFont().getPostScriptName(), extension);
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                    // Existing font files are reused, since fonts are shared
                                    // across templates by PostScript name.
                                    if (!file.exists()) {
                                        downloadFile(fromUrl, file);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT " + file.getAbsolutePath() + " is already exists!");
                                    }

                                }
                            }
                        }
                    }
                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: COVER FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    //fetch font for pages
                    if (templateResponse.getPages() != null) {
                        if (templateResponse.getPages().getFont() != null) {
                            if (templateResponse.getPages().getFont().getSource() != null) {
                                if (templateResponse.getPages().getFont().getPostScriptName() != null) {

                                    String fromUrl = templateResponse.getPages().getFont().getSource();
                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                    File file = getFontsPathFile(context, templateResponse.getPages().getFont().getPostScriptName(), extension);
                                    Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                    if (!file.exists()) {
                                        downloadFile(fromUrl, file);
                                    } else {
                                        Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGES FONT " + file.getAbsolutePath() + " is already exists!");
                                    }

                                }
                            }
                        }
                    }

                    try {
                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                            currentAsset += 1.f;
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                            Log.i(TAG, "DownloadTemplateTask: doInBackground: PAGE FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // Download pass over cover assets, per asset in this order: image, then font, then
                // mask.
                Log.i(TAG, "DownloadTemplateTask: doInBackground: totalNumOfAssets: "+totalAsset);
                //Cover ===========================================
                if (templateResponse.getCover() != null) {
                    if(templateResponse.getCover().getAssets()!=null) {
                        if (templateResponse.getCover().getAssets().size() > 0) {
                            itr = templateResponse.getCover().getAssets().iterator();
                            while (itr.hasNext()) {
                                Asset asset = itr.next();

                                try {
                                    //download resized and original file
                                    if (asset.getSource() != null) {
                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: asset.getId(): "+asset.getId());
                                        if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                            //fetch resized
                                            String fromUrl = asset.getSource().getResized().get(0);
                                            // Saved under the URL's last path segment, the name
                                            // getImageList later looks for; two assets whose URLs
                                            // end in the same name write to the same file.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);
                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 something wrong for fromUrl or toFile!");
                                            }

                                            try {
                                                if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                    currentAsset += 1.f;
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: RESIZED 0 currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }

                                        } else if (asset.getSource().getOriginal() != null) {
                                            //fetch original
                                            String fromUrl = asset.getSource().getOriginal();
                                            // Used only when there is no resized list; the step is
                                            // counted in progress even though the total did not
                                            // include it.
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);

                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: original something wrong for fromUrl or toFile!");
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    // continue skips the font and mask steps of an asset whose
                                    // image step threw.
                                    t.printStackTrace();
                                    //skip fonts and mask of this asset
                                    continue;
                                }

                                //fonts
                                try {
                                    //main font
                                    if (asset.getSource() != null) {
                                        if (asset.getSource().getFont() != null) {
                                            if (asset.getSource().getFont().getSource() != null) {
                                                if (asset.getSource().getFont().getPostScriptName() != null) {

                                                    String fromUrl = asset.getSource().getFont().getSource();
                                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                                    File file = getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), extension);
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    // Fonts already on disk are not fetched again but
                                                    // still count as a progress step.
                                                    if (!file.exists()) {
                                                        downloadFile(fromUrl, file);
                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT " + file.getAbsolutePath() + " is already exists!");
                                                    }

                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                                //mask
                                try {
                                    if (asset.getTarget() != null) {
                                        if (asset.getTarget().getMask() != null) {
                                            if (asset.getTarget().getMask().getSource() != null) {
                                                String fromUrl = asset.getTarget().getMask().getSource();
                                                // Masks are saved by URL file name, then turned into
                                                // a pressed/ copy by createCropMask.
                                                File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                                if (fromUrl != null) {
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    downloadFile(fromUrl, file);

                                                } else {
                                                    Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: something wrong for fromUrl or toFile!");
                                                    // continue inside the loop moves straight on to the
                                                    // next asset.
                                                    continue;
                                                }

                                                try {
                                                    // The pressed copy is made right after the mask
                                                    // arrives, within the same asset step.
                                                    createCropMask(getTemplateFolder(context, templateResponse.getId()), file.getName());
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: COVER doInBackground: currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                            }
                        }
                    }
                }

                //Pages ===========================================
                if (templateResponse.getPages() != null) {
                    // Page assets go through the same three steps, saving into the same template
                    // folder.
                    if(templateResponse.getPages().getAssets()!=null) {
                        if (templateResponse.getPages().getAssets().size() > 0) {
                            itr = templateResponse.getPages().getAssets().iterator();
                            while (itr.hasNext()) {
                                Asset asset = itr.next();

                                try {
                                    //download resized and original file
                                    if (asset.getSource() != null) {
                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: asset.getId(): "+asset.getId());
                                        if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                            //fetch resized
                                            String fromUrl = asset.getSource().getResized().get(0);
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);
                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 something wrong for fromUrl or toFile!");
                                            }

                                            try {
                                                if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                    currentAsset += 1.f;
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: RESIZED 0 currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }

                                        } else if (asset.getSource().getOriginal() != null) {
                                            //fetch original
                                            String fromUrl = asset.getSource().getOriginal();
                                            File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                            if (fromUrl != null) {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                downloadFile(fromUrl, file);

                                                try {
                                                    if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                        currentAsset += 1.f;
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                            } else {
                                                Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: original something wrong for fromUrl or toFile!");
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    //skip fonts and mask of this asset
                                    continue;
                                }

                                //fonts
                                try {
                                    //main font
                                    if (asset.getSource() != null) {
                                        if (asset.getSource().getFont() != null) {
                                            if (asset.getSource().getFont().getSource() != null) {
                                                if (asset.getSource().getFont().getPostScriptName() != null) {

                                                    String fromUrl = asset.getSource().getFont().getSource();
                                                    String extension = fromUrl.substring(fromUrl.lastIndexOf(".") + 1);
                                                    File file = getFontsPathFile(context, asset.getSource().getFont().getPostScriptName(), extension);
                                                    Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                    if (!file.exists()) {
                                                        downloadFile(fromUrl, file);
                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT " + file.getAbsolutePath() + " is already exists!");
                                                    }

                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: FONT currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                //mask
                                try {
                                    if (asset.getTarget() != null) {
                                            if (asset.getTarget().getMask() != null) {
                                                if (asset.getTarget().getMask().getSource() != null) {
                                                    String fromUrl = asset.getTarget().getMask().getSource();
                                                    File file = new File(getTemplateFolder(context, templateResponse.getId()), new File(fromUrl).getName());
                                                    if (fromUrl != null) {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: fromUrl: " + fromUrl + ", toFile: " + file.getAbsolutePath());
                                                        downloadFile(fromUrl, file);

                                                    } else {
                                                        Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: something wrong for fromUrl or toFile!");
                                                        continue;
                                                    }

                                                    try {
                                                        createCropMask(getTemplateFolder(context, templateResponse.getId()), file.getName());
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }
                                                    try {
                                                        if(IxriTraUiEngine.getInstance().getDownloadTemplateAdapter()!=null) {
                                                            currentAsset += 1.f;
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onProgressDownload(templateResponse.getId(), Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                            Log.i(TAG, "DownloadTemplateTask: PAGE doInBackground: currentAsset: " + currentAsset+", totalNumOfAssets: " + totalAsset+", progress: "+Math.min(100, (int) ((currentAsset / totalAsset) * 100.f)));
                                                        }
                                                    } catch (Throwable t) {
                                                        t.printStackTrace();
                                                    }

                                                }
                                            }
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }


                            }
                        }
                    }
                }






            }catch (Throwable t){
                t.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, whether or not each file downloaded.
            // Order matters: properties.json comes first because getDownloadedTemplateItem reads
            // it; version.json next marks the folder current for isDownloadedTemplate; the
            // response is cached before addDownloadedCoverLayoutElements, which reads it from the
            // cache.
            super.onPostExecute(aVoid);

            TemplateUtil.savePropertiesJson(context, templateResponse);
            TemplateUtil.saveVersionJson(context, TemplateUtil.getTemplateFolder(context, templateResponse.getId()),
                    templateResponse.getVersion() + "", templateResponse.getRevision() + "");
            TemplateManager.saveTemplateToCache(context, templateResponse);
            TemplateUtil.addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context,
                    templateResponse.getId()));

            // The layout just built is fetched by id and registered once more in the DOWNLOAD
            // list.
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, templateResponse.getId());
            if (coverLayout != null) {
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);
            }

            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                // The adapter hears finished last, after the layout is registered.
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
            }
            Log.i(TAG, "DownloadTemplateTask: onPostExecute: --");
        }
}

    /**
     * Runs setBookFontsMapToUiLib off the main thread, since it may download font files, then runs
     * the optional callback. onPostExecute is already on the main thread, so runOnUiThread runs
     * the callback at once. The context must be an Activity.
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
                    // A null callback is allowed; the fonts are still set.
                    if(mCallback != null){
                        mCallback.run();
                    }
                }
            });
        }
    }

    /**
     * Downloads a template's thumbnail into its folder as icon.png and then marks the
     * matching cover layout as downloadable.
     */
    public static class DownloadThumbnailTask extends AsyncTask<Void, Integer, Void> {

        /**
         * folder comes from TemplateData.getFolder, so addTemplateToCoverLayoutEngine sets it
         * before building the task.
         */
        private File folder;
        private String thumbnailUrl;
        private String gpsId;
        private TemplateData templateData;

        private File icon;
        private Context context;

        /**
         * Picks the thumbnail URL, preferring the first resized image over the original. A null
         * thumbnail throws after context, template and folder are set, leaving the URL and gpsId
         * null.
         */
        public DownloadThumbnailTask(Context context, TemplateData templateData) {
            try {
                this.context = context;
                this.templateData = templateData;
                folder = templateData.getFolder();
                thumbnailUrl = templateData.getThumbnail().getOriginal();
                try {
                    // Prefer the first resized thumbnail when one is available
                    if (templateData.getThumbnail().getResized() != null && templateData.getThumbnail().getResized().size() > 0) {
                        thumbnailUrl = templateData.getThumbnail().getResized().get(0);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                gpsId = templateData.getId();
                Log.i(TAG, "DownloadThumbnailTask: folder: " + folder + ", thumbnailUrl: " + thumbnailUrl + ", gpsId: " + gpsId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                // icon is assigned in the background and read again in onPostExecute.
                icon = new File(folder, "icon.png");
                Log.i(TAG, "DownloadThumbnailTask: doInBackground: icon path: " + icon.getAbsolutePath());


                // A thumbnail is fetched when icon.png is missing or the folder is not current. In
                // this class only DownloadTemplateTask writes version.json, so templates never
                // fully downloaded fetch their thumbnail again on every run.
                if (!icon.exists() || TemplateUtil.isNeedToUpdateTemplate(context, folder,
                        templateData.getVersion() + "", templateData.getRevision() + "")) {
                    TemplateUtil.downloadFile(thumbnailUrl, icon);
                }
            } catch (Throwable e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // A layout is created only once the icon exists and no layout with this gpsId is
                // listed yet.
                if (icon.exists() && folder != null) {
                    if (!TemplateUtil.isExistInDownloadTemplateList(context, templateData.getId())) {
                        TemplateUtil.createDownloadedCoverLayout(context, templateData);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // A template whose full download is missing or outdated has its layout flagged,
                // which startDownloadTemplate reads to decide whether to call the template API.
                if (!TemplateUtil.isDownloadedTemplate(context, templateData.getId())) {
                    CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, templateData.getId());
                    if (coverLayout != null) {
                        coverLayout.setNeedToDownload(true);
                        Log.i(TAG, "DownloadThumbnailTask: onPostExecute: coverLayout.getName(): " + coverLayout.getName() + ", need to download!");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
