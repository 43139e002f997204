package com.obririo.powerinlock.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockBluetoothInteraction;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationControlCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationPacketCharacteristic;
import com.obririo.powerinlock.bleservices.models.LockConfiguration;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.preferences.LockBleListPreference;
import com.obririo.powerinlock.preferences.LockBleSwitchPreference;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockConfigurationService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockConfigurationRequestDto;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings screen for the lock's auto locking, auto relocking and buzzer. The sequence runs: read
 * the configuration over Bluetooth, let the user edit a local copy, write the packet, write a TAC
 * to configuration control, poll until the lock reports the same values, then post them to the web
 * service.
 */
public class LockConfigurationFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener{

    private static final Logger LOG =
            LoggerFactory.getLogger("LockConfigurationFragment");

    // This interface is for user interactions that require the behaviour of the Activity to change whilst in this Fragment
    public interface OnFragmentInteractionListener{
        /**
         * In this fragment it is called only when the Update button is pressed with a network
         * available. The read and write paths do not restart the timer.
         */
        void restartLockDisconnectCountDownTimer();
    }

    /**
     * Together with the timeout this gives one read per second for ten seconds. That is roughly
     * ten attempts before onFinish reports failure.
     */
    private static final long CONFIGURATION_POLLING_INTERVAL = 1000;
    private static final long CONFIGURATION_POLLING_TIMEOUT = 10000;

    /**
     * Null until the first successful read. It is edited by onPreferenceChange and normalised by
     * writeConfiguration. Polling compares the lock's reply against it.
     */
    private LockConfiguration currentLockConfiguration;
    private LockConfigurationService lockConfigurationService;
    private LockBluetoothInteraction lockBluetoothInteraction;
    private OnFragmentInteractionListener fragmentInteractionListener;
    private LockBleListPreference autoLockingPreference;
    private LockBleListPreference autoRelockingPreference;
    private LockBleSwitchPreference buzzerPreference;

    private ProgressDialog readingConfigurationDialog;
    private ProgressDialog writingConfigurationDialog;

    private SharedPreferences sharedPreferences;
    /**
     * May be null when no set is stored. That is treated as having no permissions.
     */
    private Set<String> permissions;
    private CountDownTimer configurationPollCountDownTimer;

    public LockConfigurationFragment(){
        // Required public no-argument constructor
        lockConfigurationService = new LockConfigurationService();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        //Get User Permissions From Shared Preferences
        sharedPreferences = getContext().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        // A missing key yields null rather than an empty set, so every use must check for null.
        permissions = sharedPreferences.getStringSet("UserPermissions", null);

        // Create the preference interface from the xml file
        addPreferencesFromResource(R.xml.pref_lock_configuration);

        // These casts assume pref_lock_configuration declares these keys with these preference
        // types. A mismatch throws ClassCastException while the screen is being created.
        autoLockingPreference = (LockBleListPreference) getPreferenceScreen().findPreference("autolocking");
        autoRelockingPreference = (LockBleListPreference) getPreferenceScreen().findPreference("autorelocking");
        buzzerPreference = (LockBleSwitchPreference) getPreferenceScreen().findPreference("buzzer");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the Users view (this function is called automatically already, and adds a listview)
        final LinearLayout listViewLayout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        // Set the list view's background to the window background
        TypedValue typedValue = new TypedValue();
        Activity currentActivity = getActivity();
        Resources.Theme theme = currentActivity.getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // windowBackground may resolve to a plain colour or to a drawable resource. The type range
        // decides which, and only the drawable case uses resourceId.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            listViewLayout.setBackgroundColor(typedValue.data);
        } else {
            listViewLayout.setBackground(currentActivity.getResources().getDrawable(typedValue.resourceId));
        }

        // Make it interactable
        listViewLayout.setClickable(true);

        // Now make a button for submitting the changes back to the lock
        final Button updateButton = new Button(getActivity().getApplicationContext());
        updateButton.setText(getString(R.string.frag_lock_configuration_update));
        updateButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.pil_accent_button));
        updateButton.setTextColor(Color.parseColor("#FFFFFF"));
        // Make it a bit bigger than the standard size
        updateButton.setHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 55  , getResources().getDisplayMetrics()));

        // Now make it fill the width of the screen (first need to put it into a layout)
        int paddingDp = 16;
        // The result is in pixels: 16 dp at a density of 2.0 gives 32 px.
        int paddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
        updateButton.setLayoutParams(layoutParams);
        // The button is appended below the list inside the layout returned by the superclass. This
        // is why that view is cast to LinearLayout.
        listViewLayout.addView(updateButton);

        // If the user does not have permission to edit the lock configuration, then hide the update button
        if (userHasConfigurationEditPermission()) {
            // Hiding the button is the only thing stopping users without permission from writing.
            // setPreferencesFromLockConfiguration also keeps the fields disabled for them.
            updateButton.setVisibility(View.VISIBLE);
        } else{
            updateButton.setVisibility(View.GONE);
        }

        // Read the configuration from the lock
        readConfiguration();

        // Set update button to invoke write of config
        updateButton.setOnClickListener(new View.OnClickListener() {
            // The network is checked before touching the lock because a successful write ends with
            // posting to the web service. Without a network, nothing is written to the lock.
            @Override
            public void onClick(View v) {
                // Nothing was read from the lock, so there is nothing to write back
                if (currentLockConfiguration == null) {
                    return;
                }
                // When the update button has been pressed, check the network is being used first
                if (ConnectivityHelper.isNetworkConnected(getContext())) {
                    // Restart the Disconnect from Lock Countdown Timer
                    if (fragmentInteractionListener != null){
                        fragmentInteractionListener.restartLockDisconnectCountDownTimer();
                    }
                    writeConfiguration();
                } else{
                    AlertDialog.Builder alertMessage = new AlertDialog.Builder(getContext());
                    alertMessage.setTitle(getResources().getString(R.string.frag_lock_conf_no_network_title));
                    alertMessage.setMessage(getResources().getString(R.string.frag_lock_conf_no_network_message));
                    alertMessage.setPositiveButton(android.R.string.ok,null);
                    alertMessage.show();
                }
            }
        });

        // Disable the UI until data is read from the lock
        autoLockingPreference.setEnabled(false);
        // These are disabled after readConfiguration has been started. This relies on the read
        // result arriving after this method returns, so the permission-based enabling in
        // setPreferencesFromLockConfiguration wins.
        autoRelockingPreference.setEnabled(false);
        buzzerPreference.setEnabled(false);

        // Set the summaries to Default Values
        autoLockingPreference.setSummary(getString(R.string.pref_lock_conf_never));
        // Auto relocking shows "never" until a read replaces it. Times the switches below don't
        // list leave this text in place.
        autoRelockingPreference.setSummary(getString(R.string.pref_lock_conf_never));

        return listViewLayout;
    }

    /**
     * True only when the stored set exists and contains "EditLockConfiguration".
     */
    private boolean userHasConfigurationEditPermission(){
        if (permissions != null && permissions.contains("EditLockConfiguration")){
            return true;
        } else{
            return false;
        }
    }

    /**
     * When connected, shows a blocking progress dialog and reads the configuration. When not
     * connected, shows the disconnect alert and leaves for the vehicles screen once it is
     * dismissed.
     */
    private void readConfiguration(){
        // Read the lock's current configuration
        if (lockBluetoothInteraction.isLockConnected()){
            // The disconnect countdown timer is not reset here
            // Show a new progress dialog
            readingConfigurationDialog = ProgressDialog.show(getActivity(), getString(R.string.frag_lock_conf_reading_title),
                    getString(R.string.frag_lock_conf_reading_message), true);
            readingConfigurationDialog.show();

            // Get the lock configuration from the secure gatt service
            lockBluetoothInteraction.getLockGattProfile().getSecureGattService().readConfiguration(new ConfigurationPacketCharacteristic.OnConfigurationRead() {
                @Override
                public void onReadConfiguration(int status, LockConfiguration lockConfiguration) {
                    LOG.info("Successfully read lock configuration");
                    // Dismiss the progress dialog
                    readingConfigurationDialog.dismiss();

                    //Save the data that was read and also set the fields of each preference to it
                    currentLockConfiguration = lockConfiguration;
                    // Change listeners are attached only after the read has been stored.
                    // onPreferenceChange dereferences currentLockConfiguration, so it must never
                    // run while that is null.
                    setPreferencesFromLockConfiguration(lockConfiguration);

                    // Add a listener to the preferences for when they change
                    setOnChangeListeners();
                }

                @Override
                public void onReadConfigurationError(int errorCode) {
                    LOG.error("There was an error reading Lock Configuration");
                    BleErrorHelper.handleError(errorCode, LockConfigurationFragment.this);
                    // The reading dialog is dismissed only here and in the success path. Every
                    // outcome of the read must reach one of them.
                    readingConfigurationDialog.dismiss();
                }
            });
        }  else{
            AlertDialog.Builder alertMessage = BleErrorHelper.handleDisconnect(LockConfigurationFragment.this);
            alertMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            alertMessage.show();
        }

    }

    /**
     * Called on every polling tick. A match cancels the timer and posts once. A mismatch just
     * waits for the next tick. A read error or a lost lock cancels the timer and dismisses the
     * writing dialog, so its alert is shown once.
     */
    public void checkConfigurationChanged(){
        if (lockBluetoothInteraction.isLockConnected()){
            // Get the lock configuration from the secure gatt service
            lockBluetoothInteraction.getLockGattProfile().getSecureGattService().readConfiguration(new ConfigurationPacketCharacteristic.OnConfigurationRead() {
                @Override
                public void onReadConfiguration(int status, LockConfiguration lockConfiguration) {
                    LOG.info("Successfully read lock configuration");
                    // Check the lock now reports the configuration that was written
                    // A reply to a read still outstanding after the first match finds the timer gone
                    if (configurationPollCountDownTimer != null && currentLockConfiguration.equals(lockConfiguration)) {
                        LOG.info("Lock Configuration change verified");
                        // Stop the timer
                        configurationPollCountDownTimer.cancel();
                        configurationPollCountDownTimer = null;
                        // Post the new configuration to the web service
                        postConfigurationData();
                    } else{
                        LOG.info("Still waiting for Lock Configuration change");
                    }
                }

                @Override
                public void onReadConfigurationError(int errorCode) {
                    LOG.error("There was an error reading Lock Configuration");
                    // Only the first failure of a polling run is shown; a later reply finds the
                    // timer gone
                    if (configurationPollCountDownTimer == null)
                        return;
                    configurationPollCountDownTimer.cancel();
                    configurationPollCountDownTimer = null;
                    BleErrorHelper.handleError(errorCode, LockConfigurationFragment.this);
                    // Null when no write has been started in this fragment.
                    if (writingConfigurationDialog != null)
                        writingConfigurationDialog.dismiss();
                }
            });
        } else{
            configurationPollCountDownTimer.cancel();
            configurationPollCountDownTimer = null;
            writingConfigurationDialog.dismiss();
            AlertDialog.Builder alertMessage = BleErrorHelper.handleDisconnect(LockConfigurationFragment.this);
            alertMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            alertMessage.show();
        }
    }

    /**
     * Registers this fragment for all three preferences. It is called only after a successful
     * read.
     */
    private void setOnChangeListeners(){
        autoLockingPreference.setOnPreferenceChangeListener(this);
        autoRelockingPreference.setOnPreferenceChangeListener(this);
        buzzerPreference.setOnPreferenceChangeListener(this);
    }

    /**
     * Normalises the local copy before sending it. When auto locking is disabled, the time is
     * pinned to five seconds. The same copy is what polling compares against, so the lock must
     * report these normalised values for the change to be verified.
     */
    private void writeConfiguration(){
        // The current values read from the lock are resent with the updated settings. Auto Locking and Auto ReLocking have many
        // ENUM values but only particular ones are used, so set the Lock Times to default values when they are disabled
        if (currentLockConfiguration.getAutolocking() == LockConfiguration.Autolocking.DISABLED){
            // If Auto Locking is Disabled, then set the time to 5 Seconds
            currentLockConfiguration.setAutolockTime(LockConfiguration.AutolockTime.FIVESECONDS);
        }
        // When auto relocking is disabled, the time is pinned to fifteen seconds, mirroring the
        // auto locking rule above.
        if (currentLockConfiguration.getAutoRelocking() == LockConfiguration.AutoRelocking.DISABLED){
            // If Auto ReLocking is Disabled, then set the time to 15 Seconds
            currentLockConfiguration.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.FIFTEENSECONDS);
        }

        // Now we set the Hardware, RF etc controls to DISABLED
        currentLockConfiguration.setHardwareControl(LockConfiguration.HardwareControl.DISABLED);
        // These controls are sent as disabled on every write, regardless of what the lock reported
        // when read.
        currentLockConfiguration.setRfKeyPad(LockConfiguration.RFKeyPad.DISABLED);
        currentLockConfiguration.setRfKeyFob(LockConfiguration.RFKeyFob.DISABLED);
        currentLockConfiguration.setKeyFobManagement(LockConfiguration.KeyFobManagement.DISABLED);

        if (lockBluetoothInteraction.isLockConnected()){
            // The disconnect countdown timer is not reset here
            // Show the writing in progress dialog
            writingConfigurationDialog = new ProgressDialog(getContext());
            writingConfigurationDialog.setMessage(getResources().getString(R.string.frag_lock_conf_writing_message));
            writingConfigurationDialog.setTitle(getResources().getString(R.string.frag_lock_conf_writing_title));
            writingConfigurationDialog.setIndeterminate(true);
            // Not cancelable, so only the Cancel button or the end of the sequence closes it.
            writingConfigurationDialog.setCancelable(false);
            // Cancel leaves the screen by starting the vehicles activity.
            writingConfigurationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leave the screen
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            writingConfigurationDialog.show();

            // Write the updated configuration to the Bluetooth LOCK
            lockBluetoothInteraction.getLockGattProfile().getSecureGattService().writeConfiguration(currentLockConfiguration, new ConfigurationPacketCharacteristic.OnConfigurationWrite() {
                @Override
                public void onWriteConfiguration(int status) {
                    LOG.info("Successfully written lock configuration");
                    // A successful packet write is followed by the configuration control write.
                    // Only the later polling confirms that the lock took the new values.
                    writeConfigurationControl();
                }

                @Override
                public void onWriteConfigurationError(int errorCode) {
                    LOG.error("There was an error writing Lock Configuration");
                    BleErrorHelper.handleError(errorCode, LockConfigurationFragment.this);
                    if (writingConfigurationDialog != null)
                        writingConfigurationDialog.dismiss();
                }
            });
        } else{
            BleErrorHelper.handleDisconnect(LockConfigurationFragment.this).show();
        }
    }

    /**
     * Requests a TAC from the common service, writes it to configuration control, then starts
     * polling. A failure at either step is shown, closes the writing dialog and does not start
     * polling.
     */
    private void writeConfigurationControl(){
        final LockGattProfile gattProfile = lockBluetoothInteraction.getLockGattProfile();

        // Get The tac
        gattProfile.getCommonGattService().requestTAC(new CommonGattService.OnTACRequest() {
            @Override
            public void onRequestTACError(int errorCode) {
                LOG.info("Error getting TAC");
                BleErrorHelper.handleError(errorCode, LockConfigurationFragment.this);
                writingConfigurationDialog.dismiss();
            }

            @Override
            public void onRequestTAC(int status, byte[] tac) {
                LOG.info("Successfully got TAC");
                //Now write it to the configuration control
                gattProfile.getSecureGattService().writeConfigurationControl(tac, new ConfigurationControlCharacteristic.OnConfigurationControlWrite() {
                    @Override
                    public void onWriteConfigurationControl(int status) {
                        LOG.info("Successfully written TAC to configuration control");
                        //now poll the lock for updated configuration
                        startConfigurationPolling();
                    }

                    @Override
                    public void onWriteConfigurationControlError(int errorCode) {
                        LOG.error("There was an error writing TAC to configuration control");
                        BleErrorHelper.handleError(errorCode, LockConfigurationFragment.this);
                        writingConfigurationDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Runs only after the lock has reported the written configuration. It sends the lock id and
     * the local copy with the current auth token and device id.
     */
    private void postConfigurationData(){

        // Now write the data to the web service
        LockConfigurationRequestDto postRequest = new LockConfigurationRequestDto(lockBluetoothInteraction.getCurrentLock().getLockId(), currentLockConfiguration);
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
        lockConfigurationService.setAuthenticationDetails(authenticationDetails);
        lockConfigurationService.postLockConfiguration(postRequest, new LockConfigurationService.OnPostLockConfiguration() {
            @Override
            public void onPostLockConfiguration(int statusCode) {
                LOG.info("Successfully POSTed LockConfiguration");
                // Closes the writing dialog that has stayed open through the write, the TAC step
                // and polling.
                writingConfigurationDialog.dismiss();
            }

            @Override
            public void onPostLockConfigurationError(String errorMessage, Integer statusCode) {
                LOG.error("There was an error POSTing LockConfiguration");
                writingConfigurationDialog.dismiss();
                // statusCode may be null, for example when no HTTP response arrived. The null
                // check must come before the comparison, which unboxes it.
                if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(LockConfigurationFragment.this);
                } else {
                    WebServiceErrorHelper.handleError(statusCode, errorMessage, LockConfigurationFragment.this);
                }
            }
        });
    }


    /**
     * Mirrors a configuration read from the lock into the three preferences. Values are seconds as
     * strings, with "0" meaning never. Editing is enabled only for users with the edit permission.
     * A time not listed in a switch leaves that preference's value and summary unchanged.
     */
    private void setPreferencesFromLockConfiguration(LockConfiguration lockConfiguration){
        // Set Buzzer as Enabled or not
        buzzerPreference.setEnabled(userHasConfigurationEditPermission());
        switch (lockConfiguration.getBuzzerStatus()){
            case ENABLED:
                buzzerPreference.setChecked(true);
                break;
            case DISABLED:
                buzzerPreference.setChecked(false);
                break;
        }

        // Set the Auto Locking Time value, and summary to value read from Lock
        autoLockingPreference.setEnabled(userHasConfigurationEditPermission());
        // Set the value and summary of the Auto Locking setting
        if (lockConfiguration.getAutolocking() == LockConfiguration.Autolocking.DISABLED) {
            // "0" is the value onPreferenceChange parses back and treats as disabled.
            autoLockingPreference.setValue("0");
            autoLockingPreference.setDefaultValue("0");
            autoLockingPreference.setSummary(R.string.pref_lock_conf_never);
        } else {
            switch (lockConfiguration.getAutolockTime()) {
                case FIVESECONDS:
                    autoLockingPreference.setValue("5");
                    autoLockingPreference.setDefaultValue("5");
                    autoLockingPreference.setSummary(R.string.pref_lock_conf_5_seconds);
                    break;
                case TENSECONDS:
                    autoLockingPreference.setValue("10");
                    autoLockingPreference.setDefaultValue("10");
                    autoLockingPreference.setSummary(R.string.pref_lock_conf_10_seconds);
                    break;
                case FIFTEENSECONDS:
                    autoLockingPreference.setValue("15");
                    autoLockingPreference.setDefaultValue("15");
                    autoLockingPreference.setSummary(R.string.pref_lock_conf_15_seconds);
                    break;
                case THIRTYSECONDS:
                    autoLockingPreference.setValue("30");
                    autoLockingPreference.setDefaultValue("30");
                    autoLockingPreference.setSummary(R.string.pref_lock_conf_30_seconds);
                    break;
            }
        }

        // Set the Auto Relocking Time value, and summary to value read from Lock
        autoRelockingPreference.setEnabled(userHasConfigurationEditPermission());
        // Set the value and summary of the Auto Relocking setting
        if (lockConfiguration.getAutoRelocking() == LockConfiguration.AutoRelocking.DISABLED) {
            autoRelockingPreference.setValue("0");
            autoRelockingPreference.setDefaultValue("0");
            autoRelockingPreference.setSummary(R.string.pref_lock_conf_never);
        } else {
            // Auto relocking offers 15, 30, 60 and 90 seconds, while auto locking offers 5, 10, 15
            // and 30. The list entries in the XML must match these strings.
            switch (lockConfiguration.getAutoRelockingTime()) {
                case FIFTEENSECONDS:
                    autoRelockingPreference.setValue("15");
                    autoRelockingPreference.setDefaultValue("15");
                    autoRelockingPreference.setSummary(R.string.pref_lock_conf_15_seconds);
                    break;
                case THIRTYSECONDS:
                    autoRelockingPreference.setValue("30");
                    autoRelockingPreference.setDefaultValue("30");
                    autoRelockingPreference.setSummary(R.string.pref_lock_conf_30_seconds);
                    break;
                case SIXTYSECONDS:
                    autoRelockingPreference.setValue("60");
                    autoRelockingPreference.setDefaultValue("60");
                    autoRelockingPreference.setSummary(R.string.pref_lock_conf_60_seconds);
                    break;
                case NINETYSECONDS:
                    autoRelockingPreference.setValue("90");
                    autoRelockingPreference.setDefaultValue("90");
                    autoRelockingPreference.setSummary(R.string.pref_lock_conf_90_seconds);
                    break;
            }
        }
    }

    /**
     * Updates only the local copy. Nothing reaches the lock until Update is pressed. Returning
     * true lets the preference store and show the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value){
        // Set the local Configuration copy to the new values

        LOG.debug("Preference changed");

        if (preference == autoLockingPreference){
            // The value must be one of the list's entry values. findIndexOfValue returns -1
            // otherwise, and the array index below would throw.
            String stringValue = (String) value;
            // Change the summary to reflect the new state
            int prefIndex = autoLockingPreference.findIndexOfValue(stringValue);
            autoLockingPreference.setSummary(autoLockingPreference.getEntries()[prefIndex]);
            // Save the value to the configuration
            Integer autoLockTime = Integer.parseInt(stringValue);
            if (autoLockTime == LockConfiguration.Autolocking.DISABLED.getValue()){
               currentLockConfiguration.setAutolocking(LockConfiguration.Autolocking.DISABLED);
               // If autoLock is disabled, then set the time value to a Default value that the UI would show
                currentLockConfiguration.setAutolockTime(LockConfiguration.AutolockTime.FIVESECONDS);
            } else{
                currentLockConfiguration.setAutolocking(LockConfiguration.Autolocking.ENABLED);
            }
            currentLockConfiguration.setAutolockTime(LockConfiguration.AutolockTime.fromInt(autoLockTime));


        } else if (preference == autoRelockingPreference){
            String stringValue = (String) value;
            // Change the summary to reflect the new state
            int prefIndex = autoRelockingPreference.findIndexOfValue(stringValue);
            autoRelockingPreference.setSummary(autoRelockingPreference.getEntries()[prefIndex]);
            // Save the value to the configuration
            Integer autoRelockingTime = Integer.parseInt(stringValue);
            if (autoRelockingTime == LockConfiguration.Autolocking.DISABLED.getValue()){
                currentLockConfiguration.setAutoRelocking(LockConfiguration.AutoRelocking.DISABLED);
                // If autoRelock is disabled, then set the time value to a Default value that the UI would show
                currentLockConfiguration.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.FIFTEENSECONDS);
            } else{
                currentLockConfiguration.setAutoRelocking(LockConfiguration.AutoRelocking.ENABLED);
            }
            currentLockConfiguration.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.fromInt(autoRelockingTime));

        } else if (preference == buzzerPreference){
            // A switch preference delivers a Boolean. A null here would throw when unboxed.
            boolean newBuzzerState = (Boolean) value;
            if (newBuzzerState){
                currentLockConfiguration.setBuzzerStatus(LockConfiguration.BuzzerStatus.ENABLED);
            } else{
                currentLockConfiguration.setBuzzerStatus(LockConfiguration.BuzzerStatus.DISABLED);
            }
        }

        return true;
    }

    /**
     * The host activity must implement both LockBluetoothInteraction and
     * OnFragmentInteractionListener. Otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LockBluetoothInteraction){
                lockBluetoothInteraction = (LockBluetoothInteraction) context;
        } else{
            throw new RuntimeException(context.toString()
                    + " must implement LockBluetoothInteraction");
        }

        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
           throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Both references are released on detach, and polling stops with them. Code that uses them
     * must run only while the fragment is attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (configurationPollCountDownTimer != null)
            configurationPollCountDownTimer.cancel();
        lockBluetoothInteraction = null;
        fragmentInteractionListener = null;
    }

    /**
     * Starts a new timer that triggers one lock read per tick, for up to ten seconds. A verified
     * match, a failed read or a lost lock cancels it. Otherwise onFinish closes any open dialog and
     * shows the failure alert.
     */
    private void startConfigurationPolling(){
        // Check the lock periodically to see if the configuration change happens
        configurationPollCountDownTimer = new CountDownTimer(CONFIGURATION_POLLING_TIMEOUT, CONFIGURATION_POLLING_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                    LOG.info("Polling Lock for Configuration");
                    checkConfigurationChanged();
            }

            @Override
            public void onFinish() {
                // Each dialog exists only if its read or write path has run in this fragment,
                // hence the null checks.
                if (readingConfigurationDialog != null)
                    readingConfigurationDialog.dismiss();
                if (writingConfigurationDialog != null)
                    writingConfigurationDialog.dismiss();

                AlertDialog.Builder alertMessage = new AlertDialog.Builder(getContext());
                alertMessage.setTitle("Error Writing Lock Configuration");
                alertMessage.setMessage("There was an error writing the configuration to the Lock. Please try again.");
                LOG.error("There was an error writing the configuration to the Lock. Please try again.");
                alertMessage.setPositiveButton(android.R.string.ok,null);
                alertMessage.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                alertMessage.show();
            }
        };

        // Start the countdown timer
        configurationPollCountDownTimer.start();
    }
}
