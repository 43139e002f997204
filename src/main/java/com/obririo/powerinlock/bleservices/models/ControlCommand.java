/*
 * Maps each command name to an integer code from 0x00 to 0xFF, and maps codes back to names
 * through a map filled once when the enum class loads.
 */
package com.obririo.powerinlock.bleservices.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ControlCommand {
    IV(0x00),
    TAC_TOKEN(0x01),
    STATUS(0x02),
    CONFIGURATION_PACKET(0x03),
    NEXT_LOG_ENTRY(0x04),
    LATEST_LOG_ENTRY(0x05),
    FORCE_LOCK_UNLOCK(0x06),
    STATUS_UPDATED(0xFD),
    KEEP_ALIVE(0xFF);

    private final int value;
    private final static Map<Integer, ControlCommand> lookup = new HashMap<>();

    static {
        for (ControlCommand controlCommand : EnumSet.allOf(ControlCommand.class))
            lookup.put(controlCommand.getValue(), controlCommand);
    }

    public int getValue() {
        return value;
    }

    /**
     * The argument is autoboxed for the map lookup, so any code not declared here, such as 0x07 or
     * 0xFE, returns null rather than throwing.
     */
    public static ControlCommand fromInt(int i) {
        return lookup.get(i);
    }

    ControlCommand(int value) {
        this.value = value;
    }
}
