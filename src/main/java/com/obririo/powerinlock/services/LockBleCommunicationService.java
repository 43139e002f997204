/*
 * A bound service that owns one GATT connection to a BLE device. A client binds through
 * LocalBinder and calls setActivityHandler, which builds the callback that connect hands to
 * connectGatt. It then connects, discovers services and issues reads, writes and RSSI reads on the
 * open BluetoothGatt. These calls only start operations: results come back as Messages that
 * LockBleGattCallback posts to the handler. The adapter is fetched once in onCreate, device and
 * bluetoothGatt are replaced on each connect, and onDestroy closes the GATT.
 */
package com.obririo.powerinlock.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obririo.powerinlock.bleservices.BleConnectionStatus;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing connection and data communication with a GATT server
 */
public class LockBleCommunicationService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger("LockBleComService");

    private final String TAG = "LockBleComService";

    // GattCallback message identifiers
    public static final int GATT_CONNECTED = 1;
    public static final int GATT_DISCONNECTED = 2;
    public static final int GATT_SERVICES_DISCOVERED = 3;
    public static final int GATT_CHARACTERISTIC_READ = 4;
    public static final int GATT_REMOTE_RSSI = 5;
    public static final int MESSAGE = 6;
    public static final int GATT_CHARACTERISTIC_WRITE = 7;

    // Send data to UI identifiers
    public static final String PARCEL_TEXT = "TEXT";
    /**
     * These keys and the message ids above are also kept as private copies in LockBleGattCallback,
     * which fills the bundles. If the two disagree, the handler's getInt reads 0 and getString
     * reads null.
     */
    public static final String PARCEL_STATUS = "STATUS";
    public static final String PARCEL_VALUE = "VALUE";
    public static final String PARCEL_RSSI = "RSSI";
    public static final String PARCEL_UUID = "UUID";
    public static final String PARCEL_NEW_STATE = "NEWSTATE";

    /**
     * Used only to build gattCallback; the service itself never sends messages to it.
     */
    private Handler activityHandler = null;
    private BluetoothManager bluetoothManager;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice device;

    /**
     * Null until setActivityHandler runs. connect passes whatever this field holds at the moment
     * its posted runnable executes.
     */
    private LockBleGattCallback gattCallback;

    /**
     * Returns the device from the latest connect call, set even when no connection was ever made
     * to it.
     */
    public BluetoothDevice getDevice() {return device ;}

    /**
     * Same-process binder. Clients call getService() to reach this instance directly, so its
     * methods run on the caller's thread, apart from the GATT connect that connect posts to the
     * main thread.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LockBleCommunicationService getService() {
            return LockBleCommunicationService.this;
        }
    }

    public LockBleCommunicationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Keeps the default result, so onRebind is not called for later clients.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Releases the GATT client left from the last connect so it does not outlive the service.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // With no Bluetooth manager or adapter, onCreate returns early and leaves the fields null.
        // connect then reports failure in its status instead of throwing.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
    }

    /**
     * Asks the system manager for the current GATT state of the last device rather than tracking
     * callbacks. It gives false before any connect and while a link is still only connecting.
     */
    public Boolean isConnected() {
        if(bluetoothManager != null && device != null) {
            if(bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * The status starts as connected=true, and only the synchronous checks below set it to false.
     * connectGatt runs later on the main thread, so true means the request was posted, not that
     * the link is up. The real outcome arrives as GATT_CONNECTED or GATT_DISCONNECTED on the
     * handler.
     */
    public BleConnectionStatus connect(final String address) {
        final BleConnectionStatus bleConnectionStatus = new BleConnectionStatus();
        bleConnectionStatus.setConnected(true);

        if ((bluetoothManager == null)) {
            debugLog("connect: bluetoothManager=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: bluetoothManager=null");
            return bleConnectionStatus;
        }

        if ((bluetoothAdapter == null) || (address == null)) {
            debugLog("connect: bluetoothAdapter=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: bluetoothAdapter=null");
            return bleConnectionStatus;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, for example one
        // with lowercase hex letters. The device field is replaced here before the connection is
        // attempted.
        device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            debugLog("connect: device=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: device=null");
            return bleConnectionStatus;
        }

        // Captured so the anonymous runnable can pass the service as the Context for connectGatt.
        final LockBleCommunicationService ctx = this;

        // Connect to the GATT server on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // device is read when the runnable runs. If connect is called twice before the
                // first runnable runs, both runnables connect to the newer device.
                if (device != null) {
                    // autoConnect is false, so this is a direct connection attempt rather than a
                    // background wait for the device to appear. The GATT of an earlier connect is
                    // closed first.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                    bluetoothGatt = device.connectGatt(ctx, false, gattCallback);
                    // A null result is only logged. The status object returned earlier still reads
                    // connected=true.
                    if (bluetoothGatt == null) {
                        debugLog("connect: bluetoothGatt=null");
                    } else {
                        debugLog("connect: auto connect set to true");
                        bleConnectionStatus.setConnected(true);
                    }
                } else {
                    debugLog("connect: device=null");
                }
            }
        });

        return bleConnectionStatus;
    }

    /**
     * Only starts teardown. The BluetoothGatt stays open, and the result comes back as
     * GATT_DISCONNECTED through the callback. The GATT is closed on the next connect or in
     * onDestroy.
     */
    public void disconnect() {
        debugLog("disconnect");
        if(bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        } else {
            debugLog("disconnect: bluetoothAdapter|bluetoothGatt null");
        }
    }

    /**
     * Results arrive as GATT_SERVICES_DISCOVERED. Until then getService finds nothing, so reads
     * and writes return false.
     */
    public void discoverServices() {
        debugLog("discoverServices");
        if(bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        } else {
            debugLog("discoverServices: bluetoothAdapter|bluetoothGatt null");
        }
    }

    /**
     * Each call builds a new callback, which only reaches connections opened by later connect
     * calls. An existing BluetoothGatt keeps the callback it was created with.
     */
    public void setActivityHandler(Handler h){
        this.activityHandler = h;
        gattCallback = new LockBleGattCallback(this.activityHandler);
    }

    /**
     * Null before any connect, and an empty list until service discovery has completed.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Both ids must be UUID strings in 8-4-4-4-12 form, or UUID.fromString throws
     * IllegalArgumentException. Returns false when the service or characteristic is absent. A true
     * return means only that the write was queued; completion comes as GATT_CHARACTERISTIC_WRITE.
     */
    public boolean writeCharacteristic(String serviceId, String charUUID, byte[] data) {
        debugLog("writeCharacteristic");
        if(bluetoothAdapter != null && bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(serviceId));
            if(gattService == null) {
                debugLog("writeCharacteristic: gattService null");
                return false;
            }
            BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(charUUID));
            if(gattChar == null) {
                debugLog("writeCharacteristic: gattChar null");
                return false;
            }
            // Android runs one GATT operation at a time, so the writeCharacteristic call below
            // returns false while an earlier read or write is still pending.
            gattChar.setValue(data);
            return bluetoothGatt.writeCharacteristic(gattChar);
        } else {
            debugLog("writeCharacteristic: bluetoothAdapter|bluetoothGatt null");
            return false;
        }
    }

    /**
     * Uses the same lookup and rules as writeCharacteristic. The bytes read arrive later in the
     * GATT_CHARACTERISTIC_READ bundle, not through this return value.
     */
    public boolean readCharacteristic(String serviceId, String charUUID) {
        debugLog("readCharacteristic:" + charUUID + " of " + serviceId);
        if(bluetoothAdapter != null && bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(serviceId));
            if(gattService == null) {
                debugLog("readCharacteristic: gattService null");
                return false;
            }
            BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(charUUID));
            if(gattChar == null) {
                debugLog("readCharacteristic: gattChar null");
                return false;
            }
            return bluetoothGatt.readCharacteristic(gattChar);
        } else {
            debugLog("readCharacteristic: bluetoothAdapter|bluetoothGatt null");
            return false;
        }
    }

    /**
     * The value arrives as GATT_REMOTE_RSSI. The boolean from the request is not returned to the
     * caller.
     */
    public void readRemoteRssi() {
        if(bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
    }

    private void debugLog(String text) {
        LOG.debug(text);
    }
}
