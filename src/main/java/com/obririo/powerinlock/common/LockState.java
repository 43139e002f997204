package com.obririo.powerinlock.common;

/**
 * A lock's state as read from its status; UNKNOWN until the first status has been read.
 */
public enum LockState {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
