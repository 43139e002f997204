/*
 * Shows the lock and door state of a lock reached over Bluetooth LE and sends lock, unlock and
 * forced commands to it. When a connection comes up, onLockConnected starts a chain of calls:
 * write the device ID, read the session start, sync the clock, then read the status.
 * evaluateLockStatus turns each status read into a LockState and redraws the screen, and the first
 * read also subscribes to door and control command notifications. A lock or unlock write starts a
 * 10 s timeout. A STATUS_UPDATED notification then re-reads the status, compares it with the
 * requested state, posts it to the web service and stops the timeout. A separate inactivity timer
 * of timeout seconds sends the user to the vehicles activity.
 */
package com.obririo.powerinlock.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.InitializeLockActivity;
import com.obririo.powerinlock.activities.LockBluetoothInteraction;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.LockGattProfile;
import com.obririo.powerinlock.bleservices.characteristics.ClockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.DoorStatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.LockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.StatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.UnlockCharacteristic;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LockStatus;
import com.obririo.powerinlock.bleservices.models.WriteStatus;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.IconButton;
import com.obririo.powerinlock.common.LockState;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockStatusService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockStatusRequestDto;

import java.nio.ByteBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LockStatusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LockStatusFragment extends Fragment implements LockControlFragment {

    /**
     * Keyed by the class's simple name rather than its full name.
     */
    private final static Logger LOG = LoggerFactory.getLogger(LockStatusFragment.class.getSimpleName());

    /**
     * Set in onAttach and cleared in onDetach. It is used to ask the host activity for a manual
     * transaction authorization code.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The host activity, which supplies the GATT profile, the connection state, the connecting
     * dialog and navigation to the vehicles activity.
     */
    private LockBluetoothInteraction lockBluetoothInteraction;
    /**
     * Rebuilt on each successful command write. Once it has been created it stays non-null, so
     * stopStatusChangeTimeout always acts on the most recent one.
     */
    private CountDownTimer statusChangeTimeoutTimer;
    /**
     * One progress dialog shared by locking and unlocking. Each show method dismisses the old one
     * and replaces it.
     */
    private ProgressDialog statusChangeDialog;
    /**
     * Inactivity timer. It is null before the first restart and after clearCountDownTimer.
     */
    private CountDownTimer timeoutCountDownTimer;
    private SharedPreferences sharedPreferences;
    private Button initializeAnotherLockButton;

    /**
     * Seconds, used when the "LockScreenTimeout" preference is absent.
     */
    private final int defaultTimeout = 90;
    /**
     * Seconds. restartTimeoutCountDownTimer multiplies it by 1000, so 90 becomes 90000 ms.
     */
    private int timeout;

    /**
     * The state the last successful lock or unlock write aimed for. startStatusChangeTimeout sets
     * it and evaluateLockStatusChange clears it.
     */
    private LockState requestedLockState;

    /**
     * These two flags make sure each notification is subscribed only once per connection.
     * onLockConnected resets both.
     */
    private boolean doorStatusNotificationEnabled;
    private boolean statusReadRequestNotificationEnabled;
    /**
     * Built from Menu.FIRST so the two force items get distinct IDs that onContextItemSelected can
     * tell apart.
     */
    private static final int FORCE_LOCK_ITEM_ID = Menu.FIRST;
    private static final int FORCE_UNLOCK_ITEM_ID = Menu.FIRST + 1;
    /**
     * 10000 ms is used both as the duration and as the tick interval of the status change timer,
     * whose onTick does nothing.
     */
    private static final long STATUS_CHANGE_TIMEOUT = 10000L;
    /**
     * 10 s for the handshake to reach a successful clock sync after the session start read.
     */
    private static final long INITIAL_HANDSHAKE_TIMEOUT = 10000L;

    /**
     * The handshake watchdog is posted here. removeCallbacksAndMessages(null) in onDetach clears
     * every pending runnable at once.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * The last status read. It is null until the first successful read, and updateUI and
     * onChangeLockDoorStatus read its door status.
     */
    private LockStatus currentLockStatus;
    /**
     * Starts as UNKNOWN, which makes evaluateLockStatus adopt whatever the first read gives and
     * redraw.
     */
    private LockState currentLockState = LockState.UNKNOWN;
    /**
     * The clock write callback sets this, and the handshake watchdog reads it.
     */
    private boolean successfulHandshake = false;
    private boolean startVehiclesActivityOnDisconnect = true;

    public LockStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LockStatusFragment.
     */
    public static LockStatusFragment newInstance() {
        // No arguments bundle is set, so the fragment keeps no construction state.
        return new LockStatusFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences file is opened in private mode and kept for later reads of
        // "UserPermissions" in unlock.
        sharedPreferences = getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        // Read only once here, so a changed preference takes effect only when the fragment is
        // created again.
        timeout = sharedPreferences.getInt("LockScreenTimeout", defaultTimeout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lock_status, container, false);

        // This one button does lock or unlock depending on currentLockState. updateUI swaps its
        // label and icon.
        Button lockDoorButton = (Button) view.findViewById(R.id.frag_lock_status_action_button);
        lockDoorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onChangeLockDoorStatus();
            }
        });

        initializeAnotherLockButton = (Button) view.findViewById(R.id.frag_lock_status_initialize_another_lock_button);
        initializeAnotherLockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onInitializeAnotherLock();
            }
        });

        // Passed the inflated view directly because getView() is not set yet inside onCreateView.
        // The UI stays disabled until the first status read calls updateUI.
        disableUI(view);

        // A long press on the action button opens the force lock and force unlock menu.
        registerForContextMenu(lockDoorButton);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both OnFragmentInteractionListener and LockBluetoothInteraction.
        // If it doesn't, attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof LockBluetoothInteraction) {
            lockBluetoothInteraction = (LockBluetoothInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LockBluetoothInteraction");
        }
    }

    @Override
    public void onDetach() {
        // Only mListener is cleared. lockBluetoothInteraction keeps its reference. The handshake
        // check and the status change timeout are dropped, as they would show their dialogs on a
        // screen that has gone.
        super.onDetach();
        mListener = null;
        timeoutHandler.removeCallbacksAndMessages(null);
        stopStatusChangeTimeout();
    }

    @Override
    public void onLockConnected() {
        LOG.debug("onLockConnected");
        // The flags are reset on every connection so the notifications are subscribed again on the
        // new link and the watchdog starts a fresh check.
        statusReadRequestNotificationEnabled = false;
        doorStatusNotificationEnabled = false;
        successfulHandshake = false;
        // Handshake watchdog. If the clock sync after readSessionStart has not succeeded within
        // 10 s, the failure dialog is shown. The runnable checks the flag; onDetach cancels it.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!successfulHandshake) {
                    handleHandshakeFailure();
                }
            }
        }, INITIAL_HANDSHAKE_TIMEOUT);

        // Starts the inactivity timer as soon as the connection is up.
        restartTimeoutCountDownTimer();
        // First step of the handshake chain. Each step starts the next only from its success
        // callback.
        setDeviceId();
    }

    private void setDeviceId() {
        LOG.debug("setDeviceId");
        String deviceId = MobileDeviceService.getMobileDeviceId();
        // On a write error the chain stops, successfulHandshake stays false, and the watchdog
        // later shows the handshake failure dialog as well.
        lockBluetoothInteraction.getLockGattProfile().getCommonGattService().writeDeviceId(deviceId, new CommonGattService.OnDeviceIdWrite() {
            @Override
            public void onWriteDeviceId(int statusCode) {
                readSessionStart();
            }

            @Override
            public void onWriteDeviceIdError(int errorCode) {
                LOG.error("There was an error");
                BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
            }
        });
    }

    private void readSessionStart() {
        LOG.debug("readSessionStart");
        // The lockTime reported by the lock is handed to the host's syncLockTime.
        lockBluetoothInteraction.getLockGattProfile().getCommonGattService().readSessionStart(new CommonGattService.OnSessionStartRead() {
            @Override
            public void onReadSessionStart(int statusCode, long lockTime) {
                // The handshake counts as done once the clock sync succeeds. A clock write
                // failure is shown like the other handshake failures, and the watchdog then
                // shows the handshake failure dialog.
                lockBluetoothInteraction.syncLockTime(lockTime, new ClockCharacteristic.OnClockWrite() {
                    @Override
                    public void onWriteClock(int statusCode) {
                        successfulHandshake = true;
                        // A null requested state marks this as the first read, so
                        // evaluateLockStatus neither posts the status nor stops a timeout.
                        readLockStatus(null);
                    }

                    @Override
                    public void onWriteClockError(int errorCode) {
                        BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                    }
                });
            }

            @Override
            public void onReadSessionStartError(int errorCode) {
                BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
            }
        });
    }

    private void readLockStatus(final LockState requestedLockState) {
        LOG.debug("readLockStatus");
        lockBluetoothInteraction.getLockGattProfile().getSecureGattService().readStatus(new StatusCharacteristic.OnStatusRead() {
            @Override
            public void onReadStatus(int statusCode, LockStatus lockStatus) {
                // The connecting dialog is closed after the first successful read and, if it is
                // still showing, after later ones too.
                if (lockBluetoothInteraction.getConnectingDialog() != null && lockBluetoothInteraction.getConnectingDialog().isShowing()) {
                    lockBluetoothInteraction.getConnectingDialog().dismiss();
                }
                // Evaluated before the door notification is set up, so currentLockStatus is
                // non-null before the door handler writes to it.
                evaluateLockStatus(lockStatus, requestedLockState);

                if (!doorStatusNotificationEnabled) {
                    // Door changes redraw only the door row and patch currentLockStatus. They do
                    // not derive the lock state again.
                    lockBluetoothInteraction.getLockGattProfile().getSecureGattService().setDoorStatusNotification(new DoorStatusCharacteristic.OnDoorStatusChanged() {
                        @Override
                        public void onDoorStatusChanged(LockStatus.DoorStatus doorStatus) {
                            LOG.debug("Door status notification");
                            setDoorStatusUi(doorStatus);
                            currentLockStatus.setDoorStatus(doorStatus);
                        }
                    });
                    doorStatusNotificationEnabled = true;
                }

                // Runs between the door and the control command notification setups, and on every
                // status read even when both flags are already set.
                LockGattProfile.waitForLockHardware();

                if (!statusReadRequestNotificationEnabled) {
                    LOG.debug("Requested Control command notification");
                    // Only STATUS_UPDATED starts a re-read. Every other control command is
                    // ignored.
                    lockBluetoothInteraction.getLockGattProfile().getCommonGattService().setControlCommandNotification(new CommonGattService.OnControlCommandChanged() {
                        @Override
                        public void onControlCommandChanged(ControlCommand controlCommand) {
                            LOG.debug("Control command notification");
                            switch (controlCommand) {
                                case STATUS_UPDATED:
                                    evaluateLockStatusChange();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    statusReadRequestNotificationEnabled = true;
                }
            }

            @Override
            public void onReadStatusError(int errorCode) {
                // A failed read also cancels any pending status change timeout and greys out the
                // screen.
                BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                stopStatusChangeTimeout();
                disableUI(getView());
            }
        });
    }

    private void evaluateLockStatusChange() {
        LOG.debug("Lock status change");
        // The field's current value is passed as the argument before the field is cleared below,
        // so the read callback still compares against the requested state.
        readLockStatus(requestedLockState);
        // The progress dialog is hidden at once, without waiting for this re-read to finish.
        statusChangeDialog.hide();
        requestedLockState = null;
    }

    /**
     * Only the pins decide the state. If the lock pin is in position and the unlock pin is not,
     * the state is LOCKED, and the reverse gives UNLOCKED, whether the door is open or not. If
     * both pins or neither are in position, the previous currentLockState is kept. For example,
     * door closed, lock pin INPOSITION and unlock pin out gives LOCKED.
     */
    public void evaluateLockStatus(LockStatus lockStatus, LockState requestedLockState) {
        currentLockStatus = lockStatus;

        boolean doorOpen = lockStatus.getDoorStatus() == LockStatus.DoorStatus.OPEN;
        boolean lockPinExtended = lockStatus.getLockPinPosition() == LockStatus.PinPosition.INPOSITION;
        boolean unlockPinExtended = lockStatus.getUnlockPinPosition() == LockStatus.PinPosition.INPOSITION;

        LockState lockState = currentLockState;

        if (!doorOpen && !lockPinExtended && unlockPinExtended) {
            lockState = LockState.UNLOCKED;
        }

        if (!doorOpen && lockPinExtended && !unlockPinExtended) {
            lockState = LockState.LOCKED;
        }

        if (doorOpen && !lockPinExtended && unlockPinExtended) {
            lockState = LockState.UNLOCKED;
        }

        if (doorOpen && lockPinExtended && !unlockPinExtended) {
            lockState = LockState.LOCKED;
        }

        // The first evaluation always redraws. If the derived state is still UNKNOWN, updateUI
        // changes no lock text but still enables the button.
        if (currentLockState == LockState.UNKNOWN) {
            currentLockState = lockState;
            updateUI();
        } else {
            // After the first read, the screen is redrawn only when the state actually changes.
            if (!currentLockState.equals(lockState)) {
                currentLockState = lockState;
                updateUI();
            }

            // Example: an unlock write sets the request to UNLOCKED. A STATUS_UPDATED re-read then
            // finds the unlock pin in position and the lock pin out. The state equals the request,
            // so the status is posted (when online) and the timeout is cancelled.
            if (requestedLockState != null && currentLockState == requestedLockState) {
                if (ConnectivityHelper.isNetworkConnected(getContext())) {
                    postLockStatus(lockStatus);
                }
                stopStatusChangeTimeout();
            }
        }
    }

    /**
     * Looks the views up in the view it is given. updateUI uses getActivity() instead, which only
     * works after the fragment's view is attached.
     */
    private void disableUI(View view) {
        ImageView lockStatusIcon = (ImageView) view.findViewById(R.id.frag_lock_status_lock_status_icon);
        TextView lockStatusText = (TextView) view.findViewById(R.id.frag_lock_status_lock_status_text);
        LinearLayout lockStatusLayout = (LinearLayout) view.findViewById(R.id.frag_lock_status_lock_status_layout);

        LinearLayout doorStatusLayout = (LinearLayout) view.findViewById(R.id.frag_lock_status_door_status_layout);
        TextView doorStatusText = (TextView) view.findViewById(R.id.frag_lock_status_door_status_text);
        IconButton actionButton = (IconButton) view.findViewById(R.id.frag_lock_status_action_button);

        actionButton.setEnabled(false);
        lockStatusIcon.setVisibility(View.GONE);

        lockStatusText.setText("");
        lockStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.disabled));
        doorStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.disabled));
        doorStatusText.setText("");
    }

    /**
     * Needs currentLockStatus to be non-null because it also redraws the door row. The button
     * label always names the opposite action of the current state.
     */
    private void updateUI() {
        ImageView lockStatusIcon = (ImageView) getActivity().findViewById(R.id.frag_lock_status_lock_status_icon);
        TextView lockStatusText = (TextView) getActivity().findViewById(R.id.frag_lock_status_lock_status_text);
        LinearLayout lockStatusLayout = (LinearLayout) getActivity().findViewById(R.id.frag_lock_status_lock_status_layout);

        LinearLayout doorStatusLayout = (LinearLayout) getActivity().findViewById(R.id.frag_lock_status_door_status_layout);
        TextView doorStatusText = (TextView) getActivity().findViewById(R.id.frag_lock_status_door_status_text);

        IconButton actionButton = (IconButton) getActivity().findViewById(R.id.frag_lock_status_action_button);

        switch (currentLockState) {
            case UNLOCKED:
                lockStatusIcon.setImageResource(R.drawable.unlocked_icon_white);
                // Unlocked is shown in the danger colour and locked in the success colour, as the
                // door row does for open and closed.
                lockStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.danger));
                lockStatusText.setText(getResources().getString(R.string.frag_lock_status_unlocked));
                actionButton.setText(getResources().getString(R.string.frag_lock_status_lock));
                actionButton.setIcon(R.drawable.locked_icon_white);
                LOG.debug("Lock is unlocked");
                break;
            case LOCKED:
                lockStatusIcon.setImageResource(R.drawable.locked_icon_white);
                lockStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.success));
                lockStatusText.setText(getResources().getString(R.string.frag_lock_status_locked));
                actionButton.setText(getResources().getString(R.string.frag_lock_status_unlock));
                actionButton.setIcon(R.drawable.unlocked_icon_white);
                LOG.debug("Lock is locked");
                break;
            default:
                break;
        }

        setDoorStatusUi(currentLockStatus.getDoorStatus());
        actionButton.setEnabled(true);
        lockStatusIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Door statuses other than OPEN and CLOSED leave the door row as it was.
     */
    private void setDoorStatusUi(LockStatus.DoorStatus doorStatus) {
        LinearLayout doorStatusLayout = (LinearLayout) getActivity().findViewById(R.id.frag_lock_status_door_status_layout);
        TextView doorStatusText = (TextView) getActivity().findViewById(R.id.frag_lock_status_door_status_text);
        switch (doorStatus) {
            case OPEN:
                doorStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.danger));
                doorStatusText.setText(getResources().getString(R.string.frag_lock_status_open));
                LOG.debug("Door is open");
                break;
            case CLOSED:
                doorStatusLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.success));
                doorStatusText.setText(getResources().getString(R.string.frag_lock_status_closed));
                LOG.debug("Door is closed");
                break;
            default:
                break;
        }
    }

    /**
     * Locking is refused while the door reads OPEN. With UNKNOWN state the button does nothing.
     */
    public void onChangeLockDoorStatus() {
        switch (currentLockState) {
            case UNLOCKED:
                if (currentLockStatus.getDoorStatus() == LockStatus.DoorStatus.OPEN) {
                    showInvalidLockRequestDialog();
                } else {
                    LOG.debug("Attempting Lock");
                    lock();
                }
                break;
            case LOCKED:
                LOG.debug("Attempting Unlock");
                unlock();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a manually entered code and restarts the inactivity timer. For example, "1234"
     * becomes the big-endian int bytes 00 00 04 D2. The code is sent only while the state is
     * LOCKED.
     */
    public void onChangeLockDoorStatus(String tac) {
        restartTimeoutCountDownTimer();

        if (Convert.isNumeric(tac)) {
            int tacInt = Integer.parseInt(tac);
            // ByteBuffer's default order is big-endian, so the most significant byte comes first.
            byte[] tacBytes = ByteBuffer.allocate(4).putInt(tacInt).array();
            switch (currentLockState) {
                case LOCKED:
                    unlockWithManualTransactionAuthorizationCode(tacBytes);
                    break;
                default:
                    break;
            }
        } else {
            handleInvalidManualTac();
        }
    }

    /**
     * Stores the target state, then after 10 s hides the progress dialog and shows a failure
     * dialog if the lock has not reached that target.
     */
    private void startStatusChangeTimeout(final LockState requestedLockState) {
        this.requestedLockState = requestedLockState;
        statusChangeTimeoutTimer = new CountDownTimer(STATUS_CHANGE_TIMEOUT, STATUS_CHANGE_TIMEOUT) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                statusChangeDialog.hide();
                // Compares against the captured parameter rather than the field, which
                // evaluateLockStatusChange may already have cleared.
                if (requestedLockState != currentLockState) {
                    switch (requestedLockState) {
                        case UNLOCKED:
                            showFailedToUnlockDialog();
                            break;
                        case LOCKED:
                            showFailedToLockDialog();
                            break;
                        default:
                            break;
                    }

                    LOG.debug("Lock state did not change");
                }
            }
        };
        statusChangeTimeoutTimer.start();
    }

    /**
     * Does nothing until a status change timer has been created. After that it also hides the
     * progress dialog.
     */
    private void stopStatusChangeTimeout() {
        if (statusChangeTimeoutTimer != null) {
            statusChangeTimeoutTimer.cancel();
            statusChangeDialog.hide();
        }
    }

    /**
     * The lock write only starts the timeout. Completion is detected later through the
     * STATUS_UPDATED notification and the re-read.
     */
    public void lock() {
        if (lockBluetoothInteraction.isLockConnected()) {
            restartTimeoutCountDownTimer();
            showLockingDialog();
            lockBluetoothInteraction.getLockGattProfile().getSecureGattService().writeLock(new LockCharacteristic.OnLockWrite() {
                @Override
                public void onWriteLock(int statusCode) {
                    LOG.info("Wrote Lock command");
                    startStatusChangeTimeout(LockState.LOCKED);
                }

                @Override
                public void onWriteLockError(int errorCode) {
                    statusChangeDialog.hide();
                    stopStatusChangeTimeout();
                    BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                }
            });
        } else {
            // When the lock is not connected, the disconnect alert is shown, and dismissing it
            // leads to the vehicles activity. The force and unlock paths use the same pattern.
            AlertDialog.Builder alertDialog = BleErrorHelper.handleDisconnect(this);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Writes the FORCE_LOCK_UNLOCK control command, then waits and runs the normal lock(), which
     * checks the connection again and shows the locking dialog. This path skips the door-open
     * check in onChangeLockDoorStatus.
     */
    public void forceLock() {
        if (lockBluetoothInteraction.isLockConnected()) {
            restartTimeoutCountDownTimer();
            lockBluetoothInteraction.getLockGattProfile().getCommonGattService().writeControl(ControlCommand.FORCE_LOCK_UNLOCK, new CommonGattService.OnControlWrite() {
                @Override
                public void onWriteControl(int statusCode) {
                    LOG.debug("Wrote Control Command for Force Lock / Unlock");
                    LockGattProfile.waitForLockHardware();
                    lock();
                }

                @Override
                public void onWriteControlError(int errorCode) {
                    LOG.debug("Error occurred: {}", errorCode);
                    BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                }
            });
        } else {
            AlertDialog.Builder alertDialog = BleErrorHelper.handleDisconnect(this);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * If the stored permissions include "ManualAuthorization", or there is no network, the host is
     * asked for a manual code. Otherwise, with the lock connected, a code is requested from the
     * lock and written back as the unlock key. A missing permission set counts as having no
     * permission.
     */
    public void unlock() {
        Set<String> userPermissions = sharedPreferences.getStringSet("UserPermissions", null);
        if (userPermissions != null && userPermissions.contains("ManualAuthorization")) {
            // Cleared so that inactivity does not leave the screen while the code is being
            // entered. onChangeLockDoorStatus(String) restarts the timer.
            clearCountDownTimer();
            mListener.onRequestManualTransactionAuthorizationCode(true);
        } else if (ConnectivityHelper.isNetworkConnected(getContext())) {
            if (lockBluetoothInteraction.isLockConnected()) {
                restartTimeoutCountDownTimer();
                showUnlockingDialog();
                // requestTAC returns the key, writeUnlock sends it, and a successful write starts
                // the UNLOCKED timeout.
                lockBluetoothInteraction.getLockGattProfile().getCommonGattService().requestTAC(new CommonGattService.OnTACRequest() {
                    @Override
                    public void onRequestTACError(int errorCode) {
                        statusChangeDialog.hide();
                        BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                    }

                    @Override
                    public void onRequestTAC(int statusCode, byte[] unlockKey) {
                        LOG.info("Received TAC");
                        lockBluetoothInteraction.getLockGattProfile().getSecureGattService().writeUnlock(unlockKey, new UnlockCharacteristic.OnUnlockWrite() {
                            @Override
                            public void onWriteUnlock(int statusCode) {
                                LOG.info("Wrote Unlock command");
                                startStatusChangeTimeout(LockState.UNLOCKED);
                            }

                            @Override
                            public void onWriteUnlockError(int errorCode) {
                                statusChangeDialog.hide();
                                stopStatusChangeTimeout();
                                BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                            }
                        });
                    }
                });
            } else {
                AlertDialog.Builder alertDialog = BleErrorHelper.handleDisconnect(this);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        lockBluetoothInteraction.startVehiclesActivity();
                    }
                });
                alertDialog.show();
            }
        } else {
            clearCountDownTimer();
            mListener.onRequestManualTransactionAuthorizationCode(true);
        }
    }

    /**
     * Unlike forceLock, this does not restart the inactivity timer itself. unlock() then decides
     * per branch whether to restart or clear it.
     */
    public void forceUnlock() {
        if (lockBluetoothInteraction.isLockConnected()) {
            lockBluetoothInteraction.getLockGattProfile().getCommonGattService().writeControl(ControlCommand.FORCE_LOCK_UNLOCK, new CommonGattService.OnControlWrite() {
                @Override
                public void onWriteControl(int statusCode) {
                    LOG.debug("Wrote Control Command for Force Lock / Unlock");
                    LockGattProfile.waitForLockHardware();
                    // unlock() may send the user to manual code entry instead of writing an
                    // unlock.
                    unlock();
                }

                @Override
                public void onWriteControlError(int errorCode) {
                    LOG.debug("Error occurred: {}", errorCode);
                    BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                }
            });
        } else {
            AlertDialog.Builder alertDialog = BleErrorHelper.handleDisconnect(this);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * The code passes through Convert.zeroPadFront with length 16 before the write. A successful
     * write alone does not prove the code was accepted, so the write status is read afterwards.
     */
    public void unlockWithManualTransactionAuthorizationCode(byte[] transactionAuthorizationCode) {
        showUnlockingDialog();
        final byte[] tac = Convert.zeroPadFront(transactionAuthorizationCode, 16);
        lockBluetoothInteraction.getLockGattProfile().getSecureGattService().writeUnlock(tac, new UnlockCharacteristic.OnUnlockWrite() {
            @Override
            public void onWriteUnlock(int statusCode) {
                LOG.info("Wrote Unlock command");
                lockBluetoothInteraction.getLockGattProfile().getCommonGattService().readWriteStatus(new CommonGattService.OnWriteStatusRead() {
                    @Override
                    public void onReadWriteStatus(int statusCode, WriteStatus status) {
                        // SUCCESS starts the UNLOCKED timeout, and INVALID_TAC shows the invalid
                        // code alert. Any other status leaves the progress dialog as it is.
                        switch (status) {
                            case SUCCESS:
                                startStatusChangeTimeout(LockState.UNLOCKED);
                                break;
                            case INVALID_TAC:
                                handleInvalidManualTac();
                                break;
                        }
                    }

                    @Override
                    public void onReadWriteStatusError(int errorCode) {
                        BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
                    }
                });
            }

            @Override
            public void onWriteUnlockError(int errorCode) {
                statusChangeDialog.hide();
                BleErrorHelper.handleError(errorCode, LockStatusFragment.this);
            }
        });
    }

    private void handleInvalidManualTac() {
        // No unlocking dialog has been shown yet when the first code entered is not a number.
        if (statusChangeDialog != null) {
            statusChangeDialog.hide();
        }

        // Dismissing the alert restarts the inactivity timer and asks again for a code with
        // requestFromServer false.
        AlertDialog.Builder alertDialog = BleErrorHelper.handleInvalidTacError(LockStatusFragment.this);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                restartTimeoutCountDownTimer();
                mListener.onRequestManualTransactionAuthorizationCode(false);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds authentication from the application's user token and the connected device ID, tags
     * the request with the current lock's ID, and posts the status.
     */
    private void postLockStatus(LockStatus lockStatus) {
        LockStatusService service = new LockStatusService();
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), lockBluetoothInteraction.getLockGattProfile().getConnectedDeviceId());
        service.setAuthenticationDetails(authenticationDetails);
        LockStatusRequestDto lockStatusRequest = new LockStatusRequestDto(lockStatus);
        lockStatusRequest.setLockId(lockBluetoothInteraction.getCurrentLock().getLockId());
        service.postLockStatus(lockStatusRequest, new LockStatusService.OnPostLockStatus() {
            @Override
            public void onPostLockStatusError(String error, Integer errorCode) {
                LOG.error("Error POSTing Lock Status");
                // The code is an Integer that may be null, so it is checked first. A 401 goes to
                // the invalid-token handler and anything else to the general web service handler.
                if (errorCode != null && errorCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(LockStatusFragment.this);
                } else {
                    WebServiceErrorHelper.handleError(errorCode, error, LockStatusFragment.this);
                }
            }

            @Override
            public void onPostLockStatus(int statusCode) {
                // Only 200 counts as success. Any other code, 201 for example, goes to the web
                // service error handler with an empty message.
                switch (statusCode) {
                    case 200:
                        LOG.info("POSTed Lock Status");
                        break;
                    default:
                        LOG.error("Error POSTing Lock Status");
                        WebServiceErrorHelper.handleError(statusCode, "", LockStatusFragment.this);
                        break;
                }
            }
        });
    }

    /**
     * Any earlier dialog, showing or hidden, is dismissed before being replaced. Back cannot
     * dismiss the new one, and Cancel leaves for the vehicles activity.
     */
    private void showLockingDialog() {
        if (statusChangeDialog != null) {
            statusChangeDialog.dismiss();
        }

        statusChangeDialog = new ProgressDialog(getContext());
        statusChangeDialog.setMessage(getResources().getString(R.string.frag_lock_status_locking_message));
        statusChangeDialog.setIndeterminate(true);
        statusChangeDialog.setCancelable(false);
        statusChangeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockBluetoothInteraction.startVehiclesActivity();
            }
        });
        statusChangeDialog.show();
    }

    /**
     * The same as showLockingDialog, except for the unlocking message.
     */
    private void showUnlockingDialog() {
        if (statusChangeDialog != null) {
            statusChangeDialog.dismiss();
        }

        statusChangeDialog = new ProgressDialog(getContext());
        statusChangeDialog.setMessage(getResources().getString(R.string.frag_lock_status_unlocking_message));
        statusChangeDialog.setIndeterminate(true);
        statusChangeDialog.setCancelable(false);
        statusChangeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockBluetoothInteraction.startVehiclesActivity();
            }
        });
        statusChangeDialog.show();
    }

    /**
     * Shown when a lock is requested while the door reads OPEN. The OK button has no action.
     */
    private void showInvalidLockRequestDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.frag_lock_status_invalid_lock_request_dialog_title);
        alertDialog.setMessage(R.string.frag_lock_status_invalid_lock_request_dialog_message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.create().show();
    }

    /**
     * Shown by the status change timeout when the lock did not reach LOCKED.
     */
    private void showFailedToLockDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.frag_lock_status_failed_to_change_status_title);
        alertDialog.setMessage(R.string.frag_lock_status_failed_to_lock_message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.create().show();
    }

    /**
     * Shown by the status change timeout when the lock did not reach UNLOCKED.
     */
    private void showFailedToUnlockDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.frag_lock_status_failed_to_change_status_title);
        alertDialog.setMessage(R.string.frag_lock_status_failed_to_unlock_message);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.create().show();
    }

    /**
     * Called by the handshake watchdog. It closes the connecting dialog, and the OK button of the
     * alert leads to the vehicles activity.
     */
    public void handleHandshakeFailure() {
        LOG.error("Failed to handshake with the lock");
        if (lockBluetoothInteraction.getConnectingDialog() != null) {
            lockBluetoothInteraction.getConnectingDialog().dismiss();
        }

        AlertDialog.Builder invalidLockDialog = new AlertDialog.Builder(getActivity());
        invalidLockDialog.setMessage(getResources().getString(R.string.act_lock_control_connect_failed_message));
        invalidLockDialog.setTitle(getResources().getString(R.string.act_lock_control_connect_failed_title));
        invalidLockDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lockBluetoothInteraction.startVehiclesActivity();
                    }
                });
        Dialog connectFailedDialog = invalidLockDialog.create();
        connectFailedDialog.show();
    }

    /**
     * Both force items are added in group 0 with order 0, under the force action title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.frag_lock_status_force_action);
        menu.add(0, FORCE_LOCK_ITEM_ID, 0, R.string.frag_lock_status_force_lock);
        menu.add(0, FORCE_UNLOCK_ITEM_ID, 0, R.string.frag_lock_status_force_unlock);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item IDs that match neither force item are ignored, and false is returned in every case.
        switch (item.getItemId()) {
            case FORCE_LOCK_ITEM_ID:
                forceLock();
                break;
            case FORCE_UNLOCK_ITEM_ID:
                forceUnlock();
                break;
        }
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onRequestManualTransactionAuthorizationCode(boolean requestFromServer);
    }

    /**
     * Cancels any running inactivity timer and starts a new one. When it expires, the host opens
     * the vehicles activity. It is called on connect, on each lock, force lock or unlock attempt,
     * and on manual code handling.
     */
    public void restartTimeoutCountDownTimer() {
        LOG.debug("Timeout timer restarted");
        // restart/start countdowntimer
        if (timeoutCountDownTimer != null) {
            timeoutCountDownTimer.cancel();
        }

        timeoutCountDownTimer = new CountDownTimer(timeout * 1000, timeout * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                lockBluetoothInteraction.startVehiclesActivity();
            }
        }.start();
    }

    /**
     * Cancels the timer and clears the reference so a later restart starts from nothing. It is
     * used before manual code entry and before switching to lock initialization.
     */
    public void clearCountDownTimer() {
        LOG.debug("Timeout timer cancelled and set to null");
        if (timeoutCountDownTimer != null) {
            timeoutCountDownTimer.cancel();
            timeoutCountDownTimer = null;
        }
    }

    /**
     * Relies on onCreateView having run, since that is where initializeAnotherLockButton is
     * assigned.
     */
    public void setTestInitializedLockMode(boolean testInitializedLockMode) {
        if (testInitializedLockMode) {
            initializeAnotherLockButton.setVisibility(View.VISIBLE);
        } else {
            initializeAnotherLockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the inactivity timer and disconnects first, so neither the timer nor the link outlives
     * the switch to InitializeLockActivity.
     */
    private void onInitializeAnotherLock() {
        clearCountDownTimer();
        lockBluetoothInteraction.disconnectFromLock();

        Intent myIntent = new Intent();
        myIntent.setClass(getActivity().getApplicationContext(), InitializeLockActivity.class);
        startActivity(myIntent);
    }
}
