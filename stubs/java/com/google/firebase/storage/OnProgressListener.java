// Stand-in for Cloud Storage for Firebase's progress callback (firebase-storage is not served).
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
