/*
 * Declares a single no-argument callback, onLockConnected, that implementing classes must provide.
 */
package com.obririo.powerinlock.fragments;

public interface LockControlFragment {

    void onLockConnected();

}
