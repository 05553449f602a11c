// Stand-in for Firebase Authentication's error type (firebase-auth is not served).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
