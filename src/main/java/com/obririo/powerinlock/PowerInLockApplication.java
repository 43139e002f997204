package com.obririo.powerinlock;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.common.SecureSharedPreferences;

import java.io.File;

/**
 * Gives the rest of the app static access to the application context, the stored session token,
 * the app version, the web service's base URL and the area of the app in use.
 */
public class PowerInLockApplication extends Application {
    private static final String LOG_FILE_PROPERTY = "org.slf4j.simpleLogger.logFile";

    private static Context context;
    private static ApplicationArea currentApplicationArea;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The log goes to a file in the app's files so that LogFragment can show it. slf4j-simple
        // reads this when the first logger is made.
        if (System.getProperty(LOG_FILE_PROPERTY) == null) {
            System.setProperty(LOG_FILE_PROPERTY, new File(getFilesDir(), "powerinlock.log").getAbsolutePath());
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The token LoginFragment stored at the last online login, or null when there is none.
     */
    public static String getUserAuthToken() {
        return new SecureSharedPreferences(context, "PowerInLockPrefs").getString("AuthToken", "PIL_SECURED_PREFS_KEY");
    }

    /**
     * The versionName of the installed package, or null if it cannot be read.
     */
    public static String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getWebServiceBaseUrl() {
        return context.getString(R.string.web_service_base_url);
    }

    public static ApplicationArea getCurrentApplicationArea() {
        return currentApplicationArea;
    }

    public static void setCurrentApplicationArea(ApplicationArea applicationArea) {
        currentApplicationArea = applicationArea;
    }
}
