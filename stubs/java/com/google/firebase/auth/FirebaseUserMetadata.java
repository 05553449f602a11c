// Stand-in for Firebase Authentication's user metadata (firebase-auth is not served).
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
