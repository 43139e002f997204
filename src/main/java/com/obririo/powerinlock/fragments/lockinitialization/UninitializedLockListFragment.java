/*
 * Lists the locks that the server reports as not yet initialized and that a Bluetooth LE scan also
 * finds nearby, then hands the chosen one to the host activity. Once the view exists, the server
 * list is fetched and indexed by serial number. Its arrival starts the scan, and each advertising
 * device that carries the expected service UUID and whose name matches an indexed serial becomes a
 * row. A scan runs until it is toggled off, a lock is tapped, the fragment detaches or thirty
 * seconds pass. The host must implement OnFragmentInteractionListener, which receives the chosen
 * lock and its device address.
 */
package com.obririo.powerinlock.fragments.lockinitialization;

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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.adapters.UninitializedLocksAdapter;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.models.LockListItem;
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
 * As a LockInitializationFragment, its onBackPressed stops any running scan and its timeout.
 */
public class UninitializedLockListFragment extends Fragment implements LockInitializationFragment {
    /**
     * Milliseconds a scan may run before the posted timeout stops it: 30000 ms is thirty seconds.
     */
    private static final long SCAN_TIMEOUT = 30000;
    private static final Logger LOG = LoggerFactory.getLogger("UninitializedLockListFragment");

    /**
     * Every enable clears earlier callbacks before posting, so this code queues at most one
     * pending stop.
     */
    private Handler scanTimeoutHandler = new Handler();
    private LockService lockService = new LockService();
    private OnFragmentInteractionListener listener;
    private UninitializedLocksAdapter locksAdapter;
    private RecyclerView recyclerView;
    /**
     * Maps serial number to lock as received from the server; it is null until the first list
     * arrives, and scan results are matched against its keys.
     */
    private HashMap<String, LockDto> uninitializedLockLookup;
    /**
     * Stays null until startScan fetches it, which is how scanLeDevice tells that no scan can be
     * running yet.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Records whether a scan was last started or stopped; the scan button reads it to decide which
     * of the two to do next.
     */
    private boolean scanning = false;

    public UninitializedLockListFragment() {
    }

    /**
     * Arguments are an empty Bundle, and nothing is read back from them.
     */
    public static UninitializedLockListFragment newInstance() {
        UninitializedLockListFragment fragment = new UninitializedLockListFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_uninitialized_lock_list, container, false);

        // The loading layout shows first; startScan swaps it for the content once Bluetooth is
        // ready.
        rootView.findViewById(R.id.frag_uninit_lock_list_content_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.frag_uninit_lock_list_loading_layout).setVisibility(View.VISIBLE);

        this.recyclerView = rootView.findViewById(R.id.frag_uninit_lock_list_recycler_view);

        Button scanButton = rootView.findViewById(R.id.frag_uninit_lock_list_scan_button);
        // The button toggles: a running scan is stopped, otherwise a fresh one starts with the
        // list cleared.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(!scanning);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetching the server list is what later starts the scan, through the success callback.
        getUninitializedLockList();

        this.locksAdapter = new UninitializedLocksAdapter();
        this.recyclerView.setAdapter(this.locksAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        this.recyclerView.addItemDecoration(itemDecoration);

        // Row taps are routed by position to onLockClick.
        locksAdapter.SetOnItemClickListener(new UninitializedLocksAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onLockClick(position);
            }
        });
    }

    @Override
    public void onBackPressed() {
        scanLeDevice(false);
    }

    /**
     * Needs a network; without one a dialog is shown, and dismissing it pops this fragment off the
     * back stack, so no scan starts.
     */
    private void getUninitializedLockList(){
        if(ConnectivityHelper.isNetworkConnected(getContext())){
            // The service call is authenticated with the stored user token and this device's id.
            AuthenticationDetails authDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(),
                    MobileDeviceService.getMobileDeviceId());
            lockService.setAuthenticationDetails(authDetails);

            LOG.debug("Requesting Uninitialized Lock List");
            lockService.getUninitializedLocks(new LockService.OnGetUninitializedLocks() {
                @Override
                public void onGetUninitializedLocks(LocksResponseDto locksResponse) {
                    LOG.debug("Got uninitialized locks");
                    // A list that comes after the screen was left (Back) has no screen to scan for.
                    if (getActivity() == null) {
                        return;
                    }

                    // A new map is built each time, so a repeated request replaces the earlier
                    // list rather than merging with it.
                    uninitializedLockLookup = new HashMap<String, LockDto>();

                    // When two locks share a serial number, the first one in the response is kept
                    // and later ones are ignored.
                    for(LockDto lock : locksResponse.getLocks()){
                        if(!uninitializedLockLookup.containsKey(lock.getSerialNumber())){
                            uninitializedLockLookup.put(lock.getSerialNumber(), lock);
                        }
                    }

                    // The scan starts only after the lookup exists, because scan results are
                    // matched against it.
                    startScan();
                }

                @Override
                public void onGetUninitializedLocksError(String responseString, Integer statusCode) {
                    LOG.error("Error getting uninitialized locks");
                    if (getActivity() == null) {
                        return;
                    }

                    // An unauthorized status goes to the token handler; a null status code or any
                    // other code goes to the generic error handler.
                    if(statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode()){
                        AuthenticationTokenHelper.handleInvalidAuthToken(UninitializedLockListFragment.this);
                    } else {
                        WebServiceErrorHelper.handleError(statusCode, responseString, UninitializedLockListFragment.this);
                    }
                }
            });
        } else {
            ConnectivityHelper.handleNoNetworkConnection(this, false, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    UninitializedLockListFragment.this.getFragmentManager().popBackStack();
                }
            }).show();
        }
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            final BluetoothDevice device = result.getDevice();
            result.getRssi();

            LOG.debug("In LeScanCallback");
            LOG.debug("Device name = " + device.getName());

            // Devices with no advertised name are dropped, because the name is what gets matched
            // to a serial number.
            if(device.getName() != null){
                LOG.debug("Device name = " + device.getName());
            } else {
                return;
            }

            // Advertisements that list no service UUIDs are skipped.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if(uuids == null || uuids.size() == 0){
                return;
            }

            boolean containsValidService = false;

            // A device counts as a lock only when one of its advertised service UUIDs, compared as
            // a string, equals this single value.
            for(ParcelUuid uuid : uuids){
                if(uuid.toString().equals("00001920-0000-1000-8000-00805f9b34fb")){
                    containsValidService = true;
                    break;
                }
            }

            if(containsValidService){
                LOG.debug("Found lock device");

                // The lookup and the adapter are read and changed on the UI thread, where
                // RecyclerView updates belong.
                UninitializedLockListFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String deviceName = device.getName();

                        // The advertised device name is used as the serial-number key, so a lock
                        // shows up only when its device name equals a serial in the server list.
                        if(uninitializedLockLookup.containsKey(deviceName)) {
                            LockDto lock = uninitializedLockLookup.get(deviceName);

                            // The adapter is checked by lock id, so repeated advertisements from
                            // the same lock add only one row.
                            if(lock != null && !locksAdapter.containsLock(lock.getLockId())){
                                LockListItem item = new LockListItem();
                                item.setName(lock.getName());
                                item.setLockId(lock.getLockId());
                                item.setSerialNumber(lock.getSerialNumber());
                                // The Bluetooth address is kept on the row because the listener
                                // receives it when the lock is chosen.
                                item.setDeviceAddress(device.getAddress());

                                locksAdapter.addLock(item);
                                // The index is taken after the add: with two rows present, the new
                                // row makes the count 3, so index 2 is reported.
                                locksAdapter.notifyItemInserted(locksAdapter.getItemCount() - 1);
                            }
                       }
                    }
                });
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
            showScanErrorDialog();
        }
    };

    /**
     * Called from the server-list callback only after its activity check.
     */
    private void startScan(){
        LOG.debug("Starting BLE scan");

        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // With no adapter or with Bluetooth switched off, the system enable request is
            // launched and the error dialog is shown; the loading layout stays and no scan starts.
            if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
                LOG.error("Error starting scan");
                showScanErrorDialog();
                return;
            }

            getView().findViewById(R.id.frag_uninit_lock_list_loading_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.frag_uninit_lock_list_content_layout).setVisibility(View.VISIBLE);

            //Start the scanning
            scanLeDevice(!scanning);
        } catch (Exception ex){
            // Any exception while getting the adapter or swapping layouts ends in the error
            // dialog.
            LOG.error("Failed to initialize the Bluetooth adapter");
            showScanErrorDialog();
        }
    }

    /**
     * With enable true, it arms the timeout, clears the list and starts a low-latency scan with an
     * empty filter list, so every advertising device reaches the callback. With enable false, it
     * stops the scan and cancels the timeout, and does nothing while no adapter has been fetched.
     */
    private void scanLeDevice(final boolean enable) {
        // No adapter yet while the server list is loading: there is then no scan to stop.
        final BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

        if (enable) {
            LOG.debug("Scanning for BLE Devices");

            //Set the timeout
            scanTimeoutHandler.removeCallbacksAndMessages(null);
            // The timeout stops the scanner captured when this scan was enabled, and resets the
            // button and status text.
            scanTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanState(false);
                    if (scanner != null) {
                        scanner.stopScan(leScanCallback);
                    }
                }
            }, SCAN_TIMEOUT);

            setScanState(true);
            // Clearing before starting means a rescan lists only the locks seen in this run.
            locksAdapter.clear();
            locksAdapter.notifyDataSetChanged();

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            try {
                // Any exception from starting, including one from a missing scanner, ends in the
                // error dialog.
                scanner.startScan(filters, builder.build(), leScanCallback);
                LOG.debug("Successfully started scan");
            } catch(Exception ex) {
                LOG.error("Failed to start scan");
                showScanErrorDialog();
            }
        } else if(scanner != null) {
            setScanState(false);
            scanner.stopScan(leScanCallback);
            scanTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Offers only an OK button; the dialog changes no scan state, and its dismiss listener does
     * nothing.
     */
    private void showScanErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Bluetooth Error");
        builder.setMessage("There was a problem starting the Bluetooth scan for Power In-Locks. " +
                "Please try turning Bluetooth off and on again on your device.");

        builder.setPositiveButton(android.R.string.ok, null);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        builder.show();
    }

    /**
     * The flag is updated on every call, but the button and status text change only while the
     * fragment is visible.
     */
    private void setScanState(boolean isScanning){
        this.scanning = isScanning;

        if(this.isVisible()){
            Button scanButton = (Button)getView().findViewById(R.id.frag_uninit_lock_list_scan_button);
            TextView scanStateText = (TextView)getView().findViewById(R.id.frag_uninit_lock_list_scan_state_text);

            if(isScanning){
                scanButton.setText(R.string.frag_uninit_lock_list_stop);
                scanStateText.setText(R.string.frag_uninit_lock_list_scanning);
            } else {
                scanButton.setText(R.string.frag_uninit_lock_list_scan);

                // Chooses singular or plural text by count: 1 uses the singular found string,
                // while 0 or 3 use the plural one, each formatted with the count.
                if(locksAdapter.getItemCount() == 1){
                    scanStateText.setText(String.format(getResources().getString(
                            R.string.frag_uninit_lock_list_found),locksAdapter.getItemCount()));
                } else {
                    scanStateText.setText(String.format(getResources().getString(
                            R.string.frag_uninit_lock_list_found_plural),locksAdapter.getItemCount()));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A scan left running would go on calling back into a fragment with no activity.
        scanLeDevice(false);
        this.listener = null;
    }

    /**
     * The scan is stopped first so no further rows arrive once a lock is chosen.
     */
    private void onLockClick(int position){
        //Shutdown the scan
        if(this.scanning){
            LOG.debug("Stopping scan");
            scanLeDevice(false);
        }

        // The position indexes the adapter's current rows.
        LockListItem lock = locksAdapter.getByIndex(position);

        if (this.listener != null) {
            // The full server record is looked up again by the row's serial number and passed on
            // with the device address; with no listener attached, nothing happens.
            LockDto chosenLock = uninitializedLockLookup.get(lock.getSerialNumber());

            listener.onLockChosen(chosenLock, lock.getDeviceAddress());
        }
    }

    /**
     * Implemented by the host activity to take over once a lock and its Bluetooth address are
     * chosen.
     */
    public interface OnFragmentInteractionListener {
        void onLockChosen(LockDto lock, String deviceAddress);
    }
}
