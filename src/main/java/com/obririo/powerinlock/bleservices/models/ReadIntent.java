/*
 * Names readable items using the same codes as ControlCommand's first six constants, mapped back
 * to constants through a map filled when the enum loads.
 */
package com.obririo.powerinlock.bleservices.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReadIntent {
    IV(0x00),
    TAC_TOKEN(0x01),
    STATUS(0x02),
    CONFIGURATION_PACKET(0x03),
    NEXT_LOG_ENTRY(0x04),
    LATEST_LOG_ENTRY(0x05);

    private final int value;
    private final static Map<Integer, ReadIntent> lookup = new HashMap<>();

    static {
        for (ReadIntent readIntent : EnumSet.allOf(ReadIntent.class))
            lookup.put(readIntent.getValue(), readIntent);
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes 0x06, 0xFD and 0xFF exist in ControlCommand but return null here.
     */
    public static ReadIntent fromInt(int i) {
        return lookup.get(i);
    }

    ReadIntent(int value) {
        this.value = value;
    }
}
