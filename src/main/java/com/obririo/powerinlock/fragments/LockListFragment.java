/*
 * Lists a vehicle's locks and runs a lock-all or unlock-all pass over them through a bound BLE
 * service, posting each lock's new status to a web service. onCreate reads the arguments and binds
 * the service on a background thread; the ServiceConnection then builds lockGattProfile and the
 * message handler, and a pass cannot start before that. A pass is driven by
 * currentLockListItemIndex and requestedLockListAction: connectToCurrentLock starts a callback
 * chain for one lock, and that chain ends in passOverCurrentLock, the status timer's finish or the
 * POST callbacks. Each of those calls moveOnToNextLock, which disconnects, advances the index, and
 * either connects the next lock or dismisses the progress dialog. onDestroy cancels any poll and
 * unbinds the service.
 */
package com.obririo.powerinlock.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockControlActivity;
import com.obririo.powerinlock.adapters.LocksAdapter;
import com.obririo.powerinlock.bleservices.BleConnectionStatus;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.LockBleCommunicationService;
import com.obririo.powerinlock.bleservices.LockBleMessageHandler;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.LockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.StatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.UnlockCharacteristic;
import com.obririo.powerinlock.bleservices.models.LockStatus;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.LockControlAction;
import com.obririo.powerinlock.common.LockState;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.LockListItem;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockStatusService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockStatusRequestDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockListFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("LockListFragment");

    // the fragment initialization parameters
    private static final String ARG_LOCK_LIST_ITEMS = "LockListItems";
    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the two must stay equal.
     */
    private static final String ARG_VEHICLE_ID = "VehicleId";

    /**
     * Both values are in milliseconds, as CountDownTimer takes them.
     */
    private static final long STATUS_POLLING_INTERVAL = 1000;
    private static final long STATUS_POLLING_TIMEOUT = 10000;

    // LockListItems and VehicleId
    private ArrayList<LockListItem> lockListItems;
    /**
     * Used by addLocksToList to look up the stored locks; it stays 0 when the fragment has no
     * arguments.
     */
    private int vehicleId;

    /**
     * Built in onViewCreated and filled only with list items that matched a stored lock, so it can
     * hold fewer items than lockListItems.
     */
    private LocksAdapter locksAdapter;
    private RecyclerView recyclerView;

    /**
     * Set in onAttach and cleared in onDetach; the interface has no methods, so it serves only as
     * the attach-time check on the host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Position in lockListItems, not in the adapter, of the lock the pass is handling;
     * onPerformActionOnAllLocks resets it to 0 and only moveOnToNextLock advances it.
     */
    private int currentLockListItemIndex;
    /**
     * The action for the whole pass, read again by connectToCurrentLock,
     * performRequestedActionOnConnectedLock and evaluateLockStatus.
     */
    private LockControlAction requestedLockListAction;

    /**
     * One dialog for the whole pass: the title changes per lock and the message per step.
     */
    private ProgressDialog actionProgressDialog;

    // BLE
    private LockRepository lockRepository = new LockRepository();
    /**
     * Set when the service connects and cleared on service loss and in onDestroy; moveOnToNextLock
     * calls disconnect on it directly.
     */
    private LockBleCommunicationService lockBleCommunicationService;
    private LockBleMessageHandler lockBleMessageHandler;
    /**
     * Built once per binding and reused to connect every lock in turn; it is null until the
     * service connects, and onPerformActionOnAllLocks checks that.
     */
    private LockGattProfile lockGattProfile;

    // Lock Status
    private CountDownTimer statusCountDownTimer;

    /**
     * Opened in onCreate because onCreateView reads the permission set from it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param lockListItems List of LockListItem
     * @param vehicleId int
     * @return A new instance of fragment LockListFragment.
     */
    public static LockListFragment newInstance(ArrayList<LockListItem> lockListItems, int vehicleId) {
        LockListFragment fragment = new LockListFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_LOCK_LIST_ITEMS, lockListItems);
        args.putInt(ARG_VEHICLE_ID, vehicleId);

        fragment.setArguments(args);
        return fragment;
    }

    public LockListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments lockListItems stays null and vehicleId stays 0.
        if (getArguments() != null) {
            lockListItems = getArguments().getParcelableArrayList(ARG_LOCK_LIST_ITEMS);
            vehicleId = getArguments().getInt(ARG_VEHICLE_ID);
        }

        // MODE_PRIVATE keeps the preferences file readable only by this app.
        sharedPreferences = getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);

        // Bind to Service
        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent bindIntent = new Intent(getActivity(), LockBleCommunicationService.class);

                // BIND_AUTO_CREATE starts the service if it is not running; a true result only
                // means the bind was accepted, and the service object arrives later through
                // serviceConnection.
                if (getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    LOG.debug("Bind service success");
                } else {
                    LOG.debug("Bind service failure");
                }
            }
        };
        // onCreate returns before the bind completes, so until onServiceConnected runs
        // lockGattProfile is null and both buttons do nothing.
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lock_list, container, false);

        // Bind Subviews
        recyclerView = (RecyclerView) v.findViewById(R.id.rvContacts);
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.frag_lock_list_content_layout);
        Button lockAllButton = (Button) v.findViewById(R.id.frag_lock_list_lock_all_button);
        Button unlockAllButton = (Button) v.findViewById(R.id.frag_lock_list_unlock_all_button);

        // Hide content if offline or if the user has manual authorization
        boolean hasManualAuthorization = false;
        // The permission set may be absent, in which case the null default leaves manual
        // authorization false.
        Set<String> userPermissions = sharedPreferences.getStringSet("UserPermissions", null);

        if (userPermissions != null) {
            hasManualAuthorization = userPermissions.contains("ManualAuthorization");
        }

        // INVISIBLE hides the content but keeps its space in the layout.
        if (!ConnectivityHelper.isNetworkConnected(getContext()) || hasManualAuthorization) {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        // Configure Button Actions
        lockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons go through the same method and differ only in the action passed.
                onPerformActionOnAllLocks(LockControlAction.LOCK);
            }
        });

        unlockAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformActionOnAllLocks(LockControlAction.UNLOCK);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create a new Adapter and Set to RecyclerView
        locksAdapter = new LocksAdapter();
        // The adapter is created with the view, so a re-created view gets a fresh adapter that
        // addLocksToList refills.
        recyclerView.setAdapter(locksAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);

        // The position is an adapter position, so onLockClick reads from the adapter and not from
        // lockListItems.
        locksAdapter.SetOnItemClickListener((itemView, position) -> onLockClick(position));

        // Needs both locksAdapter, set just above, and lockListItems, set in onCreate.
        addLocksToList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A status poll still running would read through the profile nulled below.
        if (statusCountDownTimer != null) {
            statusCountDownTimer.cancel();
        }

        // Unbind from the service and null out the bluetooth service
        if (lockBleCommunicationService != null) {
            // The current lock's link is closed before unbinding, since the service may outlive
            // this fragment.
            lockBleCommunicationService.disconnect();
        }
        // Pairs with the bindService call made in onCreate.
        getActivity().unbindService(serviceConnection);
        lockBleCommunicationService = null;
        lockBleMessageHandler = null;
        lockGattProfile = null;
    }

    /**
     * Joins lockListItems against the vehicle's stored locks by serial number: matched items get
     * the stored name and lock id and are added to the adapter, and unmatched items are not shown.
     * For example, with items A, B and C and stored locks A and C, the list shows A and C. If the
     * query throws, the empty list is kept and nothing is shown.
     */
    private void addLocksToList() {
        List<Lock> locks = new ArrayList<Lock>();

        try {
            locks = lockRepository.getByVehicleId(vehicleId);
        } catch (SQLException e) {}

        Map<String, Lock> lockHashMap = new HashMap<String, Lock>();

        for (Lock lock : locks) {
            // With duplicate serial numbers, the lock put last wins.
            lockHashMap.put(lock.getSerialNumber(), lock);
        }

        for (LockListItem lockListItem : lockListItems) {

            Lock lock = lockHashMap.get(lockListItem.getSerialNumber());

            if (lock != null) {
                lockListItem.setName(lock.getName());
                lockListItem.setLockId(lock.getLockId());

                locksAdapter.addLock(lockListItem);
            }

            // Runs on each pass of the loop, whether or not an item was added.
            locksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the control screen for the one tapped lock, passing its address and serial number; a
     * null item does nothing.
     */
    private void onLockClick(int index) {
        LockListItem lockListItem = locksAdapter.getByIndex(index);

        if (lockListItem != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), LockControlActivity.class);
            intent.putExtra("DeviceAddress", lockListItem.getDeviceAddress());
            intent.putExtra("LockSerialNumber", lockListItem.getSerialNumber());
            getActivity().startActivity(intent);
        }
    }

    private void onPerformActionOnAllLocks(LockControlAction lockAction) {
        // With no locks, or before the service is bound, there is nothing to run and no dialog.
        if (lockListItems.size() == 0 || lockGattProfile == null) {
            return;
        }

        // Setup Progress Dialog
        if (actionProgressDialog != null) {
            // Only one progress dialog is shown at a time; the one from the previous pass is
            // closed first.
            actionProgressDialog.dismiss();
        }

        switch (lockAction) {
            case LOCK:
                // The last argument makes the dialog indeterminate. The title here uses the index
                // left from the previous pass; connectToCurrentLock replaces it once the index is
                // back at 0.
                actionProgressDialog = ProgressDialog.show(
                        getActivity(),
                        getString(
                                R.string.frag_lock_list_lock_dialog_title,
                                currentLockListItemIndex + 1,
                                lockListItems.size()
                        ),
                        getString(R.string.frag_lock_list_connecting),
                        true
                );
                break;
            case UNLOCK:
                actionProgressDialog = ProgressDialog.show(
                        getActivity(),
                        getString(
                                R.string.frag_lock_list_unlock_dialog_title,
                                currentLockListItemIndex + 1,
                                lockListItems.size()
                        ),
                        getString(R.string.frag_lock_list_connecting),
                        true
                );
                break;
            default:
                break;
        }

        if (lockListItems.size() > 0) {
            currentLockListItemIndex = 0;
            requestedLockListAction = lockAction;
            // Index and action must be set before connectToCurrentLock, which reads both.
            connectToCurrentLock();
        }
    }

    private void connectToCurrentLock() {
        switch (requestedLockListAction) {
            case LOCK:
                // The title shows a 1-based position: with three items and index 1 it reads as
                // lock 2 of 3.
                actionProgressDialog.setTitle(getString(
                        R.string.frag_lock_list_lock_dialog_title,
                        currentLockListItemIndex + 1,
                        lockListItems.size()
                ));
                break;
            case UNLOCK:
                actionProgressDialog.setTitle(getString(
                        R.string.frag_lock_list_unlock_dialog_title,
                        currentLockListItemIndex + 1,
                        lockListItems.size()
                ));
                break;
            default:
                break;
        }

        // The index must be below lockListItems.size(). Every caller checks this before it gets
        // here.
        LockListItem lockListItem = lockListItems.get(currentLockListItemIndex);

        if(lockListItem != null) {

            // If the key lookup throws, the key keeps this initial value and the connect is still
            // attempted.
            String deviceKey = "";

            try {
                deviceKey = lockRepository.getLockDeviceKeyBySerialNumber(lockListItem.getSerialNumber());
            } catch (SQLException e) {
            }

            // The steps run in a fixed order: connect, discover services, write device id, read
            // session start, lock or unlock, poll status, then post. Each step starts only from
            // the previous step's success callback. An error callback, or a link that drops (as
            // for a lock out of range, or one that leaves a request unanswered), passes the lock
            // over with the error shown.
            BleConnectionStatus bleConnectionStatus = lockGattProfile.connect(lockListItem.getDeviceAddress(), lockListItem.getSerialNumber(), deviceKey, new LockGattProfile.OnConnected() {
                @Override
                public void onConnected(int status, int newState) {

                    lockGattProfile.discoverServices(new LockGattProfile.OnServicesDiscovered() {
                        @Override
                        public void onServicesDiscovered(int status) {
                            LOG.debug("Now connected");
                            setDeviceId();
                        }

                        @Override
                        public void onServicesDiscoveredError(int status) {
                            String message = "There was an error discovering services on device address: " + lockListItem.getDeviceAddress() + "status is: " + Integer.toString(status);
                            LOG.debug(message);
                            passOverCurrentLock(status);
                        }
                    });
                }

                @Override
                public void onConnectedError(int status) {
                    String message = "There was an error connecting to device address: " + lockListItem.getDeviceAddress() + "status is: " + Integer.toString(status);
                    LOG.debug(message);
                    passOverCurrentLock(status);
                }
            }, new LockGattProfile.OnDisconnected() {
                @Override
                public void onDisconnected(int status, int newState) {
                    // A normal disconnect only logs, because moveOnToNextLock disconnects between
                    // locks and the pass advances from its own callbacks.
                    LOG.debug("->>>>>>>>>>> we are disconnected");
                }

                @Override
                public void onDisconnectedError(int status) {
                    // A failed disconnect counts as a failed step and passes the lock over.
                    LOG.debug("->>>>>>>>>>> disconnect error");
                    passOverCurrentLock(status);
                }
            });

            // connect also returns a status at once; when it reports not connected, the message is
            // only logged here and moving on is left to the callbacks.
            if (!bleConnectionStatus.getConnected()) {
                LOG.debug(bleConnectionStatus.getMessage());
            }
        }
    }

    /**
     * Writes this phone's device id to the lock; only a successful write leads on to
     * readSessionStart.
     */
    private void setDeviceId() {
        String deviceId = MobileDeviceService.getMobileDeviceId();

        lockGattProfile.getCommonGattService().writeDeviceId(deviceId, new CommonGattService.OnDeviceIdWrite() {
            @Override
            public void onWriteDeviceId(int statusCode) {
                readSessionStart();
            }

            @Override
            public void onWriteDeviceIdError(int errorCode) {
                LOG.info("There was an error");
                passOverCurrentLock(errorCode);
            }
        });
    }

    private void readSessionStart() {
        lockGattProfile.getCommonGattService().readSessionStart(new CommonGattService.OnSessionStartRead() {
            @Override
            public void onReadSessionStart(int statusCode, long lockTime) {
                // lockTime is not used; the read only gates the next step.
                performRequestedActionOnConnectedLock();
            }

            @Override
            public void onReadSessionStartError(int errorCode) {
                LOG.info("There was an error");
                passOverCurrentLock(errorCode);
            }
        });
    }

    /**
     * Sets the dialog message for the step, then sends the connected lock the command matching the
     * pass.
     */
    private void performRequestedActionOnConnectedLock() {
        switch (requestedLockListAction) {
            case LOCK:
                actionProgressDialog.setMessage(getString(R.string.frag_lock_list_locking));
                performLockOnConnectedLock();
                break;
            case UNLOCK:
                actionProgressDialog.setMessage(getString(R.string.frag_lock_list_unlocking));
                performUnlockOnConnectedLock();
                break;
            default:
                break;
        }
    }

    /**
     * A lock command needs no key, unlike unlock, which must first get a TAC.
     */
    private void performLockOnConnectedLock() {
        lockGattProfile.getSecureGattService().writeLock(new LockCharacteristic.OnLockWrite() {
            @Override
            public void onWriteLock(int statusCode) {
                LOG.info("Wrote Lock command");
                startStatusPolling();
            }

            @Override
            public void onWriteLockError(int errorCode) {
                LOG.info("There was an error");
                passOverCurrentLock(errorCode);
            }
        });
    }

    private void performUnlockOnConnectedLock() {
        // Unlock takes two requests: a TAC is fetched from the common service, and its bytes are
        // written as the unlock key to the secure service. An error in either passes the lock
        // over.
        lockGattProfile.getCommonGattService().requestTAC(new CommonGattService.OnTACRequest() {
            @Override
            public void onRequestTACError(int errorCode) {
                LOG.info("There was an error");
                passOverCurrentLock(errorCode);
            }

            @Override
            public void onRequestTAC(int statusCode, byte[] unlockKey) {
                LOG.info("Received full TAC");

                lockGattProfile.getSecureGattService().writeUnlock(unlockKey, new UnlockCharacteristic.OnUnlockWrite() {
                    @Override
                    public void onWriteUnlock(int statusCode) {
                        LOG.info("Wrote Lock command");
                        startStatusPolling();
                    }

                    @Override
                    public void onWriteUnlockError(int errorCode) {
                        LOG.info("There was an error");
                        passOverCurrentLock(errorCode);
                    }
                });
            }
        });
    }

    /**
     * A lock whose step failed or whose link dropped is passed over: the error is shown and the
     * run moves on to the next lock, or ends after the last one.
     */
    private void passOverCurrentLock(int status) {
        // A link that drops while the status is polled ends the poll, so it moves on only once.
        if (statusCountDownTimer != null) {
            statusCountDownTimer.cancel();
        }
        // The helper gets this fragment so it can show the error to the user.
        BleErrorHelper.handleError(status, LockListFragment.this);
        moveOnToNextLock();
    }

    /**
     * Disconnects the current lock and connects the next one, or closes the dialog after the last.
     */
    private void moveOnToNextLock() {
        // lockGattProfile is shared by all locks, so the current link is closed before the next
        // connect.
        lockBleCommunicationService.disconnect();
        currentLockListItemIndex++;

        // With three items the index runs 0, 1, 2 and then 3, where the dialog is dismissed
        // instead of connecting.
        if(currentLockListItemIndex < lockListItems.size()) {
            connectToCurrentLock();
        } else {
            actionProgressDialog.dismiss();
        }
    }

    private void startStatusPolling(){
        // onTick fires about once a second for up to 10 seconds, so each lock gets roughly ten
        // status reads at most. A status read that matches the request posts the status and moves
        // the run on to the next lock; without one, onFinish moves it on with nothing posted.
        statusCountDownTimer = new CountDownTimer(STATUS_POLLING_TIMEOUT, STATUS_POLLING_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.info("Polling Lock for Status");
                readLockStatus();
            }

            @Override
            public void onFinish() {
                moveOnToNextLock();
            }
        }.start();
    }

    /**
     * A failed read only logs; the next tick reads again, or the timer's end moves the pass on.
     */
    private void readLockStatus(){
        lockGattProfile.getSecureGattService().readStatus(new StatusCharacteristic.OnStatusRead() {
            @Override
            public void onReadStatus(int statusCode, LockStatus lockStatus) {
                evaluateLockStatus(lockStatus);
            }

            @Override
            public void onReadStatusError(int errorCode) {
                LOG.info("There was an error");
            }
        });
    }

    public void evaluateLockStatus(LockStatus lockStatus) {
        // Starts as UNLOCKED, so any status other than pin in position with the door closed counts
        // as unlocked.
        LockState currentLockState = LockState.UNLOCKED;

        // PinPosition: IN, DoorStatus: CLOSED = LOCKED
        // anything else = UNLOCKED
        if (
                lockStatus.getLockPinPosition() == LockStatus.PinPosition.INPOSITION &&
                        lockStatus.getDoorStatus() == LockStatus.DoorStatus.CLOSED) {
            currentLockState = LockState.LOCKED;
        }

        // For example, an UNLOCK request with the pin in but the door open reads as UNLOCKED and
        // matches, while a LOCK request with the door open does not and polling goes on.
        boolean requestedStateHasBeenModified =
                ((requestedLockListAction.equals(LockControlAction.LOCK) && currentLockState.equals(LockState.LOCKED)) ||
                        (requestedLockListAction.equals(LockControlAction.UNLOCK) && currentLockState.equals(LockState.UNLOCKED)));

        if(requestedStateHasBeenModified){
            // Cancelling stops further ticks and keeps onFinish from running, so the lock is
            // posted and moved past once.
            statusCountDownTimer.cancel();
            postLockStatus(lockStatus);
        }
    }

    private void postLockStatus(LockStatus lockStatus) {
        // Reads the current index, which must stay unchanged until a POST callback moves the pass
        // on.
        LockListItem lockListItem = lockListItems.get(currentLockListItemIndex);

        LockStatusService lockStatusService = new LockStatusService();
        // The request is authorized with the user's token and the device id that lockGattProfile
        // reports for the connected lock.
        lockStatusService.setAuthenticationDetails(new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), lockGattProfile.getConnectedDeviceId()));

        LockStatusRequestDto request = new LockStatusRequestDto(lockStatus);
        request.setLockId(lockListItem.getLockId());

        lockStatusService.postLockStatus(request, new LockStatusService.OnPostLockStatus() {
            @Override
            public void onPostLockStatusError(String message, Integer statusCode) {
                LOG.debug("Error POSTing Lock Status");

                // The code is an Integer and may be null, so it is compared with 401 only when
                // present.
                if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(LockListFragment.this);
                } else {
                    WebServiceErrorHelper.handleError(statusCode, message, LockListFragment.this);

                    // The lock has changed all the same, so the run moves on to the next lock.
                    // After a 401 the session-expired dialog leads to the login screen instead.
                    moveOnToNextLock();
                }
            }

            @Override
            public void onPostLockStatus(int statusCode) {

                // Only 200 is logged as success; other codes are logged and the pass still goes
                // on.
                if(statusCode == 200) {
                    LOG.info("POSTed Lock Status");
                } else {
                    LOG.debug("Error POSTing Lock Status");
                }

                // The same lockGattProfile connects every lock in turn, so the current lock is
                // disconnected before the next connect. The run moves on after any status code in
                // this callback, and after a failed POST other than a 401 in the error callback.
                moveOnToNextLock();
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {}

    /* BLE Service Connect/Disconnect Handling */

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LOG.debug("Service Connected");

            // The binder is cast to the service's LocalBinder to reach the service object
            // directly.
            lockBleCommunicationService = ((LockBleCommunicationService.LocalBinder) service).getService();
            // The profile wraps the service and the handler wraps the profile; the service is then
            // given the handler to receive its messages.
            lockGattProfile = new LockGattProfile(lockBleCommunicationService);

            lockBleMessageHandler = new LockBleMessageHandler(lockGattProfile);

            lockBleCommunicationService.setActivityHandler(lockBleMessageHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOG.debug("Service Disconnected");

            // Only the service reference is cleared here; lockGattProfile and the handler keep
            // their references until onDestroy.
            lockBleCommunicationService = null;
        }
    };
}
