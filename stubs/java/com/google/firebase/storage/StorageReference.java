// Stand-in for Cloud Storage for Firebase's object reference (firebase-storage is not served):
// a path under the local bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(bucket, path.isEmpty() ? name : path + "/" + name);
    }

    /** Copies the file into the bucket folder on a background thread. */
    public UploadTask putFile(Uri file, StorageMetadata metadata) {
        return new UploadTask(new File(file.getPath()), new File(bucket, path));
    }
}
