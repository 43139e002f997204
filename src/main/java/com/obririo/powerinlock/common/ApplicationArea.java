package com.obririo.powerinlock.common;

/**
 * The part of the app the user is working in: controlling locks or initializing them.
 */
public enum ApplicationArea {
    CONTROL_LOCK,
    INITIALIZE_LOCK
}
