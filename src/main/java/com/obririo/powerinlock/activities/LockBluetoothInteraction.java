package com.obririo.powerinlock.activities;

import android.app.ProgressDialog;

import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.ClockCharacteristic;
import com.obririo.powerinlock.models.Lock;

/**
 * Implemented by the activity that holds the connection to one lock. The lock fragments reach the
 * lock, and leave the lock screens, through it.
 */
public interface LockBluetoothInteraction {

    LockGattProfile getLockGattProfile();

    boolean isLockConnected();

    /**
     * The stored lock being controlled, or null when it is not in the local database.
     */
    Lock getCurrentLock();

    /**
     * Shown while connecting; the first status read or a failed handshake dismisses it.
     */
    ProgressDialog getConnectingDialog();

    /**
     * Writes this device's time to the lock's clock. lockTime is the lock's time from the session
     * start.
     */
    void syncLockTime(long lockTime, ClockCharacteristic.OnClockWrite onClockWrite);

    /**
     * Disconnects and leaves the lock screens for the vehicle list.
     */
    void startVehiclesActivity();

    void disconnectFromLock();
}
