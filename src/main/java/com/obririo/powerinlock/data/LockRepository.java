/*
 * Stores Lock rows, each with its device key encrypted under an asymmetric key pair that the
 * Scytale Store keeps under one alias, and reads them back by id, serial number or vehicle. Saving
 * encrypts the key in place before the DAO write, and getLockDeviceKey decrypts it with the same
 * pair. Keys must therefore go in through createOrUpdate and come out through getLockDeviceKey or
 * getLockDeviceKeyBySerialNumber.
 */
package com.obririo.powerinlock.data;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.models.Lock;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.security.KeyPair;
import java.sql.SQLException;
import java.util.List;

public class LockRepository implements Repository<Lock> {

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(Lock lock) throws SQLException {
        // This alias must match the one in getLockDeviceKey, because a different alias would give
        // a different pair that cannot decrypt what this pair wrote.
        String keyAlias = "PIL_DATABASE_KEY";
        KeyPair keyPair = getKeyPair(keyAlias);
        // This changes the caller's object. After the call, lock holds the ciphertext; read the plain
        // key back through getLockDeviceKey. A key equal to the stored one is that ciphertext (a
        // lock read from the database, or saved before), so it is kept as it is.
        Lock storedLock = getByLockId(lock.getLockId());
        // TextUtils.equals treats two nulls as equal, so a null key on a lock whose stored key is
        // also null is saved without encryption.
        if (storedLock == null || !TextUtils.equals(storedLock.getLockDeviceKey(), lock.getLockDeviceKey())) {
            String encryptedLockDeviceKey = new Crypto(Options.TRANSFORMATION_ASYMMETRIC).encrypt(lock.getLockDeviceKey(), keyPair);
            lock.setLockDeviceKey(encryptedLockDeviceKey);
        }
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getLockDao().createOrUpdate(lock);
    }

    @Override
    public int clearTable() throws SQLException {
        return TableUtils.clearTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Lock.class);
    }

    @Override
    public int createTableIfNotExists() throws SQLException {
        return TableUtils.createTableIfNotExists(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Lock.class);
    }

    @Override
    public int dropTable() throws SQLException {
        return TableUtils.dropTable(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getConnectionSource(),Lock.class,false);
    }

    /**
     * This looks up the primary key, and queryForId returns null when no row matches, which makes
     * createOrUpdate encrypt the key as a new one.
     */
    public Lock getByLockId(int lockId) throws SQLException {
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getLockDao().queryForId(lockId);
    }

    public Lock getBySerialNumber(String serialNumber) throws SQLException {
        List<Lock> locks = PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getLockDao().queryForEq("serialNumber",serialNumber);
        // If serial numbers repeat, only the first row the query yields is returned; if none
        // match, the method returns null.
        if(locks != null && locks.size() > 0){
            return locks.get(0);
        }
        else{
            return null;
        }
    }

    public List<Lock> getByVehicleId(int vehicleId) throws SQLException {
        return PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getLockDao().queryForEq("vehicle_id",vehicleId);
    }

    public String getLockDeviceKeyBySerialNumber(String serialNumber) throws SQLException {
        Lock lock = getBySerialNumber(serialNumber);
        if(lock != null) {
            return getLockDeviceKey(lock);
        }
        else{
            return null;
        }
    }

    /**
     * Decryption affects only the returned string; the lock object keeps its ciphertext, so it can
     * be saved again without a second encryption.
     */
    public String getLockDeviceKey(Lock lockObject) throws SQLException {
        if(lockObject!= null) {
            String keyAlias = "PIL_DATABASE_KEY";
            KeyPair keyPair = getKeyPair(keyAlias);
            return new Crypto(Options.TRANSFORMATION_ASYMMETRIC).decrypt(lockObject.getLockDeviceKey(),keyPair);
        }
        else{
            return null;
        }
    }

    /**
     * The pair is created on first use and the existing one is returned afterwards, so every
     * encrypt and decrypt after that shares the same pair.
     */
    private KeyPair getKeyPair(String keyAlias){
        Store store = new Store(PowerInLockApplication.getContext());
        KeyPair keyPair;

        if (!store.hasKey(keyAlias)) {
            keyPair = store.generateAsymmetricKey(keyAlias, null);
        } else {
            keyPair = store.getAsymmetricKey(keyAlias, null);
        }
        return keyPair;
    }
}
