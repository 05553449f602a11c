// Stand-in for Firebase Crashlytics (firebase-crashlytics is not served): crash reporting is an
// outside service; this keeps the collection switch and reports nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Nothing is collected on this machine, whatever the switch says. */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
