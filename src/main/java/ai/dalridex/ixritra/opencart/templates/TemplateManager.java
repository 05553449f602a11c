/*
 * Keeps process-wide template state in static fields: a lazily filled label list per product id,
 * two string-keyed maps handed out by reference, and the currently selected template. Selecting a
 * template can also persist it: Gson turns the response into JSON and writes it to "cover.json" in
 * the folder TemplateUtil gives for the template id. getTemplateFromCache reads "cover.json" back
 * from filesDir/templates/<templateId> and returns null on any failure. All callers share the same
 * static instances, so a change made through one getter is seen by every other caller.
 */
package ai.dalridex.ixritra.opencart.templates;

import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateManager {
    private static final String TAG = TemplateManager.class.getSimpleName();
    /**
     * Holds one list per product id. getLabelsForProduct creates each list, and nothing in this
     * class removes entries.
     */
    private static Map<Integer, List<Label>> labelMap = new HashMap<>();
    private static Map<String, TemplateData> templateDataMap = new HashMap<>();
    private static Map<String, GetTemplateResponse> templateMap = new HashMap<>();
    private static GetTemplateResponse selectedTemplate;

    /**
     * Returns the stored list itself, so labels a caller adds persist for later calls. An unseen
     * id first gets an empty list stored; calling getLabelsForProduct(7) twice yields the same
     * instance.
     */
    public static List<Label> getLabelsForProduct(int productId) {
        if (!labelMap.containsKey(productId)) {
            labelMap.put(productId, new ArrayList<Label>());
        }
        return labelMap.get(productId);
    }

    /**
     * Returns the live map, so callers fill and read it directly.
     */
    public static Map<String, TemplateData> getTemplateDataMap() {
        return templateDataMap;
    }

    /**
     * Returns the live map, so puts by callers are visible to every later caller.
     */
    public static Map<String, GetTemplateResponse> getTemplateMap() {
        return templateMap;
    }

    public static GetTemplateResponse getSelectedTemplate() {
        return selectedTemplate;
    }

    /**
     * The field is assigned before any write, so the selection holds even if caching fails. With
     * needsToBeCached false, only the field changes.
     */
    public static void setSelectedTemplate(Context context, GetTemplateResponse selectedTemplate, boolean needsToBeCached) {
        TemplateManager.selectedTemplate = selectedTemplate;
        if (needsToBeCached) {
            TemplateManager.saveTemplateToCache(context, selectedTemplate);
        }
    }

    /**
     * Requires a non-null template, because its id picks the folder. An existing cover.json is
     * overwritten. An IOException is printed and swallowed, so the caller gets no sign that the
     * write failed.
     */
    public static void saveTemplateToCache(Context context, GetTemplateResponse selectedTemplate) {
        try {
            Log.i(TAG, "saveTemplateToCache+ ");
            FileWriter writer;
            File file;
            Gson gson = new Gson();
            String jsonObject = gson.toJson(selectedTemplate);
            File templateFolderPath = TemplateUtil.getTemplateFolder(context, selectedTemplate.getId());
            file = new File(templateFolderPath, "cover.json");
            Log.i(TAG, "saveTemplateToCache: filepath = " + file.getAbsolutePath());
            writer = new FileWriter(file);
            writer.write(jsonObject);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "saveTemplateToCache-");
    }
    /**
     * Returns null when the file is missing, unreadable or not valid JSON, because every exception
     * is caught and only logged. Gson also yields null for an empty file.
     */
    public static GetTemplateResponse getTemplateFromCache(Context context, String templateId) {
        Log.i(TAG, "getTemplateFromCache+");
        GetTemplateResponse getTemplateResponse = null;
        try {
            File file;
            Gson gson = new Gson();
            // Builds the folder path from the app's files directory; an id of "42" gives
            // files/templates/42/cover.json.
            File folder = new File(context.getFilesDir(), "templates" + File.separator + templateId);
            Log.i(TAG, "getTemplateFromCache: folder.getAbsolutePath(): " + folder.getAbsolutePath());
            file = new File(folder, "cover.json");
            Log.i(TAG, "getTemplateFromCache: filepath = " + file.getAbsolutePath());
            FileReader reader;
            reader = new FileReader(file);
            // The inner finally closes the reader even when parsing throws; the outer catch then
            // logs the error.
            try {
                getTemplateResponse = gson.fromJson(reader, GetTemplateResponse.class);
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            Log.i(TAG, "getTemplateFromCache: ex = " + ex.getMessage());
            Log.i(TAG, "getTemplateFromCache-");
        }
        return getTemplateResponse;
    }
}
