package com.obririo.powerinlock.fragments.lockinitialization;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.bleservices.BleConnectionStatus;
import com.obririo.powerinlock.bleservices.BleStatus;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockBleMessageHandler;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationControlCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.ConfigurationPacketCharacteristic;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LockConfiguration;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.data.LocationRepository;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.data.VehicleRepository;
import com.obririo.powerinlock.data.VehicleTypeRepository;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockConfigurationService;
import com.obririo.powerinlock.webservices.LockService;
import com.obririo.powerinlock.webservices.VehicleService;
import com.obririo.powerinlock.webservices.mappers.LockDtoMapper;
import com.obririo.powerinlock.webservices.mappers.VehicleDtoMapper;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockConfigurationResponseDto;
import com.obririo.powerinlock.webservices.models.LockDto;
import com.obririo.powerinlock.webservices.models.LockEditDto;
import com.obririo.powerinlock.webservices.models.LockInitializationStatusEditDto;
import com.obririo.powerinlock.webservices.models.VehicleDto;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also acts as the click listener for its own retry button, which onCreateView wires to it.
 */
public class DefaultLockConfigurationFragment extends Fragment implements LockInitializationFragment, View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger("DefaultLockConfigurationFragment");

    /**
     * Bundle keys shared by newInstance, updateArguments and onCreate; all three must use the same
     * keys for the arguments to reach the fields when the fragment is recreated.
     */
    private static final String ARG_LOCK = "lock";
    private static final String ARG_VEHICLE_ID = "vehicleid";
    private static final String ARG_LOCK_DEVICE_ADDRESS = "lock_device_address";
    /**
     * Timing limits in milliseconds: 30 s for a BLE connect to succeed, 10 s from discovered
     * services to a finished handshake, a poll every 1 s for up to 10 s, and a 15 s keep-alive
     * period. MAX_CONNECTION_ATTEMPTS caps the number of connectToLock calls, and the first call
     * counts.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final long INITIAL_HANDSHAKE_TIMEOUT = 10000;
    private static final long CONFIGURATION_POLLING_INTERVAL = 1000;
    private static final long CONFIGURATION_POLLING_TIMEOUT = 10000;
    private static final int KEEP_ALIVE_INTERVAL = 15000; //in milliseconds
    private static final int MAX_CONNECTION_ATTEMPTS = 25;

    private Button retryLockInitializationButton;
    private TextView titleText;
    private TextView helpText;
    private ProgressBar progressBar;

    /**
     * Lock being initialized. It starts as the argument and getLockDetails replaces it with the
     * server copy, so later steps use the server's vehicle id, serial number and device key.
     */
    private LockDto lock;
    /**
     * Vehicle to assign the lock to; read only by assignLockToVehicle, which runs when the lock
     * has no vehicle yet.
     */
    private Integer vehicleId;
    private String lockDeviceAddress;
    /**
     * Set only from a non-null getVehicle result; the local database write and the success
     * callback both need it.
     */
    private VehicleDto vehicle;
    /**
     * Gates reconnection in handleConnectionFailure. onCreate sets it true, and it is set false
     * before each intentional disconnect (polling timeout, verified configuration, destroy) so
     * that the disconnect callback that follows does not start another attempt.
     */
    private boolean retryConnect;
    /**
     * True while an error dialog from BleErrorHelper is on screen. Each error path checks it so
     * that at most one such dialog is shown, and each dialog's dismiss listener clears it again.
     */
    private boolean showingBluetoothError;

    private LockService lockService = new LockService();
    private VehicleService vehicleService = new VehicleService();
    private LockConfigurationService lockConfigurationService = new LockConfigurationService();
    private VehicleRepository vehicleRepository = new VehicleRepository();
    private VehicleTypeRepository vehicleTypeRepository = new VehicleTypeRepository();
    private LockRepository lockRepository = new LockRepository();
    private LocationRepository locationRepository = new LocationRepository();
    /**
     * onServiceConnected creates these three BLE objects together and destroyFragment nulls them
     * together; every BLE step below dereferences lockGattProfile.
     */
    private LockGattProfile lockGattProfile;
    private LockBleCommunicationService lockBleCommunicationService;
    private LockBleMessageHandler lockBleMessageHandler;
    /**
     * Holds the current keep-alive timer. startKeepAlive replaces it on each restart, so
     * stopKeepAlive cancels the timer that is running.
     */
    private CountDownTimer keepAliveTimer;
    private OnFragmentInteractionListener listener;
    /**
     * Delays service discovery after a connect; destroyFragment clears it so a pending discovery
     * does not run after teardown.
     */
    private Handler discoverServicesHandler;

    /**
     * onCreate creates timeoutRunnable, and each connect attempt posts it on timeoutHandler. The
     * handshake timeout is posted on the same handler, so clearing that handler drops both.
     */
    private Runnable timeoutRunnable;
    private Handler timeoutHandler;

    private CountDownTimer configurationPollCountDownTimer;

    /**
     * startedDefaultConfigurationWrite makes the configuration write start at most once per
     * fragment instance; the handshake timeout reads successfulHandshake. This class never resets
     * either flag.
     */
    private boolean startedDefaultConfigurationWrite;
    private boolean successfulHandshake;

    // Default configuration as received from the web service.
    private LockConfigurationResponseDto defaultLockConfigurationDto;

    // Default Configuration object.
    private LockConfiguration defaultLockConfiguration;

    /**
     * Incremented at the start of each connectToLock call and never reset; handleConnectionFailure
     * compares it with MAX_CONNECTION_ATTEMPTS.
     */
    private int connectionAttemptCount;

    // Most recently read lock configuration object.
    private LockConfiguration lastLockConfigurationRead;

    /**
     * Builds the BLE chain once the service is bound: the service, then a profile over it, then a
     * message handler over the profile, which the service takes as its handler. connectToLock
     * needs the lockGattProfile made here, while the binding started in onCreate runs alongside
     * the web calls.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.debug("Service Connected");
            lockBleCommunicationService = ((LockBleCommunicationService.LocalBinder) service).getService();
            lockGattProfile = new LockGattProfile(lockBleCommunicationService);
            lockBleMessageHandler = new LockBleMessageHandler(lockGattProfile);
            lockBleCommunicationService.setActivityHandler(lockBleMessageHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.debug("Service Disconnected");
            // Only the service reference is cleared here; the profile and the message handler keep
            // their references until destroyFragment nulls them.
            lockBleCommunicationService = null;
        }
    };

    /**
     * A null vehicleId leaves that key out of the bundle rather than storing a value.
     */
    public static DefaultLockConfigurationFragment newInstance(LockDto lock, Integer vehicleId, String lockDeviceAddress) {
        final DefaultLockConfigurationFragment fragment = new DefaultLockConfigurationFragment();
        Bundle args = new Bundle();
        if (vehicleId != null) args.putInt(ARG_VEHICLE_ID, vehicleId);
        args.putSerializable(ARG_LOCK, lock);
        args.putString(ARG_LOCK_DEVICE_ADDRESS, lockDeviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the fields as well as the bundle, because onCreate reads the bundle only once; an
     * instance that is already created would otherwise keep the old values.
     */
    public void updateArguments(LockDto lock, Integer vehicleId, String lockDeviceAddress){
        Bundle args = new Bundle();
        if (vehicleId != null) args.putInt(ARG_VEHICLE_ID, vehicleId);
        args.putSerializable(ARG_LOCK, lock);
        args.putString(ARG_LOCK_DEVICE_ADDRESS, lockDeviceAddress);
        this.lock = lock;
        this.vehicleId = vehicleId;
        this.lockDeviceAddress = lockDeviceAddress;
        setArguments(args);
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; all state comes
     * from the arguments bundle instead.
     */
    public DefaultLockConfigurationFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when the key is absent, so a null vehicleId passed to
        // newInstance arrives here as 0, not as null.
        if (getArguments() != null) {
            lock = (LockDto) getArguments().getSerializable(ARG_LOCK);
            vehicleId = getArguments().getInt(ARG_VEHICLE_ID);
            lockDeviceAddress = getArguments().getString(ARG_LOCK_DEVICE_ADDRESS);
        }

        // A Handler built without a Looper uses the looper of the thread that runs onCreate, so
        // the timeouts and the discovery delay run on that thread.
        timeoutHandler = new Handler();
        discoverServicesHandler = new Handler();

        retryConnect = true;

        // Bind the BLE service on a separate thread
        (new Thread() {
            public void run() {
                Intent gattServiceIntent = new Intent(getActivity(), LockBleCommunicationService.class);
                // bindService returns right away; the service objects become available later, when
                // onServiceConnected runs on the main thread.
                if (getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    LOG.debug("Bind service success");
                } else {
                    LOG.debug("Bind service failure");
                }

            }
        }).start();

        // Runs CONNECT_TIMEOUT after a connect attempt. An attempt that is connected by then is
        // left alone and the handshake timeout takes over; otherwise the attempt counts as a
        // failure and may lead to a reconnect.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isLockConnected()) {
                    LOG.debug("Connection timeout");
                    handleConnectionFailure();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The retry button starts hidden and is shown only by
        // showLockInitializationFailureMessage.
        View view = inflater.inflate(R.layout.fragment_default_lock_configuration, container, false);
        titleText = (TextView) view.findViewById(R.id.frag_default_lock_configuration_title_text);
        helpText = (TextView) view.findViewById(R.id.frag_default_lock_configuration_help_text);
        progressBar = (ProgressBar) view.findViewById(R.id.frag_default_lock_configuration_progressbar);
        retryLockInitializationButton = (Button) view.findViewById(R.id.frag_default_lock_configuration_retry_button);
        retryLockInitializationButton.setVisibility(View.INVISIBLE);
        retryLockInitializationButton.setOnClickListener(this);
        return view;
    }

    /**
     * Starts the web chain only once the views exist, because every step writes helpText. A lock
     * without a vehicle is first assigned to vehicleId; otherwise the lookup starts directly.
     * Resetting showingBluetoothError lets a recreated view show a dialog again.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showingBluetoothError = false;
        super.onViewCreated(view, savedInstanceState);
        if (lock.getVehicleId() == null) {
            assignLockToVehicle();
        } else {
            getLockDetails();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails with a
        // RuntimeException at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks check listener for null, because web and BLE results can arrive after
        // detach.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyFragment();
    }

    /**
     * Empty, so a back press passed to this fragment does nothing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        // The retry button does not restart anything in this fragment; it hands control back
        // through onUnrecoverableError and leaves the next step to the host.
        if (v.getId() == R.id.frag_default_lock_configuration_retry_button) {
            if (listener != null) {
                listener.onUnrecoverableError();
            }
        }
    }

    /**
     * Disconnect from Lock and release BLE resources
     */
    private void destroyFragment() {
        retryConnect = false;
        // The polling timer and the posted timeouts and service discovery would otherwise run on
        // after the service and profile are released below.
        if (configurationPollCountDownTimer != null) {
            configurationPollCountDownTimer.cancel();
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        discoverServicesHandler.removeCallbacksAndMessages(null);
        // retryConnect is already false at this point, so any disconnect callback this triggers
        // reaches handleConnectionFailure without starting a new attempt.
        if (lockBleCommunicationService != null && lockBleCommunicationService.isConnected()) {
            lockBleCommunicationService.disconnect();
        }
        // The unbind happens whether or not the lock was connected, matching the bind requested in
        // onCreate.
        getActivity().unbindService(this.serviceConnection);
        lockBleCommunicationService = null;
        lockBleMessageHandler = null;
        lockGattProfile = null;
    }

    /**
     * Each web step builds authentication details from the current user token and device id before
     * it calls the service. On success the chain continues with getLockDetails. A 401 goes to the
     * token handler without the failure view; any other error shows the failure view and runs the
     * generic web error handling.
     */
    private void assignLockToVehicle() {
        helpText.setText(R.string.frag_default_lock_configuration_help_1);
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
        lockService.setAuthenticationDetails(authenticationDetails);

        LOG.debug("Updating VehicleId on Lock");
        LockEditDto lockEditDto = new LockEditDto();
        lockEditDto.setLockId(lock.getLockId());
        lockEditDto.setVehicleId(vehicleId);

        lockService.assignLockToVehicle(lockEditDto, new LockService.OnAssignLockToVehicle() {
            @Override
            public void onAssignLockToVehicle() {
                LOG.debug("VehicleId updated on Lock");
                getLockDetails();
            }

            @Override
            public void onAssignLockToVehicleError(String error, Integer responseCode) {
                LOG.error("Error updating VehicleId on Lock");
                if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                } else {
                    showLockInitializationFailureMessage();
                    WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                }
            }
        });
    }

    /**
     * Looks up the lock by serial number and then its vehicle, with the same authentication
     * details set on both services. A null vehicle shows the failure view; a vehicle that comes
     * back moves the chain on to the default configuration.
     */
    private void getLockDetails() {
        helpText.setText(R.string.frag_default_lock_configuration_help_1);
        final AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
        lockService.setAuthenticationDetails(authenticationDetails);
        vehicleService.setAuthenticationDetails(authenticationDetails);

        LOG.debug("Getting lock details ");
        lockService.getLock(lock.getSerialNumber(), new LockService.OnGetLock() {
            @Override
            public void onGetLock(LockDto lockDto) {
                lock = lockDto;
                LOG.debug("Getting vehicle details ");
                // Uses the vehicle id from the server copy, because lock was just replaced with
                // lockDto.
                vehicleService.getVehicle(lock.getVehicleId(), null, true, true, false, null, new VehicleService.OnGetVehicle() {

                    @Override
                    public void onGetVehicle(VehicleDto vehicle) {
                        if (vehicle != null) {
                            DefaultLockConfigurationFragment.this.vehicle = vehicle;
                            getDefaultLockConfiguration();
                        } else {
                            showLockInitializationFailureMessage();
                        }
                    }

                    @Override
                    public void onGetVehicleError(String error, Integer responseCode) {
                        LOG.error("Error getting vehicle details");
                        if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                            AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                        } else {
                            showLockInitializationFailureMessage();
                            WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                        }
                    }
                });
            }

            @Override
            public void onGetLockError(String error, Integer responseCode) {
                LOG.error("Error getting lock details");
                // A 401 on the lock lookup is split. If the argument lock already has a vehicle,
                // the vehicle lookup decides between a not-authorized dialog and the token
                // handler; with no vehicle, the 401 goes straight to the token handler.
                if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    if (lock.getVehicleId() != null) {
                        vehicleService.getVehicle(lock.getVehicleId(), null, true, true, false, null, new VehicleService.OnGetVehicle() {
                            @Override
                            public void onGetVehicle(VehicleDto vehicle) {
                                // The failure view is shown whether or not the vehicle came back;
                                // a null vehicle also gets a dialog saying the vehicle is not
                                // authorized.
                                showLockInitializationFailureMessage();
                                if (vehicle == null) {
                                    //no access permission
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    final String vehiclePermissionError = getResources().getString(R.string.frag_default_lock_configuration_vehicle_not_authorized);
                                    LOG.error(vehiclePermissionError);
                                    builder.setMessage(vehiclePermissionError);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    builder.show();
                                }
                            }

                            @Override
                            public void onGetVehicleError(String error, Integer responseCode) {
                                LOG.error("Error getting vehicle details");
                                if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                                    AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                                } else {
                                    showLockInitializationFailureMessage();
                                    WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                                }
                            }
                        });
                    } else {
                        AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                    }
                } else {
                    showLockInitializationFailureMessage();
                    WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                }
            }
        });
    }

    /**
     * The fetched DTO is only stored here; writeDefaultLockConfiguration reads it after the BLE
     * handshake.
     */
    private void getDefaultLockConfiguration() {
        helpText.setText(R.string.frag_default_lock_configuration_help_2);
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
        lockConfigurationService.setAuthenticationDetails(authenticationDetails);

        LOG.debug("Getting default lock configuration ");
        lockConfigurationService.getDefaultLockConfiguration(new LockConfigurationService.OnGetDefaultLockConfiguration() {
            @Override
            public void onGetDefaultLockConfiguration(LockConfigurationResponseDto lockConfigurationResponseDto) {
                defaultLockConfigurationDto = lockConfigurationResponseDto;
                connectToLock();
            }

            @Override
            public void onGetDefaultLockConfigurationError(String error, Integer responseCode) {
                LOG.error("Error getting default lock configuration");
                if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                } else {
                    showLockInitializationFailureMessage();
                    WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                }
            }
        });
    }

    /**
     * Connect to Lock
     */
    private void connectToLock() {
        helpText.setText(R.string.frag_default_lock_configuration_help_3);

        // Each call counts as one attempt. With MAX_CONNECTION_ATTEMPTS at 25, calls 1 through 25
        // are made; when the 25th fails, the count is no longer below 25, so the final error is
        // shown instead of another call.
        connectionAttemptCount++;
        LOG.debug("Connection attempt {}", connectionAttemptCount);
        // Armed before the connect call so that an attempt which never calls back still ends as a
        // failure after CONNECT_TIMEOUT. An earlier attempt's timeout and handshake timer are
        // dropped first, so they cannot end this attempt.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT);

        try {
            // A null lockGattProfile throws here, for example before the service is bound. The
            // catch below turns that, like any other exception, into a failed attempt that counts
            // toward the limit.
            BleConnectionStatus connectionStatus = lockGattProfile.connect(lockDeviceAddress, lock.getSerialNumber(), lock.getLockDeviceKey(), new LockGattProfile.OnConnected() {

                @Override
                public void onConnected(int status, int newState) {

                    // Discover services after a short delay
                    Runnable discoverServicesRunnable = new Runnable() {
                        @Override
                        public void run() {
                            lockGattProfile.discoverServices(new LockGattProfile.OnServicesDiscovered() {
                                @Override
                                public void onServicesDiscovered(int status) {
                                    //Continue with application configuration

                                    LOG.debug("Now connected");
                                    onLockConnected();
                                }

                                @Override
                                public void onServicesDiscoveredError(int status) {
                                    // A discovery error does not retry. It shows the failure view,
                                    // plus a dialog if none is up; dismissing that dialog calls
                                    // onUnrecoverableError.
                                    String errorMsg = "There was an error discovering services on device address: " + lockDeviceAddress + "status is: " + Integer.toString(status);
                                    LOG.debug(errorMsg);
                                    AlertDialog.Builder builder = BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this, false, new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            showingBluetoothError = false;
                                            if (listener != null) {
                                                listener.onUnrecoverableError();
                                            }
                                        }
                                    });

                                    showLockInitializationFailureMessage();
                                    if (!showingBluetoothError) {
                                        builder.show();
                                        showingBluetoothError = true;
                                    }
                                }
                            });
                        }
                    };
                    // Discovery waits 500 ms after the connect callback. The runnable goes on
                    // discoverServicesHandler so that destroyFragment can cancel it.
                    discoverServicesHandler.postDelayed(discoverServicesRunnable, 500);
                }

                @Override
                public void onConnectedError(int status) {
                    String errorMsg = "There was an error connecting to device address: " + lockDeviceAddress + "status is: " + Integer.toString(status);
                    LOG.debug(errorMsg);
                    handleConnectionFailure();
                }
            }, new LockGattProfile.OnDisconnected() {
                // Every disconnect, expected or not, goes through handleConnectionFailure; only
                // retryConnect decides whether that leads to a reconnect.
                @Override
                public void onDisconnected(int status, int newState) {
                    LOG.debug("Disconnected");
                    handleConnectionFailure();
                }

                @Override
                public void onDisconnectedError(int status) {
                    LOG.debug("Disconnect error");
                    handleConnectionFailure();
                }
            });

            //Handle any issues caused by Connection call
            if (!connectionStatus.getConnected()) {
                // A connect call that reports it is not connected is only logged; the timeout
                // posted above still ends the attempt if no callback ever arrives.
                LOG.debug(connectionStatus.getMessage());
            }
        } catch (Exception e) {
            LOG.error("Unhandled error connecting", e);
            handleConnectionFailure();
        }
    }

    /**
     * Disconnect from Lock
     */
    private void disconnectFromLock() {

        //Kill keepAlive timer
        stopKeepAlive();

        // Disconnects through the service when it is present. The profile's disconnect, with no
        // callback, is used only when the service reference is already gone.
        if (lockBleCommunicationService != null) {
            lockBleCommunicationService.disconnect();
        } else if (lockGattProfile != null) {
            lockGattProfile.disconnect(null);
        }
    }

    /**
     * Called once services are discovered. The handshake timeout is posted before the handshake
     * starts, so a handshake that never answers still fails after INITIAL_HANDSHAKE_TIMEOUT.
     */
    public void onLockConnected() {

        LOG.debug("onLockConnected");
        //Time the completion of the handshake
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // successfulHandshake is set only by a successful session start read, so this
                // fails if setDeviceId or readSessionStart has not answered within 10 s.
                if (!successfulHandshake) {
                    //Handshake not completed - take action
                    handleHandshakeFailure();
                }
            }
        }, INITIAL_HANDSHAKE_TIMEOUT);

        //Next, write device id to Lock - this fires "success" or "failure" event when received/written
        setDeviceId();
    }

    /**
     * Set Device Id on Lock
     */
    private void setDeviceId() {
        LOG.debug("setDeviceId");
        String deviceId = MobileDeviceService.getMobileDeviceId();
        // Writes this phone's device id to the lock; only a successful write continues to the
        // session start read. On an error a dialog is shown, but the handshake timeout stays
        // posted; if the first dialog is still up when that timeout fires, the
        // showingBluetoothError check skips a second dialog.
        lockGattProfile.getCommonGattService().writeDeviceId(deviceId, new CommonGattService.OnDeviceIdWrite() {
            @Override
            public void onWriteDeviceId(int status) {
                readSessionStart();
            }

            @Override
            public void onWriteDeviceIdError(int status) {
                LOG.error("There was an error");
                AlertDialog.Builder builder = BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this, false, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showingBluetoothError = false;
                        if (listener != null) {
                            listener.onUnrecoverableError();
                        }
                    }
                });
                if (!showingBluetoothError) {
                    builder.show();
                    showingBluetoothError = true;
                }
            }
        });
    }

    private void readSessionStart() {
        LOG.debug("readSessionStart");
        // The sessionStart value is not used; a successful read only marks the handshake as done.
        // Because of the flag guard, the configuration write starts the first time only, even if
        // the handshake runs again after a reconnect.
        lockGattProfile.getCommonGattService().readSessionStart(new CommonGattService.OnSessionStartRead() {
            @Override
            public void onReadSessionStart(int status, long sessionStart) {

                successfulHandshake = true;
                if (!startedDefaultConfigurationWrite) {
                    startedDefaultConfigurationWrite = true;

                    // Write default configuration
                    writeDefaultLockConfiguration();
                }
            }

            @Override
            public void onReadSessionStartError(int status) {
                AlertDialog.Builder builder = BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this, false, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showingBluetoothError = false;
                        if (listener != null) {
                            listener.onUnrecoverableError();
                        }
                    }
                });
                if (!showingBluetoothError) {
                    builder.show();
                    showingBluetoothError = true;
                }
            }
        });
    }


    /**
     * Reports a handshake timeout with the GATT_ERROR status and the failure view. No reconnect is
     * tried, so the user ends at the dialog or the retry button.
     */
    private void handleHandshakeFailure() {
        AlertDialog.Builder builder = BleErrorHelper.handleError(BleStatus.GATT_ERROR.getValue(), this, false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showingBluetoothError = false;
                if (listener != null) {
                    listener.onUnrecoverableError();
                }
            }
        });
        showLockInitializationFailureMessage();
        if (!showingBluetoothError) {
            builder.show();
            showingBluetoothError = true;
        }
    }

    /**
     * Shared failure path for connect errors, disconnects, connect exceptions and the connect
     * timeout. Once retryConnect is false, it only stops the keep-alive. Otherwise it drops the
     * current link and tries again until the attempt limit is reached, and then it shows the
     * failure view and a GATT_ERROR dialog.
     */
    private void handleConnectionFailure() {
        LOG.debug("Connection failure to {}", lockDeviceAddress);
        // Stop the keep alive counter so it is no longer publishing
        stopKeepAlive();

        if (retryConnect) {
            // The current link is dropped before reconnecting, so the new attempt does not start
            // on top of it.
            disconnectFromLock();
            if (connectionAttemptCount < MAX_CONNECTION_ATTEMPTS) {
                connectToLock();
            } else {
                AlertDialog.Builder builder = BleErrorHelper.handleError(BleStatus.GATT_ERROR.getValue(), this, false, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showingBluetoothError = false;
                        if (listener != null) {
                            listener.onUnrecoverableError();
                        }
                    }
                });
                showLockInitializationFailureMessage();
                if (!showingBluetoothError) {
                    builder.show();
                    showingBluetoothError = true;
                }
            }
        }
    }

    /**
     * Needs the service still connected. If the link dropped between the handshake and this point,
     * the disconnect helper and the failure view are shown instead of a write. The DTO's integer
     * fields are turned into enum values with each enum's fromInt.
     */
    private void writeDefaultLockConfiguration() {
        helpText.setText(R.string.frag_default_lock_configuration_help_4);
        if (lockBleCommunicationService != null && lockBleCommunicationService.isConnected()) {

            defaultLockConfiguration = new LockConfiguration();
            // Set the default values from the DTO; hardware and RF features are disabled.
            defaultLockConfiguration.setAutolocking(LockConfiguration.Autolocking.fromInt(defaultLockConfigurationDto.getAutoLocking()));
            defaultLockConfiguration.setAutolockTime(LockConfiguration.AutolockTime.fromInt(defaultLockConfigurationDto.getAutoLockingTime()));
            defaultLockConfiguration.setAutoRelockingTime(LockConfiguration.AutoRelockingTime.fromInt(defaultLockConfigurationDto.getAutoRelockingTime()));
            defaultLockConfiguration.setBuzzerStatus(LockConfiguration.BuzzerStatus.fromInt(defaultLockConfigurationDto.getBuzzer()));
            defaultLockConfiguration.setAutoRelocking(LockConfiguration.AutoRelocking.fromInt(defaultLockConfigurationDto.getAutoRelocking()));
            defaultLockConfiguration.setHardwareControl(LockConfiguration.HardwareControl.DISABLED);
            defaultLockConfiguration.setRfKeyPad(LockConfiguration.RFKeyPad.DISABLED);
            defaultLockConfiguration.setRfKeyFob(LockConfiguration.RFKeyFob.DISABLED);
            defaultLockConfiguration.setKeyFobManagement(LockConfiguration.KeyFobManagement.DISABLED);

            //Write via secure configuration packet control point
            lockGattProfile.getSecureGattService().writeConfiguration(defaultLockConfiguration, new ConfigurationPacketCharacteristic.OnConfigurationWrite() {
                // Only a successful packet write continues to the TAC step; a write error shows a
                // dialog and does not retry.
                @Override
                public void onWriteConfiguration(int status) {
                    LOG.info("Successfully written lock configuration");
                    // Write configuration control.
                    writeConfigurationControl();
                }

                @Override
                public void onWriteConfigurationError(int status) {
                    LOG.error("There was an error writing Lock Configuration");
                    AlertDialog.Builder builder = BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this, false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showingBluetoothError = false;
                            if (listener != null) {
                                listener.onUnrecoverableError();
                            }
                        }
                    });
                    if (!showingBluetoothError) {
                        builder.show();
                        showingBluetoothError = true;
                    }
                }
            });
        } else {
            BleErrorHelper.handleDisconnect(this);
            showLockInitializationFailureMessage();
        }
    }

    private void writeConfigurationControl() {
        //Get TAC from application command control point
        final LockGattProfile gattProfile = lockGattProfile;
        lockGattProfile.getCommonGattService().requestTAC(new CommonGattService.OnTACRequest() {
            @Override
            public void onRequestTACError(int status) {
                // On a TAC error the sequence ends here in the failure state, whose retry button
                // calls the listener.
                LOG.info("Error getting TAC");
                showLockInitializationFailureMessage();
                BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this);
            }

            @Override
            public void onRequestTAC(int status, byte[] tac) {
                // The TAC bytes from the request are written unchanged to the configuration
                // control characteristic; only a successful control write starts polling.
                LOG.info("Successfully got TAC");

                //Debug
                String fullTac = String.format("Full TAC is: %s", Convert.bytesToHex(tac));
                LOG.debug(fullTac);

                //Write via secure configuration control point
                gattProfile.getSecureGattService().writeConfigurationControl(tac, new ConfigurationControlCharacteristic.OnConfigurationControlWrite() {
                    @Override
                    public void onWriteConfigurationControl(int status) {
                        LOG.info("Successfully written TAC to configuration control");
                        // All good at this point, poll for configuration to be saved
                        startConfigurationPolling();
                    }

                    @Override
                    public void onWriteConfigurationControlError(int status) {
                        LOG.error("There was an error writing TAC to configuration control");
                        // A control write error skips both the dialog and the failure view and
                        // goes straight to the listener.
                        if (listener != null) {
                            listener.onUnrecoverableError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the last read so that a timeout with no successful read logs no comparison. With a
     * 10000 ms timer and a 1000 ms interval, the ticks start about ten asynchronous reads, one per
     * second. The timer is kept in a field so that a matching read can cancel it.
     */
    private void startConfigurationPolling() {
        lastLockConfigurationRead = null;
        configurationPollCountDownTimer = new CountDownTimer(CONFIGURATION_POLLING_TIMEOUT, CONFIGURATION_POLLING_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                // Enable polling
                LOG.info("Polling Lock for Configuration");
                confirmLockConfiguration();
            }

            public void onFinish() {
                // Finished polling (timeout expired and not seen changed configuration)
                outputConfigurationErrorDebug(lastLockConfigurationRead, defaultLockConfiguration);
                showLockInitializationFailureMessage();
                // retryConnect is cleared before the disconnect so that the disconnect callback
                // does not reconnect and restart the sequence.
                retryConnect = false;
                disconnectFromLock();
            }
        }.start();
    }

    /**
     * Reads the configuration back and compares it with the written one using
     * LockConfiguration.equals. A match cancels polling, so onFinish cannot report a failure, then
     * disconnects without retry and records success on the server. A mismatch waits for the next
     * tick.
     */
    public void confirmLockConfiguration() {
        helpText.setText(R.string.frag_default_lock_configuration_help_5);
        if (lockBleCommunicationService.isConnected()) {
            //Read via secure configuration packet control point
            lockGattProfile.getSecureGattService().readConfiguration(new ConfigurationPacketCharacteristic.OnConfigurationRead() {
                @Override
                public void onReadConfiguration(int status, LockConfiguration lockConfiguration) {
                    LOG.info("Successfully read lock configuration");
                    lastLockConfigurationRead = lockConfiguration;
                    if (defaultLockConfiguration.equals(lockConfiguration)) {
                        LOG.info("Lock Configuration change verified");
                        configurationPollCountDownTimer.cancel();
                        retryConnect = false;
                        disconnectFromLock();
                        setLockInitializationStatus();
                    } else {
                        LOG.info("Still waiting for Lock Configuration change");
                    }
                }

                @Override
                public void onReadConfigurationError(int status) {
                    // A read error shows a dialog but leaves the polling timer running, so later
                    // ticks keep reading and the timeout can still fire.
                    LOG.error("There was an error reading Lock Configuration");
                    AlertDialog.Builder builder = BleErrorHelper.handleError(status, DefaultLockConfigurationFragment.this, false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            showingBluetoothError = false;
                            if (listener != null) {
                                listener.onUnrecoverableError();
                            }
                        }
                    });
                    if (!showingBluetoothError) {
                        builder.show();
                        showingBluetoothError = true;
                    }
                }
            });
        } else {
            BleErrorHelper.handleDisconnect(this);
            showLockInitializationFailureMessage();
        }
    }

    /**
     * Output debug to indicate the difference between the two configuration packet values.
     *
     * @param config1 first Configuration object. (usually the one read from the lock)
     * @param config2 second Configuration object. (usually the default configuration)
     */
    private void outputConfigurationErrorDebug(LockConfiguration config1, LockConfiguration config2) {
        // Returns without logging when nothing was read, for example when every read during
        // polling failed or did not answer in time.
        if (config1 == null || config2 == null) {
            return;
        }

        // Compares the nine fields with != and adds one line for each field that differs. Matching
        // fields add nothing, so an empty second log line means every field compared equal.
        StringBuilder strBuilder = new StringBuilder();
        if (config2.getAutolocking() != config1.getAutolocking()) strBuilder.append("Autolocking is different" + '\n');
        if (config2.getAutolockTime() != config1.getAutolockTime()) strBuilder.append("AutolockTime is different" + '\n');
        if (config2.getAutoRelockingTime() != config1.getAutoRelockingTime()) strBuilder.append("AutoRelockingTime is different" + '\n');
        if (config2.getBuzzerStatus() != config1.getBuzzerStatus()) strBuilder.append("BuzzerStatus is different" + '\n');
        if (config2.getHardwareControl() != config1.getHardwareControl()) strBuilder.append("HardwareControl is different" + '\n');
        if (config2.getAutoRelocking() != config1.getAutoRelocking()) strBuilder.append("AutoRelocking is different" + '\n');
        if (config2.getRfKeyPad() != config1.getRfKeyPad()) strBuilder.append("RfKeyPad is different" + '\n');
        if (config2.getRfKeyFob() != config1.getRfKeyFob()) strBuilder.append("RfKeyFob is different" + '\n');
        if (config2.getKeyFobManagement() != config1.getKeyFobManagement()) strBuilder.append("KeyFobManagement is different" + '\n');

        LOG.error("The configuration read differs from the DefautConfigruation expected");
        LOG.error(strBuilder.toString());
    }

    private void setLockInitializationStatus() {
        helpText.setText(R.string.frag_default_lock_configuration_help_6);
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
        lockService.setAuthenticationDetails(authenticationDetails);

        LOG.debug("Setting lock initialization status");
        LockInitializationStatusEditDto lockInitializationStatusEditDto = new LockInitializationStatusEditDto();
        lockInitializationStatusEditDto.setSerialNumber(lock.getSerialNumber());
        // Sends the lock's serial number with the status value 1. On success the local save runs
        // before the success callback, and a local save error does not stop that callback.
        lockInitializationStatusEditDto.setInitializationStatus(1);

        lockService.setLockInitializationStatus(lockInitializationStatusEditDto, new LockService.OnSetLockInitializationStatus() {
            @Override
            public void onSetLockInitializationStatus() {
                createOrUpdateVehicleAndLockInLocalDatabase();
                showLockInitializationSuccessMessage();
            }

            @Override
            public void onSetLockInitializationStatusError(String error, Integer responseCode) {
                LOG.error("Error getting default lock configuration");
                if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(DefaultLockConfigurationFragment.this);
                } else {
                    showLockInitializationFailureMessage();
                    WebServiceErrorHelper.handleError(responseCode, error, DefaultLockConfigurationFragment.this);
                }
            }
        });
    }

    /**
     * Maps both DTOs to models and saves the referenced records first: the default location, only
     * when its id is not 0, then the vehicle type, the vehicle, and last the lock linked to the
     * vehicle model. A SQLException is logged and not passed on.
     */
    private void createOrUpdateVehicleAndLockInLocalDatabase() {
        try {
            Vehicle vehicleModel = VehicleDtoMapper.mapVehicleDto(vehicle);
            Lock lockModel = LockDtoMapper.mapLockDto(lock);

            if (vehicleModel.getDefaultLocationId() != 0) {
                locationRepository.createOrUpdate(vehicleModel.getDefaultLocation());
            }

            vehicleTypeRepository.createOrUpdate(vehicleModel.getVehicleType());
            vehicleRepository.createOrUpdate(vehicleModel);

            lockModel.setVehicle(vehicleModel);
            lockRepository.createOrUpdate(lockModel);
        } catch (SQLException e) {
            LOG.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Passes the server copies of lock and vehicle, plus the device address, to the host. Does
     * nothing once the fragment is detached.
     */
    private void showLockInitializationSuccessMessage() {
        if (listener != null) listener.onDefaultConfigurationWritten(lock, vehicle, lockDeviceAddress);
    }

    /**
     * Failure view: failure texts, a hidden progress bar and a visible retry button. Calling it
     * again leaves the same state.
     */
    private void showLockInitializationFailureMessage() {
        titleText.setText(R.string.frag_default_lock_configuration_title_failed);
        helpText.setText(R.string.frag_default_lock_configuration_help_failed);
        progressBar.setVisibility(View.INVISIBLE);
        retryLockInitializationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false both while the service is unbound and when it is bound but not connected.
     */
    private Boolean isLockConnected() {
        if (lockBleCommunicationService != null && lockBleCommunicationService.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each timer lasts one KEEP_ALIVE_INTERVAL and its onTick does nothing. onFinish sends a
     * keep-alive and starts a new timer, giving one keep-alive about every 15 s until
     * stopKeepAlive cancels the current timer.
     */
    private void startKeepAlive() {
        keepAliveTimer = new CountDownTimer(KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                connectionKeepAlive();
                startKeepAlive(); // restart the timer
            }
        }.start();
    }

    private void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
    }

    private void connectionKeepAlive() {
        // Sends the keep-alive only while the profile exists and reports connected; write errors
        // are ignored.
        if (lockGattProfile != null && lockGattProfile.isConnected()) {
            lockGattProfile.getCommonGattService().writeControl(ControlCommand.KEEP_ALIVE, new CommonGattService.OnControlWrite() {
                @Override
                public void onWriteControl(int status) {
                    LOG.debug("Wrote keep alive");
                }

                @Override
                public void onWriteControlError(int status) {
                }
            });
        }
    }

    /**
     * Host callbacks. onDefaultConfigurationWritten runs on success with the lock, vehicle and
     * address. onUnrecoverableError runs when the retry button is pressed, when an error dialog is
     * dismissed, or when the TAC control write fails.
     */
    public interface OnFragmentInteractionListener {

        void onDefaultConfigurationWritten(LockDto lock, VehicleDto vehicle, String lockAddress);

        void onUnrecoverableError();
    }
}
