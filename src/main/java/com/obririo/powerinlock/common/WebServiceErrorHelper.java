package com.obririo.powerinlock.common;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.obririo.powerinlock.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog for a failed web service call that the screen does not handle itself (callers send
 * 401 to AuthenticationTokenHelper).
 */
public class WebServiceErrorHelper {
    private static final Logger LOG = LoggerFactory.getLogger("WebServiceErrorHelper");

    /**
     * statusCode is the HTTP status, or null when no response arrived; message is only logged,
     * as the services pass "error", the HTTP reason or the exception's message.
     */
    public static void handleError(Integer statusCode, String message, Fragment fragment) {
        LOG.error("Web service error, status {}: {}", statusCode, message);

        String dialogMessage;
        if (statusCode == null) {
            dialogMessage = fragment.getString(R.string.web_service_error_no_response);
        } else if (statusCode == HttpResponseStatus.FORBIDDEN.getCode()) {
            dialogMessage = fragment.getString(R.string.web_service_error_forbidden);
        } else {
            dialogMessage = fragment.getString(R.string.web_service_error_general, statusCode);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.web_service_error_title);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
