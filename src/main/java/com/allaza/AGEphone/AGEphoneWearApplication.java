/*
 * Stores the application context in a static field for code that has no context of its own, and
 * opens the phone connection at launch.
 */
package com.allaza.AGEphone;

import android.app.Application;
import android.content.Context;

import com.allaza.AGEphone.connection.ConnectionManager;

public class AGEphoneWearApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ConnectionManager.INSTANCE.connect(this);
    }

    public static Context getContext() {
        return context;
    }
}
