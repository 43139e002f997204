package com.obririo.powerinlock.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.bleservices.BleStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogs for failures talking to a lock over Bluetooth LE.
 */
public class BleErrorHelper {
    private static final Logger LOG = LoggerFactory.getLogger("BleErrorHelper");

    /**
     * Shows the error dialog for status at once.
     */
    public static void handleError(int status, Fragment fragment) {
        handleError(status, fragment, true, null).show();
    }

    /**
     * status is a GATT status or one of BleStatus's own codes; the message names what it means to
     * the user, and unknown codes are quoted. The caller shows the builder.
     */
    public static AlertDialog.Builder handleError(int status, Fragment fragment, boolean cancelable, DialogInterface.OnDismissListener onDismissListener) {
        LOG.error("Bluetooth error, status {}", status);

        String message = fragment.getString(R.string.ble_error_general, status);
        BleStatus bleStatus = BleStatus.fromInt(status);
        if (bleStatus != null) {
            switch (bleStatus) {
                case GATT_SUCCESS:
                    // The only error reported with a success status: the lock answered, but the
                    // web service gave no transaction authorization code (CommonGattService.requestTAC).
                    message = fragment.getString(R.string.ble_error_tac_request);
                    break;
                case GATT_BUSY:
                    message = fragment.getString(R.string.ble_error_busy);
                    break;
                case GATT_INVALID_HANDLE:
                case GATT_READ_NOT_PERMIT:
                case GATT_WRITE_NOT_PERMIT:
                    message = fragment.getString(R.string.ble_error_not_permitted);
                    break;
                case PLAINTEXT_INVALID:
                case PLAINTEXT_INVALID_LENGTH:
                    message = fragment.getString(R.string.ble_error_plaintext_invalid);
                    break;
                default:
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.ble_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(cancelable);
        builder.setOnDismissListener(onDismissListener);
        return builder;
    }

    /**
     * For an operation asked of a lock that is no longer connected. The caller shows the builder.
     */
    public static AlertDialog.Builder handleDisconnect(Fragment fragment) {
        LOG.error("Lock disconnected");
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.ble_error_title);
        builder.setMessage(R.string.ble_error_disconnected);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder;
    }

    /**
     * For a transaction authorization code the lock rejected (WriteStatus.INVALID_TAC). The caller
     * shows the builder.
     */
    public static AlertDialog.Builder handleInvalidTacError(Fragment fragment) {
        LOG.error("Lock rejected the transaction authorization code");
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.ble_error_invalid_tac_title);
        builder.setMessage(R.string.ble_error_invalid_tac);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder;
    }

    /**
     * Shows at once that a Bluetooth LE scan could not be started or failed.
     */
    public static void showScanErrorDialog(Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setTitle(R.string.ble_error_title);
        builder.setMessage(R.string.ble_error_scan);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }
}
