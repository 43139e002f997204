/*
 * Sends a caller-supplied transaction authorization code to the lock's configuration-control
 * characteristic, encrypted under an IV freshly fetched from the lock. writeConfigurationControl
 * chains three asynchronous steps through CommonGattService: the IV control command, a pause for
 * the hardware, then an IV read whose result is used for encryption just before the characteristic
 * write. Failures of the first two steps go straight to the stored callback. The outcome of the
 * final write arrives separately through processOnWriteConfigurationControlMessage, which reads
 * the same callback field.
 */
package com.obririo.powerinlock.bleservices.characteristics;

import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.models.ControlCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationControlCharacteristic {

    private static final Logger LOG = LoggerFactory.getLogger("ConfigurationControlCharacteristic");

    /**
     * Service UUID shared with the clock and configuration-packet classes; the second constant
     * selects the characteristic in it.
     */
    public static final String UUID = "00001921-0000-1000-8000-00805f9b34fb";
    public static final String CONFIGURATION_CONTROL_CHARACTERISTIC = "00002bc5-0000-1000-8000-00805f9b34fb";

    private LockBleCommunicationService lockBleCommunicationService;
    private LockGattProfile lockGattProfile;

    // Internal directory of callbacks
    private OnConfigurationControlWrite currentConfigurationControlWriteCallback;

    // Initialization Vectors for encryption
    private byte[] configurationControlWriteIV;

    public ConfigurationControlCharacteristic(LockBleCommunicationService lockBleCommunicationService, LockGattProfile lockGattProfile ) {
        this.lockBleCommunicationService = lockBleCommunicationService;
        this.lockGattProfile = lockGattProfile;
    }

    public interface OnConfigurationControlWrite {
        void onWriteConfigurationControl(int status );
        void onWriteConfigurationControlError( int status );
    }

    /**
     * The authorization code goes to encrypt exactly as given, with no padding or length check
     * here. The clock and configuration writes, by contrast, pad their values to 16 bytes first.
     */
    public void writeConfigurationControl( byte[] transactionAuthorizationCode, OnConfigurationControlWrite onConfigurationControlWrite) {
        // This overwrites any callback left from an earlier call, so whichever call ran last
        // receives every later result, including results from an earlier chain that is still
        // running.
        currentConfigurationControlWriteCallback = onConfigurationControlWrite;

        // Now write the IV control command
        lockGattProfile.getCommonGattService().writeControl(ControlCommand.IV,
            new CommonGattService.OnControlWrite() {
                @Override
                public void onWriteControl(int status) {
                    LOG.debug( "Wrote Control Command for IV" );

                    // Wait for the Lock Hardware
                    LockGattProfile.waitForLockHardware();

                    //Initialize Vector for Encryption
                    lockGattProfile.getCommonGattService().readIV(new CommonGattService.OnIVRead() {
                        @Override
                        public void onReadIV(int status, byte[] initializationVector) {

                            //Setting initialization vector
                            configurationControlWriteIV = initializationVector;

                            // The hex string is formatted before the debug call, so this work
                            // happens even when debug logging is off.
                            String valueOfInitializationVector = String.format("Provided Initialization Vector is: %s", Convert.bytesToHex(initializationVector));
                            LOG.debug(valueOfInitializationVector);

                            //Writing Encrypted Transaction Authorization Code
                            byte[] encryptedCharacteristicValue = lockGattProfile.encrypt(transactionAuthorizationCode, configurationControlWriteIV );
                            lockBleCommunicationService.writeCharacteristic(UUID, CONFIGURATION_CONTROL_CHARACTERISTIC, encryptedCharacteristicValue);
                        }

                        // An IV read failure stops the chain before anything is encrypted, and its
                        // status code goes unchanged to the error callback.
                        @Override
                        public void onReadIVError(int status) {
                            //Report this
                            currentConfigurationControlWriteCallback.onWriteConfigurationControlError(status);
                        }
                    });
                }

                @Override
                public void onWriteControlError(int status) {
                    // A failed IV control command is logged and reported, and no IV read or
                    // characteristic write follows it.
                    LOG.debug( "Error occurred: {}", status );
                    // Report this
                    currentConfigurationControlWriteCallback.onWriteConfigurationControlError(status);
                }
            });
    }

    /**
     * Only GATT_SUCCESS reaches onWriteConfigurationControl; every other code goes to the error
     * method unchanged. With no callback stored, the status is ignored.
     */
    public void processOnWriteConfigurationControlMessage(int status ) {
        if( null != currentConfigurationControlWriteCallback ) {
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                currentConfigurationControlWriteCallback.onWriteConfigurationControl(status);
            } else {
                currentConfigurationControlWriteCallback.onWriteConfigurationControlError(status);
            }
        }
    }
}
