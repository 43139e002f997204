/*
 * Holds a snapshot of the lock's reported state as eleven enum fields, each starting at a fixed
 * default and changed only through its setter. Its nested enums reuse several names from
 * LockConfiguration but are separate types, and the two time settings have different codes. Unlike
 * LockConfiguration's enums they have no lookup map or fromInt, so turning an integer into a
 * constant means comparing it against getValue of each constant.
 */
package com.obririo.powerinlock.bleservices.models;

public class LockStatus {
    /**
     * The defaults describe a closed door, both pins INPOSITION, the motor OFF and every switch
     * setting DISABLED. commandStatus alone starts as BUSY, so a new object reads as busy until
     * setCommandStatus(IDLE) is called.
     */
    private DoorStatus doorStatus = DoorStatus.CLOSED;
    /**
     * The lock and unlock pins share the PinPosition type but are tracked in separate fields.
     */
    private PinPosition lockPinPosition = PinPosition.INPOSITION;
    private PinPosition unlockPinPosition = PinPosition.INPOSITION;
    private CommandStatus commandStatus = CommandStatus.BUSY;
    private Autolocking autolocking = Autolocking.DISABLED;
    private MotorStatus motorStatus = MotorStatus.OFF;
    private AutolockTime autolockTime = AutolockTime.FIFTEENSECONDS;
    private AutoRelockingTime autoRelockingTime = AutoRelockingTime.FIFTEENSECONDS;
    private BuzzerStatus buzzerStatus = BuzzerStatus.DISABLED;
    private HardwareControl hardwareControl = HardwareControl.DISABLED;
    private AutoRelocking autoRelocking = AutoRelocking.DISABLED;

    /**
     * OPEN is 0x01 and CLOSED is 0x00; with no fromInt, an unknown integer simply matches no
     * constant.
     */
    public enum DoorStatus {
        OPEN(0x01), CLOSED(0x00);
        private final int value;

        public int getValue() {
            return value;
        }

        DoorStatus(int value) {
            this.value = value;
        }
    }

    /**
     * INPOSITION carries 0x01, so the default pin state has code 1, not 0.
     */
    public enum PinPosition {
        INPOSITION(0x01), NOTINPOSITION(0x00);
        private final int value;

        public int getValue() {
            return value;
        }

        PinPosition(int value) {
            this.value = value;
        }
    }

    public enum MotorStatus {
        ON(0x01), OFF(0x00);
        private final int value;

        public int getValue() {
            return value;
        }

        MotorStatus(int value) {
            this.value = value;
        }
    }

    /**
     * BUSY is 0x01 and IDLE is 0x00, the reverse of their declaration order, so ordinal() and
     * getValue() disagree here, as they do in the enums above; ordinal() must not be used in place
     * of getValue().
     */
    public enum CommandStatus {
        BUSY(0x01), IDLE(0x00);
        private final int value;

        public int getValue() {
            return value;
        }

        CommandStatus(int value) {
            this.value = value;
        }
    }

    /**
     * This is a different type from LockConfiguration.Autolocking despite identical constants and
     * codes, so copying a value between the two needs an explicit conversion, for example by name
     * or by code.
     */
    public enum Autolocking {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;

        public int getValue() {
            return value;
        }

        Autolocking(int value) {
            this.value = value;
        }
    }

    /**
     * Codes here are positions 0 to 3: THIRTYSECONDS is 0x03 here while
     * LockConfiguration.AutolockTime.THIRTYSECONDS is 0x1E, so a code must be translated when
     * moving between the two classes.
     */
    public enum AutolockTime {
        FIVESECONDS(0x00),
        TENSECONDS(0x01),
        FIFTEENSECONDS(0x02),
        THIRTYSECONDS(0x03);

        private final int value;

        public int getValue() {
            return value;
        }

        AutolockTime(int value) {
            this.value = value;
        }
    }

    /**
     * The three switch enums below share the 0x01/0x00 scheme, and none of them has a lookup.
     */
    public enum BuzzerStatus {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;

        public int getValue() {
            return value;
        }

        BuzzerStatus(int value) {
            this.value = value;
        }
    }

    public enum HardwareControl {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;

        public int getValue() {
            return value;
        }

        HardwareControl(int value) {
            this.value = value;
        }
    }

    public enum AutoRelocking {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;

        public int getValue() {
            return value;
        }

        AutoRelocking(int value) {
            this.value = value;
        }
    }

    /**
     * Numbered 1 to 4 rather than from 0 like AutolockTime above, so FIFTEENSECONDS is 0x01 and no
     * constant carries 0x00.
     */
    public enum AutoRelockingTime {
        FIFTEENSECONDS(0x01),
        THIRTYSECONDS(0x02),
        SIXTYSECONDS(0x03),
        NINETYSECONDS(0x04);

        private final int value;

        public int getValue() {
            return value;
        }

        AutoRelockingTime(int value) {
            this.value = value;
        }
    }

    /**
     * Creates the all-default snapshot described at the fields.
     */
    public LockStatus() {
    }

    public DoorStatus getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(DoorStatus doorStatus) {
        this.doorStatus = doorStatus;
    }

    public PinPosition getLockPinPosition() {
        return lockPinPosition;
    }

    public void setLockPinPosition(PinPosition lockPinPosition) {
        this.lockPinPosition = lockPinPosition;
    }

    public PinPosition getUnlockPinPosition() {
        return unlockPinPosition;
    }

    public void setUnlockPinPosition(PinPosition unlockPinPosition) {
        this.unlockPinPosition = unlockPinPosition;
    }

    public CommandStatus getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public Autolocking getAutolocking() {
        return autolocking;
    }

    public void setAutolocking(Autolocking autolocking) {
        this.autolocking = autolocking;
    }

    public MotorStatus getMotorStatus() {
        return motorStatus;
    }

    public void setMotorStatus(MotorStatus motorStatus) {
        this.motorStatus = motorStatus;
    }

    public AutolockTime getAutolockTime() {
        return autolockTime;
    }

    public void setAutolockTime(AutolockTime autolockTime) {
        this.autolockTime = autolockTime;
    }

    public BuzzerStatus getBuzzerStatus() {
        return buzzerStatus;
    }

    public void setBuzzerStatus(BuzzerStatus buzzerStatus) {
        this.buzzerStatus = buzzerStatus;
    }

    public HardwareControl getHardwareControl() {
        return hardwareControl;
    }

    public void setHardwareControl(HardwareControl hardwareControl) {
        this.hardwareControl = hardwareControl;
    }

    public AutoRelocking getAutoRelocking() {
        return autoRelocking;
    }

    public void setAutoRelocking(AutoRelocking autoRelocking) {
        this.autoRelocking = autoRelocking;
    }

    public AutoRelockingTime getAutoRelockingTime() {
        return autoRelockingTime;
    }

    public void setAutoRelockingTime(AutoRelockingTime autoRelockingTime) {
        this.autoRelockingTime = autoRelockingTime;
    }

}
