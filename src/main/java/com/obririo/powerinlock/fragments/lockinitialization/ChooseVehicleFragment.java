/*
 * Lists the vehicles from the vehicle web service, lets the user filter them by name, and after a
 * confirm dialog passes the chosen vehicle id, with the lock and lock device address from the
 * fragment arguments, back to the hosting activity. onCreate reads the arguments, and
 * onViewCreated wires the adapter and starts the request. The success callback stores the full
 * list, fills the adapter from it, and only then attaches the search listener, so filtering never
 * runs against a null list. The result goes to the listener captured in onAttach.
 */
package com.obririo.powerinlock.fragments.lockinitialization;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.adapters.StandaloneVehiclesAdapter;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.KeyboardHelper;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.models.VehicleListItem;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.VehicleService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockDto;
import com.obririo.powerinlock.webservices.models.VehicleDto;
import com.obririo.powerinlock.webservices.models.VehiclesResponseDto;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment containing a searchable list of vehicles to assign the lock to. The list is shown once
 * the vehicles have loaded.
 */
public class ChooseVehicleFragment extends Fragment implements LockInitializationFragment {
    /**
     * Bundle keys shared by newInstance, updateArguments and onCreate; all three must use the same
     * keys for the lock and address to arrive.
     */
    private static final String ARG_LOCK = "lock";
    private static final String ARG_LOCK_DEVICE_ADDRESS = "lock_device_address";
    /**
     * One service per fragment; its authentication details are set again before every vehicle
     * request in getVehicles.
     */
    private VehicleService vehiclesService = new VehicleService();
    private static final Logger LOG = LoggerFactory.getLogger("VehicleListFragment");
    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private StandaloneVehiclesAdapter standaloneVehiclesAdapter;
    private SearchView searchView;
    private LinearLayout loadingLayout;
    private LinearLayout chooseVehicleLayout;
    private LockDto lock;
    private String lockDeviceAddress;
    /**
     * Full, unfiltered response list, null until the first successful reply; the adapter holds
     * only the rows currently shown and is rebuilt from this list on every query change.
     */
    private ArrayList<VehicleDto> vehicles;

    public ChooseVehicleFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment ChooseVehicleFragment.
     */
    public static ChooseVehicleFragment newInstance(LockDto lock, String lockDeviceAddress) {
        // The values go into the arguments bundle rather than fields, so onCreate can read them
        // back whenever the fragment is created.
        ChooseVehicleFragment fragment = new ChooseVehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCK, lock);
        args.putString(ARG_LOCK_DEVICE_ADDRESS, lockDeviceAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the arguments bundle only; the lock and lockDeviceAddress fields change only when
     * onCreate next runs, since that is the only place they are read.
     */
    public void updateArguments(LockDto lock, String lockDeviceAddress) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOCK, lock);
        args.putString(ARG_LOCK_DEVICE_ADDRESS, lockDeviceAddress);
        this.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, lock stays null, but onVehicleClick reads its serial number, so a
        // lock must always be supplied.
        if (getArguments() != null) {
            lock = (LockDto) getArguments().getSerializable(ARG_LOCK);
            lockDeviceAddress = getArguments().getString(ARG_LOCK_DEVICE_ADDRESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_choose_vehicle, container, false);
        // Views are kept in fields so the web service callback and the search listener can switch
        // visibility and refill the list later.
        recyclerView = (RecyclerView) view.findViewById(R.id.frag_choose_vehicle_recycler_view);
        searchView = (SearchView) view.findViewById(R.id.frag_choose_vehicle_search_view);
        loadingLayout = (LinearLayout) view.findViewById(R.id.frag_choose_vehicle_loading_layout);
        chooseVehicleLayout = (LinearLayout) view.findViewById(R.id.frag_choose_vehicle_content_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh adapter for each created view, so a recreated view starts empty and getVehicles
        // fills it again.
        this.standaloneVehiclesAdapter = new StandaloneVehiclesAdapter();
        this.recyclerView.setAdapter(this.standaloneVehiclesAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Add the dividers
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(
                        getContext(),
                        LinearLayoutManager.VERTICAL
                );
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        // Set an on Click listener for when an item in the list is chosen
        this.standaloneVehiclesAdapter.SetOnItemClickListener(new StandaloneVehiclesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                onVehicleClick(position);
            }
        });

        // Runs each time the view is created; the loading layout stays visible until a successful
        // reply hides it.
        this.getVehicles();
    }

    private void getVehicles() {
        // Set the authentication details from the saved user details
        AuthenticationDetails authenticationDetails =
                new AuthenticationDetails(
                        PowerInLockApplication.getUserAuthToken()
                        , MobileDeviceService.getMobileDeviceId());
        this.vehiclesService.setAuthenticationDetails(authenticationDetails);


        LOG.debug("Requesting Vehicles");
        this.vehiclesService.getVehicles(
                null
                , false
                , false
                , false
                , true
                , new VehicleService.OnGetVehicles() {
                    @Override
                    public void onGetVehiclesError(String errorMessage, Integer httpStatusCode) {
                        LOG.error("Error getting Vehicles");
                        // A 401 goes to the token helper; any other status, including a null one,
                        // goes to the general error handler, and the loading layout stays shown.
                        if (httpStatusCode != null && httpStatusCode.intValue() == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                            // The authentication token is invalid
                            AuthenticationTokenHelper.handleInvalidAuthToken(ChooseVehicleFragment.this);
                        } else {
                            WebServiceErrorHelper.handleError(httpStatusCode, errorMessage, ChooseVehicleFragment.this);
                        }
                    }

                    @Override
                    public void onGetVehicles(VehiclesResponseDto vehiclesResponse) {
                        LOG.debug("Got Vehicles");
                        // Swaps the loading indicator for the list and search content once data
                        // exists.
                        loadingLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        chooseVehicleLayout.setVisibility(View.VISIBLE);
                        vehicles = vehiclesResponse.getVehicles();
                        // Clears first so a repeated reply, for example after the view is
                        // recreated, does not duplicate rows.
                        standaloneVehiclesAdapter.clear();
                        updateVehicles();

                        // The listener is set only after vehicles is assigned, so typing before
                        // the data arrives does not filter.
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Returning false leaves submit handling to the SearchView's
                                // default behaviour.
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                // Each change rebuilds the list from scratch, and empty text
                                // restores the full list.
                                standaloneVehiclesAdapter.clear();
                                if(newText != null && !newText.equals("")){
                                    filterVehicles(newText);
                                } else {
                                    updateVehicles();
                                }
                                return false;
                            }
                        });
                    }
                }
        );
    }

    /**
     * Case-insensitive substring match on the name. For example, with vehicles "Van 1", "Truck"
     * and "van 2", the query "VAN" lowercases to "van" and shows "Van 1" and "van 2" in response
     * order.
     */
    private void filterVehicles(String searchQuery) {
        for (VehicleDto vehicle : vehicles) {
            if (vehicle.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                // Add the vehicle to the dataset.
                addVehicleToAdapter(vehicle);
            }
        }
    }

    /**
     * Updates the vehicles list
     */
    private void updateVehicles() {
        // Adds every stored vehicle in the order the service returned them.
        for (VehicleDto vehicle : vehicles) {
            // Add the vehicle to the dataset.
            addVehicleToAdapter(vehicle);
        }
    }

    /**
     * Copies only the name and vehicle id into the list item, and the id is what is later sent
     * back to the activity.
     */
    private void addVehicleToAdapter(VehicleDto vehicle) {
        VehicleListItem item = new VehicleListItem();
        item.setName(vehicle.getName());
        item.setVehicleId(vehicle.getVehicleId());
        standaloneVehiclesAdapter.addVehicle(item);
        // Notifies the last index because addVehicle is relied on to append at the end; the row
        // count then matches the new item's position.
        standaloneVehiclesAdapter.notifyItemInserted(standaloneVehiclesAdapter.getItemCount() - 1);
    }

    /**
     * Called when this fragment is being attached to an activity. A check is made in here that the
     * activity being attached to this fragment implements the required listener interface.
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener, or attaching fails at once with a
        // RuntimeException.
        if (context instanceof ChooseVehicleFragment.OnFragmentInteractionListener) {
            mListener = (ChooseVehicleFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Called when the fragment is being detached from its activity. Just set the listener to null
     * here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a confirm arriving after detach does not reach a gone activity;
        // onVehicleClickConfirm checks for null.
        mListener = null;
    }

    /**
     * Back is ignored on this screen: under the LockInitializationFragment contract the fragment
     * decides the pops, and this one performs none.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    private void onVehicleClick(final int position) {
        // Hide the keyboard first
        KeyboardHelper.hideKeyboard(getActivity());

        // The item is resolved at click time from the adapter's current rows, matching the clicked
        // position.
        VehicleListItem vehicleListItem = standaloneVehiclesAdapter.getByIndex(position);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        // The format string receives the lock serial number first and the vehicle name second, so
        // the resource's placeholders must follow that order.
        alertDialogBuilder.setMessage(
                String.format(getResources().getString(R.string.frag_choose_vehicle_confirm_dialog_text), lock.getSerialNumber(), vehicleListItem.getName())
        );
        // Not cancelable, so only OK or Cancel can close the dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(
                getResources().getString(R.string.ok)
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Passes the position, not the item; onVehicleClickConfirm looks the item
                        // up again in the adapter.
                        onVehicleClickConfirm(position);
                    }
                }
        );

        alertDialogBuilder.setNegativeButton(
                getResources().getString(R.string.cancel)
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                }
        );

        alertDialogBuilder.show();
    }

    /**
     * When a vehicle choice is confirmed, get the vehicle and call the parent with this
     * vehicle
     *
     * @param position
     */
    private void onVehicleClickConfirm(int position) {
        // Hide the keyboard first
        KeyboardHelper.hideKeyboard(getActivity());

        // The id comes from the list item built in addVehicleToAdapter.
        VehicleListItem vehicleListItem = standaloneVehiclesAdapter.getByIndex(position);

        // Call back to the activity.
        if (mListener != null) {
            // Sends the vehicle id together with the lock and device address taken from the
            // arguments in onCreate.
            mListener.onVehicleChosen(vehicleListItem.getVehicleId(), lock, this.lockDeviceAddress);
        }
    }

    /**
     * The hosting activity implements this, as enforced in onAttach, to receive the confirmed
     * vehicle.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Notify the activity that a vehicle has been chosen
         *
         * @param vehicleId
         * @param lock
         */
        void onVehicleChosen(int vehicleId, LockDto lock, String lockDeviceAddress);
    }
}
