/*
 * Shows one configuration-update event: who made it, when it happened, and the lock settings after
 * the change beside the settings before it. newInstance packs the configuration id and the user's
 * full name into the arguments, and onCreate reads them back. onCreateView shows the loading
 * layout and requests that configuration with the current auth token. On success the content
 * layout replaces the loading one, and every field is filled from the response. The response's
 * previous configuration fills the before column; when there is none, each before field shows a
 * not-available marker. A 401 goes to the token handler and other failures go to the generic error
 * handler.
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
import com.obririo.powerinlock.webservices.LockConfigurationService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockConfigurationResponseDto;
import com.obririo.powerinlock.webservices.models.LockEventDto;
import com.obririo.powerinlock.webservices.models.LockEventType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockEventLockConfigurationFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("LockEventLockConfigurationFragment");

    /**
     * Argument keys that newInstance writes and onCreate reads; the two must stay identical.
     */
    private static final String ARG_LOCK_CONFIGURATION_ID = "lockConfigurationId";
    private static final String ARG_LOCK_EVENT_USER = "lockEventUser";

    private LockEventType lockEventType;
    /**
     * Id sent to the configuration service; stays 0 if the fragment was created without arguments.
     */
    private int lockConfigurationId;
    private String lockEventUser;
    private LockConfigurationService lockConfigurationService = new LockConfigurationService();


    /**
     * Only the configuration id and the user's display name are copied into the Bundle, as an int
     * and a String. The name is first name, a space, then last name. A null part appears as the
     * text null, and a null user throws here.
     */
    public static LockEventLockConfigurationFragment newInstance(LockEventDto lockEventDto) {
        LockEventLockConfigurationFragment fragment = new LockEventLockConfigurationFragment();
        Bundle args = new Bundle();

        String lockEventUser = String.format("%s %s",
                lockEventDto.getUser().getFirstName(), lockEventDto.getUser().getLastName());

        args.putInt(ARG_LOCK_CONFIGURATION_ID, lockEventDto.getLockConfigurationId());
        args.putString(ARG_LOCK_EVENT_USER, lockEventUser);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; the state
     * comes back from the arguments in onCreate.
     */
    public LockEventLockConfigurationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lockConfigurationId = getArguments().getInt(ARG_LOCK_CONFIGURATION_ID);
            lockEventUser = getArguments().getString(ARG_LOCK_EVENT_USER);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockevent_lockconfiguration, container, false);

        LinearLayout configurationLayout = (LinearLayout)
                view.findViewById(R.id.frag_lock_events_lockconfiguration_content_layout);
        LinearLayout loadingLayout = (LinearLayout)
                view.findViewById(R.id.frag_lock_events_lockconfiguration_loading_layout);

        // Until the response arrives only the loading layout is visible;
        // initializeLockConfiguation reverses both.
        configurationLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // The token and device id are read each time the view is created, so every opening of this
        // screen sends the current token.
        AuthenticationDetails authenticationDetails =
                new AuthenticationDetails(
                        PowerInLockApplication.getUserAuthToken(),
                        MobileDeviceService.getMobileDeviceId());
        lockConfigurationService.setAuthenticationDetails(authenticationDetails);
        lockConfigurationService.getLockConfiguration(lockConfigurationId,
                new LockConfigurationService.OnGetLockConfiguration() {
                    @Override
                    public void onGetLockConfigurationError(
                            String errorMessage, Integer responseCode) {
                        LOG.debug("Error getting Lock Configuration");
                        // The screen may have been left before the answer came
                        if (getActivity() == null) {
                            return;
                        }
                        // responseCode may be null, so it is tested before being unboxed for the
                        // comparison. A 401 goes to the token handler; any other code, or none,
                        // goes to the generic handler.
                        if (responseCode != null && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                            AuthenticationTokenHelper.handleInvalidAuthToken(
                                    LockEventLockConfigurationFragment.this);
                        } else {
                            WebServiceErrorHelper.handleError(
                                    responseCode, errorMessage, LockEventLockConfigurationFragment.this);
                        }
                    }

                    @Override
                    public void onGetLockConfiguration(LockConfigurationResponseDto lockConfigDto) {
                        LOG.debug("Got Lock Configuration successfully");
                        // The screen may have been left before the answer came
                        if (getActivity() == null) {
                            return;
                        }
                        // Runs only while attached and fills the whole screen in one pass from
                        // this single response.
                        initializeLockConfiguation(lockConfigDto);
                    }
                });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Views are found through the activity's view hierarchy, which contains this fragment's view
     * once attached; the null-activity check in the callback guards these lookups. The header
     * fields are filled first, then the after column, then the before column.
     */
    private void initializeLockConfiguation(LockConfigurationResponseDto configurationAfter) {
        LinearLayout configurationLayout = (LinearLayout)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_content_layout);
        LinearLayout loadingLayout = (LinearLayout)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_loading_layout);

        configurationLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        ImageView eventTypeIcon = (ImageView)
                getActivity().findViewById(R.id.fragment_lockevent_lockstatus_eventtype);
        TextView eventTypeText = (TextView)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_event_type_text);
        TextView eventDate = (TextView)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_event_date_text);
        TextView eventTime = (TextView)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_event_time_text);
        TextView eventUser = (TextView)
                getActivity().findViewById(R.id.frag_lock_events_lockconfiguration_event_user);

        // Prefixes the stored full name with the localized by-string, separated by a space.
        eventUser.setText(String.format("%s %s", getString(R.string.frag_lock_events_by), lockEventUser));
        eventTypeIcon.setImageResource(R.drawable.configuration_icon);
        eventTypeText.setText(R.string.frag_lock_events_configuration_update);

        try {
            // The timestamp arrives as yyyy-MM-dd HH:mm:ss in UTC and is shown as a date and a
            // 12-hour time in the device's zone. For example, 13:05:00 UTC in a zone one hour
            // ahead becomes 2:05:00 PM, and a shift past midnight changes the shown date too.
            // Locale.US keeps the digits and AM/PM markers fixed whatever the device language.
            SimpleDateFormat inputFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date happendAt = inputFormat.parse(configurationAfter.getTimestamp());
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            DateFormat timeFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);

            dateFormat.setTimeZone(TimeZone.getDefault());
            timeFormat.setTimeZone(TimeZone.getDefault());

            eventDate.setText(dateFormat.format(happendAt));
            eventTime.setText(timeFormat.format(happendAt));
        } catch (ParseException e) {
            // A timestamp that does not match leaves the date and time views as the layout defines
            // them; the settings below are still filled.
            e.printStackTrace();
        }

        setLockConfigurationAfter(configurationAfter);

        // Without a previous configuration every before field shows the not-available text rather
        // than being left blank.
        if (configurationAfter.getPreviousLockConfiguration() != null) {
            setPreviousLockConfiguration(configurationAfter.getPreviousLockConfiguration());
        } else {
            setNoPreviousLockConfiguration();
        }
    }

    /**
     * Puts the same not-available string in all five before fields and leaves the after fields
     * untouched.
     */
    private void setNoPreviousLockConfiguration() {
        TextView lockConfigurationBuzzerTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_buzzer_before);
        TextView lockConfigurationAutoLockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_before);
        TextView lockConfigurationAutoLockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_time_before);
        TextView lockConfigurationAutoRelockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_before);
        TextView lockConfigurationAutoRelockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_time_before);

        lockConfigurationBuzzerTextView.setText(R.string.frag_lock_events_na);
        lockConfigurationAutoLockingTextView.setText(R.string.frag_lock_events_na);
        lockConfigurationAutoLockingTimeTextView.setText(R.string.frag_lock_events_na);
        lockConfigurationAutoRelockingTextView.setText(R.string.frag_lock_events_na);
        lockConfigurationAutoRelockingTimeTextView.setText(R.string.frag_lock_events_na);
    }

    /**
     * Fills the before column from the previous configuration, using the same rules as
     * setLockConfigurationAfter. Flags map 1 to enabled and 0 to disabled, and any other value
     * matches no case, so the view keeps its existing text. Times are shown as the value, a space
     * and the localized seconds unit; for example, 30 becomes 30 followed by that unit.
     */
    private void setPreviousLockConfiguration(LockConfigurationResponseDto lockConfigurationResponseDto) {
        TextView lockConfigurationBuzzerTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_buzzer_before);
        switch (lockConfigurationResponseDto.getBuzzer()) {
            case 1:
                lockConfigurationBuzzerTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationBuzzerTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoLockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_before);
        switch (lockConfigurationResponseDto.getAutoLocking()) {
            case 1:
                lockConfigurationAutoLockingTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationAutoLockingTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoLockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_time_before);
        lockConfigurationAutoLockingTimeTextView.setText(
                String.format("%s %s", lockConfigurationResponseDto.getAutoLockingTime()
                        , getString(R.string.frag_lock_events_sec)));

        TextView lockConfigurationAutoRelockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_before);
        switch (lockConfigurationResponseDto.getAutoRelocking()) {
            case 1:
                lockConfigurationAutoRelockingTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationAutoRelockingTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoRelockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_time_before);
        lockConfigurationAutoRelockingTimeTextView.setText(
                String.format("%s %s", lockConfigurationResponseDto.getAutoRelockingTime()
                        , getString(R.string.frag_lock_events_sec)));
    }

    /**
     * Fills the after column from the configuration fetched for this event. Only the view ids
     * differ from setPreviousLockConfiguration, so a change to the display rules has to be made in
     * both.
     */
    private void setLockConfigurationAfter(LockConfigurationResponseDto lockConfigurationResponseDto) {
        TextView lockConfigurationBuzzerTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_buzzer_after);
        // There is no default case, so a value other than 1 or 0 keeps whatever text the layout
        // gave the view.
        switch (lockConfigurationResponseDto.getBuzzer()) {
            case 1:
                lockConfigurationBuzzerTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationBuzzerTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoLockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_after);
        switch (lockConfigurationResponseDto.getAutoLocking()) {
            case 1:
                lockConfigurationAutoLockingTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationAutoLockingTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoLockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autolocking_time_after);
        // The unit string is looked up for each field, so it follows the device language, while
        // the number is printed as received.
        lockConfigurationAutoLockingTimeTextView.setText(
                String.format("%s %s", lockConfigurationResponseDto.getAutoLockingTime()
                        , getString(R.string.frag_lock_events_sec)));

        TextView lockConfigurationAutoRelockingTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_after);
        switch (lockConfigurationResponseDto.getAutoRelocking()) {
            case 1:
                lockConfigurationAutoRelockingTextView.setText(getString(R.string.frag_lock_events_enabled));
                break;
            case 0:
                lockConfigurationAutoRelockingTextView.setText(getString(R.string.frag_lock_events_disabled));
                break;
        }

        TextView lockConfigurationAutoRelockingTimeTextView = (TextView) getActivity().findViewById(
                R.id.frag_lock_events_lockconfiguration_autorelocking_time_after);
        lockConfigurationAutoRelockingTimeTextView.setText(
                String.format("%s %s", lockConfigurationResponseDto.getAutoRelockingTime()
                        , getString(R.string.frag_lock_events_sec)));
    }
}
