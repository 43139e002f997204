/*
 * Stores Vehicle rows and finds them either by id or by the serial number of a lock that belongs
 * to them. It uses the ORMLite DAOs and connection source of the PowerInLockDatabaseHelper
 * singleton, and its table methods work the same way as in the other repositories.
 */
package com.obririo.powerinlock.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.Vehicle;

import java.sql.SQLException;
import java.util.List;

public class VehicleRepository implements Repository<Vehicle> {

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(Vehicle vehicle) throws SQLException {
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getVehicleDao().createOrUpdate(vehicle);
    }

    @Override
    public int clearTable() throws SQLException {
        return TableUtils.clearTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Vehicle.class);
    }

    @Override
    public int createTableIfNotExists() throws SQLException {
        return TableUtils.createTableIfNotExists(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Vehicle.class);
    }

    @Override
    public int dropTable() throws SQLException {
        return TableUtils.dropTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Vehicle.class,false);
    }

    /**
     * Returns null when no vehicle has that id.
     */
    public Vehicle getByVehicleId(int vehicleId) throws SQLException {
        return  PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getVehicleDao().queryForId(vehicleId);
    }

    //Get Vehicle Object by lock serial number
    public Vehicle getByLockSerialNumber(String lockSerialNumber) throws SQLException {
        Vehicle vehicle = null;

        PowerInLockDatabaseHelper databaseHelper = PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext());

        QueryBuilder<Lock, Integer> lockQueryBuilder = databaseHelper.getLockDao().queryBuilder();
        // This builds only the lock-side condition; it takes effect through the join below, not as
        // a query of its own.
        lockQueryBuilder.where().eq("serialNumber", lockSerialNumber);

        QueryBuilder<Vehicle, Integer> vehicleQueryBuilder = databaseHelper.getVehicleDao().queryBuilder();
        // The join links the vehicle and lock tables through the foreign field between them, so
        // only vehicles that own a lock with this serial number are returned.
        PreparedQuery<Vehicle> preparedQuery = vehicleQueryBuilder.join(lockQueryBuilder).prepare();

        List<Vehicle> vehicleList = databaseHelper.getVehicleDao().query(preparedQuery);

        // When several rows come back, the first one is taken; when no lock matches, the method
        // returns null.
        if (vehicleList!= null && vehicleList.size() > 0) {
            vehicle = vehicleList.get(0);
        }
        return vehicle;
    }
}
