/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no package registry serves. It keeps what
 * the app hands it in memory and sends nothing anywhere. Only the members the app calls are here.
 */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final List<String> LOGS = new ArrayList<>();
    private static final List<Throwable> EXCEPTIONS = new ArrayList<>();
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static synchronized void log(String msg) {
        LOGS.add(msg);
    }

    public static synchronized void logException(Throwable throwable) {
        EXCEPTIONS.add(throwable);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }
}
