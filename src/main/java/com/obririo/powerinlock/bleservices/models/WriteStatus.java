/*
 * Gives each write outcome a code and maps codes back to outcomes through a map built when the
 * enum loads.
 */
package com.obririo.powerinlock.bleservices.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum  WriteStatus {
    UNSPECIFIED_FAILURE(0x00),
    SUCCESS(0x01),
    INVALID_TAC(0x02),
    INVALID_CONFIGURATION_PACKET(0x03);

    private final int value;
    private final static Map<Integer, WriteStatus> lookup = new HashMap<>();

    static {
        for (WriteStatus writeStatus : EnumSet.allOf(WriteStatus.class))
            lookup.put(writeStatus.getValue(), writeStatus);
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code returns null, not UNSPECIFIED_FAILURE, even though that constant holds 0x00.
     */
    public static WriteStatus fromInt(int i) {
        return lookup.get(i);
    }

    WriteStatus(int value) {
        this.value = value;
    }
}
