/*
 * Hosts the lock-control screen shown after login. The vehicle list fragment fills the container,
 * the action-bar menu offers refresh and logs, and the navigation drawer (configured through the
 * base class) can log out or switch to lock initialisation. The vehicle list is looked up by tag
 * on create, so a recreated activity reuses the restored fragment instead of adding a second one.
 * Back presses pop the log fragment when it is showing and otherwise send the whole task to the
 * background.
 */
package com.obririo.powerinlock.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.fragments.LockListFragment;
import com.obririo.powerinlock.fragments.LogFragment;
import com.obririo.powerinlock.fragments.VehicleListFragment;

import io.fabric.sdk.android.Fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehiclesActivity extends BaseActivity
        implements
            VehicleListFragment.OnFragmentInteractionListener,
            LockListFragment.OnFragmentInteractionListener,
            LogFragment.OnFragmentInteractionListener {

    private static final Logger LOG = LoggerFactory.getLogger("VehiclesActivity");

    private VehicleListFragment vehicleListFragment;
    /**
     * Created on the first logs request and kept for later ones.
     */
    private LogFragment logFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_vehicles);
        sharedPreferences = getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        // The drawer is tied to the CONTROL_LOCK area, and its clicks go to selectItemFromDrawer
        // by position.
        super.configureNavigationDrawer(ApplicationArea.CONTROL_LOCK, new DrawerItemClickedListener());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag matches the one used when adding below; this lookup is what finds the fragment
        // restored after recreation.
        vehicleListFragment = (VehicleListFragment) fragmentManager.findFragmentByTag(VehicleListFragment.class.getName());

        if (vehicleListFragment == null) {
            vehicleListFragment = VehicleListFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.fragment_container, vehicleListFragment, VehicleListFragment.class.getName()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the drawer and consumes the event. Refresh and logs break out and return
        // the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Toggle the navigation drawer.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            case R.id.act_vehicles_action_refresh:
                // Guarded because the refresh item only acts on an existing list fragment.
                if (vehicleListFragment != null) {
                    vehicleListFragment.startVehicleUpdate();
                }
                break;
            case R.id.act_vehicles_action_logs:
                showAppLogsFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If we are showing the fragment logs list, we want to pop it off the back stack.
        if (logFragment != null && logFragment.isVisible()) {
            // Pops the back-stack entry added in showAppLogsFragment, which removes the log
            // fragment and reveals the vehicle list again.
            super.onBackPressed();
        }
        else {
            // Send the task to the background instead of leaving this screen.
            moveTaskToBack(true);
        }
    }

    /**
     * Positions are fixed: 0 logs out, 1 opens lock initialisation, and any other position only
     * closes the drawer.
     */
    private void selectItemFromDrawer(int position) {
        drawerLayout.closeDrawer(mDrawerPane);

        // Expire the authentication token if logging out.
        if (position == 0) {
            // An expiry of 0 fails LoginActivity's strict expiry check, so the login form appears
            // instead of an automatic login.
            sharedPreferences.edit()
                    .putLong("AuthTokenExpiry", 0)
                    .apply();

            showLoginActivity();
        }
        else if (position == 1) {
            if (vehicleListFragment != null) {
                // The list fragment's LE scan is stopped before leaving for lock initialisation.
                vehicleListFragment.stopLeScan();
            }
            showInitializeLockActivity();
        }
    }

    private void showAppLogsFragment() {
        if (logFragment == null) {
            logFragment = LogFragment.newInstance();
        }

        // Adding rather than replacing keeps the vehicle list underneath. The back-stack entry
        // lets onBackPressed remove the log fragment.
        if (!logFragment.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, logFragment)
                    .addToBackStack(LogFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vehicles, menu);
        return true;
    }

    private void showInitializeLockActivity() {
        // The area is set to INITIALIZE_LOCK before the activity starts, as in LoginActivity's
        // equivalent method.
        PowerInLockApplication.setCurrentApplicationArea(ApplicationArea.INITIALIZE_LOCK);

        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), InitializeLockActivity.class);
        startActivity(activityIntent);
    }

    /**
     * Passes the clicked drawer row position to selectItemFromDrawer, which decides the action.
     */
    private class DrawerItemClickedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItemFromDrawer(position);
        }
    }
}
