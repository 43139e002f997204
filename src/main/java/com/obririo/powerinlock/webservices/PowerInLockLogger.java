/*
 * Routes OkHttp's HTTP logging output into SLF4J, writing each message at debug level to a logger
 * named NetworkLogger.
 */
package com.obririo.powerinlock.webservices;

import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerInLockLogger implements HttpLoggingInterceptor.Logger {

    private static final Logger LOG = LoggerFactory.getLogger("NetworkLogger");

    public PowerInLockLogger() {
    }

    @Override
    public void log(String message) {
        LOG.debug(message);
    }
}
