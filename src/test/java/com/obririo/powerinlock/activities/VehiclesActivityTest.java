/*
 * Drives the vehicle screen under Robolectric after a real login through Host, then checks what
 * the user sees: vehicle rows and their lock counts, scan state text, dialogs, and the activities
 * each tap starts. Tests change the world through LockStandIn (range, lock, door, answering) and
 * WebServiceStandIn (failed routes, going offline). Each change is followed by Host.settle or by
 * advancing the main looper's clock, and only then read back. The helpers lay out the RecyclerView
 * first, because its rows exist as child views only after layout.
 */
package com.obririo.powerinlock.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.adapters.VehiclesAdapter;
import com.obririo.powerinlock.data.VehicleRepository;
import com.obririo.powerinlock.fragments.LockListFragment;
import com.obririo.powerinlock.models.LockListItem;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.models.VehicleListItem;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.LockStandIn;
import com.obririo.powerinlock.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 and 6: vehicles in range, the menu and drawer, and a vehicle's locks, from the login form
 * of a user without InitializeLock, against the web-service and lock stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesActivityTest {
    private static final String SCANNING = "Scanning for vehicles…";
    private static final String BOTH_VEHICLES = "[Van 101: 1 lock found, Truck 202: 2 locks found]";
    /**
     * Captured at class load, before any test changes the default zone, so tearDown can put it
     * back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
        // storedVehiclesStayWhenTheServiceSaysNotModified replaces the default zone, and restoring
        // it keeps that change from reaching later tests.
        TimeZone.setDefault(ZONE);
    }

    private static VehiclesActivity logIn(String email, String password) throws Exception {
        return Host.logIn(email, password, VehiclesActivity.class);
    }

    /** The list laid out, so that its rows are views. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A zero measure spec is UNSPECIFIED with size 0. The fixed 1000 by 2000 layout that
        // follows gives the list room to create a child view for each row it binds.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Each vehicle row as shown: name and lock count. */
    private static String rows(VehiclesActivity activity) {
        // getChildCount counts only rows laid out within the 2000 px height, not every adapter
        // item.
        RecyclerView list = laidOut(activity.findViewById(R.id.rvContacts));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.vehicleNameTextView) + ": " + text(row, R.id.lockCountTextView));
        }
        // List.toString gives the "[a, b]" form that BOTH_VEHICLES and the other expected strings
        // are written in.
        return rows.toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String scanState(VehiclesActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.frag_vehicle_list_scan_state_text);
    }

    /** Taps the vehicle row at this position; a vehicle with several locks shows its lock list. */
    private static LockListFragment openVehicle(VehiclesActivity activity, int position) throws Exception {
        laidOut(activity.findViewById(R.id.rvContacts)).getChildAt(position).performClick();
        Host.settle();
        // Returns null when no LockListFragment is attached. In that case the tap started another
        // activity, as when vehicle 0, with one lock, opens LockControlActivity.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LockListFragment) {
                return (LockListFragment) fragment;
            }
        }
        return null;
    }

    /** Waits out the 20 s scan on the main looper's clock. */
    private static void scanEnds() {
        // idleFor moves the looper clock forward and runs every delayed task that falls due within
        // those 20 s, including the scan timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    private static void settleUntil(BooleanSupplier done) throws Exception {
        // Up to 10 settle rounds, stopping as soon as the condition holds. The assertion after the
        // loop fails the test if it never does.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            Host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the active network and stopping the web service together make the app both see
        // no connection and get no answers.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebServiceStandIn.stop();
    }

    @Test
    public void listsEachVehicleWithItsLocksInRangeAndScansAgain() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        // the uninitialized locks advertise too, but no stored vehicle has them
        assertEquals(BOTH_VEHICLES, rows(activity));
        assertEquals(SCANNING, scanState(activity));
        View scanButton = activity.findViewById(R.id.frag_vehicle_list_scan_button);

        // The first tap stops the scan that started at login, so the count is shown at once,
        // without waiting for the timeout.
        scanButton.performClick();
        assertEquals("2 vehicles found", scanState(activity));
        assertEquals("Scan", ((TextView) scanButton).getText().toString());

        LockStandIn.find("10000001").setInRange(false);
        // Tapping Scan now starts a fresh scan, which lists only the truck, since lock 10000001 is
        // no longer advertising.
        scanButton.performClick();
        Host.settle();
        assertEquals("Stop", ((TextView) scanButton).getText().toString());
        assertEquals("[Truck 202: 2 locks found]", rows(activity));
        scanEnds();
        assertEquals("1 vehicle found", scanState(activity));

        LockStandIn.find("10000001").setInRange(true);
        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_refresh);
        Host.settle();
        assertEquals(SCANNING, scanState(activity));
        assertEquals(BOTH_VEHICLES, rows(activity));
    }

    @Test
    public void aScanStoppedAndStartedAgainRunsItsFullTimeAndBluetoothOffEndsItQuietly() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        View scanButton = activity.findViewById(R.id.frag_vehicle_list_scan_button);
        // The scan is stopped and restarted 10 s in, then 15 s more pass. That is 25 s after login
        // but only 15 s into the new scan, so still scanning shows the first scan's timeout did
        // not end the second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        scanButton.performClick();
        scanButton.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(SCANNING, scanState(activity));

        // Bluetooth off, on a phone that does not keep BLE scanning on without it: no scanner
        Context context = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter bluetooth = shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        bluetooth.setBleScanAlwaysAvailable(false);
        bluetooth.setEnabled(false);
        // With Bluetooth off this tap only stops the running scan. The next tap tries to start one
        // and gets the error dialog instead of a scanner.
        scanButton.performClick();
        assertEquals("Scan", ((TextView) scanButton).getText().toString());
        scanButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        scanEnds();
        // The timeout still fires on schedule and reports an empty result.
        assertEquals("0 vehicles found", scanState(activity));
    }

    @Test
    public void recreatedWithTheLogShownTheScreenKeepsItsVehicleListAndTheOldScanEnds() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_logs);
        Host.settle();
        // The old list's refresh fails only after the screen was recreated
        WebServiceStandIn.failRoute("GET vehicles", 500);
        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_refresh);
        activity.recreate(); // as on rotation, while the scan runs
        Host.settle();
        // No assertion follows. The test passes when settling and the 20 s wait run without an
        // exception after the refresh fails on a screen that has been recreated.
        scanEnds(); // the old screen's scan and timeout ended with it
    }

    @Test
    public void storedVehiclesStayWhenTheServiceSaysNotModified() throws Exception {
        // lastupdated goes in local time; in a zone where it is now afternoon its hour needs the 24-hour form
        int offset = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        // Worked example: at 10:00 UTC the offset is (15 - 10 + 24) % 24 = 5, so local time is
        // 15:00 at +05. At 20:00 UTC it is 19, which is over 14, so -5 is used, again 15:00 local.
        // The offset always stays between -9 and +14.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        VehicleRepository vehicles = new VehicleRepository();
        Vehicle van = vehicles.getByVehicleId(101);
        van.setName("Van 101 as stored");
        // The rename is saved through the repository. The expected row shows it after refresh, so
        // the list comes from stored vehicles when the service answers not modified.
        vehicles.createOrUpdate(van);
        scanEnds();

        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_refresh);
        Host.settle();
        assertEquals("[Van 101 as stored: 1 lock found, Truck 202: 2 locks found]", rows(activity));
    }

    @Test
    public void offlineTheScanMatchesTheStoredVehiclesAndTheLockListHidesItsButtons() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        scanEnds();
        goOffline();
        LockStandIn.find("10000001").setInRange(false);

        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_refresh);
        Host.settle();
        // With no service and lock 10000001 out of range, only the truck matches, so it is now row
        // 0.
        assertEquals("[Truck 202: 2 locks found]", rows(activity));

        LockListFragment lockList = openVehicle(activity, 0);
        assertEquals(View.INVISIBLE, lockList.getView().findViewById(R.id.frag_lock_list_content_layout).getVisibility());
    }

    @Test
    public void bluetoothOffShowsTheScanErrorDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        logIn("driver@example.com", "driver1");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is read from the platform message view, android.R.id.message.
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("Bluetooth scan"));
    }

    @Test
    public void menuShowsTheLogAndTheDrawerLogsOutOrInitializesALock() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        shadowOf(activity).clickMenuItem(R.id.act_vehicles_action_logs);
        Host.settle();
        String shown = text(activity.getWindow().getDecorView(), R.id.frag_log_text);
        // The simple logger's file path comes from a system property. The screen must show the
        // start of that same file.
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("org.slf4j.simpleLogger.logFile"))), StandardCharsets.UTF_8);
        assertTrue(shown.contains("creating table 'vehicles'") && log.startsWith(shown));
        activity.onBackPressed();
        Host.settle();
        assertNull(activity.findViewById(R.id.frag_log_text));

        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Each getNextStartedActivity call takes the next intent from the shadow's queue, so each
        // drawer tap is checked against its own intent.
        drawer.performItemClick(null, 1, 1);
        assertEquals(InitializeLockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        drawer.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The login intent is launched for real, to show that it brings up the email field.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Host.settle();
        assertTrue(login.findViewById(R.id.frag_login_email).isShown());
    }

    @Test
    public void aVehicleOpensLockControlOrItsLockListWhoseLocksAreLockedAndUnlockedInTurn() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        openVehicle(activity, 0);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockControlActivity.class.getName(), control.getComponent().getClassName());
        // The extras name the single lock of vehicle 0, by serial and device address.
        assertEquals("10000001", control.getStringExtra("LockSerialNumber"));
        assertEquals("AA:BB:CC:DD:EE:01", control.getStringExtra("DeviceAddress"));

        View lockList = openVehicle(activity, 1).getView();
        RecyclerView locks = laidOut(lockList.findViewById(R.id.rvContacts));
        // Lock rows are bare TextViews, so the row itself is cast to read its name.
        assertEquals("Side door", ((TextView) locks.getChildAt(0)).getText().toString());
        locks.getChildAt(1).performClick();
        control = shadowOf(activity).getNextStartedActivity();
        assertEquals("10000003", control.getStringExtra("LockSerialNumber"));
        assertEquals("AA:BB:CC:DD:EE:03", control.getStringExtra("DeviceAddress"));

        LockStandIn side = LockStandIn.find("10000002");
        LockStandIn back = LockStandIn.find("10000003");
        side.setLocked(false);
        back.setLocked(false);
        lockList.findViewById(R.id.frag_lock_list_lock_all_button).performClick();
        // Lock all posts one status per lock. The second post carries lockId 3, so the locks are
        // handled one after the other in list order.
        settleUntil(() -> WebServiceStandIn.postedLockStatuses().size() == 2);
        assertTrue(side.isLocked() && back.isLocked());
        assertEquals(3, WebServiceStandIn.postedLockStatuses().get(1).get("lockId").getAsInt());

        lockList.findViewById(R.id.frag_lock_list_unlock_all_button).performClick();
        settleUntil(() -> WebServiceStandIn.postedLockStatuses().size() == 4);
        assertFalse(side.isLocked() || back.isLocked());
        // A run where every lock and every post succeeds leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockAllAndUnlockAllGoOnPastALockThatNeverReadsLockedAndPastAStatusTheServerRefuses() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        View lockList = openVehicle(activity, 1).getView();
        LockStandIn side = LockStandIn.find("10000002");
        LockStandIn back = LockStandIn.find("10000003");

        // With its door open the side door never reads as locked
        side.setDoorOpen(true);
        back.setLocked(false);
        lockList.findViewById(R.id.frag_lock_list_lock_all_button).performClick();
        // Waiting also for the progress dialog to close makes sure lock all has finished before
        // the posts are counted. Only the back door's status is posted.
        settleUntil(() -> back.isLocked() && !progressShown());
        assertEquals(1, WebServiceStandIn.postedLockStatuses().size());
        assertEquals(3, WebServiceStandIn.postedLockStatuses().get(0).get("lockId").getAsInt());

        side.setDoorOpen(false);
        WebServiceStandIn.failRoute("POST lockstatuses", 500);
        lockList.findViewById(R.id.frag_lock_list_unlock_all_button).performClick();
        // Both locks end up unlocked even though every status post fails. The refused post then
        // leaves an error dialog showing.
        settleUntil(() -> !side.isLocked() && !back.isLocked() && !progressShown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockAllAndUnlockAllPassOverALockOutOfRangeAndALockThatDoesNotAnswer() throws Exception {
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        View lockList = openVehicle(activity, 1).getView();
        LockStandIn side = LockStandIn.find("10000002");
        LockStandIn back = LockStandIn.find("10000003");

        // The side door's connect fails after 30 s; the error is shown and the back door is locked
        side.setInRange(false);
        back.setLocked(false);
        lockList.findViewById(R.id.frag_lock_list_lock_all_button).performClick();
        // Thirty seconds is the connect timeout the comment above it names for the side door.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        settleUntil(() -> back.isLocked() && !progressShown());
        assertEquals(3, WebServiceStandIn.postedLockStatuses().get(0).get("lockId").getAsInt());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The back door leaves the device id write unanswered, so its link drops 30 s later
        side.setInRange(true);
        back.setAnswering(false);
        lockList.findViewById(R.id.frag_lock_list_unlock_all_button).performClick();
        // Two posts means the side door's unlock has been added to the back door's earlier lock.
        // The 30 s wait that follows lets the unanswered link to the back door drop.
        settleUntil(() -> WebServiceStandIn.postedLockStatuses().size() == 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        settleUntil(() -> !progressShown());
        // The back door never got the write, so it stays locked while the side door is unlocked.
        assertTrue(!side.isLocked() && back.isLocked());
    }

    @Test
    public void leavingTheLockListWhileALockIsPolledLeavesNoPollBehind() throws Exception {
        // The vehicle list opened once more, held so that it can be left
        ActivityController<VehiclesActivity> controller = Robolectric.buildActivity(VehiclesActivity.class,
                logIn("driver@example.com", "driver1").getIntent()).setup();
        Host.settle();
        View lockList = openVehicle(controller.get(), 1).getView();
        // With its door open the side door never reads as locked, so it is polled for 10 s
        LockStandIn.find("10000002").setDoorOpen(true);
        lockList.findViewById(R.id.frag_lock_list_lock_all_button).performClick();
        Host.settle();

        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // No status may be posted once the screen is gone, even though the poll's 10 s run out
        // after destruction.
        assertTrue(WebServiceStandIn.postedLockStatuses().isEmpty());
    }

    /** Whether the lock list's progress dialog is on screen. */
    private static boolean progressShown() {
        // Checks every dialog shown so far, not only the latest, since an error dialog may have
        // been shown after the progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLockFoundLaterJoinsItsVehicleRow() throws Exception {
        LockStandIn.find("10000003").setInRange(false);
        VehiclesActivity activity = logIn("driver@example.com", "driver1");
        // Only the back door, 10000003, is missing at login, so the truck counts one lock.
        assertEquals("[Van 101: 1 lock found, Truck 202: 1 lock found]", rows(activity));

        LockStandIn.find("10000003").setInRange(true);
        // Settling alone, with no new scan started, is enough for the returning lock to join the
        // truck's row.
        Host.settle();
        assertEquals(BOTH_VEHICLES, rows(activity));
    }

    @Test
    public void aManualAuthorizationUserGetsNoLockAllOrUnlockAll() throws Exception {
        VehiclesActivity activity = logIn("manual@example.com", "manual1");
        View lockList = openVehicle(activity, 1).getView();
        // Against this user the lock list hides its lock all and unlock all buttons, just as it
        // does offline.
        assertEquals(View.INVISIBLE, lockList.findViewById(R.id.frag_lock_list_content_layout).getVisibility());
    }

    @Test
    public void theSignalIconShowsTheStrongestLockOnFiveLevels() {
        int[] icons = new int[3];
        // Each vehicle's icon follows its strongest lock. For vehicle 1 the stronger of -90 and
        // -30 is -30, which maps to rssi_5. The single values -100 and -60 map to rssi_1 and
        // rssi_3.
        int[][] rssis = {{-100}, {-90, -30}, {-60}};
        VehiclesAdapter adapter = new VehiclesAdapter();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rssis.length; i++) {
            VehicleListItem vehicle = new VehicleListItem();
            vehicle.setVehicleId(i);
            for (int rssi : rssis[i]) {
                LockListItem lock = new LockListItem();
                lock.setRssi(rssi);
                // The rssi text is the key, so the two locks of vehicle 1 get different keys.
                vehicle.addLock(String.valueOf(rssi), lock);
            }
            adapter.addVehicle(vehicle);
            VehiclesAdapter.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
            // Each vehicle is bound right after it is added, at its own position i, so the row
            // always shows the vehicle just built.
            adapter.onBindViewHolder(row, i);
            icons[i] = shadowOf(row.rssiIcon.getDrawable()).getCreatedFromResId();
        }
        assertEquals(R.drawable.rssi_1, icons[0]);
        assertEquals(R.drawable.rssi_5, icons[1]);
        assertEquals(R.drawable.rssi_3, icons[2]);
    }
}
