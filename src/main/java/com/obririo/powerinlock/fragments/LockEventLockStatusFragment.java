/*
 * Shows the before-and-after lock status recorded for one lock event. newInstance packs the
 * event's lock status id, event type (as its int value) and user's full name into the fragment
 * arguments, and onCreate unpacks them into fields. onCreateView inflates the layout with the
 * loading panel showing, sets the authentication details on the lock status service and requests
 * the status by id. The callback sends failures to the token or error helpers; on success
 * initializeLockStatus switches to the content panel and fills the event header, the local date
 * and time, the 'after' column and, when a previous status exists, the 'before' column.
 */
package com.obririo.powerinlock.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockStatusService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockEventDto;
import com.obririo.powerinlock.webservices.models.LockEventType;
import com.obririo.powerinlock.webservices.models.LockStatusResponseDto;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for displaying the Lock Status associated with a specific Lock Event
 * Use the {@link LockEventLockStatusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LockEventLockStatusFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants or onCreate gets Bundle defaults instead of the event's values.
     */
    private static final String ARG_LOCK_STATUS_ID = "lockStatusId";
    private static final String ARG_LOCK_EVENT_TYPE = "lockEventType";
    private static final String ARG_LOCK_EVER_USER = "lockEventUser";
    /**
     * The logger is looked up by a fixed string, so renaming the class does not change the logger
     * name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("LockEventLockStatusFragment");

    /**
     * Created once per fragment in the constructor; onCreateView sets fresh authentication details
     * on it before every request.
     */
    private LockStatusService lockStatusService;
    /**
     * These three fields are filled only in onCreate from the arguments; without arguments they
     * keep their defaults (0, null, null).
     */
    private int lockStatusId;
    private LockEventType lockEventType;
    private String lockEventUser;

    /**
     * Factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param lockEvent The Lock Event to get the Lock Status for
     * @return A new instance of fragment LockEventLockStatusFragment.
     */
    public static LockEventLockStatusFragment newInstance(LockEventDto lockEvent) {
        // The caller must pass a lock event whose user is non-null, because the user's getters are
        // called directly here.
        LockEventLockStatusFragment fragment = new LockEventLockStatusFragment();
        Bundle args = new Bundle();
        // Joins first and last name with one space, so a user with first name "A" and last name
        // "B" is stored as "A B".
        String userName = String.format("%s %s", lockEvent.getUser().getFirstName(), lockEvent.getUser().getLastName());
        args.putInt(ARG_LOCK_STATUS_ID, lockEvent.getLockStatusId());
        // Bundles cannot hold the enum directly, so its int from getValue is stored; onCreate
        // turns it back with LockEventType.fromInt.
        args.putInt(ARG_LOCK_EVENT_TYPE, lockEvent.getLockEventType().getValue());
        args.putString(ARG_LOCK_EVER_USER, userName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, which is why all
     * input travels through the arguments Bundle rather than constructor parameters.
     */
    public LockEventLockStatusFragment() {
        this.lockStatusService = new LockStatusService();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built without newInstance, in which case
        // the fields are left unset.
        if (getArguments() != null) {
            this.lockStatusId = getArguments().getInt(ARG_LOCK_STATUS_ID);
            this.lockEventType = LockEventType.fromInt(getArguments().getInt(ARG_LOCK_EVENT_TYPE));
            this.lockEventUser = getArguments().getString(ARG_LOCK_EVER_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_lockevent_lockstatus, container, false);

        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.frag_lock_events_lockstatus_content_layout);
        LinearLayout loadingLayout = (LinearLayout) view.findViewById(R.id.frag_lock_events_lockstatus_loading_layout);
        // The loading panel stays visible and the content hidden until a successful callback swaps
        // them in initializeLockStatus; on error they are not swapped here.
        contentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // Set authentication details for the web service
        String authToken = PowerInLockApplication.getUserAuthToken();
        // The current token and device id are read on each view creation, so a token refreshed
        // since the last request is picked up.
        String deviceId = MobileDeviceService.getMobileDeviceId();
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(authToken, deviceId);
        this.lockStatusService.setAuthenticationDetails(authenticationDetails);

        // The request uses the id unpacked in onCreate; exactly one of the two callback methods
        // below handles the result.
        this.lockStatusService.getLockStatus(this.lockStatusId, new LockStatusService.OnGetLockStatus() {
            @Override
            public void onGetLockStatusError(String error, Integer statusCode) {
                LOG.debug("Error getting Lock Status");
                // The screen may have been left before the answer came
                if (getActivity() == null) {
                    return;
                }

                // statusCode is an Integer and may be null, so it is checked first to avoid
                // unboxing null in the comparison; only a 401 goes to the token helper.
                if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                    AuthenticationTokenHelper.handleInvalidAuthToken(LockEventLockStatusFragment.this);
                }
                else {
                    // Every other failure, including a null status code, is handed to the generic
                    // error helper together with this fragment.
                    WebServiceErrorHelper.handleError(statusCode, error, LockEventLockStatusFragment.this);
                }
            }

            @Override
            public void onGetLockStatus(LockStatusResponseDto lockStatusResponse) {
                LOG.debug("Got Lock Status successfully");
                // The screen may have been left before the answer came
                if (getActivity() == null) {
                    return;
                }
                // Runs only when the activity is still present, since initializeLockStatus looks
                // every view up through getActivity().
                initializeLockStatus(lockStatusResponse);
            }
        });

        return view;
    }

    /**
     * Both lifecycle overrides only call through to the superclass and add no behaviour.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Initialize the UI elements for the lock status
     * @param lockStatus
     */
    private void initializeLockStatus(LockStatusResponseDto lockStatus) {
        // Views are found through the activity's hierarchy rather than the fragment's own root
        // view, so they must still be attached when the callback runs.
        LinearLayout contentLayout = (LinearLayout) getActivity().findViewById(R.id.frag_lock_events_lockstatus_content_layout);
        LinearLayout loadingLayout = (LinearLayout) getActivity().findViewById(R.id.frag_lock_events_lockstatus_loading_layout);
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        ImageView eventTypeIcon = (ImageView) getActivity().findViewById(R.id.fragment_lockevent_lockstatus_eventtype);
        TextView eventTypeText = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_event_type_text);
        TextView eventDateText = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_event_date_text);
        TextView eventTimeText = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_event_time_text);
        TextView eventUserText = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_event_user);

        // Prefixes the user's name with the localized "by" string, giving for example "<by text> A
        // B".
        eventUserText.setText(String.format("%s %s", getString(R.string.frag_lock_events_by), lockEventUser));

        // Set lock event type text & icon
        switch (this.lockEventType) {
            case LOCK:
                eventTypeIcon.setImageResource(R.drawable.locked_icon);
                eventTypeText.setText(R.string.frag_lock_events_lock);
                break;
            case UNLOCK:
                eventTypeIcon.setImageResource(R.drawable.unlocked_icon);
                eventTypeText.setText(R.string.frag_lock_events_unlock);
                break;
            case LOCK_DOOR_OPEN:
                eventTypeIcon.setImageResource(R.drawable.locked_icon);
                eventTypeText.setText(R.string.frag_lock_events_lock_door_open);
                break;
            case CONFIGURATION_UPDATE:
                eventTypeIcon.setImageResource(R.drawable.configuration_icon);
                eventTypeText.setText(R.string.frag_lock_events_configuration_update);
                break;
        }

        // Lock Status Timestamp Format: yyyy-MM-dd HH:mm:ss (UTC Time Zone)
        try {
            // Locale.US keeps digit and field parsing fixed regardless of the device language, and
            // the parser is pinned to UTC because the server timestamp is in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // On a ParseException the date and time views keep their layout text and the stack
            // trace is printed; the status columns below are still filled because the catch covers
            // only this block.
            Date parsed = sdf.parse(lockStatus.getTimestamp());
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            DateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
            // The parsed instant is shown in the device's default time zone, so 14:05:09 UTC
            // appears as "4:05:09 PM" on a device at UTC+2, and the date can move by a day near
            // midnight.
            dateFormat.setTimeZone(TimeZone.getDefault());
            timeFormat.setTimeZone(TimeZone.getDefault());
            String date = dateFormat.format(parsed);
            String time = timeFormat.format(parsed);

            eventDateText.setText(date);
            eventTimeText.setText(time);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // Set the lock status information for 'After Lock Event'
        setLockStatusAfter(lockStatus);

        // Set the lock status information for 'Before Lock Event'
        if (lockStatus.getPreviousLockStatus() != null) {
            // Without a previous status the 'before' column keeps whatever the layout shows by
            // default.
            setLockStatusBefore(lockStatus.getPreviousLockStatus());
        }
    }

    /**
     * Fills the 'before' column; each flag maps 0 and 1 to a pair of strings, and any other value
     * leaves that view's text unchanged.
     */
    private void setLockStatusBefore(LockStatusResponseDto lockStatus) {
        // Set Door
        TextView txtDoor = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_door_before);
        switch (lockStatus.getDoor()) {
            case 0:
                txtDoor.setText(getString(R.string.frag_lock_events_closed));
                break;
            case 1:
                txtDoor.setText(getString(R.string.frag_lock_events_open));
                break;
        }

        // Set Lock Pin
        TextView txtLockPin = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_lock_pin_before);
        // Lock pin and unlock pin use the same out/in wording for 0 and 1.
        switch (lockStatus.getLockPin()) {
            case 0:
                txtLockPin.setText(getString(R.string.frag_lock_events_out));
                break;
            case 1:
                txtLockPin.setText(getString(R.string.frag_lock_events_in));
                break;
        }

        // Set Unlock Pin
        TextView txtUnlockPin = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_unlock_pin_before);
        switch (lockStatus.getUnlockPin()) {
            case 0:
                txtUnlockPin.setText(getString(R.string.frag_lock_events_out));
                break;
            case 1:
                txtUnlockPin.setText(getString(R.string.frag_lock_events_in));
                break;
        }

        // Set Motor Control
        TextView txtMotor = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_motor_before);
        switch (lockStatus.getMotor()) {
            case 0:
                txtMotor.setText(getString(R.string.frag_lock_events_off));
                break;
            case 1:
                txtMotor.setText(getString(R.string.frag_lock_events_on));
                break;
        }

        // Set Command Busy
        TextView txtCommandBusy = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_command_busy_before);
        // 0 shows idle and 1 shows busy.
        switch (lockStatus.getCommandBusy()) {
            case 0:
                txtCommandBusy.setText(getString(R.string.frag_lock_events_idle));
                break;
            case 1:
                txtCommandBusy.setText(getString(R.string.frag_lock_events_busy));
                break;
        }

        // Set Buzzer Enabled/Disabled
        TextView txtBuzzer = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_buzzer_before);
        switch (lockStatus.getBuzzer()) {
            case 0:
                txtBuzzer.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtBuzzer.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoLocking Enabled/Disabled
        TextView txtAutoLocking = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autolocking_before);
        switch (lockStatus.getAutoLocking()) {
            case 0:
                txtAutoLocking.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtAutoLocking.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoLocking Time
        TextView txtAutoLockingTime = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autolocking_time_before);
        // The time is inserted with %s, so a value of 30 shows as "30" followed by a space and the
        // localized seconds string.
        txtAutoLockingTime.setText(String.format("%s %s", lockStatus.getAutoLockingTime(), getString(R.string.frag_lock_events_sec)));


        // Set AutoRelocking Enabled/Disabled
        TextView txtAutoRelocking = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autorelocking_before);
        switch (lockStatus.getAutoRelocking()) {
            case 0:
                txtAutoRelocking.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtAutoRelocking.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoRelocking Time
        TextView txtAutoRelockingTime = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autorelocking_time_before);
        // Same formatting as the auto-locking time, applied to the relocking delay.
        txtAutoRelockingTime.setText(String.format("%s %s", lockStatus.getAutoRelockingTime(), getString(R.string.frag_lock_events_sec)));
    }

    /**
     * Mirrors setLockStatusBefore field for field but writes to the *_after view ids; a change to
     * any mapping must be made in both methods to keep the columns consistent.
     */
    private void setLockStatusAfter(LockStatusResponseDto lockStatus) {
        // Set Door
        TextView txtDoor = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_door_after);
        // Door 0 is shown as closed and 1 as open, matching the 'before' column.
        switch (lockStatus.getDoor()) {
            case 0:
                txtDoor.setText(getString(R.string.frag_lock_events_closed));
                break;
            case 1:
                txtDoor.setText(getString(R.string.frag_lock_events_open));
                break;
        }

        // Set Lock Pin
        TextView txtLockPin = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_lock_pin_after);
        switch (lockStatus.getLockPin()) {
            case 0:
                txtLockPin.setText(getString(R.string.frag_lock_events_out));
                break;
            case 1:
                txtLockPin.setText(getString(R.string.frag_lock_events_in));
                break;
        }

        // Set Unlock Pin
        TextView txtUnlockPin = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_unlock_pin_after);
        switch (lockStatus.getUnlockPin()) {
            case 0:
                txtUnlockPin.setText(getString(R.string.frag_lock_events_out));
                break;
            case 1:
                txtUnlockPin.setText(getString(R.string.frag_lock_events_in));
                break;
        }

        // Set Motor Control
        TextView txtMotor = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_motor_after);
        // Motor 0 is shown as off and 1 as on; other values leave the view unchanged.
        switch (lockStatus.getMotor()) {
            case 0:
                txtMotor.setText(getString(R.string.frag_lock_events_off));
                break;
            case 1:
                txtMotor.setText(getString(R.string.frag_lock_events_on));
                break;
        }

        // Set Command Busy
        TextView txtCommandBusy = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_command_busy_after);
        switch (lockStatus.getCommandBusy()) {
            case 0:
                txtCommandBusy.setText(getString(R.string.frag_lock_events_idle));
                break;
            case 1:
                txtCommandBusy.setText(getString(R.string.frag_lock_events_busy));
                break;
        }

        // Set Buzzer Enabled/Disabled
        TextView txtBuzzer = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_buzzer_after);
        // Buzzer, auto-locking and auto-relocking all use the same disabled/enabled strings for 0
        // and 1.
        switch (lockStatus.getBuzzer()) {
            case 0:
                txtBuzzer.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtBuzzer.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoLocking Enabled/Disabled
        TextView txtAutoLocking = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autolocking_after);
        switch (lockStatus.getAutoLocking()) {
            case 0:
                txtAutoLocking.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtAutoLocking.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoLocking Time
        TextView txtAutoLockingTime = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autolocking_time_after);
        // Shows the auto-locking delay in seconds, using the same "%s %s" format as the 'before'
        // column.
        txtAutoLockingTime.setText(String.format("%s %s", lockStatus.getAutoLockingTime(), getString(R.string.frag_lock_events_sec)));


        // Set AutoRelocking Enabled/Disabled
        TextView txtAutoRelocking = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autorelocking_after);
        switch (lockStatus.getAutoRelocking()) {
            case 0:
                txtAutoRelocking.setText(getString(R.string.frag_lock_events_disabled));
                break;
            case 1:
                txtAutoRelocking.setText(getString(R.string.frag_lock_events_enabled));
                break;
        }

        // Set AutoRelocking Time
        TextView txtAutoRelockingTime = (TextView) getActivity().findViewById(R.id.frag_lock_events_lockstatus_autorelocking_time_after);
        // Last view in the 'after' column; it is written regardless of whether auto-relocking is
        // enabled.
        txtAutoRelockingTime.setText(String.format("%s %s", lockStatus.getAutoRelockingTime(), getString(R.string.frag_lock_events_sec)));
    }
}
