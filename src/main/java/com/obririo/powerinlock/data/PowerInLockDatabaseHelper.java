package com.obririo.powerinlock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obririo.powerinlock.models.Location;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.models.VehicleType;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ORMLite helper over powerinlock.db holding the locations, vehicle types, vehicles and locks
 * stored for offline use. One instance serves the application.
 */
public class PowerInLockDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final Logger LOG = LoggerFactory.getLogger("PowerInLockDatabaseHelper");
    private static final String DATABASE_NAME = "powerinlock.db";
    private static final int DATABASE_VERSION = 1;

    private static PowerInLockDatabaseHelper instance;

    private final Context applicationContext;

    private PowerInLockDatabaseHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.applicationContext = applicationContext;
    }

    /**
     * ORMLite keeps one DAO per class, so the getters below hand out the same DAO on every call.
     * A new helper is made when the application context changes, as when the app is started anew.
     */
    public static synchronized PowerInLockDatabaseHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new PowerInLockDatabaseHelper(applicationContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Location.class);
            TableUtils.createTableIfNotExists(connectionSource, VehicleType.class);
            TableUtils.createTableIfNotExists(connectionSource, Vehicle.class);
            TableUtils.createTableIfNotExists(connectionSource, Lock.class);
        } catch (SQLException e) {
            LOG.error("Error creating tables " + e.getMessage());
        }
    }

    /**
     * The stored data is a copy of the web service's, so an upgrade drops it and the next vehicle
     * update fills the new tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, Lock.class, true);
            TableUtils.dropTable(connectionSource, Vehicle.class, true);
            TableUtils.dropTable(connectionSource, VehicleType.class, true);
            TableUtils.dropTable(connectionSource, Location.class, true);
        } catch (SQLException e) {
            LOG.error("Error dropping tables " + e.getMessage());
        }
        onCreate(database, connectionSource);
    }

    public Dao<Lock, Integer> getLockDao() throws SQLException {
        return getDao(Lock.class);
    }

    public Dao<Vehicle, Integer> getVehicleDao() throws SQLException {
        return getDao(Vehicle.class);
    }

    public Dao<VehicleType, Integer> getVehicleTypeDao() throws SQLException {
        return getDao(VehicleType.class);
    }

    public Dao<Location, Integer> getLocationDao() throws SQLException {
        return getDao(Location.class);
    }
}
