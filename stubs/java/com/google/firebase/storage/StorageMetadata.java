// Stand-in for Cloud Storage for Firebase's object metadata (firebase-storage is not served).
package com.google.firebase.storage;

public class StorageMetadata {
    /** The local bucket keeps files only: the metadata is accepted and not stored. */
    public static class Builder {
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
