package ai.dalridex.ixritra.opencart.templates;

import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TemplateUtil {
    public static final String TAG;

    /**
     * A null product leaves the cover list untouched. Otherwise the list is cleared first so
     * covers from an earlier load are not kept, then downloaded templates are added before the
     * mapped ones.
     */
    public static void loadCoverTemplates(Context context, Product product) {
        try {
            Log.i(TAG, "loadCoverTemplates: +");
            if (product != null) {
                CoverLayoutEngine.clearDownloadCoverList();
                loadDownloadedTemplates(context);
                loadTemplateFromMap(context);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private static void loadTemplateFromMap(Context context) {
        try {
            Log.i(TAG, "loadTemplateFromMap: +");
            // The product id comes from the application's selected product, not from the product
            // passed to loadCoverTemplates. The context must be an AppCompatActivity whose
            // application is a StoryApplication, or nothing is loaded.
            int productId = ((StoryApplication)
                    ((AppCompatActivity) context).getApplication()).getSelectedProduct().getId();

            List<Label> mapLabelList = getMapLabelList().get(productId);
            if (mapLabelList != null && mapLabelList.size() > 0) {
                Iterator<Label> iterator = mapLabelList.iterator();
                while (iterator.hasNext()) {
                    Label label = iterator.next();
                    for (String templateId : label.getTemplates()) {
                        // Each template has its own try, so one failing id does not stop the rest.
                        // Ids missing from the data map are skipped.
                        try {
                            Log.i(TAG, "loadTemplateFromMap: templateId: " + templateId);
                            TemplateData templateData = (TemplateData) TemplateManager.getTemplateDataMap()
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
     * Returns null when the asset cannot be opened or read. The buffer is sized once from
     * available(), and the bytes are decoded as UTF-8.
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
     * Sorts the given list in place by ascending template order and returns the same list.
     * Collections.sort is stable, so covers that compare equal keep their input order.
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
                        // A cover missing from the cache compares equal to every other cover, so
                        // it stays near where it was.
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
     * Sorts in place by ascending getOrder and returns the same list. A null element throws inside
     * the comparator, which is caught there and counts as equal.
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
     * Looks up orders in the template data map, not the cache. A name missing from the map fails
     * the cast-and-call, and that pair counts as equal.
     */
    public static List<String> sortTemplateNamesByOrder(final Context context, List<String> coverList) {
        Log.i(TAG, "sortTemplateNamesByOrder: ");
        long begin = System.currentTimeMillis();

        try {
            Collections.sort(coverList, new Comparator<String>() {
                @Override
                public int compare(String cover1, String cover2) {
                    try {
                        int order1 = ((TemplateData) TemplateManager.getTemplateDataMap().get(cover1)).getOrder();
                        int order2 = ((TemplateData) TemplateManager.getTemplateDataMap().get(cover2)).getOrder();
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
     * Copies an asset file, or an asset folder recursively, into distFilePath. Any failure is
     * printed and the copy stops, leaving whatever was already written.
     */
    public static void copyAssetsDirToTargetDir(Context ctx, String srcFileName, String distFilePath) {
        Log.d(TAG, "copyAssetsDirToSDCard() called with: context = [" + ctx + "]," +
                " assetsDirName = [" + srcFileName + "], targetDirPath = [" + distFilePath + "]");
        try {
            // The replacement runs on every recursive call, so a target ending in
            // "/templates/covers" is first cut back to "/templates". For source "templates/covers"
            // and target "/x/templates/covers", the folder branch then builds
            // "/x/templates/covers" again.
            distFilePath = distFilePath.replace("/templates/covers", "/templates");
            String targetDirPath = distFilePath;
            Log.i(TAG, "copyAssetsDirToTargetDir: targetDirPath: " + targetDirPath);

            AssetManager assetManager = ctx.getAssets();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String[] listFiles = assetManager.list(srcFileName);
            // AssetManager.list returns an empty array for a plain file, so an empty listing ends
            // the recursion and the entry is copied.
            if (listFiles.length == 0) {
                // it's a file >> finish recursion tasks >> copy it
                inputStream = assetManager.open(srcFileName);

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = -1;
                // The substring keeps the leading '/', so the target becomes the directory, a
                // separator, then "/name".
                File targetFile = new File(distFilePath + File.separator
                        + srcFileName.substring(srcFileName.lastIndexOf('/')));
                // An existing file is never overwritten, so later calls copy only entries that are
                // not there yet.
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
                distFilePath += File.separator + avaiablePath;
                File targetFileDir = new File(distFilePath);
                // The directory must exist before the children are copied, because the file branch
                // only creates the file, not its parents.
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

}
