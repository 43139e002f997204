/*
 * Drives lock initialization in InitializeLockActivity as an installer, through the screens a user
 * sees: the nearby scan list or a serial number search, the vehicle choice with its filter and
 * confirmation, the default-configuration screen, and then LockControlActivity to try the lock.
 * Each test runs between Host.start and Host.stop, logs in through Host.logIn and changes one
 * lock's behaviour through LockStandIn.find before or during the flow. Steps that wait on the lock
 * or the web service are followed by Host.settle, while timeouts and retries are reached by
 * advancing the main looper by an exact number of seconds. Several tests end with no assertion
 * after recreate: they pass as long as timers and answers left behind raise nothing against the
 * screen that has gone.
 */
package com.obririo.powerinlock.activities;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.LockStandIn;
import com.obririo.powerinlock.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
 * Job 11, initializing a lock, run by an installer from the login form against the web-service
 * and lock stand-ins: find the lock, choose its vehicle, write the default configuration, test it.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializeLockActivityTest {
    @Before
    public void setUp() throws Exception {
        // Paired with Host.stop in tearDown; each test relies on this pair for its starting state,
        // because tests change lock behaviour through LockStandIn setters.
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void listsTheUninitializedLocksTheScanFinds() throws Exception {
        // With 10000005 out of range before the scan, only 10000004 can answer, which is why the
        // list later holds one serial and the state reads "1 lock found".
        LockStandIn.find("10000005").setInRange(false);
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        // The list button opens the nearby list, whose scan is already running once the step has
        // settled.
        activity.findViewById(R.id.act_initialize_lock_list_button).performClick();
        Host.settle();
        assertEquals("Scanning for locks…", text(activity, R.id.frag_uninit_lock_list_scan_state_text));

        // Pressing the scan button during the scan ends it: the state then counts what was found,
        // and the button goes back to "Scan".
        activity.findViewById(R.id.frag_uninit_lock_list_scan_button).performClick();
        assertEquals("1 lock found", text(activity, R.id.frag_uninit_lock_list_scan_state_text));
        assertEquals("Scan", text(activity, R.id.frag_uninit_lock_list_scan_button));
        assertEquals(Arrays.asList("10000004"), rowTexts(activity, R.id.frag_uninit_lock_list_recycler_view, R.id.item_lock_lock_serial));

        // Tapping the found lock moves on to the vehicle choice, which leaves out a vehicle that
        // can take no more locks.
        row(activity, R.id.frag_uninit_lock_list_recycler_view, 0).performClick();
        Host.settle();
        assertEquals(Arrays.asList("Truck 202", "Van 303"), vehicleNames(activity));
    }

    @Test
    public void choosesTheVehicleFromTheSearchedListAndConfirms() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        searchSerialNumber(activity, "10000004");
        Host.settle();
        // Van 101 takes no more locks
        assertEquals(Arrays.asList("Truck 202", "Van 303"), vehicleNames(activity));

        SearchView search = activity.findViewById(R.id.frag_choose_vehicle_search_view);
        // The filter ignores case and matches inside the name: "TRUCK" keeps Truck 202, and "n 3"
        // keeps Van 303 because "Van 303" contains "n 3".
        search.setQuery("TRUCK", false);
        assertEquals(Arrays.asList("Truck 202"), vehicleNames(activity));
        // An empty query brings both vehicles back, so each query filters the full list rather
        // than narrowing the last result.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Truck 202", "Van 303"), vehicleNames(activity));
        search.setQuery("n 3", false);
        assertEquals(Arrays.asList("Van 303"), vehicleNames(activity));

        // With the "n 3" filter still applied, row 0 is Van 303, as the dialog text confirms.
        row(activity, R.id.frag_choose_vehicle_recycler_view, 0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Assign lock 10000004 to vehicle Van 303?", text(confirm, android.R.id.message));
        // button2 is the dialog's negative button; cancelling leaves the vehicle choice and its
        // search on screen.
        confirm.findViewById(android.R.id.button2).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.frag_choose_vehicle_search_view).isShown());

        // The same row again, now confirmed with button1, the positive button; the configuration
        // screen shows its working title until the writing ends.
        row(activity, R.id.frag_choose_vehicle_recycler_view, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Initializing lock", text(activity, R.id.frag_default_lock_configuration_title_text));
        // Lets the writing run on; nothing after it is asserted.
        Host.settle();
    }

    @Test
    public void writesTheDefaultConfigurationThenShowsTheLockForATest() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        // initialize returns after the writing has run, so the next started activity is the lock
        // screen for the new lock.
        initialize(activity, "10000004", "Van 303");
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockControlActivity.class.getName(), test.getComponent().getClassName());

        // The intent that initialization started is used as is, so LockControlActivity gets
        // exactly the extras it carries.
        LockControlActivity control = Robolectric.buildActivity(LockControlActivity.class, test).setup().get();
        Host.settle();
        // Named as the lock stored on this device, and connected with its stored key
        assertEquals("Lock 10000004", control.getTitle().toString());
        assertEquals("Locked", text(control, R.id.frag_lock_status_lock_status_text));
        assertTrue(control.findViewById(R.id.frag_lock_status_initialize_another_lock_button).isShown());

        // Each press changes both the screen's text and the lock's own state, which isLocked reads
        // back from the LockStandIn.
        control.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertEquals("Unlocked", text(control, R.id.frag_lock_status_lock_status_text));
        assertFalse(LockStandIn.find("10000004").isLocked());
        control.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertEquals("Locked", text(control, R.id.frag_lock_status_lock_status_text));
        assertTrue(LockStandIn.find("10000004").isLocked());
        // No dialog is left showing after the two actions.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The initialize-another button leads back to InitializeLockActivity for the next lock.
        control.findViewById(R.id.frag_lock_status_initialize_another_lock_button).performClick();
        assertEquals(InitializeLockActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInitializedLockLeavesTheListAndJoinsItsVehicleForAControlUser() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        initialize(activity, "10000004", "Van 303");
        // Takes the LockControlActivity intent off the started queue, so the drawer checks below
        // each read their own started activity.
        shadowOf(activity).getNextStartedActivity();

        // A second scan now lists only 10000005: the initialized 10000004 is no longer offered as
        // uninitialized.
        activity.findViewById(R.id.act_initialize_lock_list_button).performClick();
        Host.settle();
        activity.findViewById(R.id.frag_uninit_lock_list_scan_button).performClick();
        assertEquals(Arrays.asList("10000005"), rowTexts(activity, R.id.frag_uninit_lock_list_recycler_view, R.id.item_lock_lock_serial));

        // Drawer item 1 opens VehiclesActivity and switches the application area to lock control;
        // item 0 then returns to LoginActivity and finishes this screen.
        chooseFromDrawer(activity, 1);
        assertEquals(VehiclesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ApplicationArea.CONTROL_LOCK, PowerInLockApplication.getCurrentApplicationArea());
        chooseFromDrawer(activity, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The position of Van 303 is looked up by name and the whole row list serves as the
        // failure message, so the check does not depend on row order.
        VehiclesActivity vehicles = Host.logIn("driver@example.com", "driver1", VehiclesActivity.class);
        List<String> rows = rowTexts(vehicles, R.id.rvContacts, R.id.vehicleNameTextView);
        int van303 = rows.indexOf("Van 303");
        assertTrue(rows.toString(), van303 >= 0);
        // Van 303's row now counts the lock just assigned to it.
        assertEquals("1 lock found", text(row(vehicles, R.id.rvContacts, van303), R.id.lockCountTextView));
    }

    /** The success rests on the lock reading back the configuration written, not on the writes. */
    @Test
    public void aLockThatKeepsItsConfigurationFailsAndRetryInitializesIt() throws Exception {
        // setRefusesConfiguration makes the lock keep its old configuration, so the configuration
        // read back never matches what was written.
        LockStandIn lock = LockStandIn.find("10000004");
        lock.setRefusesConfiguration(true);
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        initialize(activity, "10000004", "Van 303");
        // Fifteen seconds of main-looper time let the configuration polling give up; after a
        // failure no lock screen is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Lock initialization failed", text(activity, R.id.frag_default_lock_configuration_title_text));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the refusal cleared before Retry, the second attempt reads back what it wrote, and
        // LockControlActivity is started.
        lock.setRefusesConfiguration(false);
        activity.findViewById(R.id.frag_default_lock_configuration_retry_button).performClick();
        Host.settle();
        assertEquals(LockControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockOutOfRangeFailsAfterTheConnectionAttemptsAndOkRetries() throws Exception {
        LockStandIn lock = LockStandIn.find("10000004");
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        searchSerialNumber(activity, "10000004");
        Host.settle();
        // The lock leaves range after it was found and before the vehicle is confirmed, so the
        // connection attempts fail rather than the search.
        lock.setInRange(false);
        chooseVehicle(activity, "Van 303");
        Host.settle();
        // 25 attempts of 30 s each
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(760));
        // 760 s covers 25 × 30 = 750 s of attempts, with 10 s to spare before the failure is
        // checked.
        assertEquals("Lock initialization failed", text(activity, R.id.frag_default_lock_configuration_title_text));
        // The failed screen offers its retry button.
        assertTrue(activity.findViewById(R.id.frag_default_lock_configuration_retry_button).isShown());

        // Back in range, the failure dialog's positive button starts a new attempt, which now
        // reaches the lock.
        lock.setInRange(true);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle();
        assertEquals(LockControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serialNumberLookupFindsOnlyAnUninitializedLockAndNeedsTheNetwork() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        // 10000001 is already initialized, so the lookup shows a progress dialog titled "Finding
        // lock" and ends in the not-found message.
        searchSerialNumber(activity, "10000001");
        assertEquals("Finding lock", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        Host.settle();
        // An initialized lock is not offered again
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertEquals("No uninitialized lock has this serial number.", text(notFound, android.R.id.message));
        notFound.findViewById(android.R.id.button1).performClick();

        // The active network is saved before it is cleared, so it can be put back for the last
        // search.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the search stops at the no-network dialog, and its OK returns to
        // the start layout.
        activity.findViewById(R.id.frag_enter_lock_serial_search_button).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_network_connection_message), text(offline, android.R.id.message));
        offline.findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.act_initialize_lock_start_layout).isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The serial is padded with spaces and still finds 10000004, so the spaces around it do
        // not block the lookup.
        searchSerialNumber(activity, " 10000004 ");
        Host.settle();
        assertEquals(Arrays.asList("Truck 202", "Van 303"), vehicleNames(activity));
    }

    @Test
    public void leavingTheNearbyListWhileItScansStopsTheScan() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        // Left by Back before the server's list comes: the list arrives to no screen
        activity.findViewById(R.id.act_initialize_lock_list_button).performClick();
        // executePendingTransactions attaches the list screen before Back, so Back removes it
        // while the server's answer is still pending.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Settling after Back lets the late answer arrive with no screen to show it; the start
        // layout must be back.
        Host.settle();
        assertTrue(activity.findViewById(R.id.act_initialize_lock_start_layout).isShown());

        activity.findViewById(R.id.act_initialize_lock_list_button).performClick();
        Host.settle();
        // Turned as the scan runs: the list goes with the old screen, and no later result reaches it
        activity.recreate();
        // No assertion follows: the test passes if the old screen's scan results and timers raise
        // nothing after recreate.
        Host.settle();
    }

    @Test
    public void aSerialSearchWithBluetoothOffEndsItsProgressAndLeavingStopsTheScan() throws Exception {
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        // Bluetooth is turned off on the shadowed adapter before the search, so the scan cannot
        // start.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        searchSerialNumber(activity, "10000004");
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.settle();
        // The search's progress dialog is closed rather than left up behind the scan error.
        assertFalse(progress.isShowing());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ble_error_scan), text(error, android.R.id.message));
        error.findViewById(android.R.id.button1).performClick();

        // With Bluetooth back on and 10000004 out of range, the next scan runs and waits for its
        // 30 s timeout.
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        LockStandIn.find("10000004").setInRange(false);
        activity.findViewById(R.id.frag_enter_lock_serial_search_button).performClick();
        Host.settle();
        // Turned as the scan runs; its 30 s timeout goes with the old screen
        activity.recreate();
        // 31 s is one second past the 30 s timeout; the test passes if that timeout does nothing
        // against the recreated screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void leavingTheScreenWhileTheConfigurationIsPolledStopsThePolling() throws Exception {
        // With the configuration refused, polling is still going on after initialize returns, so
        // recreate removes the screen in the middle of it.
        LockStandIn.find("10000004").setRefusesConfiguration(true);
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        initialize(activity, "10000004", "Van 303");
        activity.recreate();
        // Twelve seconds let any pending poll come due with the screen gone; with no assertion
        // after it, the test passes if nothing throws.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

    /** A link lost before the handshake is retried; the lost attempt's timers go with it. */
    @Test
    public void aLinkLostBeforeTheHandshakeIsRetriedOnceEveryConnectTimeout() throws Exception {
        LockStandIn lock = LockStandIn.find("10000004");
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        searchSerialNumber(activity, "10000004");
        Host.settle();
        // setAnswering(false) keeps the link from completing its handshake, so the first attempt
        // ends on the 10 s handshake timeout.
        lock.setAnswering(false);
        chooseVehicle(activity, "Van 303");
        Host.settle();
        // Out of range as well, the later attempts cannot connect at all.
        lock.setInRange(false);
        // Past the first attempt's handshake timeout (10 s)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        // At 12 s the screen still says it is initializing: the lost link was retried rather than
        // ending in failure.
        assertEquals("Initializing lock", text(activity, R.id.frag_default_lock_configuration_title_text));
        // 25 attempts of 30 s take 750 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(400));
        // 12 + 400 = 412 s is well under the 750 s the attempts can take, so the flow is still
        // initializing.
        assertEquals("Initializing lock", text(activity, R.id.frag_default_lock_configuration_title_text));

        lock.setAnswering(true);
        lock.setInRange(true);
        // 30 s, one connect timeout, lets the next attempt run against a lock that answers again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.settle();
        assertEquals(LockControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTransactionCodeTheServerRefusesEndsTheInitializationAsFailed() throws Exception {
        // The web service answers POST transactionauthorizationcodes with 500, so no code for the
        // configuration write is obtained.
        WebServiceStandIn.failRoute("POST transactionauthorizationcodes", 500);
        InitializeLockActivity activity = Host.logIn("installer@example.com", "installer1", InitializeLockActivity.class);
        initialize(activity, "10000004", "Van 303");
        // The failure shows both as the screen's title and as the TAC request error dialog.
        assertEquals("Lock initialization failed", text(activity, R.id.frag_default_lock_configuration_title_text));
        assertEquals(activity.getString(R.string.ble_error_tac_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    /**
     * Opens the serial number screen only when the start layout is showing, so the same helper
     * serves a first search and a repeated one; the serial goes into the field with id
     * frag_tac_authorization_code, and callers settle afterwards.
     */
    private static void searchSerialNumber(InitializeLockActivity activity, String serialNumber) {
        if (activity.findViewById(R.id.act_initialize_lock_start_layout).isShown()) {
            activity.findViewById(R.id.act_initialize_lock_serial_number_button).performClick();
            shadowOf(getMainLooper()).idle();
        }
        ((EditText) activity.findViewById(R.id.frag_tac_authorization_code)).setText(serialNumber);
        activity.findViewById(R.id.frag_enter_lock_serial_search_button).performClick();
    }

    private static void chooseVehicle(InitializeLockActivity activity, String name) {
        // The name must be in the list: for a missing name indexOf gives -1, row finds no view
        // holder for it, and the call fails.
        row(activity, R.id.frag_choose_vehicle_recycler_view, vehicleNames(activity).indexOf(name)).performClick();
        // button1, the positive button, confirms the assignment.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** Finds the lock by its serial number and assigns it to the vehicle; the writing has run. */
    private static void initialize(InitializeLockActivity activity, String serialNumber, String vehicle) throws Exception {
        // Each step settles before the next, because the vehicle list comes after the search's
        // answer and the writing comes after the confirmation.
        searchSerialNumber(activity, serialNumber);
        Host.settle();
        chooseVehicle(activity, vehicle);
        Host.settle();
    }

    private static void chooseFromDrawer(Activity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer row's view is built through its adapter and clicked as a user would, then the
        // main looper is idled so the item's handler runs.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> vehicleNames(Activity activity) {
        return rowTexts(activity, R.id.frag_choose_vehicle_recycler_view, R.id.vehicleNameTextView);
    }

    /** The list laid out as on a phone's screen, so that its rows exist. */
    private static View row(Activity activity, int listId, int position) {
        // A RecyclerView creates view holders only for rows it has laid out, so the list is
        // measured and laid out at 480 × 1600 pixels before the lookup; a position past what fits
        // in that height has no holder.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTexts(Activity activity, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        // Counts the adapter's items, not the laid-out children, and lays the list out again for
        // each row read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(activity, listId, i), textId));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        // A dialog has its own view tree, so its message and buttons are looked up through the
        // dialog rather than the activity.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
