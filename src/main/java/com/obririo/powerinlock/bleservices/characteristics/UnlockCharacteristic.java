/*
 * Sends an encrypted unlock request to the lock. It writes the IV control command, waits on the
 * lock hardware, reads a fresh IV and encrypts the caller's transaction authorization code with
 * it. The ciphertext is then written to the unlock characteristic. The write result is reported
 * separately through processOnWriteUnlockMessage, using the callback that writeUnlock stored in a
 * shared field.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlockCharacteristic {
    public static final String UNLOCK_CHARACTERISTIC = "00002bb9-0000-1000-8000-00805f9b34fb";
    public final static String UUID = "00001921-0000-1000-8000-00805f9b34fb"; // BLE service of the characteristic
    private static final Logger LOG = LoggerFactory.getLogger("UnlockCharacteristic");

    private LockBleCommunicationService lockBleCommunicationService;
    private UnlockCharacteristic.OnUnlockWrite currentUnlockWriteCallback;
    private LockGattProfile lockGattProfile;
    /**
     * Holds the IV from the current exchange; it is used only to encrypt this unlock write.
     */
    private byte[] unlockWriteIV;

    public UnlockCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    /**
     * Returns at once. A failure in the control write or the IV read goes to onWriteUnlockError
     * with the GATT status, and success is reported only by processOnWriteUnlockMessage.
     */
    public void writeUnlock(byte[] transactionAuthorizationCode, UnlockCharacteristic.OnUnlockWrite currentUnlockWriteCallback) {
        this.currentUnlockWriteCallback = currentUnlockWriteCallback;

        lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                LOG.debug("Wrote Control Command for IV");

                // The no-argument wait is used here, not the explicit 400 used by the status read.
                LockGattProfile.waitForLockHardware();

                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] value) {
                        unlockWriteIV = value;
                        String logMessage = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(value));
                        LOG.debug(logMessage);

                        // Encrypting with the IV just read ties each unlock write to the IV the
                        // lock handed out for this exchange.
                        byte[] encryptedValue = lockGattProfile.encrypt(transactionAuthorizationCode, unlockWriteIV);
                        lockBleCommunicationService.writeCharacteristic(UUID, UNLOCK_CHARACTERISTIC, encryptedValue);
                    }

                    @Override
                    public void onReadIVError(int status) {
                        LOG.debug("Error occurred: {}", status);
                        UnlockCharacteristic.this.currentUnlockWriteCallback.onWriteUnlockError(status);
                    }
                });
            }

            @Override
            public void onWriteControlError(int status) {
                LOG.debug("Error occurred: {}", status);
                UnlockCharacteristic.this.currentUnlockWriteCallback.onWriteUnlockError(status);
            }
        });
    }

    /**
     * Does nothing until writeUnlock has set a callback. A GATT_SUCCESS status calls onWriteUnlock
     * and any other status calls onWriteUnlockError with that value.
     */
    public void processOnWriteUnlockMessage(int status) {
        if (currentUnlockWriteCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                currentUnlockWriteCallback.onWriteUnlock(status);
            else {
                LOG.debug("Error occurred: {}", status);
                currentUnlockWriteCallback.onWriteUnlockError(status);
            }
        }
    }

    public interface OnUnlockWrite {
        void onWriteUnlock(int status);
        void onWriteUnlockError(int status);
    }
}
