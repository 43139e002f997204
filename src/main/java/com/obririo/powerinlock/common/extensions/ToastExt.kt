/*
 * Shows short or long toasts from a Context or a framework Fragment. Every variant goes through
 * one private helper, which can first log the text at trace level and then shows the toast. A null
 * message is shown as an empty string.
 */
package com.obririo.powerinlock.common.extensions

import android.app.Activity
import android.content.Context

public fun Context.toast(msg: String? = null, shouldLog: Boolean = true) {
    toastGeneric(msg ?: "", android.widget.Toast.LENGTH_SHORT, shouldLog)
}

public fun Context.toastLong(msg: String? = "", shouldLog: Boolean = true) {
    toastGeneric(msg ?: "", android.widget.Toast.LENGTH_LONG, shouldLog)
}

public fun android.app.Fragment.toast(msg: String? = null, shouldLog: Boolean = true) {
    // A Fragment that is not attached has no activity, so no toast is shown and nothing is logged.
    val activity: Activity? = activity
    if (activity != null) {
        activity.toastGeneric(msg ?: "", android.widget.Toast.LENGTH_SHORT, shouldLog)
    }
}

public fun android.app.Fragment.toastLong(msg: String? = null, shouldLog: Boolean = true) {
    val activity: Activity? = activity
    if (activity != null) {
        activity.toastGeneric(msg ?: "", android.widget.Toast.LENGTH_LONG, shouldLog)
    }
}

private fun Context.toastGeneric(msg: String, length: Int, shouldLog: Boolean) {
    if (shouldLog) {
        logv(msg)
    }
    android.widget.Toast.makeText(this, msg, length).show()
}
