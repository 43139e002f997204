package com.obririo.powerinlock.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.fragments.lockinitialization.ChooseVehicleFragment;
import com.obririo.powerinlock.fragments.lockinitialization.DefaultLockConfigurationFragment;
import com.obririo.powerinlock.fragments.lockinitialization.EnterLockSerialNumberFragment;
import com.obririo.powerinlock.fragments.lockinitialization.LockInitializationFragment;
import com.obririo.powerinlock.fragments.lockinitialization.UninitializedLockListFragment;
import com.obririo.powerinlock.webservices.models.LockDto;
import com.obririo.powerinlock.webservices.models.VehicleDto;

import io.fabric.sdk.android.Fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main screen for the initialize-lock area. The user finds the lock (nearby list or typed serial
 * number), chooses its vehicle and has the default configuration written; each step goes on the
 * back stack over the start choice. The initialized lock is then shown in LockControlActivity for
 * a test.
 */
public class InitializeLockActivity extends BaseActivity
        implements
            UninitializedLockListFragment.OnFragmentInteractionListener,
            EnterLockSerialNumberFragment.OnFragmentInteractionListener,
            ChooseVehicleFragment.OnFragmentInteractionListener,
            DefaultLockConfigurationFragment.OnFragmentInteractionListener {

    private static final Logger LOG = LoggerFactory.getLogger("InitializeLockActivity");

    private LinearLayout startLayout;

    // Kept so that a retry starts the same configuration again.
    private LockDto lock;
    private int vehicleId;
    private String lockDeviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_initialize_lock);
        sharedPreferences = getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        super.configureNavigationDrawer(ApplicationArea.INITIALIZE_LOCK, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });

        startLayout = (LinearLayout) findViewById(R.id.act_initialize_lock_start_layout);
        findViewById(R.id.act_initialize_lock_list_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(UninitializedLockListFragment.newInstance());
            }
        });
        findViewById(R.id.act_initialize_lock_serial_number_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStep(EnterLockSerialNumberFragment.newInstance());
            }
        });

        // The start choice shows only while no step is on the back stack.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                startLayout.setVisibility(fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle opens and closes the drawer from the home button.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes to the current step, which stops its scan or ignores Back. Only the first step
     * (nearby list or serial number) then returns to the start choice.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);

        if (currentFragment instanceof LockInitializationFragment) {
            ((LockInitializationFragment) currentFragment).onBackPressed();
            if (fragmentManager.getBackStackEntryCount() == 1) {
                fragmentManager.popBackStack();
            }
        } else {
            // Send the task to the background instead of leaving this screen.
            moveTaskToBack(true);
        }
    }

    /**
     * Position 0 logs out and position 1 goes back to controlling locks.
     */
    private void selectItemFromDrawer(int position) {
        drawerLayout.closeDrawer(mDrawerPane);

        if (position == 0) {
            // An expiry of 0 makes LoginActivity show the login form.
            sharedPreferences.edit()
                    .putLong("AuthTokenExpiry", 0)
                    .apply();

            showLoginActivity();
        } else if (position == 1) {
            PowerInLockApplication.setCurrentApplicationArea(ApplicationArea.CONTROL_LOCK);

            Intent activityIntent = new Intent();
            activityIntent.setClass(getApplicationContext(), VehiclesActivity.class);
            startActivity(activityIntent);
        }
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void onLockChosen(LockDto lock, String deviceAddress) {
        showStep(ChooseVehicleFragment.newInstance(lock, deviceAddress));
    }

    @Override
    public void onLockFound(LockDto lock, String lockDeviceAddress) {
        showStep(ChooseVehicleFragment.newInstance(lock, lockDeviceAddress));
    }

    @Override
    public void onVehicleChosen(int vehicleId, LockDto lock, String lockDeviceAddress) {
        this.lock = lock;
        this.vehicleId = vehicleId;
        this.lockDeviceAddress = lockDeviceAddress;
        showStep(DefaultLockConfigurationFragment.newInstance(lock, vehicleId, lockDeviceAddress));
    }

    /**
     * Retries: the failed configuration step (which disconnects from the lock when it goes) is
     * replaced by a fresh one for the same lock and vehicle.
     */
    @Override
    public void onUnrecoverableError() {
        LOG.debug("Retrying the lock initialization");
        getSupportFragmentManager().popBackStackImmediate();
        showStep(DefaultLockConfigurationFragment.newInstance(lock, vehicleId, lockDeviceAddress));
    }

    /**
     * The steps are cleared first, so the configuration step lets go of the lock before the lock
     * screen connects to it for the test.
     */
    @Override
    public void onDefaultConfigurationWritten(LockDto lock, VehicleDto vehicle, String lockAddress) {
        LOG.info("Lock {} initialized on vehicle {}", lock.getSerialNumber(), vehicle.getName());
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), LockControlActivity.class);
        activityIntent.putExtra("DeviceAddress", lockAddress);
        activityIntent.putExtra("LockSerialNumber", lock.getSerialNumber());
        activityIntent.putExtra("TestInitializedLockMode", true);
        startActivity(activityIntent);
    }
}
