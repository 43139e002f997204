/*
 * Lists status codes with their numeric values, mixing GATT status numbers with two codes from
 * 1000 up for payload checks. A number maps back to its constant through a table filled once when
 * the enum class loads.
 */
package com.obririo.powerinlock.bleservices;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BleStatus {
    GATT_SUCCESS(0),
    GATT_INVALID_HANDLE(1),
    GATT_READ_NOT_PERMIT(2),
    GATT_WRITE_NOT_PERMIT(3),
    GATT_BUSY(0x84),
    GATT_ERROR(0x85),
    GATT_CONN_TERMINATE_PEER_USER(0x13),
    PLAINTEXT_INVALID(1000),
    PLAINTEXT_INVALID_LENGTH(1001);

    private final int value;

    BleStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    { return value; }

    private static final Map<Integer,BleStatus> lookup = new HashMap<Integer,BleStatus>();

    public static BleStatus fromInt(int statusValue)
    {
        // Returns null for any number that has no constant.
        return lookup.get(statusValue);
    }

    static
    {
        for(BleStatus status : EnumSet.allOf(BleStatus.class))
            lookup.put(status.getValue(), status);
    }
}
