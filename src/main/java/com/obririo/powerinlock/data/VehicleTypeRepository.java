/*
 * Persists VehicleType rows through the ORMLite DAO and table utilities of the
 * PowerInLockDatabaseHelper singleton, which each call obtains with the application context.
 */
package com.obririo.powerinlock.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.models.VehicleType;

import java.sql.SQLException;

public class VehicleTypeRepository implements Repository<VehicleType> {

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(VehicleType vehicleType) throws SQLException {
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getVehicleTypeDao().createOrUpdate(vehicleType);
    }

    @Override
    public int clearTable() throws SQLException {
        return TableUtils.clearTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),VehicleType.class);
    }

    @Override
    public int createTableIfNotExists() throws SQLException {
        // An existing table is left as it is and keeps its rows; the returned count comes from
        // ORMLite.
        return TableUtils.createTableIfNotExists(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),VehicleType.class);
    }

    @Override
    public int dropTable() throws SQLException {
        // Passing false tells ORMLite not to ignore errors, so dropping a table that does not
        // exist raises SQLException.
        return TableUtils.dropTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),VehicleType.class,false);
    }
}
