package com.obririo.powerinlock.common;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.obririo.powerinlock.R;

/**
 * Tells whether the device has a network connection, and builds the dialog shown when a screen
 * needs the web service but there is none.
 */
public class ConnectivityHelper {

    /**
     * True only when the active network is connected; a network still connecting counts as none.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The caller shows the returned builder.
     */
    public static AlertDialog.Builder handleNoNetworkConnection(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.no_network_connection_title);
        builder.setMessage(R.string.no_network_connection_message);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder;
    }

    /**
     * As above; the dismiss listener runs however the dialog closes.
     */
    public static AlertDialog.Builder handleNoNetworkConnection(Fragment fragment, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = handleNoNetworkConnection(fragment);
        builder.setCancelable(cancelable);
        builder.setOnDismissListener(onDismissListener);
        return builder;
    }
}
