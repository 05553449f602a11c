/*
 * Turns the action-bar debug icon into an entry point for a dialog with three buttons: cancel,
 * open EditAlbumActivity, or run an export chain. The chain runs saveMedias, then saveLayouts,
 * then archiveAndUpload, and each stage is started from the previous stage's onComplete callback
 * rather than by the caller, so the stages run one after another. Every dialog change inside the
 * callbacks is posted through runOnUiThread, since the callbacks may arrive on another thread.
 * Each progress-reporting stage keeps its own ProgressDialog in a field of its anonymous callback,
 * shared only between that callback's onStart, onProgress and onComplete.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.common.zip.ZipUtil;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.utils.AlbumStoryUtils;

import java.util.List;

public class DebugButtonAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = DebugButtonAdapter.class.getName();
    /**
     * The debug icon in the activity's action bar; null until onCreate runs.
     */
    private ImageView buttonDebug;
    /**
     * Host activity used as context for dialogs and views, as the launcher for EditAlbumActivity,
     * and as the thread target for every UI update.
     */
    private AppCompatActivity activity;

    public DebugButtonAdapter(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be called after the activity's layout is set, because the icon is looked up by id; a
     * missing view makes findViewById return null, and setting the listener would then throw.
     */
    public void onCreate() {
        buttonDebug = activity.findViewById(R.id.ivActionbarDebug);
        buttonDebug.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh builder, inflated view and dialog are made on every tap, so the
                    // three button listeners below act on the dialog of that tap.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    View view = View.inflate(activity, R.layout.debug_dialog, null);
                    builder.setView(view);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // Cancel only dismisses; nothing else runs.
                    view.findViewById(R.id.button_cancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        }
                    );
                    view.findViewById(R.id.view_submit_analysis).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismisses the chooser, then starts the three-stage export with
                                // the media thumbnails.
                                alertDialog.dismiss();
                                saveMedias();
                            }
                        }
                    );

                    view.findViewById(R.id.view_launch_debug_view).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // Starts EditAlbumActivity with an intent carrying no extras.
                                activity.startActivity(new Intent(activity, EditAlbumActivity.class));
                            }
                        }
                    );
                }
            }
        );
    }

    private StoryApplication getSmartPhotoApplication() {
        return ((StoryApplication) activity.getApplication());
    }

    /**
     * First stage: asks the engine for the media list asynchronously, saves their thumbnails for
     * the collection read at the start, and hands off to saveLayouts once saving completes.
     */
    private void saveMedias() {
        // Read before the asynchronous request, so the callback uses this reference and not
        // whatever the engine holds when the list arrives.
        final CollectionMediaDescriptorDatabase.Collection collection = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollection();

        IxriTraUiEngine.getInstance().getMediaList(
            activity, new IxriTraUiEngine.OnMediaListCallback() {
                @Override
                public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                    AlbumStoryUtils.saveMediaThumbnails(
                        activity, collection, mediaList, new ZipUtil.ZipProgressCallBack() {
                            // Set only inside the onStart runnable; onProgress and onComplete use
                            // it without a null check, so they rely on onStart having been called
                            // first and its runnable having run before theirs.
                            private ProgressDialog progressDialog = null;

                            @Override
                            public void onStart() {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog = new ProgressDialog(activity);
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setTitle("Creating Media Thumbnails");
                                            progressDialog.setMessage("Saving Please wait...");
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                        }
                                    }
                                );
                            }

                            @Override
                            public void onProgress(final float progress) {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rounds the float to the nearest int for the bar,
                                            // whose default maximum is 100; for example, 42.5
                                            // becomes 43.
                                            progressDialog.setProgress(Math.round(progress));
                                        }
                                    }
                                );
                            }

                            @Override
                            public void onComplete(String output) {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            // Cleared after dismissing, so this finished stage no
                                            // longer holds the dialog.
                                            progressDialog = null;
                                        }
                                    }
                                );

                                // Called directly in the callback rather than in the posted
                                // runnable, so the layout stage can begin before the media dialog
                                // is actually dismissed.
                                saveLayouts();
                            }
                        }, false
                    );
                }
            }
        );
    }

    /**
     * Second stage: saves layout thumbnails for the engine's current IxriTra and, once saving
     * completes, archives and uploads that same IxriTra.
     */
    private void saveLayouts() {
        // Captured once, so the archive step in onComplete uses the same IxriTra whose layouts
        // were saved.
        final CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        AlbumStoryUtils.saveLayouts(
            activity, ixriTra, new ZipUtil.ZipProgressCallBack() {
                // Follows the media stage's rule: created in onStart, rounded progress set in
                // onProgress, dismissed and cleared in onComplete, with no null checks.
                private ProgressDialog progressDialog = null;

                @Override
                public void onStart() {
                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle("Creating Layout Thumbnails");
                                progressDialog.setMessage("Saving Please wait...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }
                    );
                }

                @Override
                public void onProgress(final float progress) {
                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(Math.round(progress));
                            }
                        }
                    );
                }

                @Override
                public void onComplete(String output) {

                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    );

                    // The queued dismissal above and this call are independent, so archiving may
                    // start while the layout dialog is still visible.
                    archiveAndUpload(ixriTra);
                }
            }
        );
    }

    /**
     * Final stage: archives the output folder for the IxriTra id with no visible progress, then
     * uploads the archive string passed to onComplete while showing an upload dialog.
     */
    private void archiveAndUpload(CollectionMediaDescriptorDatabase.IxriTra collection) {


        AlbumStoryUtils.archiveOutputFolder(
            activity, collection.getIxriTraId(), new ZipUtil.ZipProgressCallBack() {
                // Archiving reports nothing to the user; only onComplete acts.
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onComplete(final String output) {
                    // The archive output string is passed to Uploader and also shown in the dialog
                    // message.
                    Uploader.upload(
                        activity, output, new Uploader.OnProgressUpdate() {
                            private ProgressDialog progressDialog = null;

                            @Override
                            public void onStart() {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog = new ProgressDialog(activity);
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setTitle("Upload Archive");
                                            progressDialog.setMessage("Uploading " + output + " ...");
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                        }
                                    }
                                );
                            }

                            @Override
                            public void onProgress(final float progress) {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Unlike the two thumbnail stages, this stage checks
                                            // for null, so progress that arrives before onStart's
                                            // dialog exists, or after it is cleared, is skipped.
                                            if(progressDialog != null) {
                                                progressDialog.setProgress(Math.round(progress));
                                            }
                                        }
                                    }
                                );
                            }

                            @Override
                            public void onComplete() {
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if(progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // Set to null even if no dialog was made, so later
                                            // progress updates are dropped.
                                            progressDialog = null;
                                        }
                                    }
                                );
                            }
                        }
                    );
                }
            }
        );
    }
}
