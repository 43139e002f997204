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

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.data.LockRepository;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.LockStandIn;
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

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.obririo.powerinlock.activities.LockControlActivityTest.SERIAL_NUMBER;
import static com.obririo.powerinlock.activities.LockControlActivityTest.enterCodeForShownToken;
import static com.obririo.powerinlock.activities.LockControlActivityTest.logIn;
import static com.obririo.powerinlock.activities.LockControlActivityTest.openVan101;
import static com.obririo.powerinlock.activities.LockControlActivityTest.shownDialog;
import static com.obririo.powerinlock.activities.LockControlActivityTest.startLockControl;
import static com.obririo.powerinlock.activities.LockControlActivityTest.text;
import static com.obririo.powerinlock.activities.LockControlActivityTest.texts;
import static com.obririo.powerinlock.activities.LockControlActivityTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the lock screens rest on: failed connections and handshakes, the
 * inactivity timeout, the status the lock reports, a rejected code, and lists that grow by pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LockControlRulesTest {
    private static final String DEVICE_ADDRESS = "AA:BB:CC:DD:EE:01";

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
    public void lockOutOfRangeEndsInConnectionFailedThenTheVehicleList() throws Exception {
        logIn("driver@example.com", "driver1");
        lock.setInRange(false);
        Activity activity = startLockControl(SERIAL_NUMBER, DEVICE_ADDRESS);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void handshakeUnansweredForTenSecondsFailsAndNothingFollowsAScreenLeftBefore() throws Exception {
        logIn("driver@example.com", "driver1");
        lock.setAnswering(false);
        ActivityController<LockControlActivity> left = Robolectric.buildActivity(LockControlActivity.class,
                new Intent().putExtra("DeviceAddress", DEVICE_ADDRESS).putExtra("LockSerialNumber", SERIAL_NUMBER)).setup();
        Host.settle();
        left.get().onBackPressed();
        left.pause().stop().destroy();

        Activity activity = startLockControl(SERIAL_NUMBER, DEVICE_ADDRESS);
        assertTrue(shownDialog() instanceof android.app.ProgressDialog);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertConnectionFailedLeadsToTheVehicleList(activity);
    }

    @Test
    public void wrongDeviceKeyShowsTheKeyMismatchAndNoState() throws Exception {
        logIn("driver@example.com", "driver1");
        LockRepository repository = new LockRepository();
        Lock stored = repository.getBySerialNumber(SERIAL_NUMBER);
        stored.setLockDeviceKey("FFEEDDCCBBAA99887766554433221100");
        repository.createOrUpdate(stored);

        Activity activity = startLockControl(SERIAL_NUMBER, DEVICE_ADDRESS);

        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(activity.getString(R.string.ble_error_plaintext_invalid)));
        assertEquals("", text(activity, R.id.frag_lock_status_lock_status_text));
        assertFalse(activity.findViewById(R.id.frag_lock_status_action_button).isEnabled());
    }

    @Test
    public void inactivityReturnsToTheVehicleListAfterTheLockScreenTimeout() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        // From the web service's system configuration, stored at login
        int timeout = activity.getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE).getInt("LockScreenTimeout", 0);
        assertEquals(60, timeout);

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

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Cannot lock"));
        assertFalse(lock.isLocked());

        // Shut at the vehicle: the lock tells the screen at once
        shownDialog().dismiss();
        lock.setDoorOpen(false);
        shadowOf(getMainLooper()).idle();
        assertEquals("Door closed", text(activity, R.id.frag_lock_status_door_status_text));
    }

    @Test
    public void offlineUnlockAsksForACodeAndTheLockRejectsAWrongOne() throws Exception {
        Activity activity = openVan101("driver@example.com", "driver1");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.frag_lock_status_action_button).performClick();
        Host.settle();
        String token = text(activity, R.id.frag_tac_auth_token);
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
            lock.setLocked(false);
            lock.setLocked(true);
        }
        Activity activity = openVan101("driver@example.com", "driver1");
        LockStatusService service = new LockStatusService();
        service.setAuthenticationDetails(new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId()));
        for (int i = 24; i >= 0; i--) {
            LockStatusRequestDto status = new LockStatusRequestDto();
            status.setLockId(1);
            status.setLockPin(i % 2);
            status.setUnlockPin(1 - i % 2);
            service.postLockStatus(status, new LockStatusService.OnPostLockStatus() {
                @Override
                public void onPostLockStatus(int code) {
                }

                @Override
                public void onPostLockStatusError(String message, Integer code) {
                    throw new AssertionError(code);
                }
            });
        }
        Host.settle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_events));
        Host.settle();
        RecyclerView events = activity.findViewById(R.id.frag_lock_events_list);
        assertEquals(20, events.getAdapter().getItemCount());
        events.scrollToPosition(19);
        Host.settle();
        assertEquals(25, events.getAdapter().getItemCount());
        assertRowsInOrder(events, R.id.item_lockevent_type_text, "Unlock", "Lock");

        activity.onBackPressed();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.act_lock_control_action_logs));
        Host.settle();
        RecyclerView logs = activity.findViewById(R.id.frag_lock_log_list_recycler);
        assertEquals(10, logs.getAdapter().getItemCount());
        viewWithText(activity.findViewById(R.id.fragment_container), "Download logs").performClick();
        Host.settle();
        // Two more entries and the read marker
        assertEquals(13, logs.getAdapter().getItemCount());
        assertRowsInOrder(logs, R.id.item_locklog_command_text, "Locked", "Unlocked");
    }

    /** Each row shown names the item at its position: even positions the first text, odd the second. */
    private static void assertRowsInOrder(RecyclerView list, int id, String even, String odd) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            assertEquals("row " + position, position % 2 == 0 ? even : odd, text(row, id));
        }
    }

    private static void assertConnectionFailedLeadsToTheVehicleList(Activity activity) {
        Dialog dialog = shownDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Connection failed"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(VehiclesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
