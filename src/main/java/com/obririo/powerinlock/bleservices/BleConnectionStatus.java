package com.obririo.powerinlock.bleservices;

/**
 * Outcome of a connect request: whether it could be started and, if not, why.
 */
public class BleConnectionStatus {
    private boolean connected;
    private String message;

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
