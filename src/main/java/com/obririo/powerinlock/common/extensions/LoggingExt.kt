/*
 * Adds logging extensions to every object, and all of them write to one shared SLF4J logger, with
 * logv writing at trace level. A null message is logged as the text "null". Only the overload that
 * takes a Throwable also sends the message and the exception to Crashlytics.
 */
package com.obririo.powerinlock.common.extensions

import com.crashlytics.android.Crashlytics
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("PowerInLockApplication")

public fun Any.logd(msg : String?) {
    log.debug(msg ?: "null")
}

public fun Any.logv(msg : String?) {
    log.trace(msg ?: "null")
}

public fun Any.logi(msg : String?) {
    log.info(msg ?: "null")
}

public fun Any.logw(msg: String?) {
    log.warn(msg ?: "null")
}

public fun Any.loge(msg : String?) {
    log.error(msg ?: "null")
}

public fun Any.loge(msg : String?, ex : Throwable) {

    log.error(msg ?: "null", ex)

    Crashlytics.log(msg ?: "error occurred")
    Crashlytics.logException(ex)
}
