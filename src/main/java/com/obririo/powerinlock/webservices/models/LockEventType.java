/*
 * Maps the integer event codes 1 to 5 to named lock events and back: getValue gives the code and
 * fromInt looks it up in a static map.
 */
package com.obririo.powerinlock.webservices.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LockEventType {
    LOCK(1),
    LOCK_DOOR_OPEN(2),
    UNLOCK(3),
    CONFIGURATION_UPDATE(4),
    MANUAL_UNLOCK_AUTHORIZATION(5);
    private final int value;
    private static final Map<Integer, LockEventType> lookup = new HashMap<>();

    LockEventType(int lockEventType) {
        value = lockEventType;
    }

    public int getValue() {
        return value;
    }

    static {
        for (LockEventType s : EnumSet.allOf(LockEventType.class))
            lookup.put(s.getValue(), s);
    }

    /**
     * Returns null for any code outside 1 to 5, e.g. fromInt(6).
     */
    public static LockEventType fromInt(int i) {
        return lookup.get(i);
    }
}
