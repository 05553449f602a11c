/*
 * Static helpers for a template-driven calendar that share state through static fields.
 * checkAndDownloadDefaultTemplate pages through a remote template listing and merges templates and
 * labels into static lists. It then publishes them to shared TemplateUtil and TemplateManager
 * maps, and either fetches the chosen template's detail or reuses the cached copy.
 * makeNumOfPhotosInSurfaceMap fills photosInSurfaceMap for one template, and
 * getPhotoIndexForSurface and getSurfaceIndexFromPhotoIndex only give sensible answers after that
 * call. Other methods map surfaces to year, month and page-element files, read event-grid
 * settings, sort lists, write a QR image and crop edit text. Most methods catch Throwable, log it
 * and return a default instead of throwing.
 */
package ai.ixritra.aibooks.calendar;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All members are static, so the lists and the surface map below are one shared copy for the whole
 * process, and every call reads and changes the same state.
 */
public class Utils {
    public static final String TAG = "Utils";
    /**
     * Index into an asset source's resized list that getPageElementPathForSurface uses to pick the
     * file name; 0 takes the first resized entry.
     */
    public static final int TARGET_INDEX_OF_RESIZED = 0;
    public static final float EVENT_TARGET_PADDING = 0;
    public static final String KEY_SELECTED_YEAR = "selected_year";
    public static final String KEY_SELECTED_MONTH = "selected_month";
    public static final String KEY_SELECTED_DAY = "selected_day";

    public interface CompleteCallBack {
        void onComplete();
    }

    /**
     * Templates gathered from every listing page. This class only appends to it, skipping any
     * entry already present by equals, so later calls keep entries from earlier calls and earlier
     * products.
     */
    private static List<TemplateData> templates = new ArrayList<>();
    /**
     * Raw labels from every listing page, kept apart from duplicates by equals, before they are
     * merged by name into labelList.
     */
    private static List<Label> labels = new ArrayList<>();
    /**
     * Labels merged by name: the list-handling code adds a label only when no entry with the same
     * name exists, and otherwise adds its template ids to the existing entry.
     */
    private static List<Label> labelList = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the state that
     * checkAndDownloadDefaultTemplate builds on.
     */
    public static List<TemplateData> getTemplates() {
        return templates;
    }

    public static List<Label> getLabels() {
        return labels;
    }

    public static List<Label> getLabelList() {
        return labelList;
    }

    /**
     * Maps a surface number to the count of photo slots on it: key 0 is the cover and later keys
     * are month surfaces. Insertion order is kept, and the readers look keys up as 0, 1, 2 and so
     * on, so they line up only when the surfaces run without gaps.
     */
    private static LinkedHashMap<Integer, Integer> photosInSurfaceMap = new LinkedHashMap<>();

    /**
     * Lists templates for the selected product one page at a time, following the response cursor
     * by calling itself again with the next cursor and the same templateId. Only the callback for
     * the last page merges labels, publishes the results and picks a template to download, so the
     * adapter hears onFinishedDownload or onErrorDownload once, from that page or from a failure
     * along the way. The context must be an AppCompatActivity whose application is a
     * StoryApplication; otherwise the cast throws and the outer catch reports "defaultCover 10".
     */
    public static void checkAndDownloadDefaultTemplate(final Context context, String cursorAfter, final String templateId) {
        Log.i(TAG, "checkAndDownloadDefaultTemplate: + ");
        try {
            // The product id comes from the application's selected product and keys every shared
            // map written below, so the same id is reused in the nested download request.
            int productId = ((StoryApplication)(((AppCompatActivity)context).getApplication())).getSelectedProduct().getId();
            final String env = "prod";

            // A new request is built for each page; only the cursor differs between pages of one
            // run.
            final ListTemplatesRequest listTemplatesRequest = new ListTemplatesRequest();
            listTemplatesRequest.setKey("YOUR_OPEN_CART_KEY");
            listTemplatesRequest.setId(productId);
            listTemplatesRequest.setCursor(cursorAfter);

            String lang = LocaleUtils.getLanguage();
            listTemplatesRequest.setLanguage(lang);
            listTemplatesRequest.setEnv(env);
            // enqueue returns at once, and the anonymous callbacks run later, so this method
            // finishes before any list has been updated.
            OpenCartManagerV2.getInstance().getOpenCartInterface().listTemplates(listTemplatesRequest).enqueue(new Callback<ListTemplatesResponse>() {
                @Override
                public void onResponse(Call<ListTemplatesResponse> call, Response<ListTemplatesResponse> response) {
                    try {
                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: " + response + ", response.isSuccessful(): " + response.isSuccessful());
                        if (response.isSuccessful()) {
                            ListTemplatesResponse listTemplatesResponse = response.body();
                            if (listTemplatesResponse != null) {
                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: listTemplatesResponse.getData(): " + listTemplatesResponse.getData() + ", listTemplatesResponse.getLabels(): " + listTemplatesResponse.getLabels());
                                // Merges this page's templates; the contains check keeps one entry
                                // per equal template even when pages or repeated calls overlap.
                                if (listTemplatesResponse.getData() != null && listTemplatesResponse.getData().size() > 0) {
                                    for (TemplateData templateData : listTemplatesResponse.getData()) {
                                        if (!templates.contains(templateData)) {
                                            templates.add(templateData);
                                        }
                                    }
                                }
                                // Labels are merged the same way; an empty or missing label list
                                // on a page leaves the lists unchanged.
                                if (listTemplatesResponse.getLabels() != null && listTemplatesResponse.getLabels().size() > 0) {
                                    for (Label label : listTemplatesResponse.getLabels()) {
                                        if (!labels.contains(label)) {
                                            labels.add(label);
                                        }
                                    }
                                }

                                // While the server reports more pages, this page's work ends with
                                // the recursive call, and the final merge waits for the page whose
                                // cursor has no next page.
                                if (listTemplatesResponse.getCursor() != null && listTemplatesResponse.getCursor().isHasAfter()) {
                                    checkAndDownloadDefaultTemplate(context, listTemplatesResponse.getCursor().getAfter(), templateId);
                                } else {
                                    // The size check sees templates from earlier pages and earlier
                                    // calls too, so an empty last page still passes if anything
                                    // was stored before.
                                    if (templates != null && templates.size() > 0) {
                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templates.size(): " + templates.size());
                                        if (labels != null && labels.size() > 0) {
                                            // Merges by name. For example, if labelList holds A
                                            // with t1 and labels holds A with t1 and t2, only t2
                                            // is appended to the existing A and no second A is
                                            // added; a label named B that has no match is added as
                                            // it is.
                                            for (Label label : labels) {
                                                try {
                                                    boolean existed = false;
                                                    for (Label labelFromMap : labelList) {
                                                        try {
                                                            // A label with a null name throws here; the inner
                                                            // catch skips that comparison and the loop moves on.
                                                            if (labelFromMap.getName().equals(label.getName())) {
                                                                existed = true;
                                                                for (String templateDataId : label.getTemplates()) {
                                                                    try {
                                                                        if (!labelFromMap.getTemplates().contains(templateDataId)) {
                                                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> add template to exist label, template: " + templateDataId);
                                                                            labelFromMap.getTemplates().add(templateDataId);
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
                                                    if (!existed) {
                                                        // The Label object itself is stored, not a copy, so
                                                        // later template additions to it are seen through
                                                        // both labels and labelList.
                                                        labelList.add(label);
                                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> add label: " + label.getName());
                                                    } else {
                                                        Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: >> label: " + label.getName() + " is already there!");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: labels is null!");
                                        }
                                        // Each label's template ids are reordered first and the
                                        // labels themselves afterwards, both through TemplateUtil,
                                        // before the snapshot is taken.
                                        for (Label label : labelList) {
                                            label.setTemplates(TemplateUtil.sortCoverByOrder(context, label.getTemplates()));
                                        }
                                        TemplateUtil.sortLabelByOrder(context, labelList);
                                        try {
                                            // The list stored earlier for this product is emptied
                                            // in place, so any holder of that old list sees it
                                            // cleared before the new snapshot replaces it.
                                            if( TemplateUtil.getMapLabelList().get(productId) != null )
                                                TemplateUtil.getMapLabelList().get(productId).clear();
                                        } catch (Throwable throwable ){
                                            throwable.printStackTrace();
                                        }
                                        // A shallow copy is stored so that later changes to
                                        // labelList's membership do not alter the product's map
                                        // entry; the Label objects are still shared.
                                        List<Label> labelListClone = new ArrayList(labelList);
                                        TemplateUtil.getMapLabelList().put(productId, labelListClone);
                                        // The default cover for the product is the first template
                                        // in accumulation order, which is the first one stored
                                        // across all pages and calls.
                                        TemplateUtil.getMapDefaultCoverTemplate().put(productId, templates.get(0));
                                        // Every accumulated template is registered by id and added
                                        // to the layout engine before any download decision, so
                                        // all of them can be looked up even if the detail request
                                        // fails.
                                        for (TemplateData templateData : templates) {
                                            if (templateData != null) {
                                                Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: getTemplateDataMap().put: " + templateData.getId());
                                                TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);
                                                TemplateUtil.addTemplateToCoverLayoutEngine(context, templateData);
                                            }
                                        }

                                        // The first template is the fallback choice; a
                                        // case-insensitive id match on templateId replaces it. For
                                        // example, with templates x and y and templateId "Y", y is
                                        // chosen, while with templateId "z" x stays chosen.
                                        String dTemplateId = templates.get(0).getId();
                                        TemplateData downloadTemplateData = templates.get(0);
                                        try {
                                            if (templateId != null) {
                                                for (TemplateData templateData : templates) {
                                                    if (templateData.getId() != null && templateData.getId().equalsIgnoreCase(templateId)) {
                                                        dTemplateId = templateData.getId();
                                                        downloadTemplateData = templateData;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                        // dTemplateId is null only when the fallback template has
                                        // a null id and nothing matched; that case reports
                                        // "defaultCover 4".
                                        if( dTemplateId != null ){
                                            // With no templateId the detail is always requested.
                                            // With a templateId it is requested only when
                                            // TemplateUtil judges the local folder out of date for
                                            // this version and revision, which are passed as
                                            // strings.
                                            if( templateId == null ||
                                                    (templateId != null &&
                                                    TemplateUtil.isNeedToUpdateTemplate(context,
                                                            TemplateUtil.getTemplateFolder(context, dTemplateId), downloadTemplateData.getVersion() + "",
                                                            downloadTemplateData.getRevision() + ""))){
                                                // The detail request reuses the product id and
                                                // environment of the listing but asks for one
                                                // template by id.
                                                GetTemplateRequest getTemplateRequest = new GetTemplateRequest();
                                                getTemplateRequest.setKey("YOUR_OPEN_CART_KEY");
                                                getTemplateRequest.setId(productId);
                                                getTemplateRequest.setTemplateId(dTemplateId);
                                                getTemplateRequest.setLanguage(LocaleUtils.getLanguage());
                                                getTemplateRequest.setEnv(env);
                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates addCover: productId: " + productId + ", templateId: " + dTemplateId);
                                                OpenCartManagerV2.getInstance().getOpenCartInterface().getTemplate(getTemplateRequest).enqueue(new Callback<GetTemplateResponse>() {
                                                    @Override
                                                    public void onResponse(Call<GetTemplateResponse> call, Response<GetTemplateResponse> response) {
                                                        try {
                                                            if (response.isSuccessful()) {
                                                                GetTemplateResponse templateResponse = response.body();
                                                                if (templateResponse != null) {
                                                                    // Files for a template live under
                                                                    // filesDir/templates/<template id>; mkdirs creates
                                                                    // missing parents and does nothing if the folder
                                                                    // exists.
                                                                    File filesFolder = new File(context.getFilesDir(), "templates");
                                                                    File subFolder = new File(filesFolder, templateResponse.getId());
                                                                    subFolder.mkdirs();
                                                                    Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse.getId(): " + templateResponse.getId() + ", subFolder: " + subFolder);

                                                                    // The earlier cached copy is read before the new
                                                                    // response is stored in the template map, and only
                                                                    // its revision is compared below.
                                                                    GetTemplateResponse oldTemplateResponse = TemplateManager.getTemplateFromCache(context, templateResponse.getId());
                                                                    if (oldTemplateResponse != null) {
                                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse.getRevision(): " + templateResponse.getRevision() + ", oldTemplateResponse.getRevision(): " + oldTemplateResponse.getRevision());
                                                                    } else {
                                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: oldTemplateResponse is null!");
                                                                    }

                                                                    TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);
                                                                    // the cached template is reused only when its revision is unchanged
                                                                    if (oldTemplateResponse != null && templateResponse.getRevision() == oldTemplateResponse.getRevision()) {
                                                                        // Revision unchanged: the templates are registered
                                                                        // again and the download is reported finished at
                                                                        // once, without starting DownloadTemplateTask.
                                                                        for (TemplateData templateData : templates) {
                                                                            if (templateData != null) {
                                                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: getTemplateDataMap().put: " + templateData.getId());
                                                                                TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);
                                                                                TemplateUtil.addTemplateToCoverLayoutEngine(context, templateData);
                                                                            }
                                                                        }

                                                                        if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                                            // Completion is reported with the id from the
                                                                            // response, which can differ in case from the
                                                                            // requested id because the match above ignores case.
                                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
                                                                        }

                                                                    } else {
                                                                        // A changed revision or no cached copy starts the
                                                                        // download task on the shared thread pool, so it can
                                                                        // run alongside other AsyncTasks instead of queueing
                                                                        // on the default serial executor.
                                                                        TemplateUtil.DownloadTemplateTask task = new TemplateUtil.DownloadTemplateTask(context, templateResponse.getId());
                                                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                                                                    }
                                                                } else {
                                                                    Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: templateResponse is null! ");
                                                                    // Each failure point reports its own tag,
                                                                    // "defaultCover 0" to "defaultCover 10", always with
                                                                    // the UNKNOWN code's ordinal, so the tag alone says
                                                                    // where the run stopped.
                                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 0", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                                }
                                                            } else {
                                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onResponse: is not successful!");
                                                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 1", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                            // Any Throwable while handling the detail response,
                                                            // such as a null id in the response, ends here as
                                                            // "defaultCover 2".
                                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 2", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<GetTemplateResponse> call, Throwable t) {
                                                        // onFailure covers transport problems such as no
                                                        // network or a parse failure; HTTP error statuses
                                                        // arrive in onResponse instead and report
                                                        // "defaultCover 1".
                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: getTemplate onFailure: " + t.getMessage());
                                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 3", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                                    }
                                                });
                                            }else {
                                                // No download needed: the templates are registered
                                                // and completion is reported with the chosen id, so
                                                // the caller sees the same finish signal as a fresh
                                                // download.
                                                for (TemplateData templateData : templates) {
                                                    if (templateData != null) {
                                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: getTemplateDataMap().put: " + templateData.getId());
                                                        TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);
                                                        TemplateUtil.addTemplateToCoverLayoutEngine(context, templateData);
                                                    }
                                                }
                                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: no need to download: " + dTemplateId);
                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(dTemplateId);
                                                }
                                            }
                                        } else {
                                            Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templateId is null!");
                                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 4", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                        }

                                    } else {
                                        // Reached when the last page leaves the list empty,
                                        // including when no page in this or any earlier call
                                        // returned a template.
                                        Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: templates is null!");
                                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 5", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                                    }
                                }
                            } else {
                                Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: listTemplatesResponse is null!");
                                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 6", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                            }
                        } else {
                            Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onResponse: response isSuccessful false!");
                            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 7", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                        }
                    } catch (Throwable e) {
                        // Any Throwable while handling a listing page, including one thrown by
                        // TemplateUtil or the layout engine, reports "defaultCover 8"; the lists
                        // keep whatever was merged before it.
                        e.printStackTrace();
                        IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 8", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                    }
                }

                @Override
                public void onFailure(Call<ListTemplatesResponse> call, Throwable t) {
                    Log.i(TAG, "checkAndDownloadDefaultTemplate: listTemplates onFailure: " + t.getMessage());
                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 9", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
                }
            });
        } catch (Throwable e ){
            // Only synchronous failures land here, such as the casts when the product id is read
            // or a failure while building the request; failures after enqueue go through the
            // callbacks.
            e.printStackTrace();
            IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onErrorDownload("defaultCover 10", IxriTraUiEngine.DownloadTemplateErrorCode.UNKNOWN.ordinal());
        }
    }

    /**
     * month is 1-based, so it is reduced by one for Calendar. The day is set to 1 before getTime
     * so that the current day of the month cannot roll a short month forward; for example, on the
     * 31st, asking for month 2 would otherwise compute a day in March. With isMain false, the year
     * is added in parentheses after the abbreviated name; any failure returns "Unknown".
     */
    public static String getMonthTextByIndex(Context context, int year, int month, boolean isMain) {
        String month_name = "Unknown";
        try {
            Calendar cal = Calendar.getInstance();
            // "MMM" gives the abbreviated month name in the device's default locale, so the text
            // changes with the language setting.
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            Log.i(TAG, "getMonthTextByIndex: year: " + year + ", monthIndex: " + month + ", isMainYear: " + isMain);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            month_name = month_date.format(cal.getTime());
            if (!isMain) {
                month_name += "(" + year + ")";
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return month_name;
    }

    /**
     * Sorts the given list in place by ascending z index and returns that same list.
     * Collections.sort is stable, so assets with equal z index keep their order. If reading an
     * index throws, for example on a null asset, that comparison counts as equal.
     */
    public static List<Asset> sortAssetsByzIndex(final Context context, final List<Asset> assetList) {
        Log.i(TAG, "sortAssetsByzIndex: ");
        long takenTime = System.currentTimeMillis();
        try {
            Collections.sort(assetList, new Comparator<Asset>() {
                @Override
                public int compare(Asset lhs, Asset rhs) {
                    int result = 0;
                    try {
                        int lhsIndex = lhs.getzIndex();
                        int rhsIndex = rhs.getzIndex();

                        if (lhsIndex == rhsIndex) {
                            result = 0;
                        } else if (lhsIndex < rhsIndex) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    return result;
                }
            });

            Log.i(TAG, "sortAssetsByzIndex: takenTime: " + (System.currentTimeMillis() - takenTime) + " ms");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "sortAssetsByzIndex: -");
        return assetList;
    }

    /**
     * Encodes text as a QR code at width by height and writes it to filePath as a JPEG. Set
     * modules become opaque black and all other pixels become colorBG. Every failure, including a
     * bad path or text the encoder rejects, is only logged, and the method returns without
     * reporting it to the caller.
     */
    public static void createQRCodeFile(Context context, int width, int height, String text, String filePath, int colorBG) {
        long takenTime = System.currentTimeMillis();
        try {
            final QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 has no alpha channel, so any transparency in colorBG is dropped and its
            // colour is reduced to 16 bits.
            Bitmap result_Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // The loops read the matrix at every requested coordinate, so the matrix must cover
            // the full width and height asked for.
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    result_Bitmap.setPixel(i, j, bitMatrix.get(i, j) ? 0xff000000 : colorBG);
                }
            }

            File file = new File(filePath);
            Log.i(TAG, "createQRCodeFile: width: " + width + ", height: " + height + ", content: " + text
                    + ", path: " + file.getAbsolutePath() + ", ColorBG: " + colorBG);

            FileOutputStream stream = new FileOutputStream(file);
            // JPEG at quality 90 is lossy, so module edges can gain slight artifacts; the file is
            // written as JPEG whatever extension filePath has.
            result_Bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "createQRCodeFile: taken time: " + (System.currentTimeMillis() - takenTime) + " ms");
    }

    /**
     * Sorts pages in place by ascending id and returns the same list; the sort is stable for equal
     * ids. Every comparison is logged, so a long list produces many log lines.
     */
    public static List<CollectionMediaDescriptorDatabase.Page> sortPageById(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
        try {
            Log.i(TAG, "sortPageById: ");
            long takenTime = System.currentTimeMillis();
            try {
                Collections.sort(pageList, new Comparator<CollectionMediaDescriptorDatabase.Page>() {
                    @Override
                    public int compare(CollectionMediaDescriptorDatabase.Page lhs, CollectionMediaDescriptorDatabase.Page rhs) {
                        int result = 0;
                        try {
                            long lhsId = lhs.getId();
                            long rhsId = rhs.getId();

                            Log.i(TAG, "sortPageById: compare: id1: " + lhsId + ", id2: " + rhsId);

                            if (lhsId == rhsId) {
                                result = 0;
                            } else if (lhsId < rhsId) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        return result;
                    }
                });

                Log.i(TAG, "sortPageById: takenTime: " + (System.currentTimeMillis() - takenTime) + " ms");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "sortPageById: -");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return pageList;
    }

    /**
     * Rebuilds the shared photo-count map for the collection's cover template. Surface 0 counts
     * cover assets of type PHOTO, case-insensitively, that have no instanceOf. Each month of each
     * year then uses its own surface number as the key and counts page assets bound to that
     * surface. The map is cleared first, so any failure, such as no cached template, leaves it
     * partly filled or empty.
     */
    public static void makeNumOfPhotosInSurfaceMap(final Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            photosInSurfaceMap.clear();
            int surfaceIndex = 0;
            GetTemplateResponse getTemplateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
            // A template without a cover still records 0 for surface 0, so the cumulative readers
            // start from the same key.
            if (getTemplateResponse.getCover() != null) {
                // cover surface
                int numOfPhotos = 0;
                for (Asset asset : getTemplateResponse.getCover().getAssets()) {
                    if (asset.getType().equalsIgnoreCase("PHOTO") && asset.getInstanceOf() == null) {
                        numOfPhotos++;
                    }
                }
                Log.i(TAG, "makeNumOfPhotosInSurfaceMap: cover " + surfaceIndex + ", numOfPhotos: " + numOfPhotos);
                photosInSurfaceMap.put(surfaceIndex, numOfPhotos);
            } else {
                photosInSurfaceMap.put(surfaceIndex, 0);
            }

            // Months are visited year by year in template order; two months with the same surface
            // number leave only the later count in the map.
            for (int i = 0; i < getTemplateResponse.getMetadata().getYears().size(); i++) {
                for (Month month : getTemplateResponse.getMetadata().getYears().get(i).getMonths()) {
                    int targetStragy = month.getSurface();
                    int numOfPhotos = 0;
                    for (Asset asset : getTemplateResponse.getPages().getAssets()) {
                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                            for (int strategy : asset.getStrategy()) {
                                Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + asset.getId() + ", targetStragy: " + targetStragy + ", strategy: " + strategy);
                            }
                        }
                        boolean found = false;
                        int cycle = asset.getCycle() != null ? asset.getCycle() : 0;
                        // An asset is bound to a surface when its strategy list names that surface
                        // directly, or, for cyclable assets, when the surface is reached by
                        // stepping forward from a listed surface by the cycle length.
                        if (asset.getStrategy() != null && asset.getStrategy().contains(targetStragy)) {
                            Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + asset.getId() + ", strategy contains targetStragy: " + targetStragy);
                            found = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                            for (int s : asset.getStrategy()) {
                                cycle = asset.getCycle();
                                // The break leaves only this while loop; found stays true while
                                // the remaining strategy values are tried.
                                while (targetStragy >= s + cycle) {
                                    try {
                                        if (targetStragy == s + cycle) {
                                            found = true;
                                            Log.i(TAG, "makeNumOfPhotosInSurfaceMap: asset.getId(): " + asset.getId() + ", cycle contains targetStragy: " + targetStragy + ", cycle: " + cycle);
                                            break;
                                        }
                                        cycle += asset.getCycle();
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }

                        // Only found PHOTO assets with no instanceOf add to the count, which
                        // matches the cover rule above.
                        if (found && asset.getType().equalsIgnoreCase("PHOTO") && asset.getInstanceOf() == null) {
                            numOfPhotos++;
                        }
                    }

                    Log.i(TAG, "makeNumOfPhotosInSurfaceMap: month targetStragy: " + targetStragy + ", numOfPhotos: " + numOfPhotos);
                    photosInSurfaceMap.put(targetStragy, numOfPhotos);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public static LinkedHashMap<Integer, Integer> getPhotosInSurfaceMap() {
        return photosInSurfaceMap;
    }

    /**
     * Replaces the shared map; the next makeNumOfPhotosInSurfaceMap call clears and refills
     * whatever map is set here.
     */
    public static void setPhotosInSurfaceMap(LinkedHashMap<Integer, Integer> map) {
        Utils.photosInSurfaceMap = map;
    }

    /**
     * Returns the 0-based index of the last photo slot on the target surface by summing the counts
     * of surfaces 0 through target, starting from -1. With counts {0:1, 1:2, 2:0}, surface 1 gives
     * -1+1+2 = 2, and surface 2 also gives 2 because it adds nothing. With no photos at all the
     * result stays -1.
     */
    public static int getPhotoIndexForSurface(Context context, int targetSurfaceIndex) {
        int photoIndex = -1;
        try {
            for (int i = 0; i <= targetSurfaceIndex; i++) {
                // Surfaces at or beyond the map's size, or with no entry, are skipped, so a target
                // past the end returns the total for the known surfaces.
                if (photosInSurfaceMap.size() > i && photosInSurfaceMap.get(i) != null) {
                    photoIndex += photosInSurfaceMap.get(i);
                    Log.i(TAG, "getPhotoIndexForSurface: i: " + i + ", photoIndex: " + photoIndex);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "getPhotoIndexForSurface: return surfaceIndex: " + targetSurfaceIndex + ", photoIndex: " + photoIndex);
        return photoIndex;
    }

    /**
     * Returns the first surface whose running photo total exceeds the 0-based photo index. With
     * counts {0:1, 1:2, 2:3}, photo 0 gives surface 0, photo 1 gives 1 (total 3), and photo 3
     * gives 2 (total 6). An index of 6 or more, or a missing key whose null count fails to unbox,
     * returns 0.
     */
    public static int getSurfaceIndexFromPhotoIndex(Context context, int targetPhotoIndex) {
        int nSurfaceIndex = 0;
        int numOfPhoto = 0;
        try {
            for (int i = 0; i < photosInSurfaceMap.size(); i++) {
                numOfPhoto += photosInSurfaceMap.get(i);
                Log.i(TAG, "getSurfaceIndexFromPhotoIndex: surfaceIndex: " + i + ", numOfPhoto: " + numOfPhoto + ", photoIndex: " + targetPhotoIndex);

                if (numOfPhoto > targetPhotoIndex) {
                    nSurfaceIndex = i;
                    Log.i(TAG, "getSurfaceIndexFromPhotoIndex: return surfaceIndex: " + nSurfaceIndex);
                    return nSurfaceIndex;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getSurfaceIndexFromPhotoIndex: return 0!");
        return 0;
    }

    /**
     * Finds the local file for the page-element image bound to a surface. Surface 0 searches the
     * cover's assets and any other value searches the pages' assets, using the same
     * direct-or-cyclic binding rule as the photo counting. The first bound IMAGE asset whose id
     * contains "pageElement" ends the search, and the result is null when nothing is found or the
     * file does not exist.
     */
    public static String getPageElementPathForSurface(Context context, int targetStragy, GetTemplateResponse getTemplateResponse) {
        String pageElementPath = null;

        try {
            if (targetStragy == 0) {
                for (Asset asset_asset : getTemplateResponse.getCover().getAssets()) {
                    try {
                        if (asset_asset.getStrategy() != null && asset_asset.getStrategy().size() > 0) {
                            for (int strategy : asset_asset.getStrategy()) {
                                Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + asset_asset.getId() + ", targetStragy: " + targetStragy + ", strategy: " + strategy);
                            }
                        }
                        boolean found = false;
                        int cycle = asset_asset.getCycle() != null ? asset_asset.getCycle() : 0;
                        if (asset_asset.getStrategy() != null && asset_asset.getStrategy().contains(targetStragy)) {
                            Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + asset_asset.getId() + ", strategy contains targetStragy: " + targetStragy);
                            found = true;
                        } else if (asset_asset.getCyclable() != null && asset_asset.getCyclable() && asset_asset.getStrategy() != null && asset_asset.getCycle() != null && asset_asset.getCycle() > 0) {
                            for (int s : asset_asset.getStrategy()) {
                                cycle = asset_asset.getCycle();
                                while (targetStragy >= s + cycle) {
                                    try {
                                        if (targetStragy == s + cycle) {
                                            found = true;
                                            Log.i(TAG, "getPageElementPathForSurface: COVER asset.getId(): " + asset_asset.getId() + ", cycle contains targetStragy: " + targetStragy + ", cycle: " + cycle);
                                            break;
                                        }
                                        cycle += asset_asset.getCycle();
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }

                        // Only the first matching asset is tried: even if its file is missing, the
                        // method returns null here instead of checking later assets.
                        if (found && (asset_asset.getType().equalsIgnoreCase("IMAGE") && asset_asset.getId().contains("pageElement"))) {
                            Log.i(TAG, "getPageElementPathForSurface: COVER pageElement asset.getId(): " + asset_asset.getId());
                            if( asset_asset.getSource() != null && asset_asset.getSource().getResized() != null && asset_asset.getSource().getResized().size() > 0 ){
                               // Only the file name is kept from the resized entry; the file is
                               // looked for directly inside this template's folder, so the
                               // download must have saved it under the same name.
                               String fileName = new File(asset_asset.getSource().getResized().get(Utils.TARGET_INDEX_OF_RESIZED)).getName();
                               File pageElementFile = new File(TemplateUtil.getTemplateFolder(context, getTemplateResponse.getId()), fileName);
                               if( pageElementFile.exists() ){
                                   pageElementPath = pageElementFile.getAbsolutePath();
                               }
                            } else if( asset_asset.getSource() != null && asset_asset.getSource().getOriginal() != null ){
                                String fileName = new File(asset_asset.getSource().getOriginal()).getName();
                                File pageElementFile = new File(TemplateUtil.getTemplateFolder(context, getTemplateResponse.getId()), fileName);
                                if( pageElementFile.exists() ){
                                    pageElementPath = pageElementFile.getAbsolutePath();
                                }
                            }

                            Log.i(TAG, "getPageElementPathForSurface: COVER pageElementPath: " + pageElementPath);
                            return pageElementPath;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            } else {
                // The month branch repeats the cover branch's rules on the pages' assets.
                for (Asset asset_asset : getTemplateResponse.getPages().getAssets()) {
                    try {
                        if (asset_asset.getStrategy() != null && asset_asset.getStrategy().size() > 0) {
                            for (int strategy : asset_asset.getStrategy()) {
                                Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + asset_asset.getId() + ", targetStragy: " + targetStragy + ", strategy: " + strategy);
                            }
                        }
                        boolean found = false;
                        int cycle = asset_asset.getCycle() != null ? asset_asset.getCycle() : 0;
                        if (asset_asset.getStrategy() != null && asset_asset.getStrategy().contains(targetStragy)) {
                            Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + asset_asset.getId() + ", strategy contains targetStragy: " + targetStragy);
                            found = true;
                        } else if (asset_asset.getCyclable() != null && asset_asset.getCyclable() && asset_asset.getStrategy() != null && asset_asset.getCycle() != null && asset_asset.getCycle() > 0) {
                            for (int s : asset_asset.getStrategy()) {
                                cycle = asset_asset.getCycle();
                                while (targetStragy >= s + cycle) {
                                    try {
                                        if (targetStragy == s + cycle) {
                                            found = true;
                                            Log.i(TAG, "getPageElementPathForSurface: MONTH asset.getId(): " + asset_asset.getId() + ", cycle contains targetStragy: " + targetStragy + ", cycle: " + cycle);
                                            break;
                                        }
                                        cycle += asset_asset.getCycle();
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }

                        if (found && (asset_asset.getType().equalsIgnoreCase(
                                "IMAGE") && asset_asset.getId().contains("pageElement"))) {
                            Log.i(TAG, "getPageElementPathForSurface: MONTH pageElement asset.getId(): " + asset_asset.getId());
                            if( asset_asset.getSource() != null && asset_asset.getSource().getResized() != null && asset_asset.getSource().getResized().size() > 0 ){
                                String fileName = new File(asset_asset.getSource().getResized().get(Utils.TARGET_INDEX_OF_RESIZED)).getName();
                                File pageElementFile = new File(TemplateUtil.getTemplateFolder(context, getTemplateResponse.getId()), fileName);
                                if( pageElementFile.exists() ){
                                    pageElementPath = pageElementFile.getAbsolutePath();
                                }
                            } else if( asset_asset.getSource() != null && asset_asset.getSource().getOriginal() != null ){
                                String fileName = new File(asset_asset.getSource().getOriginal()).getName();
                                File pageElementFile = new File(TemplateUtil.getTemplateFolder(context, getTemplateResponse.getId()), fileName);
                                if( pageElementFile.exists() ){
                                    pageElementPath = pageElementFile.getAbsolutePath();
                                }
                            }

                            Log.i(TAG, "getPageElementPathForSurface: MONTH pageElementPath: " + pageElementPath);
                            return pageElementPath;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return pageElementPath;
    }

    /**
     * Surfaces are numbered from 1 across the months of every year in order, so surface n is the
     * n-th month overall. With a first year of 12 months and a second of 6, surface 13 gives the
     * second year. Surface 0, a surface past the last month, or a failure while counting returns
     * the parsed main year, and that last parse is outside the try, so a missing or non-numeric
     * main year throws to the caller.
     */
    public static int getYearFromSufaceIndex(Context context, int targetSurface, GetTemplateResponse templateResponse) {
        int year = 0;
        try {
            int pageCount = 0;
            for (int i = 0; i < templateResponse.getMetadata().getYears().size(); i++) {
                for (Month month : templateResponse.getMetadata().getYears().get(i).getMonths()) {
                    pageCount++;
                    if (pageCount == targetSurface) {
                        year = Integer.valueOf(templateResponse.getMetadata().getYears().get(i).getYear());
                        return year;
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        year = Integer.valueOf(templateResponse.getMetadata().getMainYear());
        return year;
    }

    /**
     * Uses the same 1-based counting as getYearFromSufaceIndex but returns the month value of the
     * n-th month. If no month matches, such as surface 0 for the cover, targetSurface itself is
     * returned.
     */
    public static int getMonthFromSufaceIndex(Context context, int targetSurface, GetTemplateResponse templateResponse) {
        int monthIndex = targetSurface;

        try {
            int pageCount = 0;
            for (int i = 0; i < templateResponse.getMetadata().getYears().size(); i++) {
                for (Month month : templateResponse.getMetadata().getYears().get(i).getMonths()) {
                    pageCount++;
                    if (pageCount == targetSurface) {
                        return month.getMonth();
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return monthIndex;
    }

    /**
     * Sorts strings of the form a_b_c in place by the integer made from joining the first three
     * parts. For example, 12_05_09 becomes 120509. The parts need fixed widths for this to follow
     * the calendar: 1_10_1 becomes 1101 and sorts before 1_9_30, which becomes 1930. Strings with
     * fewer than three parts, non-digits, or a joined value past the int range compare as equal.
     */
    public static List<String> sortYearMonthList(final Context context, final List<String> yearMonthList) {
        Log.i(TAG, "sortYearMonthList: ");
        long takenTime = System.currentTimeMillis();
        try {
            Collections.sort(yearMonthList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int result = 0;
                    try {
                        String[] valuesLH = lhs.split("_");
                        String[] valuesRH = rhs.split("_");

                        int yearMonthLH = Integer.valueOf(valuesLH[0] + valuesLH[1] + valuesLH[2]);
                        int yearMonthRH = Integer.valueOf(valuesRH[0] + valuesRH[1] + valuesRH[2]);

                        Log.i(TAG, "sortYearMonthList: compare: intYearMonth1: " + yearMonthLH + ", intYearMonth2: " + yearMonthRH);

                        if (yearMonthLH == yearMonthRH) {
                            result = 0;
                        } else if (yearMonthLH < yearMonthRH) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    return result;
                }
            });

            Log.i(TAG, "sortYearMonthList: takenTime: " + (System.currentTimeMillis() - takenTime) + " ms");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "sortYearMonthList: -");
        return yearMonthList;
    }

    /**
     * Returns the first strategy value of the first asset whose id matches case-insensitively. A
     * null or empty list, a null id, or no match gives 0. A matching asset with no strategy values
     * throws inside the per-asset catch, so the search continues with later assets.
     */
    public static int getStrategyFromId(final Context context, List<Asset> assetList, String id) {
        try {
            Log.i(TAG, "getStrategyFromId: + id: " + id + ", sortedAssetList.size(): " + assetList.size());
            if (assetList == null || assetList.size() <= 0 || id == null) {
                return 0;
            }
            for (Asset asset : assetList) {
                try {
                    Log.i(TAG, "getStrategyFromId: asset.getId(): " + asset.getId());
                    if (asset.getId() != null && asset.getId().equalsIgnoreCase(id)) {
                        Log.i(TAG, "getStrategyFromId: asset.getId(): " + asset.getId() + ", id: " + id);
                        return asset.getStrategy().get(0);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return 0;
    }

    /**
     * True when any page asset has type exactly "GRID", case-sensitive unlike the PHOTO and IMAGE
     * checks, and at least one child asset. These are the grids the event methods below read.
     */
    public static boolean isSupportEvents(final Context context, GetTemplateResponse templateResponse) {
        try {
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset_asset : templateResponse.getPages().getAssets()) {
                    if (asset_asset != null) {
                        try {
                            if (asset_asset.getType() != null && asset_asset.getType().equals("GRID") &&
                                    asset_asset.getAssets() != null && asset_asset.getAssets().size() > 0) {
                                Log.i(TAG, "isSupportEvents: return true");
                                return true;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "isSupportEvents: return false");
        return false;
    }

    /**
     * Returns the child count of the first non-empty GRID asset among the pages; any later grids
     * are ignored, and 0 means there is no such grid.
     */
    public static int getNumOfEventsPerDate(final Context context, GetTemplateResponse templateResponse) {
        try {
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset_asset : templateResponse.getPages().getAssets()) {
                    if (asset_asset != null) {
                        try {
                            if (asset_asset.getType() != null && asset_asset.getType().equals("GRID") &&
                                    asset_asset.getAssets() != null && asset_asset.getAssets().size() > 0) {
                                Log.i(TAG, "getNumOfEventsPerDate: return " + asset_asset.getAssets().size());
                                return asset_asset.getAssets().size();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getNumOfEventsPerDate: return 0!");
        return 0;
    }

    /**
     * itemOrder is a 0-based position counted across the children of every non-empty GRID in page
     * order. With grids of 2 and 3 children, itemOrder 3 is the second child of the second grid.
     * If the matched child has no target, the exception ends that grid, later grids count past
     * itemOrder, and the result is null.
     */
    public static Relative getEventRelativeTarget(final Context context, GetTemplateResponse templateResponse, int itemOrder) {
        try {
            Log.i(TAG, "getEventRelativeTarget: + itemOrder: " + itemOrder);
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                int targetOrder = -1;
                for (Asset asset_asset : templateResponse.getPages().getAssets()) {
                    if (asset_asset != null) {
                        try {
                            if (asset_asset.getType() != null && asset_asset.getType().equals("GRID") &&
                                    asset_asset.getAssets() != null && asset_asset.getAssets().size() > 0) {
                                for (int i = 0; i < asset_asset.getAssets().size(); i++) {
                                    targetOrder++;
                                    if (targetOrder == itemOrder) {
                                        Log.i(TAG, "getEventRelativeTarget: asset.getAssets().get(" + i + ").getTarget().getRelative(): " + asset_asset.getAssets().get(i).getTarget().getRelative());
                                        return asset_asset.getAssets().get(i).getTarget().getRelative();
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getEventRelativeTarget: return null!");
        return null;
    }

    /**
     * Counts positions the same way as getEventRelativeTarget. If the matched child has no source
     * or no align, counting moves past it, so the method returns null rather than trying another
     * child.
     */
    public static String getEventAlignment(final Context context, GetTemplateResponse templateResponse, int itemOrder) {
        try {
            Log.i(TAG, "getEventAlignment: + itemOrder: " + itemOrder);
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                int targetOrder = -1;
                for (Asset asset_asset : templateResponse.getPages().getAssets()) {
                    if (asset_asset != null) {
                        try {
                            if (asset_asset.getType() != null && asset_asset.getType().equals("GRID") &&
                                    asset_asset.getAssets() != null && asset_asset.getAssets().size() > 0) {
                                for (int i = 0; i < asset_asset.getAssets().size(); i++) {
                                    targetOrder++;
                                    if (targetOrder == itemOrder && asset_asset.getAssets().get(i).getSource() != null && asset_asset.getAssets().get(i).getSource().getAlign() != null) {
                                        Log.i(TAG, "getEventAlignment: asset.getAssets().get(" + i + ").getSource().getAlign(): " + asset_asset.getAssets().get(i).getSource().getAlign());
                                        return asset_asset.getAssets().get(i).getSource().getAlign();
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getEventAlignment: return null!");
        return null;
    }


    /**
     * Returns width divided by height of the pixel target of the first child in a non-empty GRID.
     * For example, left 10, right 210, top 0 and bottom 50 give 200/50 = 4.0. A grid whose first
     * child lacks a pixel target or has a size that is not positive is skipped, and 0 means no
     * grid qualified.
     */
    public static float eventTextRatio(final Context context, GetTemplateResponse templateResponse) {
        try {
            Log.i(TAG, "eventTextRatio: ");
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                for (Asset asset_asset : templateResponse.getPages().getAssets()) {
                    if (asset_asset != null) {
                        try {
                            if (asset_asset.getType() != null && asset_asset.getType().equals("GRID") &&
                                    asset_asset.getAssets() != null && asset_asset.getAssets().size() > 0) {
                                if (asset_asset.getAssets().get(0).getTarget() != null && asset_asset.getAssets().get(0).getTarget().getPx() != null ) {
                                    float gridWidth = asset_asset.getAssets().get(0).getTarget().getPx().getRight() - asset_asset.getAssets().get(0).getTarget().getPx().getLeft();
                                    float gridHeight = asset_asset.getAssets().get(0).getTarget().getPx().getBottom() - asset_asset.getAssets().get(0).getTarget().getPx().getTop();
                                    if( gridWidth > 0 && gridHeight > 0 ) {
                                        Log.i(TAG, "eventTextRatio: eventWidth: " + gridWidth + ", eventHeight: " + gridHeight + ", eventWidth/eventHeight: " + (gridWidth / gridHeight));
                                        return (gridWidth / gridHeight);
                                    } else {
                                        Log.i(TAG, "eventTextRatio: gridWidth or gridHeight is wrong!");
                                    }

                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getGridWidth: return null!");
        return 0;
    }

    /**
     * Sorts labels in place by ascending order value; lists of zero or one entry are left alone. A
     * null label compares as equal to any other, and the sort is stable.
     */
    public static void sortLabel(final Context context, List<Label> labelList) {
        Log.i(TAG, "sortLabel: +");
        try {
            if( labelList != null && labelList.size() > 1 ){
                Collections.sort(labelList, new Comparator<Label>() {
                    @Override
                    public int compare(Label lhs, Label rhs) {
                        int result = 0;
                        try {
                            if (lhs == null || rhs == null) {
                                return result;
                            }

                            int lhsOrder = lhs.getOrder();
                            int rhsOrder = rhs.getOrder();

                            Log.i(TAG, "sortLabel: compare: label1: " + lhs.toString() + ", label2: " + rhs.toString());

                            if (lhsOrder == rhsOrder) {
                                result = 0;
                            } else if (lhsOrder < rhsOrder) {
                                result = -1;
                            } else {
                                result = 1;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        return result;
                    }
                });
            }
        }catch (Throwable throwable ){
            throwable.printStackTrace();
        }
        Log.i(TAG, "sortLabel: -");
    }

    /**
     * Trims the edit text to the widest prefix that fits and then locks its length. A Paint set to
     * the view's text size and typeface measures the current text, and only text wider than the
     * limit is changed.
     */
    public static void  checkTextLengthAndCrop(Context context, AppCompatEditText editText ){
        try {
            String editTextStr = editText.getText().toString();
            Paint textFeatureNamePaint = new Paint();
            textFeatureNamePaint.setTextSize(editText.getTextSize());
            textFeatureNamePaint.setTypeface(editText.getTypeface());

            Log.i(TAG, "checkTextLengthAndCrop: density: " + context.getResources().getDisplayMetrics().density + ", widthPixels: " + context.getResources().getDisplayMetrics().widthPixels +
                    ", editText.getMeasuredWidth(): " + editText.getMeasuredWidth() + ", editText.getTextSize(): " + editText.getTextSize());

            Rect textFeatureNameBounds = new Rect();
            // The text may use at most 90% of the view's measured width. For example, a width of
            // 500 px gives a margin of 50 and a limit of 450 px. getMeasuredWidth is 0 until the
            // view has been measured; before that, the limit is 0 and any visible text is cut to
            // nothing.
            int margin = (int)(editText.getMeasuredWidth() * 0.1f);
            textFeatureNamePaint.getTextBounds(editTextStr, 0, editTextStr.length(), textFeatureNameBounds);
            Log.i(TAG, "checkTextLengthAndCrop: textFeatureNameBounds.width(): " + textFeatureNameBounds.width() + ", (editText.getMeasuredWidth() - " + margin + "): " + (editText.getMeasuredWidth() - margin));
            if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - margin) ){
                // Prefixes are measured from the shortest up. The prefix just before the first one
                // wider than the limit becomes the new text, and the LengthFilter caps later typing
                // at its length.
                // getTextBounds measures the drawn glyphs, not the advance width.
                for (int i = 0; i <= editTextStr.length(); i++ ){
                    String newText = editTextStr.substring(0, i);
                    textFeatureNamePaint.getTextBounds(newText, 0, newText.length(), textFeatureNameBounds);
                    if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - margin) ) {
                        newText = editTextStr.substring(0, i - 1);
                        Log.i(TAG, "checkTextLengthAndCrop: newText.length(): " + newText.length());
                        // setFilters replaces every filter already on the view, and this length
                        // cap stays in place even after the text becomes short again.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(newText.length())});
                        editText.setText(newText);
                        // The cursor is moved to the end of the shortened text, because setText
                        // alone does not place it there.
                        editText.setSelection(newText.length());
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
