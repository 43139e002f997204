package com.obririo.powerinlock.bleservices;

import android.bluetooth.BluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one lock connection (device key, serial, session start time, device id) and
 * the three GATT service wrappers. It routes each result from the communication service to the
 * matching handler by characteristic UUID, and derives the AES key used by encrypt and decrypt.
 */
public class LockGattProfile {

    /**
     * Only one pending callback of each kind is kept; each new request replaces the previous one,
     * so an older caller gets no result.
     */
    private OnServicesDiscovered currentServicesDiscoveredCallback;

    private OnConnected currentConnectedCallback;
    private OnDisconnected currentDisconnectedCallback;
    private static final Logger LOG = LoggerFactory.getLogger("LockGattProfile");
    private LockBleCommunicationService lockBleCommunicationService;
    private CommonGattService commonGattService;
    private SecureGattService secureGattService;
    private DeviceInformationGattService deviceInformationGattService;
    private long sessionStartTime;
    private String connectedDeviceId;
    private String lockSerialNumber;
    private String lockDeviceKey;
    private String connectedLockBleAddress;


    public LockGattProfile(LockBleCommunicationService lockBleCommunicationService) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        // All three services share this profile and the same communication service, so their
        // results return through the dispatch methods below.
        deviceInformationGattService = new DeviceInformationGattService(lockBleCommunicationService, this);
        commonGattService = new CommonGattService(lockBleCommunicationService, this);
        secureGattService = new SecureGattService(lockBleCommunicationService, this);
    }

    /**
     * Get the lock device specific key
     *
     * @return The lock device specific key
     */
    public String getLockDeviceKey() {
        return lockDeviceKey;
    }


    /**
     * Function for obtaining common GATT service
     */
    public CommonGattService getCommonGattService() {
        return commonGattService;
    }

    /**
     * Function for obtaining secure GATT service
     */
    public SecureGattService getSecureGattService() {
        return secureGattService;
    }

    /**
     * Function for obtaining secure device information service
     */
    public DeviceInformationGattService getDeviceInformationGattService() {
        return deviceInformationGattService;
    }

    /**
     * Obtain the session start time for this BLE communications session.
     *
     * @return returns the session start time for the current connected lock
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * Updates the session start time
     */
    public void setSessionStartTime(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    /**
     * Returns the connected Device ID to the lock
     */
    public String getConnectedDeviceId() {
        return connectedDeviceId;
    }

    /**
     * Sets the connected lock device Id
     */
    public void setConnectedDeviceId(String connectedDeviceId) {
        this.connectedDeviceId = connectedDeviceId;
    }

    /**
     * Obtain the Serial Number of the connected lock.
     */
    public String getLockSerialNumber() {
        return lockSerialNumber;
    }

    /**
     * Initiate a BLE service discovery.  Once discovered, the callback provided will be executed.
     */
    public void discoverServices(OnServicesDiscovered servicesDiscoveredCallback) {
        // The callback is stored before discovery starts, so a result delivered straight away
        // still finds it.
        this.currentServicesDiscoveredCallback = servicesDiscoveredCallback;
        // attempt to discover services.
        lockBleCommunicationService.discoverServices();
    }

    /**
     * Receiver callback from the Lock BLE Communication Service upon services being discovered.
     *
     * @param status. If zero, status is OK.
     */
    public void processOnServicesDiscoveredMessage(int status) {

        if (this.currentServicesDiscoveredCallback != null) {
            // Zero is success and every other status takes the error path. With no callback
            // registered, the result is dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // successful services discovered callback
                this.currentServicesDiscoveredCallback.onServicesDiscovered(status);
            } else {
                // failed services discovered callback
                this.currentServicesDiscoveredCallback.onServicesDiscoveredError(status);
            }
        }
    }

    /**
     * Initiate Lock connection.  Once connected, the callback provided will be executed.
     */
    public BleConnectionStatus connect(String BluetoothAddress,
                                       String lockSerialNumber,
                                       String lockDeviceKey,
                                       OnConnected connectedCallback,
                                       OnDisconnected disconnectedCallback) {

        // Address, serial and key are stored before the connection attempt and even when no
        // communication service exists. getPrivateKey later reads lockDeviceKey from here.
        this.currentConnectedCallback = connectedCallback;
        this.currentDisconnectedCallback = disconnectedCallback;
        this.lockSerialNumber = lockSerialNumber;
        this.lockDeviceKey = lockDeviceKey;
        this.connectedLockBleAddress = BluetoothAddress;
        // Stays null when there is no communication service, so callers must handle a null status.
        BleConnectionStatus status = null;
        // check there is a connected Lock Ble Communications Service, so we can make a connection
        if (this.lockBleCommunicationService != null) {
            status = this.lockBleCommunicationService.connect(BluetoothAddress);
        } else {
            LOG.debug("lockBleCommunicationService is null");
        }
        return status;
    }

    /**
     * Receiver callback from the Lock BLE Communication Service upon connection.
     *
     * @param status. If zero, status is OK.
     */
    public void processGattConnectedMessage(int status, int newState) {
        // check we have a connect callback to execute
        if (this.currentConnectedCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // successful connection callback
                this.currentConnectedCallback.onConnected(status, newState);
            } else {
                // failed connection callback
                this.currentConnectedCallback.onConnectedError(status);
            }
        }
    }

    /**
     * initiate Lock Disconnection to a currently connected Lock.  Once disconnected, the callback provided will be executed.
     */
    public void disconnect(OnDisconnected disconnectedCallback) {
        // Passing null keeps the disconnect callback registered by connect.
        if (disconnectedCallback != null) {
            this.currentDisconnectedCallback = disconnectedCallback;
        }
        this.lockBleCommunicationService.disconnect();
    }

    /**
     * Indicate if the current BLE Communications Service is connected
     */
    public Boolean isConnected() {
        if (this.lockBleCommunicationService != null) {
            return this.lockBleCommunicationService.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Receiver callback from the Lock BLE Communication Service upon disconnection.
     *
     * @param status. If zero, status is OK.
     */
    public void processGattDisconnectedMessage(int status, int newState) {
        // check we have a disconnect callback to execute
        if (this.currentDisconnectedCallback != null) {
            // Zero is success; any other status goes to onDisconnectedError.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // successful disconnection callback
                this.currentDisconnectedCallback.onDisconnected(status, newState);
            } else {
                // failed connection callback
                this.currentDisconnectedCallback.onDisconnectedError(status);
            }
        }
    }

    /**
     * Receiver callback from the Lock BLE Communication Service upon remote RSSI read.
     */
    public void processOnReadRemoteRssiMessage() {
    }

    /**
     * Receiver callback from the Lock BLE Communication Service upon characteristic read.
     */
    public void processOnCharacteristicReadMessage(int status, String uuid, byte[] rawValue) {

        LOG.debug("processOnCharacteristicReadMessage");
        LOG.debug("uuid= " + uuid);



        // Matches only the exact lowercase 128-bit form; any other spelling of a UUID falls to
        // default and is ignored. A null uuid makes the switch throw NullPointerException.
        switch (uuid) {

            case "00002bd0-0000-1000-8000-00805f9b34fb":
                this.commonGattService.processOnReadWriteStatusMessage(status, rawValue);
                break;

            case "00002bb1-0000-1000-8000-00805f9b34fb":
                commonGattService.processOnReadSessionStartMessage(status, rawValue);
                break;

            case "00002bb2-0000-1000-8000-00805f9b34fb":
                commonGattService.processOnReadIVMessage(status, rawValue);
                break;

            case "00002bb3-0000-1000-8000-00805f9b34fb":
                this.commonGattService.processOnReadTACTokenMessage(status, rawValue);
                break;

            case "00002a25-0000-1000-8000-00805f9b34fb":
                this.deviceInformationGattService.processOnReadSerialNumberMessage(status, rawValue);
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                this.deviceInformationGattService.processOnReadFirmwareRevisionMessage(status, rawValue);
                break;
            case "00002bb4-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnReadStatusMessage(status, rawValue);
                break;
            // The same UUID also appears in the write switch, since configuration is both read and
            // written.
            case "00002bc6-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnReadConfigurationMessage(status, rawValue);
                break;
            case "00002bbb-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnReadLogEntryMessage(status, rawValue);
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * Function for processing successful characteristic writes
     */
    public void processOnCharacteristicWriteMessage(int status, String uuid) {
        LOG.debug("processOnCharacteristicWriteMessage");
        LOG.debug("uuid= " + uuid);
        switch (uuid) {
            case "00002bb0-0000-1000-8000-00805f9b34fb":
                this.commonGattService.processOnWriteDeviceIdMessage(status);
                break;
            case "00002bb7-0000-1000-8000-00805f9b34fb":
                this.commonGattService.processOnWriteReadIntent(status);
                break;

            case "00002bb8-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteLockMessage(status);
                break;

            case "00002bb9-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteUnlockMessage(status);
                break;
            case "00002bc6-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteConfigurationMessage(status);
                break;
            case "00002bc5-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteConfigurationControlMessage(status);
                break;

            case "00002bbc-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteLogsReadMarkerMessage(status);
                break;
            case "00002bd2-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnWriteClockMessage(status);
                break;
            default:
                // Do Nothing
                break;
        }
    }

    /**
     * Notifications carry no status, so handlers receive only the raw value.
     */
    public void processOnCharacteristicChangedMessage(String uuid, byte[] rawValue) {

        LOG.debug("processOnCharacteristicChangedMessage");
        LOG.debug("uuid= " + uuid);

        switch (uuid) {

            // This UUID is also written (see the write switch); here it arrives as a notification.
            case "00002bb7-0000-1000-8000-00805f9b34fb":
                this.commonGattService.processOnControlCommandChangedMessage(rawValue);
                break;
            case "00002bd1-0000-1000-8000-00805f9b34fb":
                this.secureGattService.processOnDoorStatusChangedMessage(rawValue);
                break;
            default:
                // Do Nothing
                break;

        }


    }

    /**
     * Attempt To decrypt the encrypted message
     *
     * @param ivToDecrypt    byte array of IV as sent by the lock, this is used for decryption
     * @param bytesToDecrypt byte array to decrypt
     */
    public byte[] decrypt(byte[] bytesToDecrypt, byte[] ivToDecrypt) {

        byte[] bytesToReturn = null;

        try {
            String ivString = Convert.bytesToHex(ivToDecrypt);

            // The key is rebuilt on every call from the current device key and session start time,
            // so both must match the lock's values for this session before decrypting.
            byte[] privateKeyBytes = getPrivateKey();

            LOG.debug("--- Decryption Debug -----------------------------------------");
            LOG.debug("    Using Device ID " + getConnectedDeviceId());
            LOG.debug("    Using Session Start Time " + getSessionStartTime());
            LOG.debug("    Using IV " + ivString);
            LOG.debug("    Cipher text is " + Convert.bytesToHex(bytesToDecrypt));

            // If anything in the try block throws, only the message is logged and null is
            // returned, so callers must check for null.
            bytesToReturn = AESCipher.decrypt(bytesToDecrypt, privateKeyBytes, ivToDecrypt);

            LOG.debug("    Plain text is " + Convert.bytesToHex(bytesToReturn));
            LOG.debug("--------------------------------------------------------------");

        } catch (Exception e) {
            LOG.debug(" Error occurred " + e.getMessage());
        }

        return bytesToReturn;
    }

    public byte[] encrypt(byte[] bytesToEncrypt, byte[] ivToUse) {

        byte[] encryptedBytes = null;
        try {
            String ivString = Convert.bytesToHex(ivToUse);

            // The key is derived the same way as in decrypt, so the same device key and session
            // start time must be in place on both paths.
            byte[] privateKeyBytes = getPrivateKey();

            LOG.debug("--- Encryption Debug -----------------------------------------");
            LOG.debug("    Using Device ID " + getConnectedDeviceId());
            LOG.debug("    Using Session Start Time " + getSessionStartTime());
            LOG.debug("    Using IV " + ivString);
            LOG.debug("    Plain text is " + Convert.bytesToHex(bytesToEncrypt));

            // Returns null on any exception, like decrypt.
            encryptedBytes = AESCipher.encrypt(bytesToEncrypt, privateKeyBytes, ivToUse);

            LOG.debug("    Cipher text is " + Convert.bytesToHex(encryptedBytes));
            LOG.debug("--------------------------------------------------------------");

        } catch (Exception e) {
            LOG.debug(" Error occurred " + e.getMessage());
        }

        return encryptedBytes;
    }

    /**
     * Derive the Private Key: first 128 bits of the SHA-256 hash of the Lock Device specific key followed by the session start timestamp
     *
     * @return Returns Private Key
     */
    private byte[] getPrivateKey() {

        // Always returns 16 bytes. If derivation throws, the pre-filled array is returned
        // unchanged and an error is logged.
        byte[] returnBytes = new byte[16];
        Arrays.fill(returnBytes, (byte) 0);

        try {
            // lockDeviceKey is expected as a hex string; it comes from connect.
            byte[] sharedSecretBytes = Convert.hexToBytes(this.lockDeviceKey);

            // The time is taken as 8 big-endian bytes. For example, 1000 becomes 00 00 00 00 00 00
            // 03 E8, appended after the key bytes.
            byte[] sessionStartTimeBytes = longToBytes(getSessionStartTime());

            byte[] combinedSharedSecretAndStartTime = concatenateByteArray(sharedSecretBytes, sessionStartTimeBytes);

            byte[] sha256HashedBytes = sha256(combinedSharedSecretAndStartTime);

            // Keeps the first 16 of the 32 digest bytes.
            returnBytes = Arrays.copyOfRange(sha256HashedBytes, 0, 16);

        } catch (Exception e) {

            LOG.error("Error creating private key");
        }
        return returnBytes;
    }

    /**
     * Perform a SHA-256 hash on a byte array
     */
    private byte[] sha256(byte[] bytesToHash) {
        // 32 is the SHA-256 digest length; this array is returned only if the digest cannot be
        // computed.
        byte[] returnBytes = new byte[32];
        Arrays.fill(returnBytes, (byte) 0);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(bytesToHash);
        } catch (Exception ex) {
            LOG.debug("Error performing SHA256" + ex.getMessage());
        }
        return returnBytes;
    }

    public static void waitForLockHardware() {
        try {
            // Blocks the calling thread for a fixed 200 ms. An interrupt ends the wait early and
            // is passed on by setting the interrupted flag again, which sleep cleared when it threw.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitForLockHardware(int sleepTimeMs) {
        try {
            // Same as above with a caller-chosen delay. A negative value makes sleep throw
            // IllegalArgumentException, which this catch does not handle.
            Thread.sleep(sleepTimeMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Convert Long type to bytes
     */
    public static byte[] longToBytes(long l) throws IOException {

        // writeLong writes exactly 8 bytes, high byte first; for example 0x0102030405060708
        // becomes 01 02 03 04 05 06 07 08.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeLong(l);
        byte[] bytes = bos.toByteArray();
        dos.close();
        return bytes;

    }

    /**
     * Function to concatenate two Byte Arrays
     */
    private byte[] concatenateByteArray(byte[] bytesA, byte[] bytesB) throws IOException {
        // The output is bytesA followed by bytesB, so argument order decides the hash input.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(bytesA);
        outputStream.write(bytesB);

        return outputStream.toByteArray();
    }

    public interface OnServicesDiscovered {
        void onServicesDiscovered(int status);

        void onServicesDiscoveredError(int status);
    }

    public interface OnConnected {
        void onConnected(int status, int newState);

        void onConnectedError(int status);
    }

    public interface OnDisconnected {
        void onDisconnected(int status, int newState);

        void onDisconnectedError(int status);
    }
}
