package ai.dalridex.ixritra.utils;

import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

public class PrintProjectUtils {

    static final String TAG = PrintProjectUtils.class.getSimpleName();

    /**
     * Returns the print project id for the ixritra as a string, creating and saving a new
     * project the first time. Returns null when the ixritra or its id is null.
     */
    public static String getProjectId(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {

        Log.i(TAG, "getProjectId +");

        PrintProject project;
        String projectId = null;

        if (ixriTra != null) {

            Log.i(TAG, "getProjectId: ixriTra id: " + ixriTra.getIxriTraId());

            if (ixriTra.getIxriTraId() != null) {

                //check whether any project associated with the ixriTra id
                project = PrintProjectDatabaseHelper.getProjectByIxritraId(context, ixriTra.getIxriTraId());

                Log.i(TAG, "getProjectId: project: " + project);

                // A project is created only when none exists for this ixritra id, so repeated
                // calls for one ixritra reuse the same project.
                if (project == null) {

                    // Create new project for the ixriTra
                    project = new PrintProject();
                    project.setState(PrintProject.State.SAVED);
                    project.setCreatedTime(System.currentTimeMillis());
                    project.setTitle(ixriTra.getTitle());
                    project.setIxritraId(ixriTra.getIxriTraId());

                    // Needs an Activity context whose application is a StoryApplication, or these
                    // casts throw. With no selected product, the product id stays unset.
                    Product product = ((StoryApplication) ((Activity)context).getApplication()).getSelectedProduct();
                    if(product!=null) {
                        project.setProductId(product.getId());
                    }

                    // Saved before the covers, so cover storage receives a project that has
                    // already been written.
                    PrintProjectDatabaseHelper.saveProject(project,context);

                    //save front and back cover
                    TemplateUtil.saveCoverForBooks(context,ixriTra,project);
                }

                if (project != null) {
                    projectId = project.getId() + "";
                }
            }
        }

        return projectId;
    }
}
