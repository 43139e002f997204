/*
 * Drives LockControlActivity and the screens it hosts (status, manual code, configuration, logs
 * and events) by logging in with Host.logIn, opening Van 101 from the vehicle list or starting the
 * activity with its intent extras, and then acting on views and menu items. The LockStandIn for
 * serial 10000001, fetched in setUp after Host.start, is switched between behaviours such as out
 * of range, not answering, refusing a clock or a configuration, or failing after a number of
 * reads, to reach each error path; WebServiceStandIn records the posted statuses and can fail a
 * route. Host.settle follows each step that waits on the lock or the web service, while timeouts
 * are reached by advancing the main looper by exact seconds. Dialogs are read through
 * ShadowDialog, and the text helpers walk view trees so that assertions match what a user would
 * read.
 */
package com.obririo.powerinlock.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.fragments.LockStatusFragment;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.LockStandIn;
import com.obririo.powerinlock.stubs.WebServiceStandIn;
import com.obririo.powerinlock.webservices.LockStatusService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockStatusRequestDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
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
 * web-service and lock stand-ins. Then the rules and error paths these rest on: failed connections
 * and handshakes, the inactivity timeout, the status the lock reports, a rejected code, and lists
 * that grow by pages; for a lock the list may not show, the lock screen is started with the extras
 * the list puts, after a real login and vehicle fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class LockControlActivityTest {
    /**
     * Serial of Van 101's lock; it is also used to find the stored lock and to work out manual
     * codes.
     */
    private static final String SERIAL_NUMBER = "10000001";
    /**
     * Sent as the "DeviceAddress" extra when the lock screen is started directly.
     */
    private static final String DEVICE_ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Looked up again for each test, after Host.start in setUp.
     */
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
        // The lock is unlocked before the screen opens, so after the handshake the status reads
        // Unlocked and the button offers the opposite action, Lock.
        lock.setLocked(false);
        Activity activity = openVan101("driver@example.com", "driver1");

        assertEquals("Rear door", activity.getTitle().toString());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        assertEquals("Door closed", text(activity, R.id.frag_lock_status_door_status_text));
        assertEquals("Lock", text(activity, R.id.frag_lock_status_action_button));
        assertTrue(activity.findViewById(R.id.frag_lock_status_action_button).isEnabled());
        // No dialog remains once the handshake has succeeded.
        assertNull(shownDialog());
    }

    @Test
    public void actionButtonAndForceMenuLockAndUnlockAndPostTheStatus() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");

        // The lock starts locked, so the first press unlocks it and the second locks it again.
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertTrue(lock.isLocked());
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));

        // The force menu items act as the button does and post a status as well.
        forceAction(activity, "Force unlock");
        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        forceAction(activity, "Force lock");
        assertTrue(lock.isLocked());
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));

        // One posted status per action, in order: two from the button, then force unlock and force
        // lock.
        assertEquals(Arrays.asList("Unlock", "Lock", "Unlock", "Lock"), postedStatusTypes());
        assertNull(shownDialog());
    }

    @Test
    public void manualAuthorizationUserUnlocksWithTheCodeGivenForTheShownToken() throws Exception {
        // For this user an unlock goes through the manual code screen instead of acting at once.
        Activity activity = openVan101("manual@example.com", "manual1");

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        // Offset 0 enters the exact code for the shown token, so the lock opens and one Unlock
        // status is posted.
        enterCodeForShownToken(activity, 0);

        assertFalse(lock.isLocked());
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        assertEquals(Arrays.asList("Unlock"), postedStatusTypes());
    }

    @Test
    public void aManualCodeThatIsNoNumberIsRejectedAsInvalid() throws Exception {
        Activity activity = openVan101("manual@example.com", "manual1");
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();

        ((EditText) activity.findViewById(R.id.frag_tac_authorization_code)).setText("12345a");
        // "12345a" has six characters but is not a number; it is refused as Invalid Code and the
        // lock stays locked.
        activity.findViewById(R.id.frag_tac_submit_button).performClick();
        Host.settle();
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Invalid Code"));
        assertTrue(lock.isLocked());
    }

    @Test
    public void theManualCodeScreenLeftForTheLogsSendsNobodyAwayWhileTheLogsAreInUse() throws Exception {
        Activity activity = openVan101("manual@example.com", "manual1");
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        // The manual code screen is showing when the logs menu item is chosen.
        assertTrue(activity.findViewById(R.id.frag_tac_auth_token).isShown());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        // In use within each 60 s of the lock screen timeout, past the manual code screen's 120 s
        for (int i = 0; i < 2; i++) {
            // Each 55 s wait stays inside the 60 s lock screen timeout, and each download click
            // counts as use; the waits add up to 55 + 55 + 10 = 120 s.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(55));
            viewWithText(activity.findViewById(R.id.fragment_container), "Download logs").performClick();
            Host.settle();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The screen is still running: using the logs screen kept the manual code screen's timer
        // from sending the user away.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theManualCodeScreenLeftBeforeTheLockGivesItsTokenIsLeftWithoutACrash() throws Exception {
        Activity activity = openVan101("manual@example.com", "manual1");
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        // The screen asks the lock for its token, and Back is pressed before the lock answers
        ((LockControlActivity) activity).getSupportFragmentManager().executePendingTransactions();
        // Back comes after the manual code screen is attached but before settling, so its token
        // request is still waiting when the screen goes.
        activity.onBackPressed();
        // The lock's late answer arrives during settle with the screen gone, and the status
        // screen's action button is back.
        Host.settle();
        assertTrue(activity.findViewById(R.id.frag_lock_status_action_button).isShown());
    }

    @Test
    public void configurationChangeIsWrittenToTheLockAndPosted() throws Exception {
        // A user who may edit lock configurations
        Activity activity = openVan101("fleet@example.com", "fleet1");
        // The configuration menu item opens a screen that reads the lock's current settings, which
        // show Autolocking at Never.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).containsAll(Arrays.asList("Autolocking", "Never", "Update")));

        // tapRow clicks the whole list row holding the text, which opens the Autolocking choice
        // dialog.
        tapRow(activity.findViewById(R.id.fragment_container), "Autolocking");
        shadowOf(getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice is picked by its visible label, "10 seconds", not by its position in the
        // list.
        shadowOf(choices).clickFirstItemContainingText("10 seconds");
        viewWithText(activity.findViewById(R.id.fragment_container), "Update").performClick();
        // Settled twice so that every step after Update has run before the check that no dialog is
        // showing.
        Host.settle();
        Host.settle();
        assertNull(shownDialog());

        // Read back from the lock on a fresh configuration screen
        activity.onBackPressed();
        // A new configuration screen reads the lock again, so "10 seconds" shows that the lock
        // holds the write and not that the old screen kept its choice.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        assertTrue(texts(activity.findViewById(R.id.fragment_container)).contains("10 seconds"));

        // The web service holds it: the events show it, and its details the new time
        activity.onBackPressed();
        // Newest event first: row 0 is the configuration update posted after the write.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        assertEquals("Configuration update", text(events.getChildAt(0), R.id.item_lockevent_type_text));
        events.getChildAt(0).performClick();
        Host.settle();
        // The event details show the autolocking time now set to "10 sec".
        assertEquals("10 sec", text(activity, R.id.frag_lock_events_lockconfiguration_autolocking_time_after));
    }

    @Test
    public void configurationFailuresAreShownOnceAndEndTheWriting() throws Exception {
        Activity activity = openVan101("fleet@example.com", "fleet1");
        // The general Bluetooth error text each failure below is expected to show, formatted with
        // the same argument every time.
        String bluetoothFailed = activity.getString(R.string.ble_error_general, 133);

        // The first read fails: its error is shown, and Update then has nothing to write
        lock.setReadsBeforeFailing(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        // assertOnlyDialogSays also dismisses the dialog, so each case below starts with none
        // showing.
        assertOnlyDialogSays(bluetoothFailed);
        viewWithText(activity.findViewById(R.id.fragment_container), "Update").performClick();
        Host.settle();
        // With the read failed there is nothing to write, and Update shows no dialog at all.
        assertTrue(shownDialogs().isEmpty());

        // The read (IV, packet) and the packet's IV and TAC token pass, the IV for the code fails
        lock.setReadsBeforeFailing(4);
        // Two reads for the configuration and two for the packet's IV and TAC token make the 4
        // that pass; the fifth, the IV for the code, fails and shows the error once.
        updateConfiguration(activity);
        assertOnlyDialogSays(bluetoothFailed);

        // Then the lock fails while it is polled: one error, and polling ends
        lock.setReadsBeforeFailing(5);
        // Five passing reads let the write reach polling; the 10 s idle lets the polling fail, and
        // still only one dialog may be showing.
        updateConfiguration(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertOnlyDialogSays(bluetoothFailed);

        // The web service gives no code
        lock.setReadsBeforeFailing(-1);
        // With -1 set before the route fails, the error in this step comes from the web service,
        // hence the TAC request message.
        WebServiceStandIn.failRoute("POST transactionauthorizationcodes", 500);
        updateConfiguration(activity);
        assertOnlyDialogSays(activity.getString(R.string.ble_error_tac_request));
    }

    @Test
    public void cancellingWhileTheLockIsPolledLeavesWithoutPollingOn() throws Exception {
        // The login comes first, as in every test here that starts the lock screen directly.
        Host.logIn("fleet@example.com", "fleet1", VehiclesActivity.class);
        ActivityController<LockControlActivity> controller = startLockControl();
        Activity activity = controller.get();
        // A lock that keeps the configuration it has, so polling goes on
        lock.setRefusesConfiguration(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        tapRow(activity.findViewById(R.id.fragment_container), "Autolocking");
        shadowOf(getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText("10 seconds");
        viewWithText(activity.findViewById(R.id.fragment_container), "Update").performClick();
        Host.settle();

        ((android.app.ProgressDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the polling progress dialog with its negative button finishes the activity.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The controller takes the activity through pause, stop and destroy, so the screen is
        // fully gone before the time passes; with no assertion after it, the test passes if
        // nothing throws.
        controller.pause().stop().destroy();
        // The polling time passes with the screen gone
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void logScreenListsThePostedEntriesAndShowsOnesDetails() throws Exception {
        // Someone at the vehicle opens and shuts the door
        lock.setDoorOpen(true);
        // Each setDoorOpen call adds an entry to the lock's log, first "Door opened" and then
        // "Door closed".
        lock.setDoorOpen(false);
        Activity activity = openVan101("driver@example.com", "driver1");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        RecyclerView logs = activity.findViewById(R.id.frag_lock_log_list_recycler);
        // Newest first, named by the web service, down to the lock's read marker
        assertEquals(Arrays.asList("Door closed", "Door opened", "Logs read marker"), rowTexts(logs, R.id.item_locklog_command_text));

        // Row 1 is "Door opened"; its details grid lists each label followed by its value.
        logs.getChildAt(1).performClick();
        Host.settle();
        assertEquals("Door opened", text(activity, R.id.frag_lock_log_details_command));
        List<String> details = texts(activity.findViewById(R.id.frag_lock_log_details_grid_layout));
        // texts lists the grid in layout order, so a value comes right after its label: "Open"
        // after "Door 1 status".
        assertEquals("Open", details.get(details.indexOf("Door 1 status") + 1));
        // indexOf equals lastIndexOf only when "Unlock status" appears at most once in the grid.
        assertEquals(details.indexOf("Unlock status"), details.lastIndexOf("Unlock status"));
    }

    @Test
    public void logEntriesReadBeforeAFailedReadAreUploadedAndTheFailureShown() throws Exception {
        lock.setDoorOpen(true);
        lock.setDoorOpen(false);
        Activity activity = openVan101("driver@example.com", "driver1");
        // The two entries pass, the read after them fails
        lock.setReadsBeforeFailing(2);

        // The two entries read before the failure are still listed, and the failure shows as a
        // single dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        RecyclerView logs = activity.findViewById(R.id.frag_lock_log_list_recycler);
        assertEquals(Arrays.asList("Door closed", "Door opened"), rowTexts(logs, R.id.item_locklog_command_text));
        assertOnlyDialogSays(activity.getString(R.string.ble_error_general, 133));
    }

    @Test
    public void eventsScreenListsTheLocksEventsAndOpensAStatusEvent() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        // The unlock posts the one event the lock then has.
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        assertEquals(Arrays.asList("Unlock"), rowTexts(events, R.id.item_lockevent_type_text));
        // The event row names the user who acted.
        assertEquals("By Dana Driver", text(events.getChildAt(0), R.id.item_lockevent_user_text));

        events.getChildAt(0).performClick();
        Host.settle();
        // A status event opens the status layout; after the unlock the lock pin reads Out and the
        // unlock pin reads In.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frag_lock_events_lockstatus_content_layout).getVisibility());
        assertEquals("Out", text(activity, R.id.frag_lock_events_lockstatus_lock_pin_after));
        assertEquals("In", text(activity, R.id.frag_lock_events_lockstatus_unlock_pin_after));
    }

    @Test
    public void eventScreensLeftBeforeTheirAnswersComeShowNothing() throws Exception {
        // A fleet user can make both a status event and a configuration event, so the list below
        // holds two rows.
        Activity activity = openVan101("fleet@example.com", "fleet1");
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        updateConfiguration(activity);
        Host.settle();

        // Each screen is left with Back before the web service answers it
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        // Back right after the menu item, before settling, leaves the events screen before the web
        // service answers it.
        activity.onBackPressed();
        Host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        // Newest first: the configuration update came after the unlock.
        assertEquals(Arrays.asList("Configuration update", "Unlock"), rowTexts(events, R.id.item_lockevent_type_text));
        // Each event's details are opened and left with Back before settling; their late answers
        // must show nothing, not even an error dialog.
        events.getChildAt(0).performClick();
        activity.onBackPressed();
        Host.settle();
        events.getChildAt(1).performClick();
        activity.onBackPressed();
        Host.settle();
        assertTrue(shownDialogs().isEmpty());
    }

    // ***********************************************
    // The rules and error paths the jobs rest on
    // ***********************************************

    @Test
    public void lockOutOfRangeEndsInConnectionFailedThenTheVehicleList() throws Exception {
        // After the login the lock screen is started directly, because the list may not show a
        // lock that is out of range.
        Host.logIn("driver@example.com", "driver1", VehiclesActivity.class);
        lock.setInRange(false);
        Activity activity = startLockControl().get();

        // 30 s of main-looper time lets the connection attempt time out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void handshakeUnansweredForTenSecondsFailsAndNothingFollowsAScreenLeftBefore() throws Exception {
        Host.logIn("driver@example.com", "driver1", VehiclesActivity.class);
        // A lock that does not answer leaves the handshake waiting, for both screens started
        // below.
        lock.setAnswering(false);
        // Left with Back before the handshake check: it must show nothing on the screen that has gone
        ActivityController<LockControlActivity> left = startLockControl();
        left.get().onBackPressed();
        left.pause().stop().destroy();

        // The second screen opens with its progress dialog, and the idle below brings its own
        // handshake failure, which must be the dialog that shows.
        Activity activity = startLockControl().get();
        assertTrue(shownDialog() instanceof android.app.ProgressDialog);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void aHandshakeFailingOnANewConnectionAfterOneThatWorkedEndsInConnectionFailed() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));

        lock.setAnswering(false);
        // As the screen tells its status on each new connection to the lock
        ((LockStatusFragment) ((LockControlActivity) activity).getSupportFragmentManager().getFragments().get(0)).onLockConnected();
        // 10 s lets the new handshake time out, which must fail the connection even though the
        // first handshake worked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void aClockTheLockRefusesIsShownAndEndsInConnectionFailed() throws Exception {
        lock.setRefusesClock(true);
        Activity activity = openVan101("driver@example.com", "driver1");

        // With the clock refused, the not-permitted error shows and the action button stays
        // disabled until, 10 s later, the connection fails.
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(activity.getString(R.string.ble_error_not_permitted)));
        assertFalse(activity.findViewById(R.id.frag_lock_status_action_button).isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void wrongDeviceKeyShowsTheKeyMismatchAndNoState() throws Exception {
        Host.logIn("driver@example.com", "driver1", VehiclesActivity.class);
        // The stored lock's device key is overwritten through LockRepository before the screen
        // starts, so the screen connects with a key the lock does not hold.
        LockRepository repository = new LockRepository();
        Lock stored = repository.getBySerialNumber(SERIAL_NUMBER);
        stored.setLockDeviceKey("FFEEDDCCBBAA99887766554433221100");
        repository.createOrUpdate(stored);

        Activity activity = startLockControl().get();

        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(activity.getString(R.string.ble_error_plaintext_invalid)));
        // After the key mismatch the status text stays empty and the action button disabled.
        assertEquals("", text(activity, R.id.frag_lock_status_lock_status_text));
        assertFalse(activity.findViewById(R.id.frag_lock_status_action_button).isEnabled());
    }

    @Test
    public void inactivityReturnsToTheVehicleListAfterTheLockScreenTimeout() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        // From the web service's system configuration, stored at login
        int timeout = activity.getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE).getInt("LockScreenTimeout", 0);
        // The login stored 60 as LockScreenTimeout in PowerInLockPrefs.
        assertEquals(60, timeout);

        // 55 s leaves the screen open; the next 5 s reach 60 and send the user back to the vehicle
        // list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(timeout - 5));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
        assertEquals(VehiclesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doorFlagsShowAsTheLockReportsAndLockingIsRefusedWhileTheDoorIsOpen() throws Exception {
        lock.setLocked(false);
        lock.setDoorOpen(true);
        Activity activity = openVan101("driver@example.com", "driver1");
        assertEquals("Unlocked", text(activity, R.id.frag_lock_status_lock_status_text));
        assertEquals("Door open", text(activity, R.id.frag_lock_status_door_status_text));

        // Locking while the door is open is refused with a "Cannot lock" dialog, and the lock
        // stays unlocked.
        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Cannot lock"));
        assertFalse(lock.isLocked());

        // Shut at the vehicle: the lock tells the screen at once
        shownDialog().dismiss();
        lock.setDoorOpen(false);
        // Only the main looper is idled, with no settle: the door change reaches the screen as
        // soon as the lock reports it.
        shadowOf(getMainLooper()).idle();
        assertEquals("Door closed", text(activity, R.id.frag_lock_status_door_status_text));
    }

    @Test
    public void offlineUnlockAsksForACodeAndTheLockRejectsAWrongOne() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        // With no active network, unlocking asks for a manual code even for this user.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        // The token is kept so it can be compared after the wrong code.
        String token = text(activity, R.id.frag_tac_auth_token);
        // Offset 1 enters a code one above the right one, so the lock refuses it.
        enterCodeForShownToken(activity, 1);

        assertTrue(lock.isLocked());
        assertEquals("Locked", text(activity, R.id.frag_lock_status_lock_status_text));
        Dialog invalid = shownDialog();
        assertTrue(texts(invalid.getWindow().getDecorView()).contains("Invalid Code"));
        ((AlertDialog) invalid).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Asked again for the same token
        assertEquals(token, text(activity, R.id.frag_tac_auth_token));
    }

    @Test
    public void eventPagesAndLogDownloadsAppendBelowTheRowsShown() throws Exception {
        // Twelve entries on the lock, newest "Locked", and 25 statuses posted by other phones, newest "Unlock"
        for (int i = 0; i < 6; i++) {
            // Each pass adds an Unlocked entry and then a Locked one, so counting from the newest,
            // even positions read Locked.
            lock.setLocked(false);
            lock.setLocked(true);
        }
        Activity activity = openVan101("driver@example.com", "driver1");
        // A separate LockStatusService posts with the token and device id that the login stored.
        LockStatusService service = new LockStatusService();
        service.setAuthenticationDetails(new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId()));
        // A one-element array lets the anonymous callback change the count.
        final int[] posted = {0};
        // i runs from 24 down to 0: i = 0, posted last and so newest, has lock pin 0 and unlock
        // pin 1, an Unlock; every odd i is a Lock, so event position i shows Unlock at even
        // positions.
        for (int i = 24; i >= 0; i--) {
            LockStatusRequestDto status = new LockStatusRequestDto();
            status.setLockId(1);
            status.setLockPin(i % 2);
            status.setUnlockPin(1 - i % 2);
            service.postLockStatus(status, new LockStatusService.OnPostLockStatus() {
                @Override
                public void onPostLockStatus(int code) {
                    posted[0]++;
                }

                @Override
                public void onPostLockStatusError(String message, Integer code) {
                    // Any error fails the test and carries the code.
                    throw new AssertionError(code);
                }
            });
            // One at a time, so that the server records them in this order
            while (posted[0] < 25 - i) {
                // After posting for i, the loop waits for 25 − i callbacks (1 after i = 24, 25
                // after i = 0), sleeping and idling the main looper until the call completes.
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        // The first page holds 20 events; scrolling to position 19, the last row, loads the other
        // 5.
        assertEquals(20, events.getAdapter().getItemCount());
        events.scrollToPosition(19);
        Host.settle();
        assertEquals(25, events.getAdapter().getItemCount());
        assertRowsInOrder(events, R.id.item_lockevent_type_text, "Unlock", "Lock");

        activity.onBackPressed();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        RecyclerView logs = activity.findViewById(R.id.frag_lock_log_list_recycler);
        // The log screen first shows 10 of the lock's twelve entries.
        assertEquals(10, logs.getAdapter().getItemCount());
        viewWithText(activity.findViewById(R.id.fragment_container), "Download logs").performClick();
        Host.settle();
        // Two more entries and the read marker
        assertEquals(13, logs.getAdapter().getItemCount());
        assertRowsInOrder(logs, R.id.item_locklog_command_text, "Locked", "Unlocked");
    }

    /** Each row shown names the item at its position: even positions the first text, odd the second. */
    private static void assertRowsInOrder(RecyclerView list, int id, String even, String odd) {
        // Only the rows laid out as children are checked, and each child's adapter position
        // decides which text it must show.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            assertEquals("row " + position, position % 2 == 0 ? even : odd, text(row, id));
        }
    }

    /**
     * Expects the Connection failed dialog; its positive button finishes the screen and starts
     * VehiclesActivity.
     */
    private static void assertConnectionFailedLeadsToTheVehicleList(Activity activity) {
        Dialog dialog = shownDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Connection failed"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(VehiclesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ***********************************************
    // As the user
    // ***********************************************

    /** Logs in through the form and taps Van 101 in the vehicle list: the lock screen it opens, connected to the lock. */
    private static Activity openVan101(String username, String password) throws Exception {
        // tapRow finds Van 101 by its text anywhere in the list, and the lock screen is built from
        // the intent the list started, so it gets the list's own extras.
        Activity vehicles = Host.logIn(username, password, VehiclesActivity.class);
        tapRow(vehicles.findViewById(R.id.rvContacts), "Van 101");
        Activity activity = Robolectric.buildActivity(LockControlActivity.class, shadowOf(vehicles).getNextStartedActivity()).setup().get();
        Host.settle();
        return activity;
    }

    /** Van 101's lock screen started as the vehicle list starts it, for when the list may not show it. */
    private static ActivityController<LockControlActivity> startLockControl() throws Exception {
        // The same two extras the list puts: the device address and the serial number.
        Intent intent = new Intent().putExtra("DeviceAddress", DEVICE_ADDRESS).putExtra("LockSerialNumber", SERIAL_NUMBER);
        ActivityController<LockControlActivity> controller = Robolectric.buildActivity(LockControlActivity.class, intent).setup();
        Host.settle();
        return controller;
    }

    /** Long press on the action button and the force menu's item. */
    private static void forceAction(Activity activity, String item) throws Exception {
        // A long press opens the force menu as an AlertDialog, whose item is chosen by its label.
        activity.findViewById(R.id.frag_lock_status_action_button).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText(item);
        Host.settle();
    }

    /** Opens a fresh configuration screen, which reads the lock, and presses Update. */
    private static void updateConfiguration(Activity activity) throws Exception {
        // The fresh screen reads the lock before Update can write, hence the settle between them.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_configuration));
        Host.settle();
        viewWithText(activity.findViewById(R.id.fragment_container), "Update").performClick();
        Host.settle();
    }

    /** Enters the code the office gives for the shown token, plus offset (0 for the right one). */
    private static void enterCodeForShownToken(Activity activity, int offset) throws Exception {
        // The shown token is read as an int and passed on as its 4 bytes, big-endian, which is
        // ByteBuffer's default order.
        int token = Integer.parseInt(text(activity, R.id.frag_tac_auth_token));
        // The code is then raised by the offset, taken modulo 1,000,000 and padded to six digits,
        // so code 999999 with offset 1 becomes 000000.
        String code = WebServiceStandIn.manualAuthorizationCode(SERIAL_NUMBER, ByteBuffer.allocate(4).putInt(token).array());
        ((EditText) activity.findViewById(R.id.frag_tac_authorization_code))
                .setText(String.format("%06d", (Integer.parseInt(code) + offset) % 1_000_000));
        activity.findViewById(R.id.frag_tac_submit_button).performClick();
        Host.settle();
    }

    private static List<String> postedStatusTypes() {
        List<String> types = new ArrayList<>();
        // Each posted status is read as JSON and reduced to its lockStatusType text, in the order
        // the statuses were posted.
        for (com.google.gson.JsonObject status : WebServiceStandIn.postedLockStatuses()) {
            types.add(status.get("lockStatusType").getAsString());
        }
        return types;
    }

    /** The dialog on screen, or null. */
    private static Dialog shownDialog() {
        // Only the latest dialog is looked at; an older one still showing behind it is not seen
        // here, which is what shownDialogs is for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialogs on screen, oldest first. */
    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // ShadowDialog keeps dialogs that were shown and since closed, so each one is checked with
        // isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** One dialog alone is on screen and says the message; it is closed. */
    private static void assertOnlyDialogSays(String message) {
        List<Dialog> shown = shownDialogs();
        // Exactly one dialog may be showing, so a second dialog for the same failure fails the
        // check.
        assertEquals(1, shown.size());
        assertTrue(texts(shown.get(0).getWindow().getDecorView()).contains(message));
        // Dismissed and idled so that the next step starts with no dialog showing.
        shown.get(0).dismiss();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> rows = new ArrayList<>();
        // Reads only the rows laid out as children, top to bottom; rows scrolled out of view are
        // left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), id));
        }
        return rows;
    }

    /** The texts shown in the view and its children, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE, whether INVISIBLE or GONE, adds nothing, and neither do its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // The view's own text comes before its children's, which are walked depth first in child
        // order.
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
    private static void tapRow(View list, String text) {
        View row = viewWithText(list, text);
        // Climbs from the matched text to the RecyclerView's direct child, the row that takes the
        // click; a text that is not found gives null, and the call fails.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static View viewWithText(View view, String text) {
        // The whole text must match exactly; unlike texts this search does not skip hidden views,
        // and the first match found depth first wins.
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
