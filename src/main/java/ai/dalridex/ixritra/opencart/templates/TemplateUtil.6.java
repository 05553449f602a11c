package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TemplateUtil {

    public static final String TAG;

    /**
     * Draws the book cover into a bitmap and writes it as a JPEG (quality 90) to the project's
     * cover file path. If either argument is null, nothing is written. Any error is only printed
     * and never rethrown.
     */
    public static void saveCoverForBooks(Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, PrintProject currentPrintProject) {
        Log.i(TAG, "saveCoverForBooks+");

        if (ixriTra != null && currentPrintProject != null) {
            try {
                int maxWidthHeight = 580;

                // Height is fixed at 580 px and width follows the cover aspect ratio, truncated to
                // an int. For example, a ratio of 1.5 gives an 870 x 580 bitmap.
                Bitmap coverBitmap = Bitmap.createBitmap((int)((float)maxWidthHeight * ixriTra.getIxriTraParameters().getCoverAspectRatio()), maxWidthHeight, Bitmap.Config.ARGB_8888);
                Canvas coverImageCanvas = new Canvas(coverBitmap);

                int toColor = getCoverBackgroundColor(context, ixriTra.getCoverTemplate());

                int textColor = toColor;

                IxriTraPageAdapterV3.drawCover(context, ixriTra, coverImageCanvas, 0, coverImageCanvas.getHeight(), 0, textColor);

                FileOutputStream outputStream = new FileOutputStream(currentPrintProject.getCoverFilePath(context));
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
                // The bitmap is used only for this file, so its pixel memory is released right
                // after the write.
                coverBitmap.recycle();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        Log.i(TAG, "saveCoverForBooks-");
    }

    /**
     * Returns the page font color of the current book's cover template, read from the template
     * cache. Falls back to black when there is no book, no cached template, no color, or a color
     * string that Color.parseColor rejects.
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
     * Returns the live static list, not a copy. Changes made by the caller affect what later
     * merges see.
     */
    public static List<TemplateData> getTemplates() {
        return templates;
    }

    /**
     * Static state shared by every call. labels holds labels collected from list responses, and
     * labelList holds the merged, name-unique and sorted result.
     */
    private static List<Label> labels, labelList;
    private static List<TemplateData> checkExistTemplates;
    private static List<TemplateData> templates;

    /**
     * Loads the template list for the selected product one page at a time, starting at cursor.
     * When the last page arrives, it merges the labels, stores the label list and default cover
     * for the product, and then fetches the first template's details. Every failure path reports
     * through the download template adapter.
     */
    public static void checkAndDownloadDefaultCover(final Context context, String cursor) {
        Log.i(TAG, "checkAndDownloadDefaultCover: + ");

        try {

            // context must be an AppCompatActivity whose application is a StoryApplication.
            // Otherwise the cast throws, and the catch at the end reports "defaultCover 10"
            // without sending any request.
            StoryApplication storyApplication = (StoryApplication) ((AppCompatActivity)context).getApplication();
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
                                        // Entries already in the list (by TemplateData equality)
                                        // are skipped, so a template repeated across pages is
                                        // stored once. This method never clears these static
                                        // lists, so entries from earlier calls stay in them.
                                        if (!templates.contains(td)) {
                                            templates.add(td);
                                        }
                                    }
                                }

                                if (listTemplatesResponse.getLabels() != null && listTemplatesResponse.getLabels().size() > 0) {
                                    for (Label label: listTemplatesResponse.getLabels()) {
                                        if (!labels.contains(label)) {
                                            labels.add(label);
                                        }
                                    }
                                }

                                // Paging step: while the cursor reports another page, this asks
                                // for it with the new cursor and stops here. The call returns as
                                // soon as the request is queued, so the merge below runs only in
                                // the callback for the last page. Templates and labels from every
                                // page have already been added to the static lists by then.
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
                                                boolean isAdded = false;
                                                // Labels are merged by name. If a label with the
                                                // same name already exists, its template ids are
                                                // added to that label and no second label is
                                                // created. isAdded stays true once any name matches.
                                                for (Label labelItem: labelList) {
                                                    // Each comparison has its own try, so a label that
                                                    // throws (for example, one with a null name or
                                                    // template list) is skipped and the rest are still
                                                    // merged.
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

                                    // Templates are sorted within each label first, then the
                                    // labels themselves are ordered.
                                    for (Label label: labelList) {
                                        label.setTemplates(sortCoverByOrder(context, label.getTemplates()));
                                    }

                                    sortLabelByOrder(context, labelList);

                                    try {
                                        // This empties the list stored earlier for this product
                                        // before a new one replaces it. Anyone still holding that
                                        // old list sees it become empty.
                                        if (getMapLabelList().get(productId) != null) {
                                            getMapLabelList().get(productId).clear();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                    // This is a shallow copy, so later adds or removes on
                                    // labelList do not change the map entry. The Label objects
                                    // themselves are still shared.
                                    List<Label> newListLabel = new ArrayList<>(labelList);
                                    getMapLabelList().put(productId, newListLabel);

                                    // NOTE: default is the first template
                                    getMapDefaultCoverTemplate().put(productId, templates.get(0));

                                    // Every collected template is registered by id and handed to
                                    // the cover layout step. Null entries are skipped.
                                    for (TemplateData templateItem : templates) {
                                        if (templateItem != null) {
                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: getTemplateDataMap().put: " + templateItem.getId());
                                            TemplateManager.getTemplateDataMap().put(templateItem.getId(), templateItem);
                                            addTemplateToCoverLayoutEngine(context, templateItem);
                                        }
                                    }

                                    // Only the first (default) template's full details are
                                    // requested. The others are only registered from the list
                                    // data.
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
                                                            // Each template gets its own folder,
                                                            // files/templates/<template id>, created before any
                                                            // download.
                                                            File templateFolderUnzipRoot = new File(context.getFilesDir(), "templates");
                                                            File templateFolderUnzip = new File(templateFolderUnzipRoot, templateResponse.getId());
                                                            templateFolderUnzip.mkdirs();

                                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templateResponse.getId(): " + templateResponse.getId());

                                                            TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);

                                                            // Version and revision are passed as strings ("" +
                                                            // value). When an update is needed, the download
                                                            // runs on the shared thread pool. Otherwise the
                                                            // adapter is told right away that this template has
                                                            // finished.
                                                            if (isNeedToUpdateTemplate(context, getTemplateFolder(context, templateResponse.getId()), "" + templateResponse.getVersion(), "" + templateResponse.getRevision())) {
                                                                DownloadTemplateTask downloadTemplateTask = new DownloadTemplateTask(context, templateResponse.getId());
                                                                downloadTemplateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            } else {
                                                                if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                                                                    IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
                                                                }
                                                            }
                                                        } else {
                                                            Log.i(TAG, "checkAndDownloadDefaultCover: onResponse: templateResponse is null! ");

                                                            // The "defaultCover N" tags (0 to 10) each mark a
                                                            // different failure branch, and all of them report
                                                            // the UNKNOWN error code. Keep the tags unique when
                                                            // adding branches.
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

                        // Any exception in the merge or setup steps above ends up here and is
                        // reported as "defaultCover 8".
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

    public static List<TemplateData> getCheckExistTemplates() {
        return checkExistTemplates;
    }

    /**
     * The merged list, which is sorted after each completed fetch.
     */
    public static List<Label> getLabelList() {
        return labelList;
    }

    /**
     * Raw labels gathered from list responses, before they are merged by name.
     */
    public static List<Label> getLabels() {
        return labels;
    }
}
