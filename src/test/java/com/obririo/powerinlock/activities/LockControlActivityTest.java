package com.obririo.powerinlock.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.LockStandIn;
import com.obririo.powerinlock.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 10, controlling one lock, as a user: log in through LoginActivity's form, tap Van 101
 * (lock 10000001, "Rear door") in the vehicle list, then use the lock screens, against the
 * web-service and lock stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LockControlActivityTest {
    static final String SERIAL_NUMBER = "10000001";

    private LockStandIn lock;

    @Before
    public void setUp() throws Exception {
        Host.start();
        lock = LockStandIn.find(SERIAL_NUMBER);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsTheLocksStateAndDoorAfterTheHandshake() throws Exception {
        lock.setLocked(false);
        Activity activity = openVan101("driver@example.com", "driver1");

        assertEquals("Rear door", activity.getTitle().toString());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        assertEquals("Door closed", text(activity, R.id.frag_lock_status_door_status_text));
        assertEquals("Lock", text(activity, R.id.frag_lock_status_action_button));
        assertTrue(activity.findViewById(R.id.frag_lock_status_action_button).isEnabled());
        assertNull(shownDialog());
    }

    @Test
    public void actionButtonAndForceMenuLockAndUnlockAndPostTheStatus() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertTrue(lock.isLocked());
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));

        forceAction(activity, "Force unlock");
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        forceAction(activity, "Force lock");
        assertTrue(lock.isLocked());
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));

        assertEquals(Arrays.asList("Unlock", "Lock", "Unlock", "Lock"), postedStatusTypes());
        assertNull(shownDialog());
    }

    @Test
    public void manualAuthorizationUserUnlocksWithTheCodeGivenForTheShownToken() throws Exception {
        Activity activity = openVan101("manual@example.com", "manual1");

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        enterCodeForShownToken(activity, 0);

        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        assertEquals(Arrays.asList("Unlock"), postedStatusTypes());
    }

    @Test
    public void configurationChangeIsWrittenToTheLockAndPosted() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).containsAll(Arrays.asList("Autolocking", "Never", "Update")));

        tapRow(activity.findViewById(R.id.fragment_container), "Autolocking");
        shadowOf(getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(choices).clickFirstItemContainingText("10 seconds");
        viewWithText(activity.findViewById(R.id.fragment_container), "Update").performClick();
        Host.settle();
        Host.settle();
        assertNull(shownDialog());

        // Read back from the lock on a fresh configuration screen
        activity.onBackPressed();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).contains("10 seconds"));

        // The web service holds it: the events show it, and its details the new time
        activity.onBackPressed();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        assertEquals("Configuration update", text(events.getChildAt(0), R.id.item_lockevent_type_text));
        events.getChildAt(0).performClick();
        Host.settle();
        assertEquals("10 sec", text(activity, R.id.frag_lock_events_lockconfiguration_autolocking_time_after));
    }

    @Test
    public void logScreenListsThePostedEntriesAndShowsOnesDetails() throws Exception {
        // Someone at the vehicle opens and shuts the door
        lock.setDoorOpen(true);
        lock.setDoorOpen(false);
        Activity activity = openVan101("driver@example.com", "driver1");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        RecyclerView logs = activity.findViewById(R.id.frag_lock_log_list_recycler);
        // Newest first, named by the web service, down to the lock's read marker
        assertEquals(Arrays.asList("Door closed", "Door opened", "Logs read marker"), rowTexts(logs, R.id.item_locklog_command_text));

        logs.getChildAt(1).performClick();
        Host.settle();
        assertEquals("Door opened", text(activity, R.id.frag_lock_log_details_command));
        List<String> details = texts(activity.findViewById(R.id.frag_lock_log_details_grid_layout));
        assertEquals("Open", details.get(details.indexOf("Door 1 status") + 1));
        assertEquals(details.indexOf("Unlock status"), details.lastIndexOf("Unlock status"));
    }

    @Test
    public void eventsScreenListsTheLocksEventsAndOpensAStatusEvent() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        assertEquals(Arrays.asList("Unlock"), rowTexts(events, R.id.item_lockevent_type_text));
        assertEquals("By Dana Driver", text(events.getChildAt(0), R.id.item_lockevent_user_text));

        events.getChildAt(0).performClick();
        Host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frag_lock_events_lockstatus_content_layout).getVisibility());
        assertEquals("Out", text(activity, R.id.frag_lock_events_lockstatus_lock_pin_after));
        assertEquals("In", text(activity, R.id.frag_lock_events_lockstatus_unlock_pin_after));
    }

    // ***********************************************
    // As the user, shared with LockControlRulesTest
    // ***********************************************

    /** Logs in through the form; returns the vehicle list once it has fetched and scanned. */
    static Activity logIn(String username, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.settle();
        Host.allowPermissions(login);
        ((EditText) login.findViewById(R.id.frag_login_email)).setText(username);
        ((EditText) login.findViewById(R.id.frag_login_password)).setText(password);
        login.findViewById(R.id.frag_login_login_button).performClick();
        Host.settle();
        Activity vehicles = Robolectric.buildActivity(VehiclesActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Host.settle();
        Host.allowPermissions(vehicles);
        return vehicles;
    }

    /** Logs in and taps Van 101 in the list: the lock screen it opens, connected to the lock. */
    static Activity openVan101(String username, String password) throws Exception {
        Activity vehicles = logIn(username, password);
        tapRow(vehicles.findViewById(R.id.rvContacts), "Van 101");
        Activity activity = Robolectric.buildActivity(LockControlActivity.class, shadowOf(vehicles).getNextStartedActivity()).setup().get();
        Host.settle();
        return activity;
    }

    /** The lock screen started as the vehicle list starts it, for a lock the list may not show. */
    static Activity startLockControl(String serialNumber, String deviceAddress) throws Exception {
        Intent intent = new Intent().putExtra("DeviceAddress", deviceAddress).putExtra("LockSerialNumber", serialNumber);
        Activity activity = Robolectric.buildActivity(LockControlActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    /** Long press on the action button and the force menu's item. */
    static void forceAction(Activity activity, String item) throws Exception {
        activity.findViewById(R.id.frag_lock_status_action_button).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText(item);
        Host.settle();
    }

    /** Enters the code the office gives for the shown token, plus offset (0 for the right one). */
    static void enterCodeForShownToken(Activity activity, int offset) throws Exception {
        int token = Integer.parseInt(text(activity, R.id.frag_tac_auth_token));
        String code = WebServiceStandIn.manualAuthorizationCode(SERIAL_NUMBER, ByteBuffer.allocate(4).putInt(token).array());
        ((EditText) activity.findViewById(R.id.frag_tac_authorization_code))
                .setText(String.format("%06d", (Integer.parseInt(code) + offset) % 1_000_000));
        activity.findViewById(R.id.frag_tac_submit_button).performClick();
        Host.settle();
    }

    static List<String> postedStatusTypes() {
        List<String> types = new ArrayList<>();
        for (com.google.gson.JsonObject status : WebServiceStandIn.postedLockStatuses()) {
            types.add(status.get("lockStatusType").getAsString());
        }
        return types;
    }

    /** The dialog on screen, or null. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> rowTexts(RecyclerView list, int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), id));
        }
        return rows;
    }

    /** The texts shown in the view and its children, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the list row that shows the text. */
    static void tapRow(View list, String text) {
        View row = viewWithText(list, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    static View viewWithText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
