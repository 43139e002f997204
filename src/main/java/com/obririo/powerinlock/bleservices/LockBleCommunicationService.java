/*
 * Bound Android service that owns one BluetoothGatt connection to a lock and exposes connect,
 * discovery, read, write, notification and RSSI requests on it. Clients bind through LocalBinder,
 * call setActivityHandler, then call connect with a device address. Every request completes
 * asynchronously in LockBleGattCallback, which reports it as a Message using the what codes and
 * bundle keys declared here. All methods share the bluetoothGatt field, which each connect
 * replaces and close sets to null.
 */
package com.obririo.powerinlock.bleservices;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockBleCommunicationService extends Service {
    /**
     * Message what codes sent to the handler given to setActivityHandler. Nothing in this code
     * sends MESSAGE, and LockBleMessageHandler has no case for GATT_REMOTE_RSSI.
     */
    public static final int GATT_CONNECTED               = 1;
    public static final int GATT_DISCONNECTED           = 2;
    public static final int GATT_SERVICES_DISCOVERED    = 3;
    public static final int GATT_CHARACTERISTIC_READ = 4;
    public static final int GATT_REMOTE_RSSI             = 5;
    public static final int MESSAGE             = 6;
    public static final int GATT_CHARACTERISTIC_WRITE = 7;
    public static final int GATT_CHARACTERISTIC_NOTIFY = 8;
    /**
     * Client Characteristic Configuration descriptor UUID. setCharacteristicNotification writes it
     * to switch remote notifications on or off.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * For debugging (TAG)
     */
    private static final Logger LOG = LoggerFactory.getLogger("LockBleComService");
    /**
     * Bundle keys that LockBleGattCallback uses to fill a Message and LockBleMessageHandler uses
     * to read it.
     */
    public static final String PARCEL_STATUS = "STATUS";
    public static final String PARCEL_NEW_STATE = "NEWSTATE";
    public static final String PARCEL_TEXT = "TEXT";
    public static final String PARCEL_RSSI = "RSSI";
    public static final String PARCEL_UUID = "UUID";
    public static final String PARCEL_VALUE = "VALUE";
    private final String TAG = "LockBleComService";
    private BluetoothDevice device;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private final IBinder binder = new LocalBinder();
    private Handler activityHandler = null;
    private LockBleGattCallback gattCallback;

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * getService returns the service object itself, so this binder works only for clients in the
     * same process.
     */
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
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Disconnecting before the service is destroyed releases the GATT client.
        disconnect();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Without a BluetoothManager, bluetoothAdapter stays null, and connect then returns its
        // bluetoothManager=null status instead of trying.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
        }
    }

    /**
     * Asks the BluetoothManager for the live GATT state of the last device passed to connect. It
     * is false before any connect and while a connection is still being set up.
     */
    public Boolean isConnected() {
        Boolean connected = false;
        if (bluetoothManager != null && device != null) {
            int connectionState = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
            }
        }
        return connected;
    }

    public BleConnectionStatus connect(final String address) {
        // don't leak references
        disconnect();
        bluetoothGatt = null;

        final BleConnectionStatus bleConnectionStatus = new BleConnectionStatus();
        // The returned status stays true once the connect task is posted, before connectGatt has
        // run. The actual outcome arrives later as GATT_CONNECTED or GATT_DISCONNECTED through
        // gattCallback.
        bleConnectionStatus.setConnected(true);

        if (bluetoothManager == null) {
            LOG.debug("connect: bluetoothManager=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: bluetoothManager=null");
            return bleConnectionStatus;
        }

        // A null address also ends here and is reported with the adapter message.
        if (bluetoothAdapter == null || address == null) {
            LOG.debug("connect: bluetoothAdapter=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: bluetoothAdapter=null");
            return bleConnectionStatus;
        }

        // getRemoteDevice builds a device object for any well-formed MAC string without contacting
        // the device. It throws IllegalArgumentException for a malformed address.
        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LOG.debug("connect: device=null");
            bleConnectionStatus.setConnected(false);
            bleConnectionStatus.setMessage("connect: device=null");
            return bleConnectionStatus;
        }

        final Context ctx = this;
        // must be run from main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    // autoConnect is false, so this is a single direct attempt. gattCallback comes
                    // from setActivityHandler, which must be called before connect. A GATT made by
                    // an earlier connect's task is closed first.
                    close();
                    bluetoothGatt = device.connectGatt(ctx, false, gattCallback);
                    if (bluetoothGatt == null) {
                        LOG.debug("connect: bluetoothGatt=null");
                    } else {
                        LOG.debug("connect: auto connect set to false");
                        bleConnectionStatus.setConnected(true);
                    }
                } else {
                    LOG.debug("connect: device=null");
                }
            }
        });

        return bleConnectionStatus;
    }

    public void disconnect() {
        LOG.debug("disconnect");
        if (bluetoothGatt == null) {
            LOG.debug("disconnect: bluetoothAdapter|bluetoothGatt null");
            return;
        }
        bluetoothGatt.disconnect();
        // close releases the client and sets the field to null. Every request method then returns
        // early until the next connect.
        close();
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * The result arrives as GATT_SERVICES_DISCOVERED. Until then, the getService lookups in the
     * read and write methods find nothing.
     */
    public void discoverServices() {
        LOG.debug("discoverServices");
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LOG.debug("discoverServices: bluetoothAdapter|bluetoothGatt null");
            return;
        }
        bluetoothGatt.discoverServices();
    }

    /**
     * Enables local delivery, then writes the configuration descriptor so the peripheral starts or
     * stops sending. Changed values then arrive as GATT_CHARACTERISTIC_NOTIFY messages. It needs a
     * connected GATT whose services have been discovered.
     */
    public void setCharacteristicNotification(String serviceUuidStr, String characteristicUuidStr, boolean enable) {
        BluetoothGattCharacteristic characteristic = bluetoothGatt
                .getService(UUID.fromString(serviceUuidStr))
                .getCharacteristic(UUID.fromString(characteristicUuidStr));

        bluetoothGatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        bluetoothGatt.writeDescriptor(descriptor);

    }

    public void setActivityHandler(Handler handler) {
        this.activityHandler = handler;
        // The callback keeps the handler given here. connectGatt uses whichever callback exists
        // when the connect task runs, so a later call does not redirect an open connection.
        gattCallback = new LockBleGattCallback(this.activityHandler);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }

    /**
     * Returns false when there is no GATT or when the service or characteristic is not among those
     * discovered. True only means the write was started; its result arrives as
     * GATT_CHARACTERISTIC_WRITE.
     */
    public boolean writeCharacteristic(String serviceUuidStr, String charUuidStr, byte[] charValue) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LOG.debug("writeCharacteristic: bluetoothAdapter|bluetoothGatt null");
            return false;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(serviceUuidStr));
        if (gattService == null) {
            LOG.debug("writeCharacteristic: gattService null");
            return false;
        }
        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(charUuidStr));
        if (gattChar == null) {
            LOG.debug("writeCharacteristic: gattChar null");
            return false;
        }
        gattChar.setValue(charValue);
        return bluetoothGatt.writeCharacteristic(gattChar);
    }

    /**
     * Uses the same lookup as writeCharacteristic. On true, the bytes arrive later in a
     * GATT_CHARACTERISTIC_READ message under PARCEL_VALUE.
     */
    public boolean readCharacteristic(String serviceUuidStr, String charUuidStr) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LOG.debug("readCharacteristic: bluetoothAdapter|bluetoothGatt null");
            return false;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(java.util.UUID.fromString(serviceUuidStr));
        if (gattService == null) {
            LOG.debug("readCharacteristic: gattService null");
            return false;
        }
        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(UUID.fromString(charUuidStr));
        if (gattChar == null) {
            LOG.debug("readCharacteristic: gattChar null");
            return false;
        }
        return bluetoothGatt.readCharacteristic(gattChar);
    }


    /**
     * A GATT_REMOTE_RSSI message is sent only when the read succeeds. Nothing is sent on failure
     * or when this returns early.
     */
    public void readRemoteRssi() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.readRemoteRssi();
    }

}
