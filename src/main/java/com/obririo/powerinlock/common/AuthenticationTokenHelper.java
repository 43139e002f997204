package com.obririo.powerinlock.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.obririo.powerinlock.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the web service rejecting the stored authentication token (HTTP 401).
 */
public class AuthenticationTokenHelper {
    private static final Logger LOG = LoggerFactory.getLogger("AuthenticationTokenHelper");

    /**
     * Expires the session as logging out does, tells the user, and on closing the dialog starts
     * the app over at its launcher, the login screen, in a new task.
     */
    public static void handleInvalidAuthToken(Fragment fragment) {
        LOG.info("Authentication token rejected, the session has expired");
        final Context context = fragment.getContext();

        // An expiry of 0 makes LoginActivity show the login form instead of resuming the session.
        context.getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE).edit()
                .putLong("AuthTokenExpiry", 0)
                .apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.session_expired_title);
        builder.setMessage(R.string.session_expired_message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent loginIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(loginIntent);
            }
        });
        builder.show();
    }
}
