package com.obririo.powerinlock.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.adapters.DrawerListAdapter;
import com.obririo.powerinlock.common.ApplicationArea;
import com.obririo.powerinlock.models.NavigationItem;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's activities. It holds the shared preferences and builds the navigation drawer,
 * whose items depend on the application area: position 0 logs out, position 1 switches to the
 * other area.
 */
public class BaseActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger("BaseActivity");

    protected SharedPreferences sharedPreferences;
    protected DrawerLayout drawerLayout;
    protected RelativeLayout mDrawerPane;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * The content view must hold drawer_layout, drawer_pane and drawer_list. The subclass handles
     * the item clicks and syncs the toggle in onPostCreate.
     */
    protected void configureNavigationDrawer(ApplicationArea applicationArea,
                                             AdapterView.OnItemClickListener onItemClickListener) {
        ArrayList<NavigationItem> navItems = new ArrayList<>();
        navItems.add(new NavigationItem(getString(R.string.nav_log_out), R.drawable.nav_log_out_icon));
        switch (applicationArea) {
            case CONTROL_LOCK:
                navItems.add(new NavigationItem(getString(R.string.nav_initialize_lock), R.drawable.nav_switch_area_icon));
                break;
            case INITIALIZE_LOCK:
                navItems.add(new NavigationItem(getString(R.string.nav_control_locks), R.drawable.nav_switch_area_icon));
                break;
            default:
                break;
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerPane = (RelativeLayout) findViewById(R.id.drawer_pane);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new DrawerListAdapter(this, navItems));
        drawerList.setOnItemClickListener(onItemClickListener);

        // The toggle turns the action bar's home button into the drawer button.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Starts the login screen as a new task, so Back cannot return to the area that was left.
     */
    protected void showLoginActivity() {
        LOG.debug("Showing login");
        Intent activityIntent = new Intent();
        activityIntent.setClass(getApplicationContext(), LoginActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activityIntent);
        finish();
    }
}
