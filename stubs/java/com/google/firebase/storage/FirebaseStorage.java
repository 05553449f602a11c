// Stand-in for Cloud Storage for Firebase (firebase-storage is not served). The bucket is a local
// folder: the system property "stubs.storage.dir", else <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("stubs.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new StorageReference(new File(dir), "");
    }
}
