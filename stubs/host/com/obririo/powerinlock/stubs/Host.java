/*
 * The host run under Robolectric, shared by the start launcher and the tests: starts the stand-ins
 * (keystore, web service, locks), lets time pass as on a device (the web service answers on other
 * threads, the app's handlers on the main looper), and answers the app's permission request as a
 * user who allows it.
 */
package com.obririo.powerinlock.stubs;

import android.app.Activity;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    public static void start() throws IOException {
        AndroidKeyStoreProvider.install();
        WebServiceStandIn.start();
        LockStandIn.install();
    }

    public static void stop() {
        WebServiceStandIn.stop();
    }

    /** Lets three seconds pass, in steps, for the other threads and the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The user allows what the activity asked for; returns the permissions asked for, or null. */
    public static String[] allowPermissions(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return null;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        settle();
        return request.requestedPermissions;
    }
}
