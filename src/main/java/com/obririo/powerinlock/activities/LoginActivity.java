/*
 * Runs the login flow. On each resume it either checks the app version with the server (when
 * online) or goes straight to initialiseLoginActivity. An outdated version shows an update dialog.
 * Otherwise, and also after an error, an unsuccessful response or "update later",
 * initialiseLoginActivity checks the stored token expiry, fetches user details while the token is
 * valid, and routes to the vehicles or lock-initialisation screen. Each failure path ends in
 * showLoginFragment, which leaves the fullscreen splash and adds the login fragment; the login and
 * device-authorisation fragments report back through the listener methods here.
 */
package com.obririo.powerinlock.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.apis.VersionRepositoryKt;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.common.ConnectivityHelper;
import com.obririo.powerinlock.common.VersionModel;
import com.obririo.powerinlock.common.extensions.LoggingExtKt;
import com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment;
import com.obririo.powerinlock.fragments.AuthorizeDeviceFragment;
import com.obririo.powerinlock.fragments.LoginFragment;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.UserService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.UserDto;

import io.fabric.sdk.android.Fabric;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseActivity
        implements
            LoginFragment.OnFragmentInteractionListener,
            AuthorizeDeviceFragment.OnFragmentInteractionListener,
            VersionUpdateDialogFragment.OnUpdateDialogListener {

    private static final Logger LOG = LoggerFactory.getLogger("LoginActivity");

    /**
     * Assigned in onCreate and read by onProceedToStartActivity and setCrashlyticsUserInfo, so
     * neither may run before onCreate.
     */
    private SharedPreferences sharedPreferences;

    private LoginFragment loginFragment;
    private AuthorizeDeviceFragment authorizeDeviceFragment;
    private VersionUpdateDialogFragment versionUpdateDialogFragment;
    /**
     * Used as the fragment-manager tag for the version update dialog.
     */
    private String classTag = LoginActivity.class.getName();

    private UserService userService = new UserService();
    /**
     * Set by checkAppVersion just before the request and read by that request's response callback;
     * it is empty until the first check.
     */
    private String localVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is set up before any later setCrashlyticsUserInfo call from the login flow.
        Fabric.with(this, new Crashlytics());

        sharedPreferences = getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);

        // The screen starts fullscreen with the action bar hidden while the splash layout shows;
        // showLoginFragment undoes both.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        setTitle(R.string.act_login_title_activity_login);
        getSupportActionBar().hide();

        TextView version = (TextView) findViewById(R.id.act_login_version);
        version.setText(PowerInLockApplication.getVersion());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returning to this activity from the screens it starts.
        // When offline the version check is skipped entirely.
        if (ConnectivityHelper.isNetworkConnected(this)) {
            checkAppVersion();
        }
        else {
            initialiseLoginActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dropped on pause; the next onResume re-runs the version check and shows a
        // new one if it is still needed. Allowing state loss avoids the exception a plain dismiss
        // throws once state has been saved.
        if (versionUpdateDialogFragment != null && versionUpdateDialogFragment.isVisible()) {
            versionUpdateDialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {

        // Forwards every permission result to loginFragment, which must already have been created
        // by showLoginFragment.
        loginFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkAppVersion() {
        localVersion = PowerInLockApplication.getVersion();

        // The request carries the stored auth token and device id. Both callbacks switch to the UI
        // thread because they touch fragments and views.
        VersionRepositoryKt.getVersionJava(new AuthenticationDetails(
                PowerInLockApplication.getUserAuthToken(),
                MobileDeviceService.getMobileDeviceId()))
                .subscribe(
                        response -> runOnUiThread(() -> {
                            // A response after the state was saved is dropped: no fragment may be
                            // committed then, and the next onResume checks again.
                            if (getSupportFragmentManager().isStateSaved()) {
                                return;
                            }

                            if (response.getWasSuccessful()) {
                                VersionModel localVersionModel = new VersionModel(localVersion);
                                VersionModel mandatoryVersionModel =
                                        new VersionModel(response.getPayload().getMinimumVersionAndroid());
                                VersionModel latestVersionModel =
                                        new VersionModel(response.getPayload().getLatestVersionAndroid());

                                // Each flag is true when compareToVersion reports the local
                                // version as smaller. Below the minimum gives a mandatory dialog.
                                // At or above the minimum but below the latest gives an optional
                                // one. Anything else falls through to initialiseLoginActivity.
                                boolean isMandatory = localVersionModel.compareToVersion(mandatoryVersionModel) < 0;
                                boolean isAvailable = localVersionModel.compareToVersion(latestVersionModel) < 0;

                                if (isMandatory || isAvailable) {
                                    versionUpdateDialogFragment =
                                            VersionUpdateDialogFragment.Companion.newInstance(this, isMandatory);

                                    versionUpdateDialogFragment.show(getSupportFragmentManager(), classTag);
                                    // Returning here keeps the login flow from running behind the
                                    // dialog; onUpdateLaterClicked resumes it when an optional
                                    // update is deferred.
                                    return;
                                }
                            }

                            initialiseLoginActivity();
                        }),
                        error -> runOnUiThread(() -> {
                            LoggingExtKt.loge("LoginActivity", "Error on API Call");
                            initialiseLoginActivity();
                        })
                );
    }

    @Override
    public void onUpdateLaterClicked() {
        // Relies on versionUpdateDialogFragment having been assigned by checkAppVersion when the
        // dialog was shown.
        versionUpdateDialogFragment.dismiss();

        initialiseLoginActivity();
    }

    public void initialiseLoginActivity() {
        SharedPreferences sharedPreferences = getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        // The expiry is compared in seconds against the current time. The default 0 makes a
        // missing key count as expired, and VehiclesActivity writes 0 on logout to force this
        // path.
        Long authenticationTokenExpiry = sharedPreferences.getLong("AuthTokenExpiry", 0);
        Long currentTimestamp = System.currentTimeMillis() / 1000L;

        // The comparison is strict: with expiry 1000 and now 999 the token is valid, but at now
        // 1000 the login form is shown.
        if (authenticationTokenExpiry > currentTimestamp) {
            if (ConnectivityHelper.isNetworkConnected(this)) {
                AuthenticationDetails authDetails = new AuthenticationDetails(
                        PowerInLockApplication.getUserAuthToken(),
                        MobileDeviceService.getMobileDeviceId()
                );

                // Auth details must be set on userService before getUserDetails is called.
                userService.setAuthenticationDetails(authDetails);

                UserService.OnGetUserDetails getUserDetailsCallback = new UserService.OnGetUserDetails() {
                    public void onGetUserDetails(UserDto userDetails) {
                        LOG.debug("Successful user details request");
                        // On success, crash reports are tagged with the stored user before routing
                        // onward. Any error instead shows the login form.
                        setCrashlyticsUserInfo();
                        onProceedToStartActivity();
                    }

                    public void onGetUserDetailsError(String errorMessage, Integer statusCode) {
                        showLoginFragment();
                    }
                };

                userService.getUserDetails(getUserDetailsCallback);
            }
            else {
                showLoginFragment();
            }
        } else {
            showLoginFragment();
        }
    }

    /**
     * Moves from the splash to the login form: restores the normal window and action bar with the
     * logo view, hides the splash layout, and adds the login fragment.
     */
    private void showLoginFragment() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().show();
        configureNavigationDrawer();

        LinearLayout splashLayout = (LinearLayout) findViewById(R.id.act_login_splash_layout);
        splashLayout.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The existing instance is reused; onCancelDeviceAuthorization clears it first so a fresh
        // fragment is built.
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance();
        }

        // The isVisible check prevents adding the same fragment again when this runs a second
        // time, for example from a later resume.
        if (!loginFragment.isVisible()) {
            fragmentManager.beginTransaction().add(R.id.fragment_container, loginFragment).commit();
        }
    }

    @Override
    public void onDeviceNeedsAuthorization() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // At most one authorisation fragment is created. It replaces whatever the container holds,
        // such as the login fragment. Later calls while it exists do nothing.
        if (authorizeDeviceFragment == null) {

            authorizeDeviceFragment = AuthorizeDeviceFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, authorizeDeviceFragment)
                    .commit();
        }
    }

    @Override
    public void onProceedToStartActivity() {
        // A null set (no permissions stored) and a set without "InitializeLock" both lead to the
        // vehicles screen.
        Set<String> userPermissions = sharedPreferences.getStringSet("UserPermissions", null);

        if (userPermissions != null) {
            if (userPermissions.contains("InitializeLock")) {
                startInitializeLockActivity();
            }
            else {
                startVehiclesActivity();
            }
        }
        else {
            startVehiclesActivity();
        }
    }

    @Override
    public void onCancelDeviceAuthorization() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Both fragments are removed and their references cleared, so showLoginFragment creates
        // and adds a new login fragment.
        if (authorizeDeviceFragment != null) {
            fragmentManager.beginTransaction().remove(authorizeDeviceFragment).commit();
            authorizeDeviceFragment = null;
        }

        if (loginFragment != null) {
            fragmentManager.beginTransaction().remove(loginFragment).commit();
            loginFragment = null;
        }

        showLoginFragment();
    }

    private void startVehiclesActivity() {
        // Records the area matching the target screen before launching it. This activity is not
        // finished, so it stays beneath the new one.
        PowerInLockApplication.setCurrentApplicationArea(ApplicationArea.CONTROL_LOCK);

        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), VehiclesActivity.class);
        startActivity(activityIntent);
    }

    private void startInitializeLockActivity() {
        PowerInLockApplication.setCurrentApplicationArea(ApplicationArea.INITIALIZE_LOCK);

        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), InitializeLockActivity.class);
        startActivity(activityIntent);
    }

    private void configureNavigationDrawer() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // A transparent icon keeps the default icon from showing beside the custom logo view.
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setCustomView attaches it to the action bar.
        View view = inflator.inflate(R.layout.logo_action_bar, null);
        actionBar.setCustomView(view);
    }

    private void setCrashlyticsUserInfo(){
        // Missing values default to empty strings, so a user with no stored names gets a single
        // space as the Crashlytics user name.
        String username = sharedPreferences.getString("Username", "");
        String userId = sharedPreferences.getString("UserId", "");
        String firstName = sharedPreferences.getString("FirstName", "");
        String lastName = sharedPreferences.getString("LastName", "");

        Crashlytics.setUserIdentifier(userId);
        Crashlytics.setUserEmail(username);
        Crashlytics.setUserName(firstName + " " + lastName);
    }
}
