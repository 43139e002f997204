/*
 * Persists Location rows through the ORMLite DAO and table utilities of the
 * PowerInLockDatabaseHelper singleton, which each call fetches anew with the application context.
 * Each method makes one delegated call, and any SQLException it raises passes to the caller.
 */
package com.obririo.powerinlock.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.models.Location;

import java.sql.SQLException;

public class LocationRepository implements Repository<Location>{
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(Location location) throws SQLException {
        // ORMLite's createOrUpdate inserts when no row has the object's id and otherwise updates;
        // the returned status tells which of the two happened.
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getLocationDao().createOrUpdate(location);
    }

    @Override
    public int clearTable() throws SQLException {
        return TableUtils.clearTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Location.class);
    }

    @Override
    public int createTableIfNotExists() throws SQLException {
        return TableUtils.createTableIfNotExists(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Location.class);
    }

    @Override
    public int dropTable() throws SQLException {
        return TableUtils.dropTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Location.class,false);
    }
}
