/*
 * Drives the lock's common GATT service. Each request method stores its callback in a field for
 * that operation and asks LockBleCommunicationService to read, write or subscribe to one
 * characteristic. The matching process method, when given the result, checks the status and
 * reports to the stored callback. Only one pending callback is kept per operation, so a second
 * request before the first result replaces the first callback. readTACToken writes a control
 * command and reads the token once that write succeeds, and requestTAC reads the token and sends
 * it to the authorization web service. The session start time and device id are also recorded on
 * the shared LockGattProfile.
 */
package com.obririo.powerinlock.bleservices;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.WriteStatus;
import com.obririo.powerinlock.webservices.TransactionAuthorizationCodeService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonGattService {
    private static final Logger LOG = LoggerFactory.getLogger("CommonGattService");

    /**
     * Each of these fields holds the callback of the latest request of its kind. The result
     * handlers do nothing while it is null.
     */
    private OnSessionStartRead currentSessionStartReadCallback;
    private OnIVRead currentIVReadCallback;
    private OnTACTokenRead currentTACTokenReadCallback;
    private OnTACRequest currentTACRequestCallback;
    private OnControlWrite currentControlWriteCallback;
    private OnDeviceIdWrite currentDeviceIdWriteCallback;
    private OnWriteStatusRead currentWriteStatusReadCallback;

    /**
     * Set once by setControlCommandNotification and used for every later notification, unlike the
     * per-request callbacks.
     */
    private OnControlCommandChanged controlCommandChangedCallback;

    public interface OnSessionStartRead {
        public void onReadSessionStart(int gattStatus, long sessionStartTime);
        public void onReadSessionStartError(int errorCode);
    }

    public interface OnIVRead {
        public void onReadIV(int gattStatus, byte[] initializationValue);
        public void onReadIVError(int errorCode);
    }

    public interface OnTACTokenRead {
        public void onReadTACToken(int gattStatus, byte[] tacToken);
        public void onReadTACTokenError(int errorCode);
    }

    public interface OnTACRequest {
        public void onRequestTAC(int gattStatus, byte[] transactionAuthorizationCode);
        public void onRequestTACError(int errorCode);
    }

    public interface OnControlWrite {
        public void onWriteControl(int gattStatus);
        public void onWriteControlError(int errorCode);
    }

    public interface OnDeviceIdWrite {
        public void onWriteDeviceId(int gattStatus);
        public void onWriteDeviceIdError(int errorCode);
    }

    public interface OnWriteStatusRead {
        public void onReadWriteStatus(int gattStatus, WriteStatus writeStatus);
        public void onReadWriteStatusError(int errorCode);
    }

    public interface OnControlCommandChanged {
        public void onControlCommandChanged(ControlCommand controlCommand);
    }



    /**
     * ivReadAttempts starts again from 0 once an IV read ends (accepted, failed or at this limit),
     * so this limit counts the reads made for one IV.
     */
    public static final int MAX_IV_READ_ATTEMPTS = 5;

    /**
     * Hex of the last IV passed to onReadIV. A read returning the same hex is rejected and
     * retried.
     */
    private String lastSuccessfulIV;
    private int ivReadAttempts;

    public static final String UUID                        = "00001920-0000-1000-8000-00805f9b34fb";

    public static final String SESSION_START_CHARACTERISTIC   = "00002bb1-0000-1000-8000-00805f9b34fb";
    public static final String IV_CHARACTERISTIC              = "00002bb2-0000-1000-8000-00805f9b34fb";
    public static final String TAC_TOKEN_CHARACTERISTIC       = "00002bb3-0000-1000-8000-00805f9b34fb";
    public static final String CONTROL_CHARACTERISTIC         = "00002bb7-0000-1000-8000-00805f9b34fb";
    public static final String DEVICEID_CHARACTERISTIC        = "00002bb0-0000-1000-8000-00805f9b34fb";

    public static final String WRITE_STATUS_CHARACTERISTIC = "00002bd0-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;


    private LockGattProfile lockGattProfile;
    public CommonGattService(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile)
    {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }



    public void readSessionStart(OnSessionStartRead callback) {
        currentSessionStartReadCallback = callback;
        lockBleCommunicationService.readCharacteristic(UUID, SESSION_START_CHARACTERISTIC);
    }

    /**
     * Every call, including each retry from processOnReadIVMessage, counts as one attempt.
     */
    public void readIV(OnIVRead callback) {
        ivReadAttempts++;
        currentIVReadCallback = callback;
        lockBleCommunicationService.readCharacteristic(UUID, IV_CHARACTERISTIC);
    }

    public void readTACToken(OnTACTokenRead callback) {
        currentTACTokenReadCallback = callback;
        // First write the TAC Token command to Control. Once that write completes,
        // wait for the lock hardware and then read the TAC Token characteristic.

        writeControl(ControlCommand.TAC_TOKEN, new OnControlWrite() {
            @Override
            public void onWriteControl(int gattStatus) {
                LOG.debug("Wrote Control Command for TAC Token");
                LockGattProfile.waitForLockHardware();
                lockBleCommunicationService.readCharacteristic(UUID, TAC_TOKEN_CHARACTERISTIC);
            }
            @Override
            public void onWriteControlError(int errorCode) {
                LOG.debug("Error occurred: {}", errorCode);
                // A failed control write is reported as a token-read error with the same code.
                currentTACTokenReadCallback.onReadTACTokenError(errorCode);
            }
        });
    }

    /**
     * Encodes one byte per character in ISO-8859-1, so length plus one holds the string and its
     * terminator: "AB12" becomes the five bytes 41 42 31 32 00. The profile gets the id as soon as
     * the write is issued, before its result is known.
     */
    public void writeDeviceId(String deviceId, OnDeviceIdWrite callback) {
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = charset.newEncoder();

        // Add room for trailing NULL
        byte[] bytesToWrite = new byte[deviceId.length() + 1];
        ByteBuffer byteArrayBuffer = ByteBuffer.wrap(bytesToWrite);

        CharBuffer charArrayBuffer = CharBuffer.wrap(deviceId);
        encoder.encode(charArrayBuffer,byteArrayBuffer,true);

        // And the trailing NULL
        bytesToWrite[bytesToWrite.length-1] = 0;

        currentDeviceIdWriteCallback = callback;
        lockGattProfile.setConnectedDeviceId(deviceId);
        lockBleCommunicationService.writeCharacteristic(UUID, DEVICEID_CHARACTERISTIC, bytesToWrite);
    }

    /**
     * Sends the command's value as a single byte. Its result is handled by
     * processOnWriteReadIntent.
     */
    public void writeControl(ControlCommand controlCommand, OnControlWrite callback) {
        currentControlWriteCallback = callback;
        byte value[] = new byte[1];
        value[0] = (byte)controlCommand.getValue();

        lockBleCommunicationService.writeCharacteristic(
                UUID,
                CONTROL_CHARACTERISTIC,
                value);
    }

    public void readWriteStatus(OnWriteStatusRead callback) {
        currentWriteStatusReadCallback = callback;
        lockBleCommunicationService.readCharacteristic(UUID, WRITE_STATUS_CHARACTERISTIC);
    }
    /**
     * Changes to the control characteristic then arrive through
     * processOnControlCommandChangedMessage.
     */
    public void setControlCommandNotification(OnControlCommandChanged callback) {
        lockBleCommunicationService.setCharacteristicNotification(
                UUID, CONTROL_CHARACTERISTIC, true);
        controlCommandChangedCallback = callback;
    }

    // ***********************************************
    // Message handlers
    // ***********************************************

    public void processOnReadSessionStartMessage(int gattStatus, byte[] characteristicValue) {
        LOG.debug("Processing SessionStart");

        // Does nothing when no session-start read was requested. A GATT status other than success
        // is passed on as the error code.
        if (currentSessionStartReadCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                LOG.debug("Gatt status is Success");
                try {
                    // Reads the first 8 bytes big-endian. Fewer than 8 bytes throws and lands in
                    // the catch, where the error is reported as an invalid plaintext.
                    long sessionStartTime = Convert.getLongValue(characteristicValue);
                    lockGattProfile.setSessionStartTime(sessionStartTime);
                    currentSessionStartReadCallback.onReadSessionStart(gattStatus, sessionStartTime);
                } catch (Exception ex) {
                    LOG.error("Failed to read SessionStart");

                    LOG.debug("Hex of SessionStart is {}", Convert.bytesToHex(characteristicValue));
                    currentSessionStartReadCallback.onReadSessionStartError(BleStatus.PLAINTEXT_INVALID.getValue());
                }
            } else {
                currentSessionStartReadCallback.onReadSessionStartError(gattStatus);
            }
        }
    }


    public void processOnReadIVMessage(int gattStatus, byte[] characteristicValue) {
        if (currentIVReadCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                // Compared as uppercase hex strings produced by bytesToHex.
                String ivHex = Convert.bytesToHex(characteristicValue);
                // The IV is accepted only if it differs from the last accepted IV and from the
                // zero string. Accepting it stores the IV and resets the attempt count.
                if (!ivHex.equals(lastSuccessfulIV) && !ivHex.equals("00000000000000000000000000000000")) {
                    lastSuccessfulIV = Convert.bytesToHex(characteristicValue);
                    ivReadAttempts = 0;
                    currentIVReadCallback.onReadIV(gattStatus, characteristicValue);
                } else {
                    if (ivHex.equals(lastSuccessfulIV)) {
                        LOG.debug("IV the same as the last IV. Retrying");
                    } else if (ivHex.equals("00000000000000000000000000000000")) {
                        LOG.debug("IV is all zeros. Retrying");
                    }
                    // Once the limit is reached, no further read is made and the callback is told
                    // of the failure.
                    if (ivReadAttempts < MAX_IV_READ_ATTEMPTS) {
                        // The retry reuses the same callback and raises ivReadAttempts again.
                        // Starting from 1 on the first read, the fifth rejected read finds 5 < 5
                        // false, so at most five reads are made.
                        readIV(currentIVReadCallback);
                    } else {
                        ivReadAttempts = 0;
                        // Rejection at the limit is reported as GATT_ERROR, not as a status from
                        // the device.
                        currentIVReadCallback.onReadIVError(BleStatus.GATT_ERROR.getValue());
                    }
                }
            } else {
                ivReadAttempts = 0;
                currentIVReadCallback.onReadIVError(gattStatus);
            }
        }
    }

    /**
     * Passes the raw token bytes on unchanged.
     */
    public void processOnReadTACTokenMessage(int gattStatus, byte[] characteristicValue)  {
        if (currentTACTokenReadCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                currentTACTokenReadCallback.onReadTACToken(gattStatus, characteristicValue);
            } else {
                currentTACTokenReadCallback.onReadTACTokenError(gattStatus);
            }
        }
    }


    public void processOnWriteDeviceIdMessage(int gattStatus) {
        if (currentDeviceIdWriteCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                currentDeviceIdWriteCallback.onWriteDeviceId(gattStatus);
            } else {
                currentDeviceIdWriteCallback.onWriteDeviceIdError(gattStatus);
            }
        }
    }

    /**
     * Handles the result of every write to the control characteristic, including the one
     * readTACToken issues.
     */
    public void processOnWriteReadIntent(int gattStatus) {
        if (currentControlWriteCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                currentControlWriteCallback.onWriteControl(gattStatus);
            } else {
                currentControlWriteCallback.onWriteControlError(gattStatus);
            }
        }
    }


    public void processOnReadWriteStatusMessage(int gattStatus, byte[] characteristicValue) {
        if (currentWriteStatusReadCallback != null) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                // might be a single byte or a 16-byte array
                byte statusByte = 0;
                // A 16-byte value carries the status in its last byte. Any other length leaves
                // statusByte at 0.
                if (characteristicValue.length == 1) {
                    statusByte = characteristicValue[0];
                } else if (characteristicValue.length == 16) {
                    statusByte = characteristicValue[15];
                }
                WriteStatus status = WriteStatus.fromInt(statusByte);
                currentWriteStatusReadCallback.onReadWriteStatus(gattStatus,status);
            } else {
                currentWriteStatusReadCallback.onReadWriteStatusError(gattStatus);
            }
        }
    }

    public void processOnControlCommandChangedMessage(byte[] characteristicValue) {
        LOG.debug("in processOnControlCommandChangedMessage");
        if (controlCommandChangedCallback != null) {

            String str = Convert.bytesToHex(characteristicValue);

            // Reads only the first byte, unsigned, giving 0..255.
            Integer value = Convert.getIntValue(characteristicValue, Convert.FORMAT_UINT8, 0);

            // Values of 0x7D and below produce no callback.
            if (value > 0x7D)
            {
                // An exception from the lookup or from the callback is logged as an unknown
                // command and goes no further.
                try {
                    ControlCommand cmd = ControlCommand.fromInt(value);
                    controlCommandChangedCallback.onControlCommandChanged(cmd);
                } catch(Exception ex) {
                    LOG.warn("Control Command value unknown");
                    return;
                }
            }
        }
    }


    /**
     * Chains readTACToken with the web service: the token and the lock serial number are sent with
     * the user token and connected device id as authentication, and the response bytes become the
     * TAC. Success is reported with status 0. A web error is reported with code 0, and the
     * service's result text and code are not passed on.
     */
    public void requestTAC(OnTACRequest callback) {
        currentTACRequestCallback = callback;
        readTACToken(new OnTACTokenRead() {
            @Override
            public void onReadTACToken(int gattStatus, byte[] tacToken) {

                TransactionAuthorizationCodeService service = new TransactionAuthorizationCodeService();

                // Uses the device id last stored by writeDeviceId.
                service.setAuthenticationDetails(new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), lockGattProfile.getConnectedDeviceId()));

                service.requestTAC(lockGattProfile.getLockSerialNumber(),
                        tacToken,
                        new TransactionAuthorizationCodeService.OnTACRequest() {
                            @Override
                            public void onRequestTACError(String result, Integer errorCode) {
                                currentTACRequestCallback.onRequestTACError(0);
                            }

                            @Override
                            public void onRequestTAC(byte[] response) {
                                currentTACRequestCallback.onRequestTAC(0, response);
                            }
                        });
            }

            @Override
            public void onReadTACTokenError(int errorCode) {
                // A token-read failure, including a failed control write, is passed on with its
                // code.
                currentTACRequestCallback.onRequestTACError(errorCode);
            }
        });
    }

}
