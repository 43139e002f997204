/*
 * Lock control runs in a fixed order: onCreate reads the intent extras, loads the stored lock and
 * its device key, adds the status screen, shows the connecting dialog and binds the service.
 * onServiceConnected then builds the GATT profile and message handler and calls connectToLock. A
 * successful connect is followed by service discovery, and only then is every lock fragment told
 * it may talk to the lock. Each failure along that path ends in the status screen's
 * handshake-failure handling. The lock fragments reach the shared profile, connection state and
 * timers through this activity, and onDestroy stops the timers, disconnects and unbinds.
 */
package com.obririo.powerinlock.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.bleservices.BleConnectionStatus;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockBleMessageHandler;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.ClockCharacteristic;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.fragments.LockConfigurationFragment;
import com.obririo.powerinlock.fragments.LockControlFragment;
import com.obririo.powerinlock.fragments.LockEventListFragment;
import com.obririo.powerinlock.fragments.LockLogDetailsFragment;
import com.obririo.powerinlock.fragments.LockLogListFragment;
import com.obririo.powerinlock.fragments.LockStatusFragment;
import com.obririo.powerinlock.fragments.TransactionAuthorizationCodeFragment;
import com.obririo.powerinlock.models.Lock;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls one lock. It finds the stored lock and its device key, connects to the lock at
 * "DeviceAddress" through the bound LockBleCommunicationService and shows its status. The
 * configuration, logs and events screens (options menu) and the manual TAC entry are added over
 * the status on the back stack. The status screen's timer leaves for the vehicle list after the
 * LockScreenTimeout; with "TestInitializedLockMode" the status offers to initialize another lock.
 */
public class LockControlActivity extends BaseActivity
        implements
            LockBluetoothInteraction,
            LockStatusFragment.OnFragmentInteractionListener,
            LockConfigurationFragment.OnFragmentInteractionListener,
            LockLogListFragment.OnFragmentInteractionListener,
            LockLogDetailsFragment.OnFragmentInteractionListener,
            LockEventListFragment.OnFragmentInteractionListener,
            TransactionAuthorizationCodeFragment.OnFragmentInteractionListener {

    private static final Logger LOG = LoggerFactory.getLogger("LockControlActivity");

    private String lockDeviceAddress;
    private String lockSerialNumber;
    private boolean testInitializedLockMode;
    private Lock currentLock;
    private String lockDeviceKey;
    private LockRepository lockRepository = new LockRepository();

    /**
     * The service, profile and handler stay null until onServiceConnected runs, which is why
     * isLockConnected and disconnectFromLock check lockGattProfile for null.
     */
    private LockBleCommunicationService lockBleCommunicationService;
    private LockBleMessageHandler lockBleMessageHandler;
    private LockGattProfile lockGattProfile;
    private ProgressDialog connectingDialog;

    private LockStatusFragment lockStatusFragment;
    /**
     * Stays null until a manual TAC is requested; each request replaces it with a new instance so
     * that Back and onDestroy can stop its timer.
     */
    private TransactionAuthorizationCodeFragment transactionAuthorizationCodeFragment;

    /**
     * The connection starts once the service is bound; every lock fragment is told when the
     * services are discovered.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LOG.debug("Service Connected");
            // getService on the binder yields the service instance used for all further lock
            // traffic.
            lockBleCommunicationService = ((LockBleCommunicationService.LocalBinder) service).getService();
            lockGattProfile = new LockGattProfile(lockBleCommunicationService);
            lockBleMessageHandler = new LockBleMessageHandler(lockGattProfile);
            // The handler is attached before connectToLock runs, so it is already in place when
            // the connection attempt starts.
            lockBleCommunicationService.setActivityHandler(lockBleMessageHandler);
            connectToLock();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.debug("Service Disconnected");
            lockBleCommunicationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_lock_control);
        sharedPreferences = getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);

        lockDeviceAddress = getIntent().getStringExtra("DeviceAddress");
        lockSerialNumber = getIntent().getStringExtra("LockSerialNumber");
        // Defaults to false, so a launch without this extra gets the normal status screen.
        testInitializedLockMode = getIntent().getBooleanExtra("TestInitializedLockMode", false);

        try {
            // If the query throws, currentLock stays null, and connectToLock then reports a
            // handshake failure without attempting Bluetooth.
            currentLock = lockRepository.getBySerialNumber(lockSerialNumber);
            lockDeviceKey = lockRepository.getLockDeviceKey(currentLock);
        } catch (SQLException e) {
            LOG.error("Error reading the stored lock", e);
        }
        // Falls back to the raw serial number when the lock is not stored.
        setTitle(currentLock != null ? currentLock.getName() : lockSerialNumber);

        lockStatusFragment = LockStatusFragment.newInstance();
        // Added without a back stack entry, so the inclusive pops in showOverLockStatus and
        // onTransactionAuthorizationCodeEntered never remove the status screen.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, lockStatusFragment).commit();

        // Back or Cancel gives up connecting.
        connectingDialog = ProgressDialog.show(this, getString(R.string.act_lock_control_connecting_title),
                getString(R.string.act_lock_control_connecting_message), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startVehiclesActivity();
                    }
                });

        Intent bindIntent = new Intent(this, LockBleCommunicationService.class);
        // BIND_AUTO_CREATE starts the service if needed; if binding fails, connectToLock is never
        // called and the dialog stays up until the user cancels it.
        if (bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            LOG.debug("Bind service success");
        } else {
            LOG.debug("Bind service failure");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The status view exists from onStart on.
        lockStatusFragment.setTestInitializedLockMode(testInitializedLockMode);
    }

    @Override
    protected void onDestroy() {
        // The fragments' timers would otherwise still leave for the vehicle list later.
        lockStatusFragment.clearCountDownTimer();
        // Only set once a manual TAC has been requested.
        if (transactionAuthorizationCodeFragment != null) {
            transactionAuthorizationCodeFragment.clearCountDownTimer();
        }
        if (connectingDialog != null) {
            // Dismissing here keeps the dialog's window from outliving the activity.
            connectingDialog.dismiss();
        }
        // The disconnect runs before unbinding because the profile works through the bound
        // service, which unbinding may stop.
        disconnectFromLock();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lock_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.act_lock_control_action_configuration:
                showOverLockStatus(new LockConfigurationFragment());
                return true;
            case R.id.act_lock_control_action_logs:
                showOverLockStatus(LockLogListFragment.newInstance());
                return true;
            case R.id.act_lock_control_action_events:
                showOverLockStatus(LockEventListFragment.newInstance());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from the manual TAC entry gives the status screen its timer back. Back on the status
     * screen leaves the lock.
     */
    @Override
    public void onBackPressed() {
        // The timers swap only when the TAC screen is the one on top; from the other screens Back
        // just pops back to the status.
        if (transactionAuthorizationCodeFragment != null && transactionAuthorizationCodeFragment.isVisible()) {
            transactionAuthorizationCodeFragment.clearCountDownTimer();
            lockStatusFragment.restartTimeoutCountDownTimer();
        }
        // With nothing on the back stack this finishes the activity, and onDestroy then
        // disconnects.
        super.onBackPressed();
    }

    /**
     * One screen at a time sits over the hidden status screen, so Back always returns to the
     * status. Hiding keeps the status views, which the status screen updates through the activity.
     */
    private void showOverLockStatus(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears any screen already shown, so the stack never grows beyond one entry: opening
        // configuration while logs are shown pops logs, which briefly shows the status again
        // before the new transaction hides it.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .hide(lockStatusFragment)
                .add(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    private void connectToLock() {
        if (currentLock == null) {
            LOG.error("Lock {} is not stored on this device", lockSerialNumber);
            lockStatusFragment.handleHandshakeFailure();
            return;
        }

        // The returned status only says whether the attempt could be started; the connect outcome
        // arrives later through the callbacks.
        BleConnectionStatus bleConnectionStatus = lockGattProfile.connect(lockDeviceAddress, lockSerialNumber, lockDeviceKey, new LockGattProfile.OnConnected() {
            @Override
            public void onConnected(int status, int newState) {
                // Service discovery is requested only after a successful connect, and the
                // fragments hear about the connection only once discovery succeeds.
                lockGattProfile.discoverServices(new LockGattProfile.OnServicesDiscovered() {
                    @Override
                    public void onServicesDiscovered(int status) {
                        LOG.debug("Now connected");
                        onLockConnected();
                    }

                    @Override
                    public void onServicesDiscoveredError(int status) {
                        LOG.error("Error discovering services on {}, status {}", lockDeviceAddress, status);
                        lockStatusFragment.handleHandshakeFailure();
                    }
                });
            }

            @Override
            public void onConnectedError(int status) {
                LOG.error("Error connecting to {}, status {}", lockDeviceAddress, status);
                lockStatusFragment.handleHandshakeFailure();
            }
        }, new LockGattProfile.OnDisconnected() {
            @Override
            public void onDisconnected(int status, int newState) {
                LOG.debug("Disconnected from the lock");
            }

            @Override
            public void onDisconnectedError(int status) {
                // A failed connection attempt also ends here.
                LOG.error("Lost the lock, status {}", status);
                // When the activity is already finishing, for example after startVehiclesActivity
                // or during onDestroy, the status screen is not asked to show a failure.
                if (!isFinishing()) {
                    lockStatusFragment.handleHandshakeFailure();
                }
            }
        });

        // Covers an attempt that could not even start; the message gives the reason for the log.
        if (!bleConnectionStatus.getConnected()) {
            LOG.error(bleConnectionStatus.getMessage());
            lockStatusFragment.handleHandshakeFailure();
        }
    }

    private void onLockConnected() {
        // getFragments includes the hidden status screen as well as any screen shown over it, so
        // every screen that implements LockControlFragment learns of the connection.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LockControlFragment) {
                ((LockControlFragment) fragment).onLockConnected();
            }
        }
    }

    @Override
    public LockGattProfile getLockGattProfile() {
        return lockGattProfile;
    }

    @Override
    public boolean isLockConnected() {
        // Reports false before the service is bound.
        return lockGattProfile != null && lockGattProfile.isConnected();
    }

    @Override
    public Lock getCurrentLock() {
        return currentLock;
    }

    @Override
    public ProgressDialog getConnectingDialog() {
        return connectingDialog;
    }

    @Override
    public void syncLockTime(long lockTime, ClockCharacteristic.OnClockWrite onClockWrite) {
        // Converts milliseconds to whole seconds by integer division, for example 12,345 ms gives
        // 12; lockTime itself is only logged.
        long deviceTime = System.currentTimeMillis() / 1000L;
        LOG.debug("Lock time {}, device time {}", lockTime, deviceTime);
        lockGattProfile.getSecureGattService().writeClock(deviceTime, onClockWrite);
    }

    @Override
    public void startVehiclesActivity() {
        // Disconnects before leaving so the lock is released even though onDestroy will also try.
        disconnectFromLock();
        // The application area is set before starting the activity, so it matches the destination.
        PowerInLockApplication.setCurrentApplicationArea(ApplicationArea.CONTROL_LOCK);

        // Returns to the vehicle list below this screen, or starts one after a lock initialization.
        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), VehiclesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a VehiclesActivity already below this one and finishes
        // the screens above it; after a lock initialization no such instance exists, so a new one
        // starts.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activityIntent);
        finish();
    }

    @Override
    public void disconnectFromLock() {
        if (lockGattProfile != null) {
            // No callback is passed, so nothing here reacts to the disconnect completing.
            lockGattProfile.disconnect(null);
        }
    }

    @Override
    public void onRequestManualTransactionAuthorizationCode(boolean requestFromServer) {
        transactionAuthorizationCodeFragment = TransactionAuthorizationCodeFragment.newInstance(requestFromServer);
        showOverLockStatus(transactionAuthorizationCodeFragment);
    }

    @Override
    public void onTransactionAuthorizationCodeEntered(String tac) {
        // Popping the TAC screen first shows the status screen again before the code is handed to
        // it.
        getSupportFragmentManager().popBackStackImmediate();
        lockStatusFragment.onChangeLockDoorStatus(tac);
    }

    @Override
    public void restartLockDisconnectCountDownTimer() {
        // Lets the shown screens restart the status screen's timer while the user is active there.
        lockStatusFragment.restartTimeoutCountDownTimer();
    }
}
