/*
 * Forwards every secure-service operation on the lock to one of nine characteristic objects that
 * the constructor builds and keeps for the life of this instance. Callers start an operation
 * through a read, write or notification method and pass a callback. LockGattProfile routes the
 * matching GATT result by characteristic UUID to the paired processOn method here. Both halves go
 * to the same characteristic instance, so each reply reaches the object that issued the request.
 * Nothing is checked or transformed along the way: status codes, raw bytes and callbacks pass
 * through unchanged.
 */
package com.obririo.powerinlock.bleservices;

import com.obririo.powerinlock.bleservices.characteristics.ClockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationControlCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationPacketCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.DoorStatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.LockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.LogEntryCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.LogsReadMarkerCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.StatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.UnlockCharacteristic;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LockConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureGattService {

    /**
     * Service UUID in the Bluetooth base-UUID form with 1921 in the first group. The
     * characteristic UUIDs that LockGattProfile routes here use the same base form.
     */
    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    private static final Logger LOG = LoggerFactory.getLogger("SecureGattService");
    private ConfigurationControlCharacteristic configurationControlCharacteristic;
    private ConfigurationPacketCharacteristic configurationPacketCharacteristic;
    private LogEntryCharacteristic logEntryCharacteristic;
    private LogsReadMarkerCharacteristic logsReadMarkerCharacteristic;
    private StatusCharacteristic statusCharacteristic;
    private LockCharacteristic lockCharacteristic;
    private UnlockCharacteristic unlockCharacteristic;
    private DoorStatusCharacteristic doorStatusCharacteristic;
    private ClockCharacteristic clockCharacteristic;
    private LockGattProfile lockGattProfile;
    private LockBleCommunicationService lockBleCommunicationService;


    /**
     * LockGattProfile creates this object inside its own constructor and passes itself in. Its
     * connection state, such as the device key and session start time, is therefore still unset
     * here and is only filled in by a later connect call. Every characteristic gets the same
     * communication service and profile.
     */
    public SecureGattService(LockBleCommunicationService lockBleCommunicationService,
                             LockGattProfile lockGattProfile) {

        configurationControlCharacteristic = new ConfigurationControlCharacteristic(lockBleCommunicationService, lockGattProfile);
        configurationPacketCharacteristic = new ConfigurationPacketCharacteristic(lockBleCommunicationService, lockGattProfile);
        logEntryCharacteristic = new LogEntryCharacteristic(lockBleCommunicationService, lockGattProfile);
        logsReadMarkerCharacteristic = new LogsReadMarkerCharacteristic(lockBleCommunicationService, lockGattProfile);
        statusCharacteristic = new StatusCharacteristic(lockBleCommunicationService, lockGattProfile);
        lockCharacteristic = new LockCharacteristic(lockBleCommunicationService, lockGattProfile);
        unlockCharacteristic = new UnlockCharacteristic(lockBleCommunicationService, lockGattProfile);
        doorStatusCharacteristic = new DoorStatusCharacteristic(lockBleCommunicationService, lockGattProfile);
        clockCharacteristic = new ClockCharacteristic(lockBleCommunicationService, lockGattProfile);
        this.lockGattProfile = lockGattProfile;
        this.lockBleCommunicationService = lockBleCommunicationService;
    }


    /**
     * Starts a status read. The reply comes back through processOnReadStatusMessage once
     * LockGattProfile sees a read completion for UUID 00002bb4.
     */
    public void readStatus(StatusCharacteristic.OnStatusRead onStatusRead) {
        this.statusCharacteristic.readStatus(onStatusRead);
    }

    public void processOnReadStatusMessage(int status, byte[] rawValue) {
        this.statusCharacteristic.processOnReadStatusMessage(status, rawValue);
    }


    /**
     * The lock write takes no payload from the caller, unlike writeUnlock. Completion arrives
     * through processOnWriteLockMessage for UUID 00002bb8.
     */
    public void writeLock(LockCharacteristic.OnLockWrite writeLock) {
        this.lockCharacteristic.writeLock(writeLock);
    }

    public void processOnWriteLockMessage(int status) {
        this.lockCharacteristic.processOnWriteLockMessage(status);
    }

    /**
     * The unlock bytes are handed over as given. Completion arrives through
     * processOnWriteUnlockMessage for UUID 00002bb9.
     */
    public void writeUnlock(byte[] unlockData, UnlockCharacteristic.OnUnlockWrite writeUnlock) {
        this.unlockCharacteristic.writeUnlock(unlockData, writeUnlock);
    }

    public void processOnWriteUnlockMessage(int status) {
        unlockCharacteristic.processOnWriteUnlockMessage(status);
    }

    /**
     * The control bytes go through untouched. Completion is routed back for UUID 00002bc5.
     */
    public void writeConfigurationControl(byte[] controlData, ConfigurationControlCharacteristic.OnConfigurationControlWrite writeConfigurationControl) {
        configurationControlCharacteristic.writeConfigurationControl(controlData, writeConfigurationControl);
    }

    public void processOnWriteConfigurationControlMessage(int status) {
        configurationControlCharacteristic.processOnWriteConfigurationControlMessage(status);
    }

    /**
     * Reads and writes of the configuration share one characteristic, UUID 00002bc6, and
     * LockGattProfile routes both kinds of completion for it to this same object.
     */
    public void readConfiguration(ConfigurationPacketCharacteristic.OnConfigurationRead onConfigurationRead) {
        configurationPacketCharacteristic.readConfiguration(onConfigurationRead);
    }

    public void writeConfiguration(LockConfiguration configurationToWrite, ConfigurationPacketCharacteristic.OnConfigurationWrite writeConfiguration) {
        configurationPacketCharacteristic.writeConfiguration(configurationToWrite, writeConfiguration);
    }

    public void processOnWriteConfigurationMessage(int status) {
        configurationPacketCharacteristic.processOnWriteConfigurationMessage(status);
    }

    public void processOnReadConfigurationMessage(int status, byte[] rawValue) {
        configurationPacketCharacteristic.processOnReadConfigurationMessage(status, rawValue);
    }


    /**
     * The ControlCommand is passed through to the log-entry characteristic. The entry itself comes
     * back through processOnReadLogEntryMessage for UUID 00002bbb.
     */
    public void readLogEntry(ControlCommand cmd, LogEntryCharacteristic.OnLogEntryRead onLogEntryRead) {
        logEntryCharacteristic.readLogEntry(cmd, onLogEntryRead);
    }

    public void processOnReadLogEntryMessage(int status, byte[] rawValue) {
        logEntryCharacteristic.processOnReadLogEntryMessage(status, rawValue);
    }

    /**
     * Completion is routed back through processOnWriteLogsReadMarkerMessage for UUID 00002bbc.
     */
    public void writeLogsReadMarker(LogsReadMarkerCharacteristic.OnLogsReadMarkerWrite writeLogsReadMarker) {
        logsReadMarkerCharacteristic.writeLogsReadMarker(writeLogsReadMarker);
    }

    public void processOnWriteLogsReadMarkerMessage(int status) {
        logsReadMarkerCharacteristic.processOnWriteLogsReadMarkerMessage(status);
    }

    /**
     * Registers for door-status changes. Updates arrive as notifications for UUID 00002bd1 through
     * processOnDoorStatusChangedMessage, which carries raw bytes and no status code.
     */
    public void setDoorStatusNotification(DoorStatusCharacteristic.OnDoorStatusChanged onDoorStatusChanged) {
        this.doorStatusCharacteristic.setDoorStatusNotification(onDoorStatusChanged);
    }

    public void processOnDoorStatusChangedMessage(byte[] rawValue) {
        this.doorStatusCharacteristic.processOnDoorStatusChangedMessage(rawValue);
    }

    /**
     * Delegates to the characteristic's readLClock method, whose name differs from this one.
     */
    public void readClock(ClockCharacteristic.OnClockRead onClockRead) {
        this.clockCharacteristic.readLClock(onClockRead);
    }

    /**
     * The epoch value is passed through unchanged. Completion is routed back for UUID 00002bd2.
     */
    public void writeClock(long epochDate, ClockCharacteristic.OnClockWrite onClockWrite) {
        this.clockCharacteristic.writeClock(epochDate, onClockWrite);
    }

    public void processOnReadClockMessage(int status, byte[] rawValue) {
        this.clockCharacteristic.processOnReadClockMessage(status, rawValue);
    }

    public void processOnWriteClockMessage(int status) {
        this.clockCharacteristic.processOnWriteClockMessage(status);
    }

}
