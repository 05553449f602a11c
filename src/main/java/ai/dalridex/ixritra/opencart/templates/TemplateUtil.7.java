package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.request.GetTemplateRequest;
import ai.dalridex.ixritra.opencart.templates.request.ListTemplatesRequest;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.opencart.templates.response.ListTemplatesResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers that fetch template lists and template metadata through the OpenCart interface,
 * keep shared label and template caches, and build template and font file paths under the app's
 * files directory.
 */
public class TemplateUtil
{
    public static final String TAG = TemplateUtil.class.getSimpleName();

    /**
     * Merged labels, one per distinct name, built on the last page of checkExistCover. Nothing in
     * this class clears it, so it keeps labels and template ids from earlier calls and earlier
     * products.
     */
    private static List<Label> labelList = Collections.synchronizedList(new ArrayList<Label>());
    /**
     * Raw labels gathered from every page before merging, deduplicated through Label.equals. Like
     * labelList, it persists across calls.
     */
    private static List<Label> labels = Collections.synchronizedList(new ArrayList<Label>());
    /**
     * Templates gathered from every page, deduplicated through TemplateData.equals. It persists
     * across calls and is replaced by its sorted copy once paging ends.
     */
    private static List<TemplateData> checkExistTemplates = Collections.synchronizedList(new ArrayList<TemplateData>());

    /**
     * Fetches all template pages for the selected product, merges labels, caches templates, and
     * tells the check-exist-cover adapter whether currentTemplateId is among them. If it is not,
     * the first template by order becomes the cover and NOT_EXIST is reported. Every failure path
     * reports through onErrorDownload with a distinct "isExistCover N" tag. context must be an
     * AppCompatActivity whose application is a StoryApplication, otherwise the cast throws and
     * "isExistCover 8" is reported.
     */
    public static void checkExistCover(final Context context, String cursor, final String currentTemplateId)
    {
        Log.i(TAG, "checkExistCover: + currentTemplateId: " + currentTemplateId);

        try
        {
            // A null id reports "isExistCover 7" without sending any request.
            if (currentTemplateId != null)
            {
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
                        // If the last page leaves no templates collected, the default-cover get(0)
                        // below throws, and that case ends here as "isExistCover 5".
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

                                    if (listTemplatesResponse.getCursor() != null && listTemplatesResponse.getCursor().isHasAfter())
                                    {
                                        // More pages to fetch
                                        Log.i(TAG, "checkExistCover: onResponse: [Not completed] labelList.size = " + labelList.size());
                                        // Paging recurses through the callback, so each page is a
                                        // new asynchronous request and the stack does not grow.
                                        // The same context and currentTemplateId are carried to
                                        // every page, and nothing below runs until a page reports
                                        // no further cursor.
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
                                                TemplateManager.getTemplateDataMap().put(templateData.getId(), templateData);
                                                addTemplateToCoverLayoutEngine(context, templateData);
                                            }
                                        }

                                        boolean isExistCover = false;
                                        if (labels != null && labels.size() > 0)
                                        {
                                            for (Label mainLabel : labels)
                                            {
                                                // Reset for each label; it ends true only if some
                                                // label in labelList has the same name.
                                                isExistCover = false;
                                                try
                                                {
                                                    // Merging mutates the matched label already in
                                                    // labelList by appending the template ids it lacks.
                                                    // A label added whole below is the same object held
                                                    // in labels, so later merges change both.
                                                    for (Label label : labelList)
                                                    {
                                                        try
                                                        {
                                                            // A label with a null name throws here and is
                                                            // skipped by the catch below, so a null-named main
                                                            // label never matches and is added as a new entry.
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
                                                    // Reached only if iterating labelList itself fails;
                                                    // the label is then neither merged nor added.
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
                                        // Templates inside each label are sorted before the labels
                                        // themselves, so both levels follow their order values.
                                        TemplateUtil.sortLabelByOrder(context, labelList);

                                        // An existing list is cleared and refilled in place, so
                                        // any holder of that list object sees the new contents.
                                        // Otherwise a copy is stored, so later changes to
                                        // labelList do not reach the map.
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

                                            // Sorting comes before the match and the default pick,
                                            // so the fallback cover is the first template by
                                            // order, not by fetch order. It also replaces the
                                            // default-cover map entry written before sorting.
                                            TemplateUtil.checkExistTemplates = TemplateUtil.sortTemplateByOrder(context, checkExistTemplates);

                                            boolean result = false;
                                            for (TemplateData templateData : checkExistTemplates)
                                            {
                                                if (templateData != null)
                                                {
                                                    // Ids are compared case-insensitively.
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
                                                TemplateUtil.getMapDefaultCoverTemplate().put(productId, defaultCover);
                                                String coverId = defaultCover.getId();
                                                IxriTraUiEngine.getInstance().updateCoverTemplate(context, coverId);

                                                // Error codes are passed as enum ordinals, so
                                                // reordering DownloadTemplateErrorCode changes the
                                                // numbers the adapter receives.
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
     * Fetches one template's metadata and caches it in TemplateManager's template map. A download
     * starts only if isNeedToUpdateTemplate, given the response's version and revision as strings,
     * returns true. Results go to the download-template adapter, and every outcome without a
     * download reports onErrorDownload with a distinct "updateCover N" tag.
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
                                    // Creates files/templates/<id>, the same path
                                    // getTemplateFolder returns, before the version check reads
                                    // that folder. The mkdirs result is ignored.
                                    new File(tmplFile, templateResponse.getId()).mkdirs();

                                    Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: templateResponse.getId(): " + templateResponse.getId());
                                    TemplateManager.getTemplateMap().put(templateResponse.getId(), templateResponse);

                                    boolean needToDownloadTemplate = isNeedToUpdateTemplate(context, TemplateUtil.getTemplateFolder(context, templateResponse.getId()), templateResponse.getVersion() + "", templateResponse.getRevision() + "");
                                    if (needToDownloadTemplate)
                                    {
                                        Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: revision is not the same - need to download!");
                                        // THREAD_POOL_EXECUTOR lets downloads of several templates
                                        // run in parallel instead of queuing behind AsyncTask's
                                        // serial default executor.
                                        new DownloadTemplateTask(context, templateResponse.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    else
                                    {
                                        Log.i(TAG, "checkRevisionAndUpdateCover: onResponse: revision is the same - no need to update!");

                                        // An up-to-date template is reported through the error
                                        // callback with code UNKNOWN and tag "updateCover 0".
                                        // Listeners can tell it apart from real failures only by
                                        // the tag.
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
     * Builds the path only; no folder is created here. For templateId "abc" the result is
     * <filesDir>/templates/abc, which matches the folder created in checkRevisionAndUpdateCover.
     */
    public static File getTemplateFolder(Context context, String templateId)
    {
        return new File(context.getFilesDir(), "templates" + File.separator + templateId);
    }

    /**
     * Makes sure the fonts folder exists and returns <filesDir>/fonts/<fontName>.<type>; for
     * example, "Roboto" and "ttf" give fonts/Roboto.ttf. The file itself is not created, and the
     * path is returned even if creating the folder fails.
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
        return new File(context.getFilesDir(), "fonts" + File.separator + fontName + "." + type);
    }

    /**
     * Sorts the given list in place by ascending getOrder(). Null lists and lists with fewer than
     * two elements are left untouched. Collections.sort is stable, so labels with equal order keep
     * their merge order.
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
                            // A null label compares as equal to anything, and so does any pair
                            // whose comparison throws.
                            if (o1 != null && o2 != null)
                            {
                                int order1 = o1.getOrder();
                                int order2 = o2.getOrder();

                                Log.i(TAG, "sortLabelByOrder: compare: label1: " + o1.toString() + ", label2: " + o2.toString());

                                // Explicit comparison instead of order1 - order2 avoids int
                                // overflow when the orders are far apart.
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
}
