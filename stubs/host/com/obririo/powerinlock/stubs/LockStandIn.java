/*
 * Stand-in for the PowerInLock locks (the Bluetooth LE devices), which cannot be had here. Every
 * lock of the web-service stand-in's data file (stubs/host/powerinlock-data.json) becomes a device
 * on Robolectric's Bluetooth shadows: while the app scans it advertises its serial number as device
 * name and service 00001920; it accepts a GATT connection, offers the common, secure and
 * device-information services and answers the app's reads, writes and notifications as a lock
 * does, encrypted (AES-CBC, no padding) with the key derived from its device key and the session
 * start. It keeps only the state those answers need: locked, door, configuration, log, TAC token.
 * Answers reach the app's BluetoothGattCallback through the main looper, so callers idle it.
 * Tests and the start launcher call LockStandIn.install() once; it also lets the app bind its BLE
 * service, as the device's system does.
 */
package com.obririo.powerinlock.stubs;

import com.obririo.powerinlock.bleservices.LockBleCommunicationService;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public final class LockStandIn {
    private static final Logger LOG = LoggerFactory.getLogger("LockStandIn");

    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long CONNECT_TIMEOUT_MS = 30_000;
    /** How long the pins take to move before the lock tells the app that its status changed. */
    private static final long PIN_TRAVEL_MS = 500;
    private static final int RSSI = -60;
    private static final int GATT_CONN_TIMEOUT = 8;
    /** As Android's stack does with a request left unanswered this long: it drops the link, as the local host. */
    private static final long ATT_TIMEOUT_MS = 30_000;
    private static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;
    private static final int GATT_ERROR = 133;
    private static final String FIRMWARE_REVISION = "1.0.0";

    // 16-bit UUIDs of the services and characteristics, in the Bluetooth base UUID
    private static final int COMMON = 0x1920, SECURE = 0x1921, DEVICE_INFORMATION = 0x180a;
    private static final int DEVICE_ID = 0x2bb0, SESSION_START = 0x2bb1, IV = 0x2bb2, TAC_TOKEN = 0x2bb3,
            CONTROL = 0x2bb7, WRITE_STATUS = 0x2bd0;
    private static final int STATUS = 0x2bb4, LOCK = 0x2bb8, UNLOCK = 0x2bb9, LOG_ENTRY = 0x2bbb,
            LOGS_READ_MARKER = 0x2bbc, CONFIGURATION_CONTROL = 0x2bc5, CONFIGURATION_PACKET = 0x2bc6,
            DOOR_STATUS = 0x2bd1, CLOCK = 0x2bd2;
    private static final int SERIAL_NUMBER = 0x2a25, FIRMWARE = 0x2a26;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid(0x2902);

    // Control commands and write statuses as the app's ControlCommand and WriteStatus number them
    private static final int COMMAND_IV = 0x00, COMMAND_TAC_TOKEN = 0x01, COMMAND_STATUS = 0x02,
            COMMAND_CONFIGURATION_PACKET = 0x03, COMMAND_NEXT_LOG_ENTRY = 0x04, COMMAND_LATEST_LOG_ENTRY = 0x05,
            COMMAND_STATUS_UPDATED = 0xFD;
    private static final byte UNSPECIFIED_FAILURE = 0x00, SUCCESS = 0x01, INVALID_TAC = 0x02,
            INVALID_CONFIGURATION_PACKET = 0x03;

    // Log entry commands, as the web service names them
    private static final int LOG_LOCKED = 1, LOG_UNLOCKED = 2, LOG_DOOR_OPENED = 3, LOG_DOOR_CLOSED = 4,
            LOG_CONFIGURATION_CHANGED = 5, LOG_READ_MARKER = 224;

    private static final byte[] PLAINTEXT = "powerinlock".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<LockStandIn> LOCKS = new ArrayList<>();
    private static Handler radio;

    private final String serialNumber;
    private final String deviceAddress;
    private final String deviceKey;
    private final BluetoothDevice device;

    private boolean inRange = true;
    private boolean answering = true;
    private boolean locked = true;
    private boolean doorOpen;
    private boolean refusesConfiguration;
    /** Reads answered before every read fails, or -1 for never. */
    private int readsBeforeFailing = -1;
    private boolean refusesClock;
    /** Plaintext bytes 13 to 15 of the configuration packet. */
    private byte[] configuration = new byte[3];
    private byte[] pendingConfiguration;
    /** Eight-byte entries, oldest first. */
    private final List<byte[]> log = new ArrayList<>();
    private int logCursor;
    private byte[] tacToken;

    // The open GATT link and its session
    private Link link;
    private byte[] sessionKey;
    private long sessionStart;
    private byte[] iv = new byte[16];
    private byte writeStatus = UNSPECIFIED_FAILURE;

    private LockStandIn(SeedLock seed, BluetoothAdapter adapter) {
        serialNumber = seed.serialNumber;
        deviceAddress = seed.deviceAddress;
        deviceKey = seed.deviceKey;
        device = adapter.getRemoteDevice(deviceAddress);
        shadowOf(device).setName(serialNumber);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * Turns Bluetooth on and puts every lock of the data file in range, locked with the door shut.
     * Call once per test (or at the start); it replaces the locks of an earlier call.
     */
    public static List<LockStandIn> install() {
        BluetoothAdapter adapter = bluetoothManager().getAdapter();
        shadowOf(adapter).setEnabled(true);
        if (radio != null) {
            radio.removeCallbacksAndMessages(null);
        }
        radio = new Handler(Looper.getMainLooper());
        LOCKS.clear();
        // The web-service stand-in's data file, so that the server's locks and the devices agree
        try (Reader reader = new InputStreamReader(new FileInputStream(WebServiceStandIn.DATA_FILE), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            for (SeedVehicle vehicle : seed.vehicles) {
                for (SeedLock lock : vehicle.locks) {
                    LOCKS.add(new LockStandIn(lock, adapter));
                }
            }
            for (SeedLock lock : seed.uninitializedLocks) {
                LOCKS.add(new LockStandIn(lock, adapter));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + WebServiceStandIn.DATA_FILE, e);
        }
        advertise(radio);
        // The app binds its BLE service, which the host hands out as a device's system would.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LockBleCommunicationService.class),
                Robolectric.setupService(LockBleCommunicationService.class).onBind(null));
        LOG.debug("Installed {} locks", LOCKS.size());
        return Collections.unmodifiableList(LOCKS);
    }

    /** The installed lock with this serial number, or null. */
    public static LockStandIn find(String serialNumber) {
        for (LockStandIn lock : LOCKS) {
            if (lock.serialNumber.equals(serialNumber)) {
                return lock;
            }
        }
        return null;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /** The device key as the data file holds it: 32 hex digits. */
    public String getDeviceKey() {
        return deviceKey;
    }

    /** Out of range a lock is not seen by a scan, cannot be connected, and drops an open link. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && link != null) {
            Link lost = link;
            closeLink();
            lost.deliver(() -> lost.app.onConnectionStateChange(lost.gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /**
     * A lock that is not answering still connects but leaves every read and write unanswered; as on
     * a phone, the link drops 30 s after the first request left so.
     */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public boolean isLocked() {
        return locked;
    }

    /** As someone at the vehicle locks or unlocks it by hand; the app sees it at its next status read. */
    public void setLocked(boolean locked) {
        boolean changed = this.locked != locked;
        this.locked = locked;
        if (changed) {
            addLogEntry(locked ? LOG_LOCKED : LOG_UNLOCKED);
        }
    }

    public boolean isDoorOpen() {
        return doorOpen;
    }

    /** As someone at the vehicle opens or shuts the door; a connected app is notified. */
    public void setDoorOpen(boolean doorOpen) {
        boolean changed = this.doorOpen != doorOpen;
        this.doorOpen = doorOpen;
        if (changed) {
            addLogEntry(doorOpen ? LOG_DOOR_OPENED : LOG_DOOR_CLOSED);
        }
        if (link != null) {
            notifyApp(DOOR_STATUS, encrypt(ByteBuffer.allocate(16).putInt(12, doorOpen ? 1 : 0).array(), new byte[16]));
        }
    }

    /** As a faulty lock that takes no configuration packet: it keeps the configuration it has. */
    public void setRefusesConfiguration(boolean refusesConfiguration) {
        this.refusesConfiguration = refusesConfiguration;
    }

    /** As a failing lock: it answers this many more reads, then fails every read (GATT error); -1 for never. */
    public void setReadsBeforeFailing(int reads) {
        this.readsBeforeFailing = reads;
    }

    /** As a faulty lock whose clock cannot be set: it answers the clock write with an error. */
    public void setRefusesClock(boolean refusesClock) {
        this.refusesClock = refusesClock;
    }

    // ***********************************************
    // Radio: advertising and the GATT link
    // ***********************************************

    /** Every advertising interval each lock in range reaches each running scan. */
    private static void advertise(Handler handler) {
        BluetoothLeScanner scanner = bluetoothManager().getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                for (LockStandIn lock : LOCKS) {
                    if (lock.inRange && shadowOf(scanner).getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, lock.scanResult());
                    }
                }
            }
        }
        handler.postDelayed(() -> advertise(handler), ADVERTISING_INTERVAL_MS);
    }

    private ScanResult scanResult() {
        byte[] name = serialNumber.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Flags: LE general discoverable, no BR/EDR
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        // Complete list of 16-bit service UUIDs, little-endian
        record.write(new byte[] {3, 0x03, (byte) COMMON, (byte) (COMMON >> 8)}, 0, 4);
        // Complete local name
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), RSSI,
                SystemClock.elapsedRealtimeNanos());
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        Link newLink = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(newLink);
        if (!inRange) {
            newLink.deliverLater(() -> newLink.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED),
                    CONNECT_TIMEOUT_MS);
            return;
        }
        for (BluetoothGattService service : services()) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        radio.post(() -> {
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            closeLink();
            link = newLink;
            sessionStart = System.currentTimeMillis() / 1000;
            sessionKey = Arrays.copyOf(sha256(WebServiceStandIn.hexToBytes(deviceKey), ByteBuffer.allocate(8).putLong(sessionStart).array()), 16);
            shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            LOG.debug("{} connected, session start {}", serialNumber, sessionStart);
            // Calls the link's onConnectionStateChange, which hands it on to the app
            shadowOf(gatt).notifyConnection(deviceAddress);
        });
    }

    private void closeLink() {
        if (link == null) {
            return;
        }
        link = null;
        // The shadow keeps no way to drop one device, so the list is built again from the others
        ShadowBluetoothManager.reset();
        for (LockStandIn lock : LOCKS) {
            if (lock.link != null) {
                shadowOf(bluetoothManager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, lock.device);
            }
        }
        LOG.debug("{} disconnected", serialNumber);
    }

    /**
     * The lock's end of one GATT link. The shadow calls it at once for each of the app's GATT
     * calls; it works out the answer and hands it to the app's callback through the main looper,
     * unless the app has closed its BluetoothGatt by then.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void deliver(Runnable toApp) {
            deliverLater(toApp, 0);
        }

        void deliverLater(Runnable toApp, long delayMs) {
            radio.postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    toApp.run();
                }
            }, delayMs);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                closeLink();
            }
            deliver(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        /** The stack's timeout on a request the lock leaves unanswered, unless the link has gone by then. */
        void dropUnanswered() {
            radio.postDelayed(() -> {
                if (link == this) {
                    onConnectionStateChange(gatt, GATT_CONN_TERMINATE_LOCAL_HOST, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, ATT_TIMEOUT_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (!answering) {
                dropUnanswered();
                return;
            }
            if (readsBeforeFailing == 0) {
                deliver(() -> app.onCharacteristicRead(gatt, characteristic, new byte[0], GATT_ERROR));
                return;
            }
            if (readsBeforeFailing > 0) {
                readsBeforeFailing--;
            }
            byte[] answer = read(shortUuid(characteristic.getUuid()));
            deliver(() -> {
                characteristic.setValue(answer);
                app.onCharacteristicRead(gatt, characteristic, answer, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!answering) {
                dropUnanswered();
                return;
            }
            boolean wasLocked = locked;
            write(shortUuid(characteristic.getUuid()), characteristic.getValue());
            int written = refusesClock && shortUuid(characteristic.getUuid()) == CLOCK
                    ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS;
            deliver(() -> app.onCharacteristicWrite(gatt, characteristic, written));
            if (wasLocked != locked) {
                radio.postDelayed(() -> notifyApp(CONTROL, new byte[] {(byte) COMMAND_STATUS_UPDATED}), PIN_TRAVEL_MS);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(characteristic);
                } else {
                    notifying.remove(characteristic);
                }
            }
            deliver(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }

    private void notifyApp(int characteristicUuid, byte[] value) {
        Link current = link;
        UUID uuid = uuid(characteristicUuid);
        if (current == null || !current.notifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : current.gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                current.deliver(() -> {
                    characteristic.setValue(value);
                    current.app.onCharacteristicChanged(current.gatt, characteristic, value);
                });
            }
        }
    }

    // ***********************************************
    // The lock's answers
    // ***********************************************

    private byte[] read(int characteristic) {
        switch (characteristic) {
            case SESSION_START:
                return ByteBuffer.allocate(8).putLong(sessionStart).array();
            case IV:
                return iv.clone();
            case TAC_TOKEN:
                return tacToken == null ? new byte[0] : tacToken.clone();
            case WRITE_STATUS:
                return new byte[] {writeStatus};
            case STATUS:
                return encrypt(statusBlock(), iv);
            case CONFIGURATION_PACKET: {
                byte[] block = new byte[16];
                System.arraycopy(PLAINTEXT, 0, block, 1, PLAINTEXT.length);
                System.arraycopy(configuration, 0, block, 13, 3);
                return encrypt(block, iv);
            }
            case LOG_ENTRY: {
                // Past the oldest entry the lock answers with a read marker
                byte[] entry = logCursor >= 0 && logCursor < log.size() ? log.get(logCursor) : logEntry(LOG_READ_MARKER);
                byte[] block = new byte[16];
                System.arraycopy(entry, 0, block, 8, 8);
                return encrypt(block, new byte[16]);
            }
            case SERIAL_NUMBER:
                return serialNumber.getBytes(StandardCharsets.UTF_8);
            case FIRMWARE:
                return FIRMWARE_REVISION.getBytes(StandardCharsets.UTF_8);
            default:
                return new byte[0];
        }
    }

    private void write(int characteristic, byte[] value) {
        switch (characteristic) {
            case CONTROL:
                control(value[0] & 0xFF);
                break;
            case LOCK:
                if (Arrays.equals(decrypt(value), paddedPlaintext())) {
                    setLocked(true);
                    writeStatus = SUCCESS;
                } else {
                    writeStatus = UNSPECIFIED_FAILURE;
                }
                break;
            case UNLOCK:
                if (isValidTac(decrypt(value))) {
                    setLocked(false);
                    writeStatus = SUCCESS;
                } else {
                    writeStatus = INVALID_TAC;
                }
                break;
            case CONFIGURATION_PACKET: {
                byte[] block = decrypt(value);
                if (!refusesConfiguration && block != null && Arrays.equals(Arrays.copyOf(block, 13), new byte[13])) {
                    pendingConfiguration = Arrays.copyOfRange(block, 13, 16);
                    writeStatus = SUCCESS;
                } else {
                    writeStatus = INVALID_CONFIGURATION_PACKET;
                }
                break;
            }
            case CONFIGURATION_CONTROL:
                // The TAC that unlocks also puts the written configuration into force
                if (isValidTac(decrypt(value)) && pendingConfiguration != null) {
                    configuration = pendingConfiguration;
                    pendingConfiguration = null;
                    addLogEntry(LOG_CONFIGURATION_CHANGED);
                    writeStatus = SUCCESS;
                } else {
                    writeStatus = INVALID_TAC;
                }
                break;
            case LOGS_READ_MARKER:
                if (Arrays.equals(decrypt(value), paddedPlaintext())) {
                    addLogEntry(LOG_READ_MARKER);
                    writeStatus = SUCCESS;
                } else {
                    writeStatus = UNSPECIFIED_FAILURE;
                }
                break;
            default:
                // Device id and clock are taken as they come
                break;
        }
    }

    private void control(int command) {
        if (command == COMMAND_IV || command == COMMAND_STATUS || command == COMMAND_CONFIGURATION_PACKET) {
            // A fresh IV, which the app reads next and which encrypts the read or write that follows
            do {
                RANDOM.nextBytes(iv);
            } while (Arrays.equals(iv, new byte[16]));
        } else if (command == COMMAND_TAC_TOKEN) {
            // Four bytes under 10^6, so the six digits the app shows for manual entry are the token
            tacToken = ByteBuffer.allocate(4).putInt(RANDOM.nextInt(1_000_000)).array();
        } else if (command == COMMAND_LATEST_LOG_ENTRY) {
            logCursor = log.size() - 1;
        } else if (command == COMMAND_NEXT_LOG_ENTRY) {
            logCursor--;
        }
    }

    private boolean isValidTac(byte[] block) {
        return tacToken != null && Arrays.equals(block,
                TransactionAuthorizationCodes.unlockBlock(TransactionAuthorizationCodes.compute(WebServiceStandIn.hexToBytes(deviceKey), tacToken)));
    }

    /** The 16-byte block StatusCharacteristic decodes: "powerinlock" at 3 to 13, flags in 14 and 15. */
    private byte[] statusBlock() {
        byte[] block = new byte[16];
        System.arraycopy(PLAINTEXT, 0, block, 3, PLAINTEXT.length);
        int times = configuration[2];
        // Byte 15: autolock time (bits 0-1), autolocking, unlock pin, lock pin, door open
        block[15] = (byte) ((times & 0x03) | (times >> 4 & 1) << 2 | (locked ? 1 << 6 : 1 << 5) | (doorOpen ? 1 << 7 : 0));
        // Byte 14: relock time (bits 0-1), autorelocking, hardware control, buzzer
        block[14] = (byte) ((times >> 2 & 0x03) | (times >> 5 & 1) << 2 | (configuration[0] >> 1 & 1) << 3 | (configuration[1] & 1) << 4);
        return block;
    }

    private void addLogEntry(int command) {
        log.add(logEntry(command));
    }

    /**
     * Eight bytes, as the web-service stand-in reads them: the command, the lock's clock in seconds
     * (four bytes), then lock pin, unlock pin and door (1 for in position or open).
     */
    private byte[] logEntry(int command) {
        return ByteBuffer.allocate(8).put((byte) command).putInt((int) (System.currentTimeMillis() / 1000))
                .put((byte) (locked ? 1 : 0)).put((byte) (locked ? 0 : 1)).put((byte) (doorOpen ? 1 : 0)).array();
    }

    private static byte[] paddedPlaintext() {
        byte[] block = new byte[16];
        System.arraycopy(PLAINTEXT, 0, block, 16 - PLAINTEXT.length, PLAINTEXT.length);
        return block;
    }

    private byte[] encrypt(byte[] block, byte[] blockIv) {
        return cipher(Cipher.ENCRYPT_MODE, block, blockIv);
    }

    /** The plaintext under the current IV, or null when the value is no whole block. */
    private byte[] decrypt(byte[] value) {
        return value == null || value.length == 0 || value.length % 16 != 0 ? null : cipher(Cipher.DECRYPT_MODE, value, iv);
    }

    private byte[] cipher(int mode, byte[] input, byte[] blockIv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(blockIv));
            return cipher.doFinal(input);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ***********************************************
    // Helpers
    // ***********************************************

    private static List<BluetoothGattService> services() {
        int r = BluetoothGattCharacteristic.PROPERTY_READ;
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Arrays.asList(
                service(COMMON, DEVICE_ID, w, SESSION_START, r, IV, r, TAC_TOKEN, r, CONTROL, w | n, WRITE_STATUS, r),
                service(SECURE, STATUS, r, LOCK, w, UNLOCK, w, LOG_ENTRY, r, LOGS_READ_MARKER, w,
                        CONFIGURATION_CONTROL, w, CONFIGURATION_PACKET, r | w, DOOR_STATUS, n, CLOCK, w),
                service(DEVICE_INFORMATION, SERIAL_NUMBER, r, FIRMWARE, r));
    }

    /** A primary service holding each characteristic (UUID, properties) given in pairs. */
    private static BluetoothGattService service(int uuid, int... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic =
                    new BluetoothGattCharacteristic(uuid(characteristics[i]), characteristics[i + 1], permissions);
            // The shadow hands on a read only when the characteristic holds a value
            characteristic.setValue(new byte[0]);
            if ((characteristics[i + 1] & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, permissions));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static int shortUuid(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32);
    }

    private static BluetoothManager bluetoothManager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /** SHA-256 over the two inputs, one after the other. */
    static byte[] sha256(byte[] first, byte[] second) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(first);
            digest.update(second);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The parts of the data file the locks need
    private static final class Seed {
        List<SeedVehicle> vehicles = new ArrayList<>();
        List<SeedLock> uninitializedLocks = new ArrayList<>();
    }

    private static final class SeedVehicle {
        List<SeedLock> locks = new ArrayList<>();
    }

    private static final class SeedLock {
        String serialNumber;
        String deviceKey;
        String deviceAddress;
    }
}
