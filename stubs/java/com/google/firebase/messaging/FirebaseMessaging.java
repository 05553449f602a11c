// Stand-in for the token calls of Firebase Cloud Messaging: its token comes from the push service's
// registration (Google Play services on the phone and the messaging server), which can't be had.
// firebase-messaging is served and stays (FirebaseMessagingService, RemoteMessage, the notifications
// it shows); this class replaces only the served FirebaseMessaging, with the members the app calls.
// As the real class does when Instance ID is present, it answers the token of FirebaseInstanceId
// (here its stand-in: made once by this install and kept across starts).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessaging {
    private final FirebaseInstanceId instanceId;

    private FirebaseMessaging(FirebaseInstanceId instanceId) {
        this.instanceId = instanceId;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseInstanceId.getInstance());
    }

    public Task<String> getToken() {
        return Tasks.forResult(instanceId.getToken());
    }
}
