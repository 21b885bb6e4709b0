/*
 * Turns on Crashlytics crash reporting as soon as the application process starts.
 */
package com.lanrara.otp;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class OTPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
}
