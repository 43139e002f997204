/*
 * The host run under Robolectric, shared by the start launcher and the tests: starts the stand-ins
 * (keystore, web service, locks), lets time pass as on a device (the web service answers on other
 * threads, the app's handlers on the main looper), answers the app's permission request as a
 * user who allows it, and logs in through the login form as a user would.
 */
package com.obririo.powerinlock.stubs;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LoginActivity;

import org.robolectric.Robolectric;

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

    /**
     * Starts the app at its login form, allows what it asks for and logs in; returns the screen it
     * goes on to, which must be of the class given, built as started.
     */
    public static <T extends Activity> T logIn(String username, String password, Class<T> next) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
        allowPermissions(login);
        ((EditText) login.findViewById(R.id.frag_login_email)).setText(username);
        ((EditText) login.findViewById(R.id.frag_login_password)).setText(password);
        login.findViewById(R.id.frag_login_login_button).performClick();
        settle();
        Intent intent = shadowOf(login).getNextStartedActivity();
        if (intent == null || !next.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("Logging in went on to " + intent + ", not " + next.getSimpleName());
        }
        // The permission request before it is no screen of the app's
        shadowOf(login).clearNextStartedActivities();
        T activity = Robolectric.buildActivity(next, intent).setup().get();
        settle();
        return activity;
    }
}
