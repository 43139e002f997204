/*
 * Lists vehicles whose locks are found nearby over Bluetooth LE, and opens lock control for the
 * vehicle the user taps. Once the view exists, startVehicleUpdate asks the vehicle web service for
 * changes since the stored time and rewrites the local tables when a fresh list arrives. It then
 * calls startScan; without a network it goes straight to startScan. Each matching advertisement is
 * looked up in the vehicle table by device name and merged into the adapter, grouped by vehicle. A
 * handler timeout, the scan button, a vehicle tap and detaching can each stop the scan, and they
 * share the scanning flag and the handler.
 */
package com.obririo.powerinlock.fragments;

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
import android.content.SharedPreferences;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockControlActivity;
import com.obririo.powerinlock.adapters.VehiclesAdapter;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.data.LocationRepository;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.data.VehicleRepository;
import com.obririo.powerinlock.data.VehicleSqlBatch;
import com.obririo.powerinlock.data.VehicleTypeRepository;
import com.obririo.powerinlock.models.LockListItem;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.models.VehicleListItem;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.VehicleService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.VehicleDto;
import com.obririo.powerinlock.webservices.models.VehiclesResponseDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hosting activity must implement OnFragmentInteractionListener, or onAttach throws before any
 * view is built.
 */
public class VehicleListFragment extends Fragment
{
    private static final Logger LOG = LoggerFactory.getLogger(VehicleListFragment.class.getSimpleName());

    /**
     * Set in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created in onViewCreated, so scan results and clicks rely on the view already existing;
     * holds one row per vehicle, and each row holds its locks keyed by serial number.
     */
    private VehiclesAdapter mVehiclesAdapter;
    private RecyclerView recyclerView;
    /**
     * Filled lazily by getBluetoothAdapter; it stays null if that lookup throws.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True between setScanState(true) and setScanState(false); the scan button and startScan
     * toggle on it, and onVehicleClick and onDetach stop the scanner only while it is set.
     */
    private boolean scanning = false;
    /**
     * Runs the scan timeout; every scanLeDevice call and onDetach drop all of its pending posts.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds the last lock picker pushed for a vehicle with several locks.
     */
    private LockListFragment lockListFragment;

    /**
     * These four tables are recreated and emptied by updateVehicles before a fresh list is
     * inserted; vehicleRepository also maps a lock serial number to its vehicle while scanning.
     */
    private VehicleRepository vehicleRepository = new VehicleRepository();
    private LocationRepository locationRepository = new LocationRepository();
    private VehicleTypeRepository vehicleTypeRepository = new VehicleTypeRepository();
    private LockRepository lockRepository = new LockRepository();

    /**
     * In milliseconds: 20000 ends a scan after 20 seconds unless something stops it first.
     */
    private static final long SCAN_TIMEOUT = 20000;

    //Bluetooth helpers
    private BluetoothAdapter getBluetoothAdapter()
    {
        // Any exception while fetching, such as no attached activity, is only logged, and the
        // cached value is returned even if it is still null.
        try
        {
            if (bluetoothAdapter == null)
            {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        catch (Exception ex)
        {
            LOG.error("Error getting bluetooth adapter");
        }


        return bluetoothAdapter;
    }


    /**
     * The framework re-creates fragments through this constructor, so all setup happens in the
     * lifecycle methods.
     */
    public VehicleListFragment()
    {
        // Required empty public constructor
    }


    /**
     * No arguments are stored, so a re-created instance needs no bundle to restore.
     */
    public static VehicleListFragment newInstance()
    {
        return new VehicleListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view opens with the content hidden and the loading layout shown; only startScan
        // swaps them, and only when Bluetooth is present and enabled.
        View rootView = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rvContacts);


        FrameLayout content = (FrameLayout)rootView.findViewById(R.id.frag_vehicle_list_content_layout);
        LinearLayout loading = (LinearLayout)rootView.findViewById(R.id.frag_vehicle_list_loading_layout);
        content.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);


        Button scanButton = (Button)rootView.findViewById(R.id.frag_vehicle_list_scan_button);
        // Each press flips the scan: while scanning it stops, otherwise it starts a new scan that
        // first empties the list.
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanLeDevice(!scanning);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before startVehicleUpdate below, because that chain ends in a
        // scan whose results are added to it.
        mVehiclesAdapter = new VehiclesAdapter();
        recyclerView.setAdapter(mVehiclesAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Row taps arrive as adapter positions and are resolved by onVehicleClick.
        mVehiclesAdapter.SetOnItemClickListener(new VehiclesAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                VehicleListFragment.this.onVehicleClick(position);
            }
        });

        this.startVehicleUpdate();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast is checked up front so a wrong host fails at attach time with a clear message.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
        // The scan and its timeout end with the screen, as their callbacks need the activity.
        mHandler.removeCallbacksAndMessages(null);
        // The cached adapter makes both getBluetoothAdapter calls return the same object; the
        // scanner is stopped only when the flag says a scan runs.
        if (scanning && getBluetoothAdapter().getBluetoothLeScanner() != null)
        {
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
    }


    // Vehicle click handlers
    private void onVehicleClick(int position)
    {
        // The scan is stopped before leaving the list, so no more results arrive while another
        // screen is shown; setScanState also writes the found count.
        if (scanning)
        {
            LOG.debug("Stopping scan");
            setScanState(false);
            BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
            if (scanner != null)
            {
                scanner.stopScan(mLeScanCallback);
            }
        }

        VehicleListItem vehicleListItem = mVehiclesAdapter.getByIndex(position);

        // A vehicle with exactly one lock opens lock control directly; rows are created with one
        // lock and only gain more, so the other branch covers two or more.
        if (vehicleListItem.lockCount() == 1)
        {
            LockListItem lock = vehicleListItem.getLocks().get(0);
            if (lock != null)
            {
                Intent i = new Intent();
                i.setClass(getActivity().getApplicationContext(), LockControlActivity.class);
                // The chosen lock is handed over by its Bluetooth address and serial number under
                // these extra keys.
                i.putExtra("DeviceAddress", lock.getDeviceAddress());
                i.putExtra("LockSerialNumber", lock.getSerialNumber());
                getActivity().startActivity(i);
            }
        }
        else
        {
            // Vehicle has several locks, let the user pick one
            lockListFragment = LockListFragment.newInstance(vehicleListItem.getLocks(), vehicleListItem.getVehicleId());
            // The picker is added over fragment_container and put on the back stack, so Back
            // removes it and shows this list again.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, lockListFragment)
                    .addToBackStack(LockListFragment.class.getName())
                    .commit();
        }
    }


    //Vehicle update and synchronizing
    private VehicleService vehiclesService = new VehicleService();

    /**
     * Runs the sync before each scan; every path, online or offline, success or not-modified, ends
     * in startScan, while an error reply shows a message instead.
     */
    public void startVehicleUpdate()
    {
        if (ConnectivityHelper.isNetworkConnected(getContext()))
        {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
            // Epoch milliseconds of the last applied list; 0 when none has been stored yet.
            long lastVehicleUpdate = sharedPref.getLong("LastVehiclesUpdate", 0);
            String authToken = PowerInLockApplication.getUserAuthToken();

            AuthenticationDetails data = new AuthenticationDetails(authToken, MobileDeviceService.getMobileDeviceId());

            vehiclesService.setAuthenticationDetails(data);

            LOG.debug("Requesting Vehicles");
            // A stored 0 sends null, so the whole list is requested; any other value is sent as a
            // Date, and the service may answer not modified.
            vehiclesService.getVehicles(lastVehicleUpdate > 0 ? new Date(lastVehicleUpdate) : null, null, null, null, null, new VehicleService.OnGetVehicles()
            {
                @Override
                public void onGetVehiclesError(String message, Integer code)
                {
                    LOG.error("Error getting Vehicles");
                    // An error after the screen has gone is dropped too; there is no screen to show it on.
                    if (getActivity() == null)
                    {
                        return;
                    }

                    // A 401 goes to the token helper; any other code, including a null one, goes
                    // to the generic error handler.
                    if (code != null && code == HttpResponseStatus.UNAUTHORIZED.getCode())
                    {
                        AuthenticationTokenHelper.handleInvalidAuthToken(VehicleListFragment.this);
                    }
                    else
                    {
                        WebServiceErrorHelper.handleError(code, message, VehicleListFragment.this);
                    }
                }

                @Override
                public void onGetVehicles(VehiclesResponseDto data)
                {
                    LOG.debug("Got Vehicles");
                    // A reply after the screen has gone is dropped, so the stored vehicles stay; a
                    // screen that replaces this one asks again.
                    if (getActivity() == null)
                    {
                        return;
                    }

                    // Tables are rewritten before the time is saved and before the scan starts, so
                    // lookups during the scan read the new rows; on not modified the stored rows
                    // are used as they are.
                    if (!data.getNotModified())
                    {
                        updateVehicles(data.getVehicles());
                        // The saved time is the device clock at the moment the list was applied,
                        // not a time taken from the reply.
                        sharedPref.edit().putLong("LastVehiclesUpdate", System.currentTimeMillis()).apply();
                        startScan();
                    }
                    else
                    {
                        startScan();
                    }
                }
            });
        }
        else
        {
            // Offline, the scan matches devices against whatever the last sync stored.
            startScan();
        }
    }



    /**
     * Tables are created if absent, then all four are emptied, then the list is inserted in one
     * transaction; an SQLException at any step is logged and the later steps are skipped.
     */
    private void updateVehicles(ArrayList<VehicleDto> vehicles)
    {
        try
        {
            locationRepository.createTableIfNotExists();
            vehicleTypeRepository.createTableIfNotExists();
            vehicleRepository.createTableIfNotExists();
            lockRepository.createTableIfNotExists();

            locationRepository.clearTable();
            vehicleTypeRepository.clearTable();
            vehicleRepository.clearTable();
            lockRepository.clearTable();

            // Insertion needs a context; without one the tables are left empty until the next
            // fresh list.
            if (getContext() != null)
            {
                VehicleSqlBatch.INSTANCE.insertVehiclesInTransaction(getContext(), vehicles);
            }
        }
        catch (SQLException ex)
        {
            LOG.error(ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * BLE Device scan
     */
    private ScanCallback mLeScanCallback = new ScanCallback()
    {
        // The scan runs with an empty filter list, so every nearby advertisement arrives here and
        // lock matching is done in this method.
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();

            LOG.debug("In LeScanCallback");

            // The device name is used as the lock serial number, so unnamed devices are skipped.
            if (device.getName() != null)
            {
                LOG.debug("Device name = " + device.getName());

                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                boolean containsServiceWeNeed = false;
                if (uuids != null && uuids.size() > 0)
                {
                    for (ParcelUuid uuid : uuids)
                    {
                        // A device counts as a lock only when its advertisement lists this service
                        // UUID; the match is on the lowercase text that UUID.toString produces.
                        if (uuid.toString().equals("00001920-0000-1000-8000-00805f9b34fb"))
                        {
                            containsServiceWeNeed = true;
                            break;
                        }
                    }

                    if (containsServiceWeNeed)
                    {
                        LOG.debug("Found lock device");

                        // Lookup and adapter changes are moved to the UI thread, where the
                        // adapter's notify calls must run.
                        VehicleListFragment.this.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String lockSerialNumber = device.getName();
                                Vehicle vehicle = null;
                                try
                                {
                                    // A lookup error leaves vehicle null, so the device is ignored
                                    // just like a serial number that is not stored.
                                    vehicle = VehicleListFragment.this.vehicleRepository.getByLockSerialNumber(lockSerialNumber);
                                }
                                catch (SQLException ex)
                                {
                                    LOG.error(ex.getMessage());
                                }

                                if (vehicle != null)
                                {
                                    // The first lock seen for a vehicle creates a new row at the
                                    // end.
                                    if (!mVehiclesAdapter.containsVehicle(vehicle.getVehicleId()))
                                    {
                                        LockListItem newLock = new LockListItem();
                                        newLock.setSerialNumber(device.getName());
                                        newLock.setRssi(rssi);
                                        newLock.setDeviceAddress(device.getAddress());

                                        VehicleListItem item = new VehicleListItem();
                                        item.setName(vehicle.getName());
                                        item.setVehicleId(vehicle.getVehicleId());
                                        item.addLock(newLock.getSerialNumber(), newLock);

                                        mVehiclesAdapter.addVehicle(item);
                                        // The new row is the last one: with two rows already
                                        // present it is inserted at index 2.
                                        mVehiclesAdapter.notifyItemInserted(mVehiclesAdapter.getItemCount() - 1);
                                    }
                                    else
                                    {
                                        VehicleListItem existingVehicle = mVehiclesAdapter.getByVehicleId(vehicle.getVehicleId());

                                        // A lock seen again is skipped, so its RSSI and address
                                        // keep the values from its first sighting.
                                        if (existingVehicle.getLock(device.getName()) == null)
                                        {
                                            LockListItem newLock = new LockListItem();
                                            newLock.setSerialNumber(device.getName());
                                            newLock.setRssi(rssi);
                                            newLock.setDeviceAddress(device.getAddress());
                                            existingVehicle.addLock(newLock.getSerialNumber(), newLock);
                                            // Only the row for this vehicle is redrawn, at the
                                            // index the item reports for itself.
                                            mVehiclesAdapter.notifyItemChanged(existingVehicle.getListIndex());
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            // Batch results are only passed to the base class; locks are matched only in
            // onScanResult.
            super.onBatchScanResults(results);
        }


        @Override
        public void onScanFailed(int errorCode)
        {
            // A scan that fails to start is only reported in a dialog.
            super.onScanFailed(errorCode);
            LOG.error("BLE Scan failed");
            showScanErrorDialog();
        }
    };


    /**
     * With no adapter or with Bluetooth off, the user is asked to enable it and the error dialog
     * is shown at once; the loading view then stays and no scan begins.
     */
    private void startScan()
    {
        LOG.debug("Starting BLE scan");

        try
        {
            // Ensures Bluetooth is available on the device and it is enabled. If not,
            // displays a dialog requesting user permission to enable Bluetooth.
            if (getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
                LOG.error("Error starting scan");
                showScanErrorDialog();
            }
            else
            {

                // Show the content and hide the loading indicator
                FrameLayout content = (FrameLayout) getActivity().findViewById(R.id.frag_vehicle_list_content_layout);
                // These views are found through the activity, so this needs the fragment to be
                // attached with its layout in place.
                LinearLayout loading = (LinearLayout) getActivity().findViewById(R.id.frag_vehicle_list_loading_layout);
                content.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);

                // Usually no scan is running, so this starts one; if a scan is already running
                // this call stops it instead.
                scanLeDevice(!scanning);
            }
        }
        catch (Exception ex)
        {
            // Any exception on this path, including a failure while starting the scan, gets the
            // same log line and dialog.
            LOG.error("Failed to initialize the Bluetooth adapter");
            showScanErrorDialog();
        }
    }


    /**
     * Alert the user that there was a problem starting the Bluetooth scan
     */
    private void showScanErrorDialog()
    {
        // Built from getContext(), so the dialog can only be shown while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Bluetooth Error");
        builder.setMessage("There was a problem starting the Bluetooth scan for Power In-Locks. Please try turning Bluetooth off and on again on your device.");
        builder.setPositiveButton(android.R.string.ok, null);
        // The dismiss listener does nothing; closing the dialog changes no state.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });

        builder.show();
    }


    /**
     * Keeps the flag, the button label and the status text in step; views are found through the
     * activity on every call, so it needs an attached activity.
     */
    private void setScanState(boolean scanState)
    {
        scanning = scanState;
        Button btn = (Button) getActivity().findViewById(R.id.frag_vehicle_list_scan_button);
        TextView tv = (TextView) getActivity().findViewById(R.id.frag_vehicle_list_scan_state_text);


        if (scanState)
        {
            btn.setText(R.string.frag_vehicle_list_stop);
            tv.setText(R.string.frag_vehicle_list_scanning);
        }
        else
        {
            btn.setText(R.string.frag_vehicle_list_scan);

            // The singular text is used only for exactly one row; 0 or 3 rows both use the plural
            // format.
            if (mVehiclesAdapter.getItemCount() == 1)
            {
                tv.setText(String.format(getResources().getString(R.string.frag_vehicle_list_scan_found), mVehiclesAdapter.getItemCount()));
            }
            else
            {
                tv.setText(String.format(getResources().getString(R.string.frag_vehicle_list_scan_found_plural), mVehiclesAdapter.getItemCount()));
            }

        }
    }


    /**
     * Public entry point that only stops the scan, for callers outside this class.
     */
    public void stopLeScan()
    {
        scanLeDevice(false);
    }


    /**
     * Starts or stops the scan and keeps the flag, the timeout and the list in step with it.
     */
    private void scanLeDevice(final boolean enable)
    {
        // The scanner is read once; the timeout runnable captures it and later stops this same
        // instance.
        BluetoothLeScanner scanner = getBluetoothAdapter().getBluetoothLeScanner();
        // A timeout still pending from an earlier scan must not end this one.
        mHandler.removeCallbacksAndMessages(null);

        if (enable)
        {
            LOG.debug("Scanning for BLE Devices");

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setScanState(false);
                    // With Bluetooth off there is no scanner, and no scan to stop.
                    if (scanner != null)
                    {
                        scanner.stopScan(mLeScanCallback);
                    }
                }
            }, SCAN_TIMEOUT);

            // The flag is set before the scanner starts, so a tap during startup still stops the
            // scan.
            setScanState(true);

            // Clears the list on start of scan
            mVehiclesAdapter.clear();
            // The whole list is refreshed because clear() removes all rows at once.
            mVehiclesAdapter.notifyDataSetChanged();

            // An empty filter list reports every advertisement; low-latency mode trades battery
            // for faster discovery during the 20-second window.
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            try
            {
                // If starting throws, the dialog is shown; the timeout posted above still runs and
                // resets the state after 20 seconds.
                scanner.startScan(filters, builder.build(), mLeScanCallback);
                LOG.debug("Successfully started scan");
            }
            catch (Exception ex)
            {
                LOG.error("Failed to start scan");
                showScanErrorDialog();
            }
        }
        else
        {
            // Stopping resets the label and shows the count at once, even when no scanner exists.
            setScanState(false);
            if (scanner != null)
            {
                scanner.stopScan(mLeScanCallback);
            }
        }
    }


    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener
    {

    }
}
