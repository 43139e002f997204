package com.obririo.powerinlock.bleservices.models;

/**
 * Has no fields, so every instance carries no data.
 */
public class LogEntry {

    public LogEntry() {
    }
}
