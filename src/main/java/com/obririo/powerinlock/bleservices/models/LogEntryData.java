package com.obririo.powerinlock.bleservices.models;

/**
 * One log entry read from the lock: the 8 plaintext bytes LogEntryCharacteristic decrypts.
 */
public class LogEntryData {

    private byte[] rawData;

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
