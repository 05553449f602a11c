// Stand-in for Firebase Authentication's user (firebase-auth is not served): an e-mail account
// kept by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final long creationTimestamp = System.currentTimeMillis();

    FirebaseUser(String email) {
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes()).toString().replace("-", "");
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** No profile name is kept: the store holds the customer's name. */
    public String getDisplayName() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            @Override
            public long getCreationTimestamp() {
                return creationTimestamp;
            }
        };
    }

    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /** No mail is sent on this machine; the request is accepted. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
