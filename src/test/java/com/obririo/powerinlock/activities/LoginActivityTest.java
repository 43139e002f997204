package com.obririo.powerinlock.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment;
import com.obririo.powerinlock.fragments.AuthorizeDeviceFragment;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.stubs.Host;
import com.obririo.powerinlock.stubs.WebServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 4 (start, session, login, device authorization) from the launcher activity against the
 * web-service stand-in, then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The app's private preferences file that the login code writes the session into; tests read
     * the expiry, user fields and permissions from it and overwrite the expiry to force a later
     * launch to treat the session as ended.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // Host is started before each test and stopped in tearDown, so each test runs between the
        // two calls.
        Host.start();
        // Taken afresh each time from the application Robolectric builds for the current test.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsTheSplashWithTheVersionThenTheLoginForm() throws Exception {
        // create() alone is enough to show the splash and the version label, before any lifecycle
        // step that goes further.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity activity = controller.get();
        assertEquals("1.2.1", ((TextView) activity.findViewById(R.id.act_login_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_login_splash_layout).getVisibility());

        // Only after the rest of the lifecycle, settling and granting permissions does the splash
        // go away and the form appear.
        controller.start().resume().visible();
        Host.settle();
        Host.allowPermissions(activity);

        assertNull(updateDialog(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.act_login_splash_layout).getVisibility());
        // The instanceof check also proves the login fragment's view exists, since findViewById
        // returns null otherwise and instanceof is then false.
        assertTrue(activity.findViewById(R.id.frag_login_email) instanceof EditText);
        assertTrue(activity.findViewById(R.id.frag_login_password).isShown());
        assertTrue(((Button) activity.findViewById(R.id.frag_login_login_button)).isShown());
    }

    // Job 1: the version check

    @Test
    public void aMandatoryUpdateOffersNoLaterAndUpdateNowOpensTheStore() throws Exception {
        // With 1.2.1 installed, a first value above it gives the mandatory dialog here; in the
        // next test a first value below and a second above gives the optional one.
        WebServiceStandIn.setAndroidVersions("1.3.0", "1.3.0");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Host.settle();
        LoginActivity activity = controller.get();

        VersionUpdateDialogFragment dialog = updateDialog(activity);
        assertEquals(activity.getString(R.string.dialog_version_update_mandatory),
                ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.update_later_button).getVisibility());
        // The splash stays up under a mandatory dialog, so the form is never reached.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_login_splash_layout).getVisibility());

        dialog.getView().findViewById(R.id.update_now_button).performClick();
        // The Update now click started a view intent with no component; getNextStartedActivity
        // removes it from the queue.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obririo.powerinlock", store.getDataString());

        // Back from the store without updating: the check runs again and the dialog is back
        controller.pause().stop().restart().start().resume();
        Host.settle();
        assertTrue(updateDialog(activity).getDialog().isShowing());
        assertNull(activity.findViewById(R.id.frag_login_email));
    }

    @Test
    public void anOptionalUpdateGoesOnToTheFormWithLater() throws Exception {
        // 1.2.1 installed lies between 1.0.0 and 1.2.2, which this test expects to give the
        // optional dialog with its Later button.
        WebServiceStandIn.setAndroidVersions("1.0.0", "1.2.2");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.settle();

        VersionUpdateDialogFragment dialog = updateDialog(activity);
        assertEquals(activity.getString(R.string.dialog_version_update_available),
                ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.update_later_button).performClick();
        // After Later, the test settles and grants permissions again, as launch does, before it
        // looks for the form.
        Host.settle();
        Host.allowPermissions(activity);

        assertNull(updateDialog(activity));
        assertTrue(activity.findViewById(R.id.frag_login_login_button).isShown());
    }

    @Test
    public void theInstalledVersionIsTheOneCompared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.settle();

        assertEquals(activity.getString(R.string.dialog_version_update_available),
                ((TextView) updateDialog(activity).getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aVersionAnswerAfterTheScreenWasLeftWaitsForItsReturn() throws Exception {
        WebServiceStandIn.setAndroidVersions("1.3.0", "1.3.0");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The answer is settled only after the state was saved and the activity stopped.
        // Committing a fragment transaction after onSaveInstanceState is refused by the support
        // library, so the dialog must wait until resume.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Host.settle();
        assertNull(updateDialog(controller.get()));

        controller.restart().start().resume();
        Host.settle();
        assertTrue(updateDialog(controller.get()).getDialog().isShowing());
    }

    @Test
    public void offlineTheVersionIsNotChecked() throws Exception {
        WebServiceStandIn.setAndroidVersions("1.3.0", "1.3.0");
        // The network is disconnected before launch, so even versions that would force an update
        // give no dialog.
        goOffline();
        LoginActivity activity = launch();

        assertNull(updateDialog(activity));
        assertShowsTheForm(activity);
    }

    // Job 2: resuming a session

    @Test
    public void aRestartGoesStraightOnWhileTheSessionHolds() throws Exception {
        // The installer's login starts InitializeLockActivity; a second launch with the stored
        // session skips the form and starts it again.
        assertEquals(InitializeLockActivity.class.getName(), nextStarted(logIn(launch(), "installer@example.com", "installer1")));
        // Kept so the real expiry can be restored after the expired case below.
        long expiry = preferences.getLong("AuthTokenExpiry", 0);
        assertEquals(InitializeLockActivity.class.getName(), nextStarted(launch()));
        assertEquals(ApplicationArea.INITIALIZE_LOCK, PowerInLockApplication.getCurrentApplicationArea());

        // The expiry is in whole epoch seconds: 5,999 ms divided by 1000 gives 5, so this stores
        // one second before now and the next launch shows the form.
        preferences.edit().putLong("AuthTokenExpiry", System.currentTimeMillis() / 1000 - 1).apply();
        assertShowsTheForm(launch());

        // With the real expiry restored, the session is valid locally, so only the service
        // rejecting the token can send the next launch back to the form.
        preferences.edit().putLong("AuthTokenExpiry", expiry).apply();
        WebServiceStandIn.reset(); // the service drops every session: the stored token is revoked
        assertShowsTheForm(launch());
    }

    // Job 3: logging in

    @Test
    public void logsInWithTheRightPasswordAndStoresTheSession() throws Exception {
        LoginActivity activity = launch();
        // A wrong password shows the inline message and starts nothing; the same activity is then
        // reused for the right password.
        logIn(activity, "driver@example.com", "wrong-password");
        assertTrue(activity.findViewById(R.id.frag_login_invalid_username_password).isShown());
        assertNull(nextStarted(activity));

        logIn(activity, "driver@example.com", "driver1");
        assertEquals(VehiclesActivity.class.getName(), nextStarted(activity));
        assertEquals(ApplicationArea.CONTROL_LOCK, PowerInLockApplication.getCurrentApplicationArea());
        assertNotNull(PowerInLockApplication.getUserAuthToken());
        // Future expiry in epoch seconds, the same unit the session test forces into the past.
        assertTrue(preferences.getLong("AuthTokenExpiry", 0) > System.currentTimeMillis() / 1000);
        assertEquals("driver@example.com", preferences.getString("Username", null));
        assertEquals("Dana", preferences.getString("FirstName", null));
        assertEquals("Driver", preferences.getString("LastName", null));
        // The driver holds just this one permission and lands in VehiclesActivity with
        // CONTROL_LOCK, while the installer lands in InitializeLockActivity.
        assertEquals(Collections.singleton("ControlLock"), preferences.getStringSet("UserPermissions", null));
        assertEquals(60, preferences.getInt("LockScreenTimeout", 0));
        assertEquals("+44 20 7946 0123", preferences.getString("PhoneNumber", null));
    }

    @Test
    public void aLoginStillRunningWhenTheScreenIsRecreatedEndsQuietly() throws Exception {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.frag_login_email)).setText("driver@example.com");
        ((EditText) activity.findViewById(R.id.frag_login_password)).setText("driver1");
        activity.findViewById(R.id.frag_login_login_button).performClick();
        // The click is not settled before recreate, so the web service answer arrives after the
        // first instance is gone; settling must not throw.
        activity.recreate(); // as on rotation, before the web service answers
        Host.settle();

        // The session the login stored is resumed by the next start
        assertEquals(VehiclesActivity.class.getName(), nextStarted(launch()));

        // A login step that fails after the screen was recreated ends as quietly
        preferences.edit().putLong("AuthTokenExpiry", 0).apply(); // as logging out does
        // Expiry 0 makes the stored session look logged out, and the 500 on GET users/me makes a
        // later login step fail, so the recreate race is rerun on the error path.
        WebServiceStandIn.failRoute("GET users/me", 500);
        activity = launch();
        ((EditText) activity.findViewById(R.id.frag_login_email)).setText("driver@example.com");
        ((EditText) activity.findViewById(R.id.frag_login_password)).setText("driver1");
        activity.findViewById(R.id.frag_login_login_button).performClick();
        activity.recreate();
        Host.settle();
        // Checked on the instance whose click started the login; no activity may be started from
        // it.
        assertNull(nextStarted(activity));
    }

    @Test
    public void theFormRefusesEachBadFieldAndSendsNothing() throws Exception {
        LoginActivity activity = launch();
        EditText email = activity.findViewById(R.id.frag_login_email);
        EditText password = activity.findViewById(R.id.frag_login_password);

        // Each logIn overwrites both fields and submits again, so the rules are checked one at a
        // time: empty email, malformed email, then a four-character password.
        logIn(activity, "", "driver1");
        assertEquals(activity.getString(R.string.frag_login_error_field_required), email.getError().toString());
        logIn(activity, "driver.example.com", "driver1");
        assertEquals(activity.getString(R.string.frag_login_error_invalid_email), email.getError().toString());
        logIn(activity, "driver@example.com", "driv");
        assertEquals(activity.getString(R.string.frag_login_error_invalid_password), password.getError().toString());
        // The email error from the earlier submit is gone once the email passes, so each submit
        // clears old errors before validating again.
        assertNull(email.getError());

        assertTrue(activity.findViewById(R.id.frag_login_content_layout).isShown());
        // Neither a token nor a started activity results from the three refused submits.
        assertNull(PowerInLockApplication.getUserAuthToken());
        assertNull(nextStarted(activity));
    }

    @Test
    public void aServerErrorShowsTheWebServiceErrorDialog() throws Exception {
        // A 500 on the token request shows the general error dialog with the status code formatted
        // into its message; OK leaves the form in place.
        WebServiceStandIn.failRoute("POST authorization/token", 500);
        LoginActivity activity = driverLogsIn();

        assertEquals(activity.getString(R.string.web_service_error_general, 500), dialogMessage());
        assertNull(nextStarted(activity));
        pressOk();
        assertTrue(activity.findViewById(R.id.frag_login_content_layout).isShown());
    }

    @Test
    public void offlineOnlyThePasswordOfTheLastLoginGetsIn() throws Exception {
        // Offline, only the last online user's password is accepted, so an online login comes
        // first; nextStarted drains its started intent so later checks see only new starts.
        nextStarted(driverLogsIn());
        goOffline();

        LoginActivity activity = launch();
        // driver2 is not the password used online, so offline it is refused inline like a wrong
        // password online.
        logIn(activity, "driver@example.com", "driver2");
        assertTrue(activity.findViewById(R.id.frag_login_invalid_username_password).isShown());
        // Another user than the last one online is sent online first
        logIn(activity, "installer@example.com", "installer1");
        assertEquals("You are offline. Please first login to the application when online.", dialogMessage());
        pressOk();
        assertTrue(activity.findViewById(R.id.frag_login_content_layout).isShown());
        assertNull(nextStarted(activity));

        logIn(activity, "driver@example.com", "driver1");
        assertEquals(VehiclesActivity.class.getName(), nextStarted(activity));
    }

    // Job 4: authorizing this device

    @Test
    public void anUnauthorizedDeviceIsAuthorizedWithTheIssuedCode() throws Exception {
        // With manual authorization, the device stays unauthorized after login, so the screen
        // swaps in AuthorizeDeviceFragment instead of starting VehiclesActivity.
        WebServiceStandIn.setManualDeviceAuthorization(true);
        LoginActivity activity = driverLogsIn();

        assertNull(nextStarted(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AuthorizeDeviceFragment);
        assertEquals(activity.getString(R.string.frag_authorize_device_requested),
                ((TextView) activity.findViewById(R.id.frag_authorize_device_message)).getText().toString());

        String code = WebServiceStandIn.deviceAuthorizationCode(MobileDeviceService.getMobileDeviceId());
        ((EditText) activity.findViewById(R.id.frag_authorize_device_code)).setText(code);
        activity.findViewById(R.id.frag_authorize_device_authorize_button).performClick();
        Host.settle();
        assertEquals(VehiclesActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void cancellingDeviceAuthorizationGivesAFreshForm() throws Exception {
        WebServiceStandIn.setManualDeviceAuthorization(true);
        LoginActivity activity = driverLogsIn();

        // Cancelling returns to the login fragment with the password emptied, and a fresh launch
        // starts nothing, so no session was kept.
        activity.findViewById(R.id.frag_authorize_device_cancel_button).performClick();
        Host.settle();
        assertNull(activity.findViewById(R.id.frag_authorize_device_code));
        assertTrue(activity.findViewById(R.id.frag_login_login_button).isShown());
        assertEquals("", ((EditText) activity.findViewById(R.id.frag_login_password)).getText().toString());
        assertNull(nextStarted(launch()));
    }

    // The rules and error paths under the jobs

    @Test
    public void aForbiddenTokenRequestIsAnInvalidLogin() throws Exception {
        // A 403 on the token request counts as a bad username or password: inline message and no
        // dialog, unlike the 500 case.
        WebServiceStandIn.failRoute("POST authorization/token", 403);
        LoginActivity activity = driverLogsIn();

        assertTrue(activity.findViewById(R.id.frag_login_invalid_username_password).isShown());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTokenRejectedAfterLoginEndsTheSessionAndStartsOver() throws Exception {
        // A 401 after the token was issued: the expiry is reset to 0, read with default -1 so a
        // removed key would fail, and OK starts LoginActivity anew.
        WebServiceStandIn.failRoute("GET users/me", 401);
        LoginActivity activity = driverLogsIn();

        assertEquals(activity.getString(R.string.session_expired_message), dialogMessage());
        assertEquals(0, preferences.getLong("AuthTokenExpiry", -1));
        pressOk();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void aForbiddenStepAfterTheTokenSaysSo() throws Exception {
        // A 403 on a later call shows the forbidden dialog, not the invalid-login message, and
        // nothing starts.
        WebServiceStandIn.failRoute("GET systemconfiguration", 403);
        LoginActivity activity = driverLogsIn();

        assertEquals(activity.getString(R.string.web_service_error_forbidden), dialogMessage());
        assertNull(nextStarted(activity));
    }

    @Test
    public void aRefusedAuthorizationCodeIsMarkedOnTheField() throws Exception {
        WebServiceStandIn.setManualDeviceAuthorization(true);
        LoginActivity activity = driverLogsIn();

        EditText code = activity.findViewById(R.id.frag_authorize_device_code);
        code.setText("not-the-code");
        activity.findViewById(R.id.frag_authorize_device_authorize_button).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.frag_authorize_device_code_invalid), code.getError().toString());
        assertNull(nextStarted(activity));
    }

    private static LoginActivity launch() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.settle();
        Host.allowPermissions(activity);
        return activity;
    }

    private static LoginActivity driverLogsIn() throws Exception {
        return logIn(launch(), "driver@example.com", "driver1");
    }

    private static LoginActivity logIn(LoginActivity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.frag_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.frag_login_password)).setText(password);
        // Returns the same activity, so calls nest, as in nextStarted(logIn(launch(), ...)).
        activity.findViewById(R.id.frag_login_login_button).performClick();
        Host.settle();
        return activity;
    }

    /** The class name of the last app activity started since the last look, or null. */
    private static String nextStarted(Activity activity) {
        String started = null;
        // Drains every queued intent so the next call sees only later starts. An intent without a
        // component, like the store's view intent, keeps the previous answer: a queue of
        // [VehiclesActivity, view intent] gives VehiclesActivity.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started = intent.getComponent() != null ? intent.getComponent().getClassName() : started;
        }
        return started;
    }

    private static void assertShowsTheForm(LoginActivity activity) {
        // Nothing started plus a visible login button means the screen stopped at the form.
        assertNull(nextStarted(activity));
        assertTrue(activity.findViewById(R.id.frag_login_login_button).isShown());
    }

    private static VersionUpdateDialogFragment updateDialog(LoginActivity activity) {
        // The update dialog is added under the LoginActivity class name as its tag; null means
        // none was added.
        return (VersionUpdateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginActivity.class.getName());
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click, such as starting LoginActivity
        // after a session expiry, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Only the newest dialog is read, so callers look right after the dialog they expect; it
        // must have an android.R.id.message view or the call fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi entry set as the active network is how these tests make the app see
        // no connection, for every launch after this call.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }
}
