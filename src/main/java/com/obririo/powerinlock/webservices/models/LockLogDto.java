/*
 * Holds one lock log record: status readings, configuration flags, timer values, offset voltages,
 * key fob readings and diagnostics, plus the log's id, timestamp and command. Values are boxed, so
 * null marks a value that was never set. It implements Android Parcelable so a record can be
 * passed between components, but writeToParcel and the Parcel constructor carry only lockLogId,
 * timestamp, command and commandName. Every other field is null in the copy that CREATOR rebuilds,
 * and adding a field means writing it and reading it at the same position.
 */
package com.obririo.powerinlock.webservices.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LockLogDto implements Parcelable {

    /**
     * Status readings stored as integers; their codes are not defined in this class, and null
     * means the value was not set.
     */
    private Integer lockStatus;
    private Integer unlockStatus;
    private Integer door1Status;
    private Integer door2Status;
    private Integer buzzer;
    private Integer powerStatus;
    private Integer charge;
    private Integer voltage;
    /**
     * Feature switches stored as Boolean objects, so each has three states: true, false, and null
     * when not set.
     */
    private Boolean autorelockingEnabled;
    private Boolean autolockingEnabled;
    private Boolean hardwireControlEnabled;
    private Boolean rfKeyfobEnabled;
    private Boolean batteryRechargingEnabled;
    private Boolean buzzerEnabled;
    private Boolean unrestrictedLockingEnabled;
    /**
     * Timer settings; they sit alongside the autolockingEnabled and autorelockingEnabled flags,
     * and nothing in this class ties one to the other.
     */
    private Integer autolockingTime;
    private Integer autorelockingTime;
    private Boolean rechargingUnrestricted;
    private Boolean door2Enabled;
    private Boolean door3Enabled;
    /**
     * Offset voltages per input, stored as integers with no unit stated in this class.
     */
    private Integer analogInput1OffsetVoltage;
    private Integer analogInput2OffsetVoltage;
    private Integer mainSupplyOffsetVoltage;
    private Integer auxBatteryOffsetVoltage;
    /**
     * Readings reported for the key fob, kept apart from the lock's own status fields.
     */
    private Integer keyFobLockStatus;
    private Integer keyFobUnlockStatus;
    private Integer keyFobDoor1Status;
    private Integer keyFobBuzzer;
    private Integer keyFobCharge;
    /**
     * Diagnostic and identity data: reset cause and code as text, plus the cycle count, serial
     * number and fob count.
     */
    private String resetCause;
    private Integer numberOfDiagnosticCycles;
    private String code;
    private String serialNumber;
    private Integer numberOfFobs;
    private Boolean thirdKeyfobMasterEnabled;
    private Boolean thirdKeyfobProgrammingEnabled;
    private Integer door3Status;

    /**
     * Log header fields; these four are the only fields that survive parceling.
     */
    private Integer lockLogId;
    private String timestamp;
    private Integer command;
    private String commandName;

    /**
     * Used to build a record field by field through the setters; every field starts null.
     */
    public LockLogDto() {
    }

    /**
     * Reads in the exact order writeToParcel writes, int, string, int, string; a mismatch would
     * shift values into the wrong fields. For example, a record parceled with lockLogId 7 and
     * command 12 comes back with 7 and 12, with every status field null.
     */
    protected LockLogDto(Parcel in) {

        lockLogId = in.readInt();
        timestamp = in.readString();
        command = in.readInt();
        commandName = in.readString();
    }

    /**
     * Required by Parcelable: Android uses CREATOR to rebuild records from a Parcel, and it hands
     * the work to the protected constructor.
     */
    public static final Creator<LockLogDto> CREATOR = new Creator<LockLogDto>() {
        @Override
        public LockLogDto createFromParcel(Parcel in) {
            return new LockLogDto(in);
        }

        // Returns an array of the requested length with every slot null, used when parceling
        // arrays of records.
        @Override
        public LockLogDto[] newArray(int size) {
            return new LockLogDto[size];
        }
    };

    /**
     * Returns null, not 0, when the status was never set, including on any copy rebuilt from a
     * Parcel.
     */
    public Integer getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(Integer lockStatus) {
        this.lockStatus = lockStatus;
    }

    public Integer getUnlockStatus() {
        return unlockStatus;
    }

    public void setUnlockStatus(Integer unlockStatus) {
        this.unlockStatus = unlockStatus;
    }

    public Integer getDoor1Status() {
        return door1Status;
    }

    public void setDoor1Status(Integer door1Status) {
        this.door1Status = door1Status;
    }

    public Integer getDoor2Status() {
        return door2Status;
    }

    public void setDoor2Status(Integer door2Status) {
        this.door2Status = door2Status;
    }

    public Integer getBuzzer() {
        return buzzer;
    }

    public void setBuzzer(Integer buzzer) {
        this.buzzer = buzzer;
    }

    public Integer getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(Integer powerStatus) {
        this.powerStatus = powerStatus;
    }

    public Integer getCharge() {
        return charge;
    }

    public void setCharge(Integer charge) {
        this.charge = charge;
    }

    public Integer getVoltage() {
        return voltage;
    }

    public void setVoltage(Integer voltage) {
        this.voltage = voltage;
    }

    /**
     * Returns the Boolean object itself; unboxing it in a condition throws NullPointerException
     * when it was never set.
     */
    public Boolean getAutorelockingEnabled() {
        return autorelockingEnabled;
    }

    public void setAutorelockingEnabled(Boolean autorelockingEnabled) {
        this.autorelockingEnabled = autorelockingEnabled;
    }

    public Boolean getAutolockingEnabled() {
        return autolockingEnabled;
    }

    public void setAutolockingEnabled(Boolean autolockingEnabled) {
        this.autolockingEnabled = autolockingEnabled;
    }

    public Boolean getHardwireControlEnabled() {
        return hardwireControlEnabled;
    }

    public void setHardwireControlEnabled(Boolean hardwireControlEnabled) {
        this.hardwireControlEnabled = hardwireControlEnabled;
    }

    public Boolean getRfKeyfobEnabled() {
        return rfKeyfobEnabled;
    }

    public void setRfKeyfobEnabled(Boolean rfKeyfobEnabled) {
        this.rfKeyfobEnabled = rfKeyfobEnabled;
    }

    public Boolean getBatteryRechargingEnabled() {
        return batteryRechargingEnabled;
    }

    public void setBatteryRechargingEnabled(Boolean batteryRechargingEnabled) {
        this.batteryRechargingEnabled = batteryRechargingEnabled;
    }

    public Boolean getBuzzerEnabled() {
        return buzzerEnabled;
    }

    public void setBuzzerEnabled(Boolean buzzerEnabled) {
        this.buzzerEnabled = buzzerEnabled;
    }

    public Boolean getUnrestrictedLockingEnabled() {
        return unrestrictedLockingEnabled;
    }

    public void setUnrestrictedLockingEnabled(Boolean unrestrictedLockingEnabled) {
        this.unrestrictedLockingEnabled = unrestrictedLockingEnabled;
    }

    public Integer getAutolockingTime() {
        return autolockingTime;
    }

    public void setAutolockingTime(Integer autolockingTime) {
        this.autolockingTime = autolockingTime;
    }

    public Integer getAutorelockingTime() {
        return autorelockingTime;
    }

    public void setAutorelockingTime(Integer autorelockingTime) {
        this.autorelockingTime = autorelockingTime;
    }

    public Boolean getRechargingUnrestricted() {
        return rechargingUnrestricted;
    }

    public void setRechargingUnrestricted(Boolean rechargingUnrestricted) {
        this.rechargingUnrestricted = rechargingUnrestricted;
    }

    public Boolean getDoor2Enabled() {
        return door2Enabled;
    }

    public void setDoor2Enabled(Boolean door2Enabled) {
        this.door2Enabled = door2Enabled;
    }

    public Boolean getDoor3Enabled() {
        return door3Enabled;
    }

    public void setDoor3Enabled(Boolean door3Enabled) {
        this.door3Enabled = door3Enabled;
    }

    public Integer getAnalogInput1OffsetVoltage() {
        return analogInput1OffsetVoltage;
    }

    public void setAnalogInput1OffsetVoltage(Integer analogInput1OffsetVoltage) {
        this.analogInput1OffsetVoltage = analogInput1OffsetVoltage;
    }

    public Integer getAnalogInput2OffsetVoltage() {
        return analogInput2OffsetVoltage;
    }

    public void setAnalogInput2OffsetVoltage(Integer analogInput2OffsetVoltage) {
        this.analogInput2OffsetVoltage = analogInput2OffsetVoltage;
    }

    public Integer getMainSupplyOffsetVoltage() {
        return mainSupplyOffsetVoltage;
    }

    public void setMainSupplyOffsetVoltage(Integer mainSupplyOffsetVoltage) {
        this.mainSupplyOffsetVoltage = mainSupplyOffsetVoltage;
    }

    public Integer getAuxBatteryOffsetVoltage() {
        return auxBatteryOffsetVoltage;
    }

    public void setAuxBatteryOffsetVoltage(Integer auxBatteryOffsetVoltage) {
        this.auxBatteryOffsetVoltage = auxBatteryOffsetVoltage;
    }

    public Integer getKeyFobLockStatus() {
        return keyFobLockStatus;
    }

    public void setKeyFobLockStatus(Integer keyFobLockStatus) {
        this.keyFobLockStatus = keyFobLockStatus;
    }

    public Integer getKeyFobUnlockStatus() {
        return keyFobUnlockStatus;
    }

    public void setKeyFobUnlockStatus(Integer keyFobUnlockStatus) {
        this.keyFobUnlockStatus = keyFobUnlockStatus;
    }

    public Integer getKeyFobDoor1Status() {
        return keyFobDoor1Status;
    }

    public void setKeyFobDoor1Status(Integer keyFobDoor1Status) {
        this.keyFobDoor1Status = keyFobDoor1Status;
    }

    public Integer getKeyFobBuzzer() {
        return keyFobBuzzer;
    }

    public void setKeyFobBuzzer(Integer keyFobBuzzer) {
        this.keyFobBuzzer = keyFobBuzzer;
    }

    public Integer getKeyFobCharge() {
        return keyFobCharge;
    }

    public void setKeyFobCharge(Integer keyFobCharge) {
        this.keyFobCharge = keyFobCharge;
    }

    public String getResetCause() {
        return resetCause;
    }

    public void setResetCause(String resetCause) {
        this.resetCause = resetCause;
    }

    /**
     * Count of diagnostic cycles; like the other readings, it is lost on parceling.
     */
    public Integer getNumberOfDiagnosticCycles() {
        return numberOfDiagnosticCycles;
    }

    public void setNumberOfDiagnosticCycles(Integer numberOfDiagnosticCycles) {
        this.numberOfDiagnosticCycles = numberOfDiagnosticCycles;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Serial number of the record as text; it is not carried across a Parcel.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getNumberOfFobs() {
        return numberOfFobs;
    }

    public void setNumberOfFobs(Integer numberOfFobs) {
        this.numberOfFobs = numberOfFobs;
    }

    /**
     * Two flags about a third key fob, set independently; nothing checks numberOfFobs against
     * them.
     */
    public Boolean getThirdKeyfobMasterEnabled() {
        return thirdKeyfobMasterEnabled;
    }

    public void setThirdKeyfobMasterEnabled(Boolean thirdKeyfobMasterEnabled) {
        this.thirdKeyfobMasterEnabled = thirdKeyfobMasterEnabled;
    }

    public Boolean getThirdKeyfobProgrammingEnabled() {
        return thirdKeyfobProgrammingEnabled;
    }

    public void setThirdKeyfobProgrammingEnabled(Boolean thirdKeyfobProgrammingEnabled) {
        this.thirdKeyfobProgrammingEnabled = thirdKeyfobProgrammingEnabled;
    }

    public Integer getDoor3Status() {
        return door3Status;
    }

    public void setDoor3Status(Integer door3Status) {
        this.door3Status = door3Status;
    }

    /**
     * After a parcel round trip this still holds the original id, unlike the status fields.
     */
    public Integer getLockLogId() {
        return lockLogId;
    }

    public void setLockLogId(Integer lockLogId) {
        this.lockLogId = lockLogId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Command as an integer code, paired with commandName as text; both cross the parcel.
     */
    public Integer getCommand() {
        return command;
    }

    public void setCommand(Integer command) {
        this.command = command;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    /**
     * Returns 0, meaning the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the four header fields, in the order the Parcel constructor reads them. writeInt
     * unboxes lockLogId and command, so both must be set before the record is parceled, and the
     * flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeInt(lockLogId);
        parcel.writeString(timestamp);
        parcel.writeInt(command);
        parcel.writeString(commandName);
    }
}
