/*
 * Reads the lock's status over BLE as a chain of asynchronous steps. A STATUS control command is
 * written, then LockGattProfile.waitForLockHardware(400) is called and the initialization vector
 * is read and stored. Only then is a read of the status characteristic requested. The value comes
 * back separately through processOnReadStatusMessage, which decrypts it with the stored IV, checks
 * an 11-byte text marker and decodes the last two bytes into a LockStatus. The caller's callback
 * and the IV live in fields shared by both halves, so readStatus must run first, and a second call
 * replaces the callback and IV of one still pending.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.BleStatus;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LockStatus;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCharacteristic {
    private static final Logger LOG = LoggerFactory.getLogger("StatusCharacteristic");
    public final static String STATUS_CHARACTERISTIC = "00002bb4-0000-1000-8000-00805f9b34fb";
    /**
     * The unlock characteristic uses the same service UUID.
     */
    public final static String UUID = "00001921-0000-1000-8000-00805f9b34fb"; // BLE service of the characteristic

    /**
     * Set by readStatus and never cleared, so results that arrive before any readStatus are
     * dropped and later ones go to the most recent caller.
     */
    private StatusCharacteristic.OnStatusRead currentStatusReadCallback;
    private LockGattProfile lockGattProfile;
    /**
     * Written when the IV read succeeds and used by the next processOnReadStatusMessage call to
     * decrypt, so the IV and the status value must belong to the same exchange.
     */
    private byte[] statusReadIV;
    private LockBleCommunicationService lockBleCommunicationService;

    public StatusCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile) {
        this.lockGattProfile = lockGattProfile;
        this.lockBleCommunicationService = lockBleCommunicationService;
    }

    /**
     * Returns at once; the outcome arrives later through the callback. A failed control write or
     * IV read calls onReadStatusError with the GATT status, and a success depends on
     * processOnReadStatusMessage.
     */
    public void readStatus(StatusCharacteristic.OnStatusRead currentStatusReadCallback) {
        this.currentStatusReadCallback = currentStatusReadCallback;
        lockGattProfile.getCommonGattService().writeControl(ControlCommand.STATUS, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {
                LOG.debug("Wrote Control Command for Status");

                // Waits on the lock before asking for the IV, so the IV is read only after the
                // lock has had time to handle the STATUS command.
                LockGattProfile.waitForLockHardware(400);

                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] value) {
                        statusReadIV = value;
                        String logMessage = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(value));
                        LOG.debug(logMessage);

                        // This only starts the read; the encrypted status value is delivered to
                        // processOnReadStatusMessage, not here.
                        lockBleCommunicationService.readCharacteristic(UUID, STATUS_CHARACTERISTIC);
                    }

                    @Override
                    public void onReadIVError(int status) {
                        LOG.debug("Error occurred: {}", status);
                        // The field is used here rather than the parameter, so if readStatus was
                        // called again meanwhile the newer caller gets this error.
                        StatusCharacteristic.this.currentStatusReadCallback.onReadStatusError(status);
                    }
                });
            }

            @Override
            public void onWriteControlError(int status) {
                LOG.debug("Error occurred: {}", status);
                StatusCharacteristic.this.currentStatusReadCallback.onReadStatusError(status);
            }
        });
    }

    /**
     * Handles the GATT read result. A non-success status is passed on unchanged; a decrypted block
     * that is not 16 bytes gives PLAINTEXT_INVALID_LENGTH; a wrong marker or any exception gives
     * PLAINTEXT_INVALID. Only a success status with a valid block reaches onReadStatus.
     */
    public void processOnReadStatusMessage(int status, byte[] value) {
        if (currentStatusReadCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Uses the IV saved by the last readStatus; a null IV from an earlier failed
                    // exchange ends up in the catch below.
                    byte[] decryptedValue = lockGattProfile.decrypt(value, statusReadIV);
                    LOG.debug(" Decrypted Status Value:  " + Convert.bytesToHex(decryptedValue));
                    // A valid block is 16 bytes: three leading bytes that are not checked, the
                    // 11-byte marker and the two flag bytes at indexes 14 and 15.
                    if (decryptedValue.length == 16) {
                        // The range 3 to 14 is end-exclusive, giving 11 bytes at indexes 3..13,
                        // which matches the 11 characters of "powerinlock".
                        byte[] plainBytes = Arrays.copyOfRange(decryptedValue, 3,14);
                        String plainValue = new String(plainBytes, "UTF-8");
                        // A wrong IV or key decrypts to other bytes, so this comparison is what
                        // rejects a bad decryption.
                        if (plainValue.equals("powerinlock")) {
                            // Because this runs inside the try, an exception thrown by
                            // readLockStatus or by the caller's onReadStatus is also reported as
                            // PLAINTEXT_INVALID.
                            LockStatus lockStatus = readLockStatus(decryptedValue);
                            currentStatusReadCallback.onReadStatus(status, lockStatus);
                        } else {
                            LOG.debug(" Decryption error occurred. Plaintext is invalid. Plaintext was " + plainValue);
                            currentStatusReadCallback.onReadStatusError(BleStatus.PLAINTEXT_INVALID.getValue());
                        }
                    } else {
                        LOG.debug(" Decryption error occurred. Plaintext is invalid length.");
                        currentStatusReadCallback.onReadStatusError(BleStatus.PLAINTEXT_INVALID_LENGTH.getValue());
                    }
                } catch (Exception e) {
                    // Any exception from decrypting or decoding is reported as an invalid
                    // plaintext.
                    LOG.debug(" Error occurred " + e.getMessage());
                    currentStatusReadCallback.onReadStatusError(BleStatus.PLAINTEXT_INVALID.getValue());
                }
            } else {
                LOG.debug("Error occurred: {}", status);
                currentStatusReadCallback.onReadStatusError(status);
            }
        }
    }

    /**
     * Expects the 16-byte block already checked by the caller, since indexes 14 and 15 are read
     * directly.
     */
    private LockStatus readLockStatus(byte[] value) {
        // The status flags are held in the last two bytes of the decrypted block:
        // byte 15 carries bits 0-7, byte 14 carries bits 8-15.
        final String BS7_B0 = Integer.toString(Convert.getBit(value[15],0)); // bit 0
        final String BS7_B1 = Integer.toString(Convert.getBit(value[15],1)); // bit 1
        final String BS7_B2 = Integer.toString(Convert.getBit(value[15],2)); // bit 2
        final String BS7_B3 = Integer.toString(Convert.getBit(value[15],3)); // bit 3
        final String BS7_B4 = Integer.toString(Convert.getBit(value[15],4)); // bit 4
        final String BS7_B5 = Integer.toString(Convert.getBit(value[15],5)); // bit 5
        final String BS7_B6 = Integer.toString(Convert.getBit(value[15],6)); // bit 6
        final String BS7_B7 = Integer.toString(Convert.getBit(value[15],7)); // bit 7

        final String BS14_B0 = Integer.toString(Convert.getBit(value[14],0)); // bit 8
        final String BS14_B1 = Integer.toString(Convert.getBit(value[14],1)); // bit 9
        final String BS14_B2 = Integer.toString(Convert.getBit(value[14],2)); // bit 10
        final String BS14_B3 = Integer.toString(Convert.getBit(value[14],3)); // bit 11
        final String BS14_B4 = Integer.toString(Convert.getBit(value[14],4)); // bit 12
        final String BS14_B5 = Integer.toString(Convert.getBit(value[14],5)); // bit 13
        final String BS14_B6 = Integer.toString(Convert.getBit(value[14],6)); // bit 14
        final String BS14_B7 = Integer.toString(Convert.getBit(value[14],7)); // bit 15

        // writing logs for debugging
        LOG.debug("Little endian binary: " + BS7_B0 + BS7_B1 + BS7_B2 + BS7_B3 + BS7_B4 + BS7_B5 + BS7_B6 + BS7_B7 + " " +
                BS14_B0 + BS14_B1 + BS14_B2 + BS14_B3 + BS14_B4 + BS14_B5 + BS14_B6 + BS14_B7);
        // Reading status values from byte 15

        final int getBS7_B0 = value.length > 1 ? Convert.getBit(value[15],0) : 0; // bit 0, autolock timeout bit 0
        final int getBS7_B1 = value.length > 1 ? Convert.getBit(value[15],1) : 0; // bit 1, autolock timeout bit 1
        final int getBS7_B2 = value.length > 1 ? Convert.getBit(value[15],2) : 0; // bit 2, autolocking
        final int getBS7_B3 = value.length > 1 ? Convert.getBit(value[15],3) : 0; // bit 3, command busy
        final int getBS7_B4 = value.length > 1 ? Convert.getBit(value[15],4) : 0; // bit 4, motor status
        final int getBS7_B5 = value.length > 1 ? Convert.getBit(value[15],5) : 0; // bit 5, unlock pin position
        final int getBS7_B6 = value.length > 1 ? Convert.getBit(value[15],6) : 0; // bit 6, lock pin position
        final int getBS7_B7 = value.length > 1 ? Convert.getBit(value[15],7) : 0; // bit 7, door status

        // Reading status values from byte 14

        final int getBS14_B0 = Convert.getBit(value[14],0); // bit 8, auto relock timeout, bit 0
        final int getBS14_B1 = Convert.getBit(value[14],1); // bit 9, auto relock timeout, bit 1
        final int getBS14_B2 = Convert.getBit(value[14],2); // bit 10, auto relocking
        final int getBS14_B3 = Convert.getBit(value[14],3); // bit 11, hardware controls
        final int getBS14_B4 = Convert.getBit(value[14],4); // bit 12, buzzer

        // Each single-bit flag maps 1 to BUSY, ON, INPOSITION, OPEN or ENABLED, and 0 to the
        // opposite state.
        LockStatus lockStatus = new LockStatus();

        if (getBS7_B3 == 1) {
            lockStatus.setCommandStatus(LockStatus.CommandStatus.BUSY);
        } else {
            lockStatus.setCommandStatus(LockStatus.CommandStatus.IDLE);
        }
        if (getBS7_B4 == 1) {
            lockStatus.setMotorStatus(LockStatus.MotorStatus.ON);
        } else {
            lockStatus.setMotorStatus(LockStatus.MotorStatus.OFF);
        }
        if (getBS7_B5 == 1) {
            lockStatus.setUnlockPinPosition(LockStatus.PinPosition.INPOSITION);
        } else {
            lockStatus.setUnlockPinPosition(LockStatus.PinPosition.NOTINPOSITION);
        }
        if (getBS7_B6 == 1) {
            lockStatus.setLockPinPosition(LockStatus.PinPosition.INPOSITION);
        } else {
            lockStatus.setLockPinPosition(LockStatus.PinPosition.NOTINPOSITION);
        }
        if (getBS7_B7 == 1) {
            lockStatus.setDoorStatus(LockStatus.DoorStatus.OPEN);
        } else {
            lockStatus.setDoorStatus(LockStatus.DoorStatus.CLOSED);
        }
        if (getBS14_B3 == 1) {
            lockStatus.setHardwareControl(LockStatus.HardwareControl.ENABLED);
        } else {
            lockStatus.setHardwareControl(LockStatus.HardwareControl.DISABLED);
        }
        if (getBS14_B4 == 1) {
            lockStatus.setBuzzerStatus(LockStatus.BuzzerStatus.ENABLED);
        } else {
            lockStatus.setBuzzerStatus(LockStatus.BuzzerStatus.DISABLED);
        }
        if (getBS7_B2 == 1) {
            lockStatus.setAutolocking(LockStatus.Autolocking.ENABLED);
        } else {
            lockStatus.setAutolocking(LockStatus.Autolocking.DISABLED);
        }
        if (getBS14_B2 == 1) {
            lockStatus.setAutoRelocking(LockStatus.AutoRelocking.ENABLED);
        } else {
            lockStatus.setAutoRelocking(LockStatus.AutoRelocking.DISABLED);
        }
        // The two bits form a number with bit 0 as the low bit. For example bit 0 = 0 and bit 1 =
        // 1 gives 0 + 1*2 = 2, which is FIFTEENSECONDS, and both bits set gives 3, which is
        // THIRTYSECONDS.
        switch (getBS7_B0+getBS7_B1*2) {
            case 0: lockStatus.setAutolockTime(LockStatus.AutolockTime.FIVESECONDS);
            break;
            case 1: lockStatus.setAutolockTime(LockStatus.AutolockTime.TENSECONDS);
            break;
            case 2: lockStatus.setAutolockTime(LockStatus.AutolockTime.FIFTEENSECONDS);
            break;
            case 3: lockStatus.setAutolockTime(LockStatus.AutolockTime.THIRTYSECONDS);
            break;
        }
        // The same two-bit code is used for byte 14. Bit 0 = 1 and bit 1 = 0 gives 1, which is
        // THIRTYSECONDS.
        switch (getBS14_B0+getBS14_B1*2) {
            case 0: lockStatus.setAutoRelockingTime(LockStatus.AutoRelockingTime.FIFTEENSECONDS);
            break;
            case 1: lockStatus.setAutoRelockingTime(LockStatus.AutoRelockingTime.THIRTYSECONDS);
            break;
            case 2: lockStatus.setAutoRelockingTime(LockStatus.AutoRelockingTime.SIXTYSECONDS);
            break;
            case 3: lockStatus.setAutoRelockingTime(LockStatus.AutoRelockingTime.NINETYSECONDS);
                break;
        }
        return lockStatus;
    }

    /**
     * onReadStatus always receives GATT_SUCCESS. onReadStatusError receives either a raw GATT
     * status or a BleStatus value for a bad plaintext.
     */
    public interface OnStatusRead {
        void onReadStatus(int status, LockStatus lockStatus);

        void onReadStatusError(int status);
    }
}
