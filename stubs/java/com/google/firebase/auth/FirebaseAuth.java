// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served on Maven Central).
// Sign-in is a service that is not rebuilt: this keeps the signed-in user and the e-mail accounts
// that signed in on this process, with the members the app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Signs in; an address seen for the first time is registered with this password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email == null ? "" : email.trim().toLowerCase();
        if (key.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("The email address or password is empty."));
        }
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            user = new FirebaseUser(email.trim());
            accounts.put(key, user);
            passwords.put(key, password);
        } else if (!password.equals(passwords.get(key))) {
            return Tasks.forException(new FirebaseAuthException("The password is invalid."));
        }
        user.loadName();
        currentUser = user;
        final FirebaseUser signedIn = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return signedIn;
            }
        });
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        final List<String> methods = new ArrayList<>();
        if (email != null && accounts.containsKey(email.trim().toLowerCase())) {
            methods.add(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD);
        }
        return Tasks.forResult(new SignInMethodQueryResult() {
            @Override
            public List<String> getSignInMethods() {
                return methods;
            }
        });
    }
}
