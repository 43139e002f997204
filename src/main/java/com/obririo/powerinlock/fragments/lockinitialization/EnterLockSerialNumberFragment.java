package com.obririo.powerinlock.fragments.lockinitialization;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockDto;
import com.obririo.powerinlock.webservices.models.LocksResponseDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment where the user enters a lock serial number. The lock is looked up in the list of
 * uninitialized locks and then searched for with a BLE scan.
 */
public class EnterLockSerialNumberFragment extends Fragment implements LockInitializationFragment {
    private static final Logger LOG = LoggerFactory.getLogger("UninitializedLockListFragment");
    private LockService lockService = new LockService();
    /**
     * Keyed by serial number; rebuilt from the server on every search, so each search sees the
     * current uninitialized locks.
     */
    private HashMap<String, LockDto> uninitializedLockLookup;
    private String lockSerialToFind;
    private LockDto foundLockDto;
    private OnFragmentInteractionListener listener;
    //Ble Variables
    private static final long SCAN_TIMEOUT = 30000; // Stops scanning after 30 seconds
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created with the constructing thread's Looper, so the scan timeout runs on that thread.
     */
    private Handler scanTimeoutHandler = new Handler();
    private boolean scanning = false;
    /**
     * Set once the matching device is seen; the scan timeout checks it to decide whether to report
     * the lock as not found.
     */
    private boolean lockFoundFromScan;
    private ProgressDialog progressDialog;

    public EnterLockSerialNumberFragment() {
        // Required empty public constructor
    }

    public static EnterLockSerialNumberFragment newInstance() {
        EnterLockSerialNumberFragment fragment = new EnterLockSerialNumberFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enter_lock_serial_number, container, false);
        final Button enterLockSerialSearchBtn = (Button) view.findViewById(R.id.frag_enter_lock_serial_search_button);
        final TextView serialnumberTextView = (TextView) view.findViewById(R.id.frag_tac_authorization_code);

        enterLockSerialSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForLock(serialnumberTextView.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onBackPressed() {
        // Stops any running scan and cancels its pending timeout so it cannot fire after leaving
        // this step.
        scanLeDevice(false);
    }

    private void searchForLock(String lockSerialNumber) {
        // Make sure the user is connected to the network first
        if (ConnectivityHelper.isNetworkConnected(getContext())) {
            // Trimmed here. The value must then match exactly, case included, both the lookup key
            // and the advertised BLE device name.
            this.lockSerialToFind = lockSerialNumber.trim();
            // A new progress dialog per search; it stays up through the lookup and the scan until
            // setScanState(false) or an error dismisses it.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getResources().getString(R.string.frag_enter_lock_serial_finding_progress_title));
            progressDialog.setMessage(getResources().getString(R.string.frag_enter_lock_serial_finding_progress_message));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            //get the list of uninitialized locks
            getUninitializedLockList(new OnGetUninitializedLocks() {
                @Override
                public void onGetUninitializedLocks() {
                    // A reply after the screen has gone (e.g. rotation) has no screen to show or scan for.
                    if (getActivity() == null) {
                        return;
                    }
                    // If the lock serial number doesn't exist, display an error.
                    if (uninitializedLockLookup.containsKey(lockSerialToFind)) {
                        foundLockDto = uninitializedLockLookup.get(lockSerialToFind);
                        //Start the BLE scan for the lock
                        scanForLock();
                    } else {
                        progressDialog.dismiss();
                        showLockNotFoundDialog();
                    }
                }

                @Override
                public void onGetUninitializedLocksError(String error, Integer httpStatusCode) {
                    if (getActivity() == null) {
                        return;
                    }
                    // There was an error, so display an alert dialog (depending on the status
                    // code).
                    progressDialog.dismiss();
                    if (httpStatusCode != null && httpStatusCode.intValue() == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                        // The authentication token is invalid
                        AuthenticationTokenHelper.handleInvalidAuthToken(EnterLockSerialNumberFragment.this);
                    } else {
                        WebServiceErrorHelper.handleError(httpStatusCode, error, EnterLockSerialNumberFragment.this);
                    }
                }
            });
        } else {
            //prompt user to try again or not
            ConnectivityHelper.handleNoNetworkConnection(EnterLockSerialNumberFragment.this, false, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //pop the backstack to return to the previous fragment
                    getFragmentManager().popBackStack();
                }
            }).show();
        }
    }

    private void scanForLock() {
        LOG.debug("Starting BLE scan for Lock");
        if (progressDialog != null) {
            progressDialog.setTitle(getResources().getString(R.string.frag_enter_lock_serial_scanning_progress_title));
            progressDialog.setMessage(getResources().getString(R.string.frag_enter_lock_serial_scanning_progress_message));
        }

        try {
            // Initializes a Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
                LOG.error("Error starting scan");
                setScanState(false);
                BleErrorHelper.showScanErrorDialog(this);
                return;
            }

            // Toggle the scan state
            scanLeDevice(!scanning);
        } catch (Exception e) {
            LOG.error("Failed to initialize the Bluetooth adapter");
            setScanState(false);
            BleErrorHelper.showScanErrorDialog(this);
        }
    }

    /**
     * true starts a scan bounded by SCAN_TIMEOUT (30 000 ms); false stops it and drops every
     * pending callback on scanTimeoutHandler.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothAdapter != null) {
            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (enable) {
                LOG.debug("Scanning for BLE Devices");
                // The timeout is posted before startScan, so it still fires, dismisses the
                // progress and reports not found even if startScan throws below.
                scanTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScanState(false);
                        bluetoothLeScanner.stopScan(leScanCallback);
                        // null removes all callbacks and messages on this handler, not only this
                        // runnable.
                        scanTimeoutHandler.removeCallbacksAndMessages(null);

                        if (!lockFoundFromScan) {
                            showLockNotFoundDialog();
                        }
                    }
                }, SCAN_TIMEOUT);
                // Marks the scan as running before it starts, so the progress dialog is not
                // hidden.
                setScanState(true);
                // Each scan reports not found unless it sees the lock itself.
                lockFoundFromScan = false;
                // An empty filter list reports every advertising device; matching is done in
                // leScanCallback by name and service UUID.
                List<ScanFilter> scanFilters = new ArrayList<>();
                ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
                try {
                    bluetoothLeScanner.startScan(scanFilters, scanSettingBuilder.build(), leScanCallback);
                    LOG.debug("Successfully started scan");
                } catch (Exception e) {
                    LOG.error("Failed to start scan");
                    BleErrorHelper.showScanErrorDialog(this);
                }
            } else {
                // Dismisses the progress dialog as well as stopping the scan.
                setScanState(false);
                bluetoothLeScanner.stopScan(leScanCallback);
                scanTimeoutHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            bluetoothAdapter.getBluetoothLeScanner();


            LOG.debug("In LeScanCallback");
            if (device.getName() != null) {
                LOG.debug(device.getName());
            }
            // A device matches only if its advertised name equals the serial number and it
            // advertises the service UUID below.
            if (device.getName() != null && device.getName().equals(lockSerialToFind)) {
                boolean deviceFound = false;
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                if(serviceUuids != null && serviceUuids.size() > 0){
                    for(ParcelUuid uuid : serviceUuids){
                        // Compared as a string. ParcelUuid.toString gives the lowercase 128-bit
                        // form, so the literal must stay lowercase and complete.
                        if (uuid.toString().equals("00001920-0000-1000-8000-00805f9b34fb")){
                            deviceFound = true;
                            break;
                        }
                    }
                    if (deviceFound == true){
                        // The lock has been found
                        scanLeDevice(false);
                        lockFoundFromScan = true;

                        if (listener != null) {
                            listener.onLockFound(foundLockDto, device.getAddress());
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LOG.error("BLE Scan failed");
            BleErrorHelper.showScanErrorDialog(EnterLockSerialNumberFragment.this);
        }
    };

    /**
     * The dialog is dismissed whenever scanning becomes false and is left as is when it becomes
     * true.
     */
    private void setScanState(boolean scanning) {
        this.scanning = scanning;
        if(progressDialog != null && !this.scanning) {
            progressDialog.dismiss();
        }
    }

    private void showLockNotFoundDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(R.string.frag_enter_lock_serial_not_found);
        LOG.info(getString(R.string.frag_enter_lock_serial_not_found));
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    private void getUninitializedLockList(final OnGetUninitializedLocks onGetUninitializedLocks){
        // Make sure the user is connected to the network first
        if (ConnectivityHelper.isNetworkConnected(getContext())) {
            // Set the authentication details from the saved user details
            AuthenticationDetails authenticationDetails =
                    new AuthenticationDetails(
                            PowerInLockApplication.getUserAuthToken()
                            , MobileDeviceService.getMobileDeviceId());
            this.lockService.setAuthenticationDetails(authenticationDetails);


            LOG.debug("Requesting Uninitialized Lock List");
            this.lockService.getUninitializedLocks(new LockService.OnGetUninitializedLocks() {
                        @Override
                        public void onGetUninitializedLocks(LocksResponseDto locksResponse) {
                            LOG.debug("Got uninitialized locks");
                            // The lock list was returned successfully.
                            uninitializedLockLookup = new HashMap<>();

                            // Populate the look up hashmap
                            for (LockDto lock : locksResponse.getLocks()) {
                                // The first lock per serial number wins, e.g. of two entries with
                                // serial "A1", the first listed is kept.
                                if (!uninitializedLockLookup.containsKey(lock.getSerialNumber())) {
                                    uninitializedLockLookup.put(lock.getSerialNumber(), lock);
                                }
                            }

                            onGetUninitializedLocks.onGetUninitializedLocks();
                        }

                        @Override
                        public void onGetUninitializedLocksError(String error, Integer httpStatusCode) {
                            LOG.error("Error getting uninitialized locks");
                            onGetUninitializedLocks.onGetUninitializedLocksError(error, httpStatusCode);
                        }
                    }
            );
        } else {
            // There was no network connection, so display an error
            ConnectivityHelper.handleNoNetworkConnection(EnterLockSerialNumberFragment.this).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach if the host activity cannot receive onLockFound.
        if (context instanceof EnterLockSerialNumberFragment.OnFragmentInteractionListener) {
            listener = (EnterLockSerialNumberFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Called when the fragment is being detached from its activity. Stops any running scan and its
     * timeout, which need the activity, and sets the listener to null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (scanning) {
            scanLeDevice(false);
        }
        listener = null;
    }

    /**
     * Listens for interaction events in this fragment
     */
    public interface OnFragmentInteractionListener {
        void onLockFound(LockDto lock, String lockDeviceAddress);
    }

    /**
     * Per request, exactly one of these is called once the server responds.
     */
    public interface OnGetUninitializedLocks {
        void onGetUninitializedLocks();

        void onGetUninitializedLocksError(String error, Integer httpStatusCode);
    }
}
