/*
 * Uploads a local file to Firebase Storage under "issues", with the device's Android ID prefixed
 * to the file name and the content type set to zip. It reports start, percent progress and
 * completion through an optional callback. The local file is deleted when the task finishes,
 * whether it succeeded or failed. The failure listener and the complete listener split the
 * completion report between them, so onComplete is called once for either outcome.
 */
package ai.dalridex.ixritra.utils.debug;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public class Uploader {

    private static final String TAG = Uploader.class.getName();

    /**
     * onStart comes before the upload starts, onProgress gives a percentage from 0 to 100, and
     * onComplete marks the end whether the upload succeeded or failed.
     */
    public interface OnProgressUpdate {
        void onStart();

        void onProgress(float progress);

        void onComplete();
    }

    /**
     * output is the path of the local file to send, and it is deleted afterwards; context is used
     * only to read the Android ID; the callback may be null.
     */
    public static void upload(Context context, String output, final OnProgressUpdate onProgressUpdate) {

        if (onProgressUpdate != null) {
            onProgressUpdate.onStart();
        }

        StorageReference storage = FirebaseStorage.getInstance().getReference().child("issues");
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        final File file = new File(output);
        // The prefix keeps same-named files from different devices apart; for example, an ID "abc"
        // and output /x/log.zip give issues/abc_log.zip.
        StorageReference issue = storage.child(android_id + "_" + file.getName());

        /* set metadata */
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("application/zip")
                .build();

        /* upload */
        issue.putFile(Uri.fromFile(file), metadata)
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.d(TAG, "onProgress: " + taskSnapshot + " " + taskSnapshot.getBytesTransferred() + " " + taskSnapshot.getTotalByteCount());
                        if (onProgressUpdate != null) {
                            // Multiplying by the float 100.0f first makes the division happen in
                            // floating point; 512 of 2048 bytes gives 25.0.
                            onProgressUpdate.onProgress(100.0f * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        exception.printStackTrace();
                        if (onProgressUpdate != null)
                            onProgressUpdate.onComplete();

                    }
                })
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        // This listener runs on success and on failure alike, so the local file is
                        // removed either way.
                        file.delete();

                        // On failure the failure listener already reports completion.
                        if (onProgressUpdate != null && task.isSuccessful()) {
                            onProgressUpdate.onComplete();
                        }
                    }
                });
    }
}
