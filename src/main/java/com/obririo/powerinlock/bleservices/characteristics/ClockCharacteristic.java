/*
 * Writes a timestamp to the lock's clock characteristic over BLE as an encrypted 16-byte block,
 * and passes the result to a caller-supplied callback. writeClock chains three asynchronous steps
 * through CommonGattService: the IV control command, a pause for the hardware, then an IV read
 * whose result encrypts the padded timestamp before the characteristic write. Failures of the
 * first two steps go straight to the stored callback. The final write status reaches it only
 * through processOnWriteClockMessage. The callback sits in one field, so each call replaces the
 * callback of any earlier call still running.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClockCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("ClockCharacteristic");

    /**
     * Service UUID, the same value the configuration classes use; CLOCK_CHARACTERISTIC selects the
     * characteristic within that service.
     */
    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String CLOCK_CHARACTERISTIC = "00002bd2-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;

    // Internal directory of callbacks
    private OnClockRead currentClockReadCallback;
    private OnClockWrite currentClockWriteCallback;

    // Initialization Vectors for encryption
    private byte[] clockWriteIV;

    public ClockCharacteristic(LockBleCommunicationService lockBleCommunicationService,LockGattProfile lockGattProfile ) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnClockWrite {
        void onWriteClock(int status );
        void onWriteClockError( int status );
    }

    public interface OnClockRead {
        void onReadClock(int status, long value );
        void onReadClockError( int status );
    }

    public void readLClock(OnClockRead onClockRead ) {
        currentClockReadCallback = onClockRead;
        throw new UnsupportedOperationException();
    }

    public void writeClock(final long newTimeStamp, OnClockWrite onClockWrite) {
        currentClockWriteCallback = onClockWrite;
        // The clock is written encrypted under a fresh IV, like the other secure writes.
        lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                // Blocks the current thread before the IV read; every readIV call in these classes
                // is preceded by this same pause.
                LockGattProfile.waitForLockHardware();
                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] iv) {
                        // The IV is kept in a field, and the same value feeds encrypt two lines
                        // below.
                        clockWriteIV = iv;
                        // ByteBuffer writes the long big-endian into 8 bytes, e.g. 1 becomes 00 00
                        // 00 00 00 00 00 01. zeroPadFront then brings that to 16 bytes before
                        // encryption.
                        byte[] plain = Convert.zeroPadFront(ByteBuffer.allocate(8).putLong(newTimeStamp).array(), 16);
                        lockBleCommunicationService.writeCharacteristic(UUID, CLOCK_CHARACTERISTIC, lockGattProfile.encrypt(plain, clockWriteIV));
                    }

                    @Override
                    public void onReadIVError(int errorCode) {
                        // An IV read failure ends the write here: nothing is encrypted or sent,
                        // and the status code is passed on unchanged.
                        currentClockWriteCallback.onWriteClockError(errorCode);
                    }
                });
            }

            @Override
            public void onWriteControlError(int errorCode) {
                currentClockWriteCallback.onWriteClockError(errorCode);
            }
        });
    }

    /**
     * Only BluetoothGatt.GATT_SUCCESS (0) goes to onWriteClock; any other code is logged and goes
     * to onWriteClockError with the same value. If writeClock was never called, the status is
     * dropped.
     */
    public void processOnWriteClockMessage(int status ) {
        if (null != currentClockWriteCallback) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                currentClockWriteCallback.onWriteClock(status);
            } else {
                LOG.debug( "Error occurred: {}", status );
                currentClockWriteCallback.onWriteClockError(status);
            }
        }
    }

    public void processOnReadClockMessage(int status, byte[] decryptedCharacteristicValue) {

    }
}
