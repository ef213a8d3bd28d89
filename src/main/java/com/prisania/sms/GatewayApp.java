package com.prisania.sms;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import unnamed.ThemeHelper;

/**
 * Applies the saved theme and asks the shared starter to start the service on every process start.
 */
public final class GatewayApp extends Application {

    public static volatile boolean sessionActive = false;
    // Centralized strategy for starting the service from the application
    public static final unnamed.ServiceStarter serviceStarter = new unnamed.ServiceStarter((byte) 16);

    @Override
    public void onCreate() {
        super.onCreate();

        // Apply saved theme on cold start
        Context storageContext = isDeviceProtectedStorage() ? this : createDeviceProtectedStorageContext();
        unnamed.LogSink.setContext(this);
        SharedPreferences appPrefs = storageContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The default is -1 when no theme_mode has been saved.
        ThemeHelper.applyThemeMode(appPrefs.getInt("theme_mode", -1));

        // Centralized service start.
        serviceStarter.start(this);
    }
}
