package ai.dalridex.ixritra.opencart.templates;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.io.File;

public class TemplateUtil {

    public static final String TAG;


    /**
     * Finishes a template download: stores its properties, version and cache entry and
     * registers its cover layout in the download list.
     */
    public static class DownloadTemplateTask extends AsyncTask<Void, Integer, Void> {

        private Context context;
        private GetTemplateResponse templateResponse;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            TemplateUtil.savePropertiesJson(context, templateResponse);
            // Version and revision are stored as strings, which isNeedToUpdateTemplate later
            // compares against.
            TemplateUtil.saveVersionJson(context, TemplateUtil.getTemplateFolder(context, templateResponse.getId()),
                    templateResponse.getVersion() + "", templateResponse.getRevision() + "");
            TemplateManager.saveTemplateToCache(context, templateResponse);
            TemplateUtil.addDownloadedCoverLayoutElements(context, TemplateUtil.getDownloadedTemplateItem(context,
                    templateResponse.getId()));

            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, templateResponse.getId());
            if (coverLayout != null) {
                CoverLayoutEngine.updateCoverLayoutInDownloadList(context, coverLayout);
            }

            // The adapter may be absent when no download list is on screen. onPostExecute runs on
            // the UI thread, so the adapter is called there.
            if (IxriTraUiEngine.getInstance().getDownloadTemplateAdapter() != null) {
                IxriTraUiEngine.getInstance().getDownloadTemplateAdapter().onFinishedDownload(templateResponse.getId());
            }
            Log.i(TAG, "DownloadTemplateTask: onPostExecute: --");
        }
    }

    /**
     * Downloads a template's thumbnail into its folder as icon.png and then marks the
     * matching cover layout as downloadable.
     */
    public static class DownloadThumbnailTask extends AsyncTask<Void, Integer, Void> {

        private File folder;
        private String thumbnailUrl;
        private String gpsId;
        private TemplateData templateData;

        private File icon;
        private Context context;

        public DownloadThumbnailTask(Context context, TemplateData templateData) {
            // Errors are swallowed, which leaves later fields null and lets the task still be
            // constructed.
            try {
                this.context = context;
                this.templateData = templateData;
                folder = templateData.getFolder();
                thumbnailUrl = templateData.getThumbnail().getOriginal();
                // A failure while reading the resized list is caught here, so thumbnailUrl keeps
                // the original URL.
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
                // onPostExecute checks this same icon.png path.
                icon = new File(folder, "icon.png");
                Log.i(TAG, "DownloadThumbnailTask: doInBackground: icon path: " + icon.getAbsolutePath());


                // The icon is fetched again when it is missing or when the stored version and
                // revision differ from the template's, so an existing icon.png is refreshed
                // whenever the template changes.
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
                if (icon.exists() && folder != null) {
                    // The downloaded cover layout is created only once per template id.
                    if (!TemplateUtil.isExistInDownloadTemplateList(context, templateData.getId())) {
                        TemplateUtil.createDownloadedCoverLayout(context, templateData);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // This is a separate try block, so the cover layout is still flagged for download
                // even if the thumbnail step above failed. Only templates not yet fully downloaded
                // are flagged.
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
