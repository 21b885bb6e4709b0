// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), an outside
// crash-report service that is not served here: it collects and sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Ignored in this stub, unlike Crashlytics, which stores the setting.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
