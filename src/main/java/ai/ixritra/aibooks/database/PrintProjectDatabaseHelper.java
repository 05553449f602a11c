/*
 * Keeps print projects in a local Room database and reports each save, update and delete to
 * IMPUtils, keyed by the app's Firebase device id. Each public method builds its own database
 * handle, runs one DAO call and closes the handle, so no connection is shared between calls.
 * Main-thread queries are allowed, so callers may run these methods on the UI thread.
 * loadAndValidateSavedProjects uses getProjectsForState and updateProject to prune saved projects
 * whose files have gone from disk.
 */
package ai.ixritra.aibooks.database;

import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrintProjectDatabaseHelper {
    private static final String TAG = "PrintProjectDatabaseHelper";

    /**
     * Every builder call below passes this same file name, so all methods read and write one
     * database.
     */
    private static final String DB_NAME = "print-db";

    public static void saveProject(PrintProject printProject, Context context) {
        Log.i(TAG, "saveProject printProject = " + printProject);
        // With fallbackToDestructiveMigration, a stored schema version that has no migration path
        // causes Room to drop and recreate the tables, which loses every saved project.
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao printProjectDao = db.printProjectsDao();

        long result = printProjectDao.insert(printProject);
        // Room's insert returns the new row id, and the table's id column is AUTOINCREMENT.
        // Storing that id on the object lets the remote call below, and any later updateProject or
        // deleteProject, address the same row.
        printProject.setId(result);
        // The handle is closed before the remote call, so a failure there cannot leave the
        // database open.
        db.close();
        Log.i(TAG, "saveProject-");
        try {
            // The context must be an Activity whose application is a StoryApplication, and the
            // project must have a product. If either is missing, the cast or the call throws and
            // the catch logs it. The local insert still stands, but the remote side is not told.
            IMPUtils.updateProject(((StoryApplication)((Activity)context).getApplication()).getFirebaseDeviceId(), printProject.getProduct().getMetaTitle(), printProject.getId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void updateProject(PrintProject printProject, Context context) {
        Log.i(TAG, "updateProject printProject = " + printProject);
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao printProjectDao = db.printProjectsDao();

        // Room's update matches rows by primary key, so the project must already carry the id set
        // by saveProject or read back by a query.
        printProjectDao.update(printProject);
        db.close();
        Log.i(TAG, "updateProject-");
        try {
            // This sends the same remote update as saveProject, with the same casts, and failures
            // are swallowed in the same way.
            IMPUtils.updateProject(((StoryApplication)((Activity)context).getApplication()).getFirebaseDeviceId(), printProject.getProduct().getMetaTitle(), printProject.getId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void deleteProject(PrintProject printProject, Context context) {
        Log.i(TAG, "deleteProjectById+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao printProjectDao = db.printProjectsDao();

        // The row is deleted by its primary key, so only the id of the passed object matters here.
        printProjectDao.delete(printProject);
        db.close();
        Log.i(TAG, "deleteProjectById-");
        try {
            // Only the device id and the project id are sent for a delete; no title is passed.
            IMPUtils.deleteProject(((StoryApplication)((Activity)context).getApplication()).getFirebaseDeviceId(), printProject.getId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static List<PrintProject> getAllProjects(Context context) {
        Log.i(TAG, "getAllProjects+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao projectDao = db.printProjectsDao();
        // Room returns an empty list, not null, when the table has no rows, so the size call below
        // is safe on an empty database.
        List<PrintProject> projectList = projectDao.getAll();
        Log.i(TAG, "getAllProjects size = " + projectList.size());
        for (PrintProject savedOrder : projectList) {
            Log.i(TAG, "getAllProjects: order = " + savedOrder);
        }
        db.close();
        return projectList;
    }

    public static List<PrintProject> getProjectsForState(Context context, PrintProject.State state) {
        Log.i(TAG, "getProjectsForState+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao projectDao = db.printProjectsDao();
        // Only rows whose stored state equals the given value are returned.
        List<PrintProject> projectList = projectDao.getProjectsForState(state);
        Log.i(TAG, "getProjectsForState size = " + projectList.size());
        for (PrintProject savedOrder : projectList) {
            Log.i(TAG, "getProjectsForState: order = " + savedOrder);
        }
        db.close();
        return projectList;
    }

    public static PrintProject getProjectById(Context context, long projectId) {
        Log.i(TAG, "getProjectById+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao projectDao = db.printProjectsDao();
        // Room returns null when no row has this id, so callers must handle a null result.
        PrintProject track = projectDao.getProjectById(projectId);
        db.close();
        return track;
    }

    public static PrintProject getProjectByIxritraId(Context context, String ixritraId) {
        Log.i(TAG, "getProjectByIxritraId+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao projectDao = db.printProjectsDao();
        // Like getProjectById, this returns null when no row matches.
        PrintProject track = projectDao.getProjectByIxritraId(ixritraId);
        db.close();
        return track;
    }

    public static PrintProject getProjectByGPSBookId(Context context, String gpsBookId) {
        Log.i(TAG, "getProjectByGPSBookId+");
        PrintProjectDatabase db = Room.databaseBuilder(context,
                PrintProjectDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        PrintProjectDao projectDao = db.printProjectsDao();
        // Like getProjectById, this returns null when no row matches.
        PrintProject track = projectDao.getProjectByGPSBookId(gpsBookId);
        db.close();
        return track;
    }

    /**
     * Returns the SAVED projects minus two groups. Projects whose product is no longer available
     * are hidden from the result but stay stored as they are. Non-ixritra projects whose print
     * files are all gone are set to DELETED, written back and dropped from the result.
     */
    public static List<PrintProject> loadAndValidateSavedProjects(Context context) {
        // This list is the one returned at the end, with the rejected projects removed from it.
        List<PrintProject> projects = PrintProjectDatabaseHelper.getProjectsForState(context, PrintProject.State.SAVED);
        Log.i(TAG, "loadAndValidateSavedProjects: projects.size = " + projects.size());

        List<PrintProject> deletedProjects = new ArrayList<>();
        List<PrintProject> hiddenProjects = new ArrayList<>();
        for (PrintProject project : projects) {
            try {
                Log.i(TAG, "loadAndValidateSavedProjects: project id = " + project.getId());
                Log.i(TAG, "loadAndValidateSavedProjects: project productId = " + project.getProductId());
                // An unavailable product only marks the project as hidden. The loop keeps going,
                // so the file check below still runs for hidden projects.
                boolean productAvailable = ProductUtils.isProductAvailable(project.getProductId());
                Log.i(TAG, "loadAndValidateSavedProjects: productAvailable = " + productAvailable);
                if (!productAvailable) {
                    hiddenProjects.add(project);
                }
                Product product = project.getProduct();
                // A null product or a ixritra skips the file check entirely.
                if (product != null) {
                    if (!ProductUtils.isIxriTra(product)) {
                        List<PrintItem> allFiles = project.getPrintItems();
                        List<PrintItem> missingFiles = new ArrayList<>();
                        for (PrintItem print : allFiles) {
                            // Each print item's path is checked on disk, and any item whose file
                            // does not exist counts as missing.
                            File itemFile = new File(print.getPath());
                            if (!itemFile.exists())
                                missingFiles.add(print);
                        }
                        Log.i(TAG, "loadAndValidateSavedProjects: --allFiles.size = " + allFiles.size());
                        Log.i(TAG, "loadAndValidateSavedProjects: --missingFiles.size = " + missingFiles.size());
                        // The project is written back only when at least one file is missing. With
                        // 3 items and 1 missing, 2 remain, the project stays SAVED and is updated.
                        // With 2 items and both missing, the list becomes empty, so the project is
                        // set to DELETED before it is updated.
                        if (missingFiles.size() > 0) {
                            allFiles.removeAll(missingFiles);
                            if (allFiles.isEmpty()) {
                                project.setState(PrintProject.State.DELETED);
                                deletedProjects.add(project);
                            }
                            // This update also goes through updateProject's remote call, so
                            // pruning reaches IMPUtils as well.
                            PrintProjectDatabaseHelper.updateProject(project, context);
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure on one project is logged and the loop moves on to the rest. A project
                // that failed after it was marked hidden stays in hiddenProjects.
                e.printStackTrace();
            }
        }
        Log.i(TAG, "loadAndValidateSavedProjects: deletedProjects.size = " + deletedProjects.size());
        // Removal waits until after the loop, because removing from projects while iterating over
        // it would throw ConcurrentModificationException.
        if (deletedProjects.size() > 0)
            projects.removeAll(deletedProjects);

        Log.i(TAG, "loadAndValidateSavedProjects: hiddenProjects.size = " + hiddenProjects.size());
        // A project can sit in both lists; in that case this second removeAll simply finds nothing
        // more to remove.
        if (hiddenProjects.size() > 0)
            projects.removeAll(hiddenProjects);

        return projects;
    }
}
