/*
 * Reads and writes the lock's configuration as an encrypted 16-byte packet, converting it to and
 * from a LockConfiguration. Both directions go through CommonGattService: a control command, a
 * pause for the hardware, then an IV read. A write packs the settings into status bits, pads and
 * encrypts them, then writes the characteristic. A read starts a characteristic read whose
 * encrypted bytes come back through processOnReadConfigurationMessage, which decrypts them with
 * the stored read IV, checks them and decodes them in readLockConfiguration. Reads and writes keep
 * separate callback and IV fields, and each field is replaced by the next call of its kind.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.BleStatus;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LockConfiguration;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPacketCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("ConfigurationPacketCharacteristic");

    /**
     * Same service UUID as the clock and configuration-control classes;
     * CONFIGURATION_PACKET_CHARACTERISTIC is the characteristic read and written here.
     */
    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String CONFIGURATION_PACKET_CHARACTERISTIC  = "00002bc6-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;

    // Internal directory of callbacks
    private OnConfigurationWrite currentConfigurationWriteCallback;
    /**
     * Set by readConfiguration and used later by processOnReadConfigurationMessage; a read result
     * that arrives with this field still null is ignored.
     */
    private OnConfigurationRead currentConfigurationReadCallback;

    // Initialization Vectors for encryption
    private byte[] configurationWriteIV;
    /**
     * Filled by the IV read in readConfiguration and consumed later in
     * processOnReadConfigurationMessage, so decryption relies on that IV read having finished
     * before the characteristic read returns.
     */
    private byte[] configurationReadIV;

    public ConfigurationPacketCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile ) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnConfigurationWrite {
        void onWriteConfiguration(int status );
        void onWriteConfigurationError( int status );
    }

    public interface OnConfigurationRead{
        void onReadConfiguration(int status, LockConfiguration lockConfiguration );
        void onReadConfigurationError( int status );
    }

    public void readConfiguration(OnConfigurationRead onConfigurationRead) {
        currentConfigurationReadCallback = onConfigurationRead;

        // Indicate that we want to read configuration.
        lockGattProfile.getCommonGattService().writeControl(ControlCommand.CONFIGURATION_PACKET
            , new CommonGattService.OnControlWrite() {
                @Override
                public void onWriteControl(int status) {
                    // Debugging
                    LOG.debug( "Wrote Control Command for Configuration Packet" );

                    // Wait for the Lock Hardware
                    LockGattProfile.waitForLockHardware();

                    //Initialize Vector for Encryption
                    lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                        @Override
                        public void onReadIV(int status, byte[] initializationVector) {

                            //Setting initialization vector
                            configurationReadIV = initializationVector;

                            //Debugging
                            String valueOfInitializationVector = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(initializationVector));
                            LOG.debug(valueOfInitializationVector);

                            //Read encrypted configuration packet
                            lockBleCommunicationService.readCharacteristic(UUID, CONFIGURATION_PACKET_CHARACTERISTIC);
                        }

                        @Override
                        public void onReadIVError(int status) {
                            //Report this
                            currentConfigurationReadCallback.onReadConfigurationError(status);
                        }
                    });
                }

                @Override
                public void onWriteControlError(int status) {
                    //Report this
                    LOG.debug("Error occurred: {}", status);
                    // The read callback receives the failed control write's status code unchanged.
                    currentConfigurationReadCallback.onReadConfigurationError(status);
                }
            });
    }

    public void writeConfiguration( LockConfiguration lockConfiguration, OnConfigurationWrite onConfigurationWrite) {
        currentConfigurationWriteCallback = onConfigurationWrite;

        // Set control command
        lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV, new CommonGattService.OnControlWrite() {
            @Override
            public void onWriteControl(int status) {

                LOG.debug( "Wrote Control Command for IV" );

                // Wait for lock to get ready.
                LockGattProfile.waitForLockHardware();

                //Initialization Vector for encryption
                lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                    @Override
                    public void onReadIV(int status, byte[] initializationVector) {
                        try {
                            //Set the initialization vector
                            configurationWriteIV = initializationVector;
                            String valueOfInitializationVector = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(initializationVector));
                            LOG.debug(valueOfInitializationVector);

                            // Build the status value, then encrypt
                            // it and write the configuration.
                            byte[] cleartextStatusValue = new byte[4];

                            //Setting the status bytes
                            if(lockConfiguration.getAutolocking() == LockConfiguration.Autolocking.ENABLED)
                                cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 4);

                            if(lockConfiguration.getAutoRelocking() == LockConfiguration.AutoRelocking.ENABLED)
                                cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 5);

                            if(lockConfiguration.getBuzzerStatus() == LockConfiguration.BuzzerStatus.ENABLED)
                                cleartextStatusValue[2] = Convert.setBit(cleartextStatusValue[2], 0);

                            if(lockConfiguration.getRfKeyFob() == LockConfiguration.RFKeyFob.ENABLED)
                                cleartextStatusValue[2] = Convert.setBit(cleartextStatusValue[2], 3);

                            if(lockConfiguration.getRfKeyPad() == LockConfiguration.RFKeyPad.ENABLED)
                                cleartextStatusValue[2] = Convert.setBit(cleartextStatusValue[2], 2);

                            if(lockConfiguration.getHardwareControl() == LockConfiguration.HardwareControl.ENABLED)
                                cleartextStatusValue[1] = Convert.setBit(cleartextStatusValue[1], 1);

                            if(lockConfiguration.getKeyFobManagement() == LockConfiguration.KeyFobManagement.ENABLED)
                                cleartextStatusValue[1] = Convert.setBit(cleartextStatusValue[1], 2);

                            // Autolock time takes bits 0 and 1 of byte 3: bit 0 for TENSECONDS,
                            // bit 1 for FIFTEENSECONDS, both for THIRTYSECONDS. Any other value,
                            // or null, leaves both bits clear, which readLockConfiguration decodes
                            // as FIVESECONDS.
                            if(lockConfiguration.getAutolockTime() != null){
                                switch (lockConfiguration.getAutolockTime()){
                                    case TENSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 0);
                                        break;
                                    case FIFTEENSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 1);
                                        break;
                                    case THIRTYSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 0);
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 1);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Relocking time uses bits 2 and 3 of byte 3 the same way: bit 2 alone
                            // for THIRTYSECONDS, bit 3 alone for SIXTYSECONDS, both for
                            // NINETYSECONDS. Other values and null leave 0, which reads back as
                            // FIFTEENSECONDS.
                            if(lockConfiguration.getAutoRelockingTime() != null){
                                switch (lockConfiguration.getAutoRelockingTime()){
                                    case THIRTYSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 2);
                                        break;
                                    case SIXTYSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 3);
                                        break;
                                    case NINETYSECONDS:
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 2);
                                        cleartextStatusValue[3] = Convert.setBit(cleartextStatusValue[3], 3);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // The 4 status bytes become a 16-byte block before encryption;
                            // readLockConfiguration takes the same flags at the same bit positions
                            // from bytes 15, 14 and 13 of a 16-byte packet.
                            byte[] padzeros = Convert.zeroPadFront(cleartextStatusValue, 16);

                            // Encrypting the Status Value with IV
                            byte[] encryptedStatusValue  = lockGattProfile.encrypt(padzeros, configurationWriteIV  );

                            lockBleCommunicationService.writeCharacteristic(UUID,CONFIGURATION_PACKET_CHARACTERISTIC,encryptedStatusValue);
                        }
                        catch (Exception ex){
                            // Any exception while building, encrypting or writing, including one
                            // from a null lockConfiguration, is logged and reported as
                            // BleStatus.GATT_ERROR rather than as the thrown detail.
                            LOG.debug( " Error occurred " + ex.getMessage() );

                            //Lets call back with this error message
                            currentConfigurationWriteCallback.onWriteConfigurationError(BleStatus.GATT_ERROR.getValue());
                        }
                    }

                    // An IV read failure ends the write before any packet is built, and its own
                    // status code is passed on.
                    @Override
                    public void onReadIVError(int status) {
                        //Report this
                        currentConfigurationWriteCallback.onWriteConfigurationError(status);
                    }
                });
            }

            @Override
            public void onWriteControlError(int status) {
                //Report this
                LOG.debug("Error occurred: {}", status);
                // A failed IV control command is logged and reported; no IV read or characteristic
                // write follows.
                currentConfigurationWriteCallback.onWriteConfigurationError(status);
            }
        });
    }

    /**
     * Only GATT_SUCCESS reaches onWriteConfiguration, any other status reaches the error method
     * unchanged, and with no callback stored nothing happens.
     */
    public void processOnWriteConfigurationMessage(int status ) {
        if( null != currentConfigurationWriteCallback ) {
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                currentConfigurationWriteCallback.onWriteConfiguration(status);
            } else {
                currentConfigurationWriteCallback.onWriteConfigurationError(status);
            }
        }
    }

    /**
     * The checks run in order: the status must be GATT_SUCCESS, the decrypted block must be 16
     * bytes, and bytes 1 to 11 must read "powerinlock" as UTF-8. Each failure goes to
     * onReadConfigurationError with its own code: the GATT status, PLAINTEXT_INVALID_LENGTH or
     * PLAINTEXT_INVALID.
     */
    public void processOnReadConfigurationMessage(int status, byte[] encryptedCharacteristicValue) {
        if( null != currentConfigurationReadCallback )
        {
            if( BluetoothGatt.GATT_SUCCESS == status )
            {
                // Any exception from decrypt, string decoding or readLockConfiguration ends in
                // PLAINTEXT_INVALID, the same code as a wrong marker, so the two cases can be told
                // apart only in the log.
                try {
                    // Decrypting the characteristic value
                    byte[] output = lockGattProfile.decrypt(encryptedCharacteristicValue, configurationReadIV);

                    //Validate decrypted data
                    if (output.length == 16) {
                        // Check the plain text
                        byte[] plainTextBytes = Arrays.copyOfRange(output, 1, 12);
                        // copyOfRange(output, 1, 12) took the 11 bytes at indexes 1 to 11, one for
                        // each character of "powerinlock". Byte 0 is not checked, and bytes 12 to
                        // 15 are left for readLockConfiguration.
                        String plainText = new String(plainTextBytes, "UTF-8");

                        //Return configuration packet
                        if (plainText.equals("powerinlock")) {
                            // Only a packet that passed both the length and the marker check
                            // reaches decoding.
                            LockConfiguration lockConfiguration = readLockConfiguration(output);

                            // Notifying callback
                            currentConfigurationReadCallback.onReadConfiguration(status, lockConfiguration);

                        } else {
                            // The log line includes the decoded text of bytes 1 to 11 that failed
                            // to match.
                            LOG.debug(" Decryption error occurred. Plaintext is invalid. Plaintext was " + plainText);
                            currentConfigurationReadCallback.onReadConfigurationError(BleStatus.PLAINTEXT_INVALID.getValue());
                        }
                    } else {
                        // Alert that something isn't right to user
                        LOG.debug(" Decryption error occurred. Plaintext is invalid length.");
                        // Any decrypted length other than 16 is rejected before the marker is even
                        // looked at.
                        currentConfigurationReadCallback.onReadConfigurationError(BleStatus.PLAINTEXT_INVALID_LENGTH.getValue());
                    }
                } catch (Exception ex) {
                    LOG.debug(" Error occurred " + ex.getMessage());
                    currentConfigurationReadCallback.onReadConfigurationError(BleStatus.PLAINTEXT_INVALID.getValue());
                }
            }
            else
            {
                //Reporting error
                currentConfigurationReadCallback.onReadConfigurationError(status);
            }
        }
    }

    //Reading Lock Configuration From Raw Data
    private LockConfiguration readLockConfiguration(byte[] rawLockConfig){

        //Byte 15 - Status Byte
        String rawLockConfigHex = Convert.bytesToHex(rawLockConfig);
        // The whole decrypted packet is logged in hex before any field is decoded.
        LOG.debug( " Decrypted Status Value:  " + rawLockConfigHex);

        // These strings serve only the debug line below. Each holds getBit's result as text, and
        // they are built whatever the log level.
        String tempb15_0 =  Integer.toString(Convert.getBit(rawLockConfig[15], 0));
        String tempb15_1 =  Integer.toString(Convert.getBit(rawLockConfig[15], 1));
        String tempb15_2 =  Integer.toString(Convert.getBit(rawLockConfig[15], 2));
        String tempb15_3 =  Integer.toString(Convert.getBit(rawLockConfig[15], 3));
        String tempb15_4 =  Integer.toString(Convert.getBit(rawLockConfig[15], 4));
        String tempb15_5 =  Integer.toString(Convert.getBit(rawLockConfig[15], 5));
        String tempb15_6 =  Integer.toString(Convert.getBit(rawLockConfig[15], 6));
        String tempb15_7 =  Integer.toString(Convert.getBit(rawLockConfig[15], 7));

        //Byte 14
        String tempb14_0 =  Integer.toString(Convert.getBit(rawLockConfig[14], 0));
        String tempb14_1 =  Integer.toString(Convert.getBit(rawLockConfig[14], 1));
        String tempb14_2 =  Integer.toString(Convert.getBit(rawLockConfig[14], 2));
        String tempb14_3 =  Integer.toString(Convert.getBit(rawLockConfig[14], 3));
        String tempb14_4 =  Integer.toString(Convert.getBit(rawLockConfig[14], 4));
        String tempb14_5 =  Integer.toString(Convert.getBit(rawLockConfig[14], 5));
        String tempb14_6 =  Integer.toString(Convert.getBit(rawLockConfig[14], 6));
        String tempb14_7 =  Integer.toString(Convert.getBit(rawLockConfig[14], 7));

        //Byte 13
        String tempb13_0 =  Integer.toString(Convert.getBit(rawLockConfig[13], 0));
        String tempb13_1 =  Integer.toString(Convert.getBit(rawLockConfig[13], 1));
        String tempb13_2 =  Integer.toString(Convert.getBit(rawLockConfig[13], 2));
        String tempb13_3 =  Integer.toString(Convert.getBit(rawLockConfig[13], 3));
        String tempb13_4 =  Integer.toString(Convert.getBit(rawLockConfig[13], 4));
        String tempb13_5 =  Integer.toString(Convert.getBit(rawLockConfig[13], 5));
        String tempb13_6 =  Integer.toString(Convert.getBit(rawLockConfig[13], 6));
        String tempb13_7 =  Integer.toString(Convert.getBit(rawLockConfig[13], 7));

        //Byte 12
        String tempb12_0 =  Integer.toString(Convert.getBit(rawLockConfig[12], 0));
        String tempb12_1 =  Integer.toString(Convert.getBit(rawLockConfig[12], 1));
        String tempb12_2 =  Integer.toString(Convert.getBit(rawLockConfig[12], 2));
        String tempb12_3 =  Integer.toString(Convert.getBit(rawLockConfig[12], 3));
        String tempb12_4 =  Integer.toString(Convert.getBit(rawLockConfig[12], 4));
        String tempb12_5 =  Integer.toString(Convert.getBit(rawLockConfig[12], 5));
        String tempb12_6 =  Integer.toString(Convert.getBit(rawLockConfig[12], 6));
        String tempb12_7 =  Integer.toString(Convert.getBit(rawLockConfig[12], 7));

        //Debugging Endianness of Bit Values
        LOG.debug("Little Endian Binary: "+ tempb15_0+tempb15_1+tempb15_2+tempb15_3+tempb15_4+tempb15_5+tempb15_6+tempb15_7
                +" "+ tempb14_0+tempb14_1+tempb14_2+tempb14_3+tempb14_4+tempb14_5+tempb14_6+tempb14_7
                +" "+ tempb13_0+tempb13_1+tempb13_2+tempb13_3+tempb13_4+tempb13_5+tempb13_6+tempb13_7
                +" "+ tempb12_0+tempb12_1+tempb12_2+tempb12_3+tempb12_4+tempb12_5+tempb12_6+tempb12_7);

        // Byte 15 holds six settings: bits 0 and 1 for autolock time, bits 2 and 3 for relocking
        // time, bit 4 for autolocking, bit 5 for autorelocking. Every 16-byte packet from the
        // caller passes the length tests.
        int autoLockTimeb0 = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],0) : 0;
        int autoLockTimeb1 = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],1) : 0;
        int autoRelockingTimeb0 = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],2) : 0;
        int autoRelockingTimeb1 = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],3) : 0;
        int autolockingStatus = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],4) : 0;
        int autoRelockingStatus = (rawLockConfig.length > 3) ? Convert.getBit(rawLockConfig[15],5) : 0;

        //b14
        int buzzer = (rawLockConfig.length > 2) ? Convert.getBit(rawLockConfig[14],0) : 0;
        // Byte 14: bit 0 is the buzzer (line above), bit 2 the RF keypad, bit 3 the RF key fob;
        // bit 1 is not read.
        int rfKeyPad = (rawLockConfig.length > 2) ? Convert.getBit(rawLockConfig[14],2) : 0;
        int rfKeyFob = (rawLockConfig.length > 2) ? Convert.getBit(rawLockConfig[14],3) : 0;

        //b13
        int hardwareControl = (rawLockConfig.length > 2) ? Convert.getBit(rawLockConfig[13],1) : 0;
        // Byte 13: bit 1 is hardware control (line above), bit 2 key fob management; the other
        // bits are not read.
        int keyFobManagement = (rawLockConfig.length > 2) ? Convert.getBit(rawLockConfig[13],2) : 0;


        // Every field is set below from the extracted bits. A flag counts as enabled only when its
        // bit equals exactly 1; anything else gives DISABLED.
        LockConfiguration lockconfig = new LockConfiguration();

        //Set Autolocking
        if( autolockingStatus == 1 )
            lockconfig.setAutolocking(LockConfiguration.Autolocking.ENABLED);
         else
            lockconfig.setAutolocking(LockConfiguration.Autolocking.DISABLED);


        //Set Autorelocking Status
         if( autoRelockingStatus == 1 )
            lockconfig.setAutoRelocking(LockConfiguration.AutoRelocking.ENABLED);
         else
            lockconfig.setAutoRelocking(LockConfiguration.AutoRelocking.DISABLED);



        //Set Autolocking Time
        int autolockingTime = (autoLockTimeb0) + ( autoLockTimeb1*2 );
        // The two bits form a number from 0 to 3 with bit 1 weighted 2, e.g. bit 0 = 1 and bit 1 =
        // 1 give 1 + 2 = 3, which is THIRTYSECONDS. This reverses the switch in
        // writeConfiguration, where FIVESECONDS leaves both bits clear.
        switch (autolockingTime){
            case 0:
                lockconfig.setAutolockTime(LockConfiguration.AutolockTime.FIVESECONDS);
                break;
            case 1:
                lockconfig.setAutolockTime(LockConfiguration.AutolockTime.TENSECONDS);
                break;
            case 2:
                lockconfig.setAutolockTime(LockConfiguration.AutolockTime.FIFTEENSECONDS);
                break;
            case 3:
                lockconfig.setAutolockTime(LockConfiguration.AutolockTime.THIRTYSECONDS);
                break;
        }

        //Set Autorelocking Time
        int autoRelockingTime = (autoRelockingTimeb0) + ( autoRelockingTimeb1*2 );
        // Same scheme on bits 2 and 3, e.g. bit 2 = 0 and bit 3 = 1 give 0 + 2 = 2, which is
        // SIXTYSECONDS. That matches the write side, which sets bit 3 alone for SIXTYSECONDS.
        switch (autoRelockingTime){
            case 0:
                lockconfig.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.FIFTEENSECONDS);
                break;
            case 1:
                lockconfig.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.THIRTYSECONDS);
                break;
            case 2:
                lockconfig.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.SIXTYSECONDS);
                break;
            case 3:
                lockconfig.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.NINETYSECONDS);
                break;
        }

        //Set RF Key Pad
        if( rfKeyPad == 1 )
            lockconfig.setRfKeyPad(LockConfiguration.RFKeyPad.ENABLED);
        else
            lockconfig.setRfKeyPad(LockConfiguration.RFKeyPad.DISABLED);

        //Set RF Key Fob
        if( rfKeyFob == 1 )
            lockconfig.setRfKeyFob(LockConfiguration.RFKeyFob.ENABLED);
        else
            lockconfig.setRfKeyFob(LockConfiguration.RFKeyFob.DISABLED);

        //Set KeyFob Management
        if( keyFobManagement == 1 )
            lockconfig.setKeyFobManagement(LockConfiguration.KeyFobManagement.ENABLED);
        else
            lockconfig.setKeyFobManagement(LockConfiguration.KeyFobManagement.DISABLED);

        //Set Hardware Control
        if( hardwareControl == 1 )
            lockconfig.setHardwareControl(LockConfiguration.HardwareControl.ENABLED);
        else
            lockconfig.setHardwareControl(LockConfiguration.HardwareControl.DISABLED);

        //Set Buzzer Status
        if( buzzer == 1 )
            lockconfig.setBuzzerStatus(LockConfiguration.BuzzerStatus.ENABLED);
        else
            lockconfig.setBuzzerStatus(LockConfiguration.BuzzerStatus.DISABLED);

        //Finally return lock config
        return lockconfig;
    }

}
