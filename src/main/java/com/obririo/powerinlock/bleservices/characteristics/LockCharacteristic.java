/*
 * Sends the lock command as a chained exchange. It writes ControlCommand.IV through the common
 * GATT service, waits, reads the IV back, then encrypts a fixed 16-byte block with it and writes
 * that to the lock characteristic. Each step starts only from the previous step's success
 * callback, so the nesting enforces the order. Failures of the control write or the IV read go
 * straight to onWriteLockError. The outcome of the final characteristic write arrives separately
 * through processOnWriteLockMessage as a GATT status.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("LockCharacteristic");

    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String LOCK_CHARACTERISTIC =                 "00002bb8-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;

    /**
     * Set at the start of writeLock and read by every later step, including
     * processOnWriteLockMessage; a second writeLock before the first finishes redirects all
     * remaining results to the newer caller.
     */
    private OnLockWrite currentLockWriteCallback;

    /**
     * Holds the IV read from the device for the current write; each writeLock overwrites it.
     */
    private byte[] lockWriteIV;

    public LockCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnLockWrite {
        void onWriteLock(int status);
        void onWriteLockError(int errorCode);
    }

    public void writeLock(OnLockWrite callback) {

        this.currentLockWriteCallback = callback;

        // Lock uses an IV so we need to generate it first.
        this.lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                LOG.debug("Wrote Control Command for IV");

                // Give the IV a little time to be generated on the end node
                LockGattProfile.waitForLockHardware();

                // This read runs only after the IV control write reported success and the hardware
                // wait returned.
                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] iv) {

                        lockWriteIV = iv;

                        String log = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(lockWriteIV));

                        LOG.debug(log);

                        final String lockPayload = "powerinlock";

                        // Need to Zero pad the plaintext
                        final byte[] lockPayloadBytes = lockPayload.getBytes(Charset.forName("US-ASCII"));
                        // The payload is 11 ASCII bytes and Convert.zeroPadFront is asked for 16,
                        // giving the single 16-byte block that encrypt receives.
                        final byte[] plain = Convert.zeroPadFront(lockPayloadBytes, 16);

                        LOG.debug("Plain text hex {}", Convert.bytesToHex(plain));

                        // ENCRYPT

                        final byte[] encryptedPlainText = lockGattProfile.encrypt(plain, lockWriteIV);

                        // Completion of this write is not reported here; it comes back through
                        // processOnWriteLockMessage.
                        lockBleCommunicationService.writeCharacteristic(UUID, LOCK_CHARACTERISTIC, encryptedPlainText);
                    }

                    @Override
                    public void onReadIVError(int errorCode) {
                        LOG.debug("Error occurred: {}", errorCode);

                        // Uses the field rather than the callback parameter, so the error reaches
                        // whichever caller set it last.
                        currentLockWriteCallback.onWriteLockError(errorCode);
                    }
                });
            }

            @Override
            public void onWriteControlError(int errorCode) {
                LOG.debug("Error occurred: {}", errorCode);

                currentLockWriteCallback.onWriteLockError(errorCode);
            }
        });
    }

    /**
     * GATT_SUCCESS goes to onWriteLock; any other status is passed on unchanged as the error code.
     * With no pending callback the status is dropped.
     */
    public void processOnWriteLockMessage(int status) {
        if (currentLockWriteCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentLockWriteCallback.onWriteLock(status);
            } else {
                LOG.debug("Error occurred: {}", status);

                currentLockWriteCallback.onWriteLockError(status);
            }
        }
    }
}
