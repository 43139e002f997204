/*
 * Shows one lock log entry on screen. newInstance packs a LockLogDto into the argument Bundle,
 * onCreate reads it back into lockLog, and onCreateView inflates the layout, fills the command,
 * date and time views, then calls addLogDetailsRows to append label/value rows to the GridLayout.
 * Each row is built by addLockLogDetailsRow as three cells on a new last row, and helper methods
 * skip null values and format booleans and integers. Integer codes are mapped to string resources
 * through switches, and a code that matches no case adds no row. The host context must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.obririo.powerinlock.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.webservices.models.LockLogDto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LockLogDetailsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LockLogDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LockLogDetailsFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_LOCK_LOG = "param1";

    /**
     * Set in onCreate from the arguments. addLogDetailsRows reads it outside any try block, so the
     * fragment needs to be built through newInstance so that this is non-null by onCreateView.
     */
    private LockLogDto lockLog;
    /**
     * Assigned in onCreateView before any row is added; addLockLogDetailsRow grows its row count
     * by one per call.
     */
    private GridLayout gridLayout;

    /**
     * Holds the attached context only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * entry travels in the arguments Bundle instead of a constructor parameter.
     */
    public LockLogDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param lockLog The lock log entry to show.
     * @return A new instance of fragment LockLogDetailsFragment.
     */
    public static LockLogDetailsFragment newInstance(LockLogDto lockLog) {
        // Putting the entry in the arguments, not a field, lets it survive when the framework
        // recreates the fragment; putParcelable requires LockLogDto to be Parcelable.
        LockLogDetailsFragment fragment = new LockLogDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_LOCK_LOG, lockLog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was constructed directly, in which case
        // lockLog stays null.
        if (getArguments() != null) {
            lockLog = getArguments().getParcelable(ARG_LOCK_LOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_lock_log_details, container, false);
        // Looked up before the try block so the grid is ready for addLogDetailsRows even if the
        // header code fails.
        gridLayout = (GridLayout)view.findViewById(R.id.frag_lock_log_details_grid_layout);

        // Any exception here, including a ParseException from the timestamp, is swallowed; views
        // already set keep their text and the rest stay as inflated, and the detail rows are still
        // added afterwards.
        try {
            TextView commandTextView = (TextView)view.findViewById(R.id.frag_lock_log_details_command);
            TextView dateTextView = (TextView)view.findViewById(R.id.frag_lock_log_details_date);
            TextView timeTextView = (TextView)view.findViewById(R.id.frag_lock_log_details_time);

            // The server timestamp is read as UTC; for example a time part of 14:30:00 becomes an
            // instant that a device in UTC-5 formats as "9:30:00 AM".
            SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Locale.US fixes the month/day/year order and the AM/PM markers regardless of the
            // device locale, while the zone follows the device.
            DateFormat localFormattedDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
            localFormattedDateFormat.setTimeZone(TimeZone.getDefault());

            DateFormat localFormattedTimeFormat = new SimpleDateFormat("h:mm:ss a", Locale.US);
            localFormattedTimeFormat.setTimeZone(TimeZone.getDefault());

            // Set before the timestamp is parsed, so the command still shows when parsing fails.
            commandTextView.setText(lockLog.getCommandName());

            // The parsed Date is an absolute instant, and only the formatters apply the local
            // zone. If parsing throws, the date and time below stay blank.
            Date localTime = utcDateTimeFormat.parse(lockLog.getTimestamp());

            // Date and time come from the same local instant, so near midnight the date shifts
            // too: 02:00:00 UTC on a UTC-5 device shows the previous day's date with "9:00:00 PM".
            dateTextView.setText(localFormattedDateFormat.format(localTime));
            timeTextView.setText(localFormattedTimeFormat.format(localTime));
        }
        catch (Exception e) { }

        // Outside the try block, so the detail rows are appended whether or not the header was
        // filled.
        addLogDetailsRows();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener interface declares no methods, so this check only enforces that the host
        // implements the type; any other context makes attaching throw.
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
        // Cleared so the fragment keeps no reference to the context once detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Each call raises the grid's row count by one and fills the new last row with a label in
     * column 0, a fixed-width spacer in column 1 and the value in column 2; for example, a row
     * count of 3 becomes 4 and all three cells go into row index 3.
     */
    private void addLockLogDetailsRow(@StringRes int stringResource,
                                      String valueString) {
        Resources r = getResources();
        // Converts 4 dp to pixels for the vertical padding of both text cells; at a density of 2.0
        // this is 8 px.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics()));

        // Growing the count first makes getRowCount() - 1 below equal to the index of the row
        // being added.
        gridLayout.setRowCount(gridLayout.getRowCount() + 1);

        GridLayout.Spec tableColumn1 = GridLayout.spec(0 , GridLayout.LEFT);
        GridLayout.Spec tableRow = GridLayout.spec(gridLayout.getRowCount()-1);
        TextView textView = new TextView(getContext());
        textView.setText(getString(stringResource));
        // Both text cells use the fixed light-theme primary text color rather than a theme
        // attribute.
        textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.primary_text_light));
        textView.setPadding(0, padding, 0, padding);
        gridLayout.addView(textView, new GridLayout.LayoutParams(tableRow, tableColumn1));

        // The spacer sets the minimum gap between label and value columns: 30 dp, which is 60 px
        // at a density of 2.0.
        int spaceWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()));
        GridLayout.Spec tableColumn2 = GridLayout.spec(1, GridLayout.LEFT);
        GridLayout.Spec tableRow2 = GridLayout.spec(gridLayout.getRowCount()-1);
        Space spacer = new Space(getContext());

        spacer.setMinimumWidth(spaceWidth);
        gridLayout.addView(spacer, new GridLayout.LayoutParams(tableRow2, tableColumn2));

        GridLayout.Spec tableColumn3 = GridLayout.spec(2, GridLayout.LEFT);
        GridLayout.Spec tableRow3 = GridLayout.spec(gridLayout.getRowCount()-1);
        TextView textView2 = new TextView(getContext());
        textView2.setText(valueString);
        textView2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.primary_text_light));
        textView2.setPadding(0, padding, 0, padding);
        gridLayout.addView(textView2, new GridLayout.LayoutParams(tableRow3, tableColumn3));
    }

    /**
     * A null value adds no row; true shows the "enabled" string and false the "disabled" string.
     */
    private void addBooleanLockLogDetailsRow(@StringRes int stringResource, Boolean value) {
        if (value != null) {
            if (value) {
                addLockLogDetailsRow(stringResource, getResources().getString(R.string.frag_lock_log_details_enabled));
            }
            else {
                addLockLogDetailsRow(stringResource, getResources().getString(R.string.frag_lock_log_details_disabled));
            }
        }
    }

    /**
     * Skips null values and otherwise shows the number, a space and the suffix, adding "s" unless
     * the value is 1 or the suffix is empty: 1 with "v" gives "1 v", 12 with "v" gives "12 vs",
     * and 3 with "" gives "3 " with a trailing space.
     */
    private void addIntegerLockLogDetailsRow(@StringRes int stringResource, Integer value, String postFix) {
        if (value != null) {
            if (value != 1 && !postFix.equals("")) {
                postFix += "s";
            }

            addLockLogDetailsRow(stringResource, Integer.toString(value) + " " + postFix);
        }
    }

    /**
     * Rows appear in the order of the checks below; a null field or an unmatched code adds
     * nothing, so the number of rows varies per entry.
     */
    private void addLogDetailsRows() {
        // Lock status code 0 shows "locked" and 1 shows "not locked"; unlock status below uses the
        // same 0/1 pattern.
        if (lockLog.getLockStatus() != null) {
            switch (lockLog.getLockStatus()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_lock_status, getResources().getString(R.string.frag_lock_log_details_locked));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_lock_status, getResources().getString(R.string.frag_lock_log_details_not_locked));
                    break;
            }
        }

        if (lockLog.getUnlockStatus() != null) {
            switch (lockLog.getUnlockStatus()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_unlock_status, getResources().getString(R.string.frag_lock_log_details_unlocked));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_unlock_status, getResources().getString(R.string.frag_lock_log_details_not_unlocked));
                    break;
            }
        }

        // Door status codes are 1 for open and 2 for closed; 0 or any other value adds no row, and
        // doors 2 and 3 follow the same mapping.
        if (lockLog.getDoor1Status() != null) {
            switch (lockLog.getDoor1Status()) {
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door1_status, getResources().getString(R.string.frag_lock_log_details_open));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door1_status, getResources().getString(R.string.frag_lock_log_details_closed));
                    break;
            }
        }

        if (lockLog.getDoor2Status() != null) {
            switch (lockLog.getDoor2Status()) {
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door2_status, getResources().getString(R.string.frag_lock_log_details_open));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door2_status, getResources().getString(R.string.frag_lock_log_details_closed));
                    break;
            }
        }

        if (lockLog.getDoor3Status() != null) {
            switch (lockLog.getDoor3Status()) {
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door3_status, getResources().getString(R.string.frag_lock_log_details_open));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_door3_status, getResources().getString(R.string.frag_lock_log_details_closed));
                    break;
            }
        }

        // Buzzer and power status are shown as raw integers, with no mapping to strings.
        if (lockLog.getBuzzer() != null) {
            addLockLogDetailsRow(R.string.frag_lock_log_details_buzzer, Integer.toString(lockLog.getBuzzer()));
        }

        if (lockLog.getPowerStatus() != null) {
            addLockLogDetailsRow(R.string.frag_lock_log_details_power_status, Integer.toString(lockLog.getPowerStatus()));
        }

        // Charge code 0 shows "on" and 1 shows "off".
        if (lockLog.getCharge() != null) {
            switch (lockLog.getCharge()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_charge, getResources().getString(R.string.frag_lock_log_details_on));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_charge, getResources().getString(R.string.frag_lock_log_details_off));
                    break;
            }
        }

        // Voltages go through the integer helper, so any value other than 1 gets the plural
        // suffix.
        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_voltage, lockLog.getVoltage(), "v");

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_autorelocking_enabled, lockLog.getAutorelockingEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_autolocking_enabled, lockLog.getAutolockingEnabled());

        // The hardware control label is paired with the getHardwireControlEnabled value.
        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_hardware_control_enabled, lockLog.getHardwireControlEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_rf_keyfob_enabled, lockLog.getRfKeyfobEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_battery_recharging_enabled, lockLog.getBatteryRechargingEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_buzzer_enabled, lockLog.getBuzzerEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_unrestricted_locking_enabled, lockLog.getUnrestrictedLockingEnabled());

        // Autolocking codes 0 to 3 map to 5, 10, 15 and 30; the number is joined directly to the
        // seconds string with no space added here.
        if (lockLog.getAutolockingTime() != null) {
            switch (lockLog.getAutolockingTime()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autolocking_time, "5" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autolocking_time, "10" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autolocking_time, "15" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 3:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autolocking_time, "30" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
            }
        }

        // Autorelocking codes 0 to 3 map to 15, 30, 60 and 90 and are joined to the seconds string
        // the same way.
        if (lockLog.getAutorelockingTime() != null) {
            switch (lockLog.getAutorelockingTime()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autorelocking_time, "15" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autorelocking_time, "30" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autorelocking_time, "60" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
                case 3:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_autorelocking_time, "90" + getResources().getString(R.string.frag_lock_log_details_seconds));
                    break;
            }
        }

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_recharging_unrestricted, lockLog.getRechargingUnrestricted());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_door2_enabled, lockLog.getDoor2Enabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_door3_enabled, lockLog.getDoor3Enabled());

        // All four offset voltages use the "v" suffix and are skipped when null.
        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_analog_input1_offset_voltage, lockLog.getAnalogInput1OffsetVoltage(), "v");

        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_analog_input2_offset_voltage, lockLog.getAnalogInput2OffsetVoltage(), "v");

        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_main_supply_offset_voltage, lockLog.getMainSupplyOffsetVoltage(), "v");

        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_aux_battery_offset_voltage, lockLog.getAuxBatteryOffsetVoltage(), "v");

        // Key fob lock and unlock statuses reuse the 0/1 mapping of the lock and unlock statuses
        // above.
        if (lockLog.getKeyFobLockStatus() != null) {
            switch (lockLog.getKeyFobLockStatus()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_lock_status, getResources().getString(R.string.frag_lock_log_details_locked));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_lock_status, getResources().getString(R.string.frag_lock_log_details_not_locked));
                    break;
            }
        }

        if (lockLog.getKeyFobUnlockStatus() != null) {
            switch (lockLog.getKeyFobUnlockStatus()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_unlock_status, getResources().getString(R.string.frag_lock_log_details_unlocked));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_unlock_status, getResources().getString(R.string.frag_lock_log_details_not_unlocked));
                    break;
            }
        }

        // Key fob door 1 status uses the same 1 for open, 2 for closed mapping as the door
        // statuses.
        if (lockLog.getKeyFobDoor1Status() != null) {
            switch (lockLog.getKeyFobDoor1Status()) {
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_door1_status, getResources().getString(R.string.frag_lock_log_details_open));
                    break;
                case 2:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_door1_status, getResources().getString(R.string.frag_lock_log_details_closed));
                    break;
            }
        }

        // Here 0 shows "off" and 1 shows "on", the reverse of the charge mappings, where 0 is
        // "on".
        if (lockLog.getKeyFobBuzzer() != null) {
            switch (lockLog.getKeyFobBuzzer()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_buzzer, getResources().getString(R.string.frag_lock_log_details_off));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_buzzer, getResources().getString(R.string.frag_lock_log_details_on));
                    break;
            }
        }

        if (lockLog.getKeyFobCharge() != null) {
            switch (lockLog.getKeyFobCharge()) {
                case 0:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_charge, getResources().getString(R.string.frag_lock_log_details_on));
                    break;
                case 1:
                    addLockLogDetailsRow(R.string.frag_lock_log_details_key_fob_charge, getResources().getString(R.string.frag_lock_log_details_off));
                    break;
            }
        }

        if (lockLog.getResetCause() != null) {
            // The reset cause is a string and is shown as received.
            addLockLogDetailsRow(R.string.frag_lock_log_details_reset_cause, lockLog.getResetCause());
        }

        // An empty suffix means no pluralising, so the row shows the number followed by a trailing
        // space.
        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_number_diagnostic_cycles, lockLog.getNumberOfDiagnosticCycles(), "");

        if (lockLog.getSerialNumber() != null) {
            addLockLogDetailsRow(R.string.frag_lock_log_details_serial_number, lockLog.getSerialNumber());
        }

        addIntegerLockLogDetailsRow(R.string.frag_lock_log_details_number_of_fobs, lockLog.getNumberOfFobs(), "");

        // The third key fob settings are the last rows appended, at the bottom of the grid.
        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_third_keyfob_master_enabled, lockLog.getThirdKeyfobMasterEnabled());

        addBooleanLockLogDetailsRow(R.string.frag_lock_log_details_third_keyfob_programming_enabled, lockLog.getThirdKeyfobProgrammingEnabled());
    }
}
