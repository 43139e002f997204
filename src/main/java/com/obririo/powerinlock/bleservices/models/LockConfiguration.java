/*
 * Holds one lock's settings as nine enum-valued properties. Each nested enum pairs a constant with
 * an integer code and offers fromInt to turn a code back into its constant. Every nested enum
 * follows the same pattern: a static block fills a private map from code to constant when the enum
 * loads, and fromInt is a plain lookup in that map. equals and hashCode cover all nine fields, so
 * two configurations are equal exactly when every setting matches, nulls included.
 */
package com.obririo.powerinlock.bleservices.models;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class LockConfiguration {

    /**
     * Unlike the other eight fields, this one starts as null, so a new configuration returns null
     * from getAutolocking until setAutolocking is called; equals and hashCode both handle that
     * null.
     */
    private Autolocking autolocking;
    /**
     * Both time fields default to FIFTEENSECONDS, which has code 0x0F in each of this class's two
     * time enums.
     */
    private AutolockTime autolockTime = AutolockTime.FIFTEENSECONDS;
    private AutoRelockingTime autoRelockingTime = AutoRelockingTime.FIFTEENSECONDS;
    /**
     * The remaining switch settings default to DISABLED, whose code is 0x00 in each of their
     * enums.
     */
    private BuzzerStatus buzzerStatus = BuzzerStatus.DISABLED;
    private HardwareControl hardwareControl = HardwareControl.DISABLED;
    private AutoRelocking autoRelocking = AutoRelocking.DISABLED;
    private RFKeyFob rfKeyFob = RFKeyFob.DISABLED;
    private RFKeyPad rfKeyPad = RFKeyPad.DISABLED;
    private KeyFobManagement keyFobManagement = KeyFobManagement.DISABLED;

    public LockConfiguration.RFKeyPad getRfKeyPad() {
        return rfKeyPad;
    }

    public void setRfKeyPad(LockConfiguration.RFKeyPad rfKeyPad) {
        this.rfKeyPad = rfKeyPad;
    }

    public LockConfiguration.RFKeyFob getRfKeyFob() {
        return rfKeyFob;
    }

    public void setRfKeyFob(LockConfiguration.RFKeyFob rfKeyFob) {
        this.rfKeyFob = rfKeyFob;
    }

    public LockConfiguration.KeyFobManagement getKeyFobManagement() {
        return keyFobManagement;
    }

    /**
     * Checks the exact class with getClass first, so an instance of a subclass never equals a
     * plain LockConfiguration. Fields are then compared with != because enum constants are
     * singletons, which also makes two null autolocking values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LockConfiguration that = (LockConfiguration) o;

        if (autolocking != that.autolocking) return false;
        if (autolockTime != that.autolockTime) return false;
        if (autoRelockingTime != that.autoRelockingTime) return false;
        if (buzzerStatus != that.buzzerStatus) return false;
        if (hardwareControl != that.hardwareControl) return false;
        if (autoRelocking != that.autoRelocking) return false;
        if (rfKeyPad != that.rfKeyPad) return false;
        if (rfKeyFob != that.rfKeyFob) return false;
        return keyFobManagement == that.keyFobManagement;
    }

    /**
     * Folds the nine fields in the same order as equals, multiplying by 31 at each step and using
     * 0 for null. Enum hashCode is identity-based, so the result agrees with equals within one run
     * but can differ between runs and must not be persisted.
     */
    @Override
    public int hashCode() {
        int result = autolocking != null ? autolocking.hashCode() : 0;
        result = 31 * result + (autolockTime != null ? autolockTime.hashCode() : 0);
        result = 31 * result + (autoRelockingTime != null ? autoRelockingTime.hashCode() : 0);
        result = 31 * result + (buzzerStatus != null ? buzzerStatus.hashCode() : 0);
        result = 31 * result + (hardwareControl != null ? hardwareControl.hashCode() : 0);
        result = 31 * result + (autoRelocking != null ? autoRelocking.hashCode() : 0);
        result = 31 * result + (rfKeyPad != null ? rfKeyPad.hashCode() : 0);
        result = 31 * result + (rfKeyFob != null ? rfKeyFob.hashCode() : 0);
        result = 31 * result + (keyFobManagement != null ? keyFobManagement.hashCode() : 0);
        return result;
    }

    public void setKeyFobManagement(KeyFobManagement keyFobManagement) {
        this.keyFobManagement = keyFobManagement;
    }


    /**
     * Two-state enum: fromInt maps 0x01 and 0x00 back to the constants and returns null for any
     * other integer.
     */
    public enum RFKeyPad {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        /**
         * The map must be declared before the static block below, because static initializers run
         * in text order and the block writes into this map. The constants are created earlier
         * still, so EnumSet.allOf sees all of them.
         */
        private final static Map<Integer, RFKeyPad> lookup = new HashMap<>();

        static {
            // Each code is distinct, so no put overwrites another; a duplicate code would leave
            // only the later constant reachable through fromInt.
            for (RFKeyPad rfKeyPad : EnumSet.allOf(RFKeyPad.class))
                lookup.put(rfKeyPad.getValue(), rfKeyPad);
        }

        public int getValue() {
            return value;
        }

        public static RFKeyPad fromInt(int i) {
            return lookup.get(i);
        }

        RFKeyPad (int value) {
            this.value = value;
        }
    }

    /**
     * Same shape as RFKeyPad but a separate type, so an RFKeyPad constant cannot be passed to
     * setRfKeyFob even though the codes match.
     */
    public enum RFKeyFob {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        private final static Map<Integer, RFKeyFob> lookup = new HashMap<>();

        static {
            for (RFKeyFob rfKeyFob : EnumSet.allOf(RFKeyFob.class))
                lookup.put(rfKeyFob.getValue(), rfKeyFob);
        }

        public int getValue() {
            return value;
        }

        public static RFKeyFob fromInt(int i) {
            return lookup.get(i);
        }

        RFKeyFob (int value) {
            this.value = value;
        }
    }

    public enum KeyFobManagement {
        ENABLED(0x01),
        DISABLED(0x00);


        private final int value;
        private final static Map<Integer, KeyFobManagement> lookup = new HashMap<>();

        static {
            for (KeyFobManagement keyFobManagement : EnumSet.allOf(KeyFobManagement.class))
                lookup.put(keyFobManagement.getValue(), keyFobManagement);
        }

        public int getValue() {
            return value;
        }

        public static KeyFobManagement fromInt(int i) {
            return lookup.get(i);
        }

        KeyFobManagement (int value) {
            this.value = value;
        }
    }

    /**
     * Leaves every field at its declared default; nothing is validated, and the setters accept
     * null.
     */
    public LockConfiguration() {
    }

    public Autolocking getAutolocking() {
        return autolocking;
    }

    public void setAutolocking(Autolocking autolocking) {
        this.autolocking = autolocking;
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

    /**
     * Uses the same scheme as the other switches, 0x01 for enabled and 0x00 for disabled, but this
     * is the only setting with no default (see the autolocking field).
     */
    public enum Autolocking {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        private final static Map<Integer, Autolocking> lookup = new HashMap<>();

        static {
            for (Autolocking autolocking : EnumSet.allOf(Autolocking.class))
                lookup.put(autolocking.getValue(), autolocking);
        }

        public int getValue() {
            return value;
        }

        public static Autolocking fromInt(int i) {
            return lookup.get(i);
        }

        Autolocking(int value) {
            this.value = value;
        }
    }

    /**
     * Each code here equals the number in the constant's name: 0x0A is 10 and 0x1E is 30.
     * LockStatus.AutolockTime numbers the same names 0 to 3 instead, so fromInt(10) gives
     * TENSECONDS but fromInt(1) gives null.
     */
    public enum AutolockTime {
        FIVESECONDS(0x05),
        TENSECONDS(0x0A),
        FIFTEENSECONDS(0x0F),
        THIRTYSECONDS(0x1E);

        private final int value;
        private final static Map<Integer, AutolockTime> lookup = new HashMap<>();

        static {
            for (AutolockTime autolockTime : EnumSet.allOf(AutolockTime.class))
                lookup.put(autolockTime.getValue(), autolockTime);
        }

        public int getValue() {
            return value;
        }

        /**
         * A number not in the list, such as 20, has no constant and comes back as null.
         */
        public static AutolockTime fromInt(int i) {
            return lookup.get(i);
        }

        AutolockTime (int value) {
            this.value = value;
        }
    }

    public enum BuzzerStatus {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        private final static Map<Integer, BuzzerStatus> lookup = new HashMap<>();

        static {
            for (BuzzerStatus buzzerStatus : EnumSet.allOf(BuzzerStatus.class))
                lookup.put(buzzerStatus.getValue(), buzzerStatus);
        }

        public int getValue() {
            return value;
        }

        public static BuzzerStatus fromInt(int i) {
            return lookup.get(i);
        }

        BuzzerStatus(int value) {
            this.value = value;
        }
    }

    public enum HardwareControl {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        private final static Map<Integer, HardwareControl> lookup = new HashMap<>();

        static {
            for (HardwareControl hardwareControl : EnumSet.allOf(HardwareControl.class))
                lookup.put(hardwareControl.getValue(), hardwareControl);
        }

        public int getValue() {
            return value;
        }

        public static HardwareControl fromInt(int i) {
            return lookup.get(i);
        }

        HardwareControl(int value) {
            this.value = value;
        }
    }

    public enum AutoRelocking {
        ENABLED(0x01),
        DISABLED(0x00);

        private final int value;
        private final static Map<Integer, AutoRelocking> lookup = new HashMap<>();

        static {
            for (AutoRelocking autoRelocking : EnumSet.allOf(AutoRelocking.class))
                lookup.put(autoRelocking.getValue(), autoRelocking);
        }

        public int getValue() {
            return value;
        }

        public static AutoRelocking fromInt(int i) {
            return lookup.get(i);
        }

        AutoRelocking(int value) {
            this.value = value;
        }
    }

    /**
     * Codes again equal the named numbers: 0x0F is 15, 0x1E is 30, 0x3C is 60 and 0x5A is 90.
     * LockStatus.AutoRelockingTime uses 1 to 4 instead, so a code from one enum cannot be passed
     * to the other's lookup unchanged.
     */
    public enum AutoRelockingTime {
        FIFTEENSECONDS(0x0F),
        THIRTYSECONDS(0x1E),
        SIXTYSECONDS(0x3C),
        NINETYSECONDS(0x5A);

        private final int value;
        private final static Map<Integer, AutoRelockingTime> lookup = new HashMap<>();

        static {
            for (AutoRelockingTime autoRelockingTime : EnumSet.allOf(AutoRelockingTime.class))
                lookup.put(autoRelockingTime.getValue(), autoRelockingTime);
        }

        public int getValue() {
            return value;
        }

        public static AutoRelockingTime fromInt(int i) {
            return lookup.get(i);
        }

        AutoRelockingTime(int value) {
            this.value = value;
        }
    }
}
