package com.obririo.powerinlock.common;

/**
 * The action requested on one or several locks.
 */
public enum LockControlAction {
    LOCK,
    UNLOCK
}
