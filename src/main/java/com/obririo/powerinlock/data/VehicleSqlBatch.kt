/*
 * Writes a list of vehicle DTOs into SQLite inside one transaction, as multi-row INSERT statements
 * for locations, vehicle types, vehicles and locks. The public entry point resets four id-keyed
 * maps that the private helpers share, opens the transaction and hands off to insertAllVehicles.
 * That method handles up to 999 vehicles per pass and recurses on the rest. The maps last across
 * passes, so each location, type, vehicle or lock id is inserted only once per call. Each lock's
 * device key is encrypted with an asymmetric key from the Scytale store before it is written.
 */
package com.obririo.powerinlock.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.obririo.powerinlock.PowerInLockApplication
import com.obririo.powerinlock.models.Lock
import com.obririo.powerinlock.webservices.mappers.LockDtoMapper
import com.obririo.powerinlock.webservices.mappers.VehicleDtoMapper
import com.obririo.powerinlock.webservices.models.VehicleDto
import com.yakivmospan.scytale.Crypto
import com.yakivmospan.scytale.Options
import com.yakivmospan.scytale.Store
import java.security.KeyPair

object VehicleSqlBatch {
    /**
     * Caps the vehicles or locks handled per pass, and with it the rows in one statement; 2500
     * vehicles run as passes of 999, 999 and 502.
     */
    private const val MAX_SQL_INSERTS_PER_BATCH = 999

    /**
     * These id-to-name maps act as seen-sets across recursive passes, and each
     * insertVehiclesInTransaction call replaces them with fresh maps.
     */
    private var vehicleTypeMap = HashMap<Int, String>()
    private var locationsMap = HashMap<Int, String>()
    private var vehiclesMap = HashMap<Int, String>()
    private var locksMap = HashMap<Int, String>()

    /**
     * All passes share one transaction, and setTransactionSuccessful is reached only if every
     * batch succeeds, so any exception rolls back every row. The outer catch then logs the
     * exception and does not rethrow it.
     */
    fun Context.insertVehiclesInTransaction(vehicles : List<VehicleDto>) {
        try {
            vehicleTypeMap = HashMap()
            locationsMap = HashMap()
            vehiclesMap = HashMap()
            locksMap = HashMap()
            val dbHelper = PowerInLockDatabaseHelper.getInstance(this)

            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                insertAllVehicles(db, vehicles)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }catch(ex: Exception) {
            Log.e("VehicleSqlBatch", "Error Inserting, ${ex.message}")
        }
    }

    private fun Context.insertAllVehicles(db : SQLiteDatabase, vehicles: List<VehicleDto>) {
        val vehiclesToInsert : Int
        val nextBatch : List<VehicleDto>
        if (vehicles.size > MAX_SQL_INSERTS_PER_BATCH) {
            vehiclesToInsert = MAX_SQL_INSERTS_PER_BATCH
            nextBatch = vehicles.subList(MAX_SQL_INSERTS_PER_BATCH, vehicles.size)
        }else{
            vehiclesToInsert = vehicles.size
            nextBatch = mutableListOf()
        }

        // Comparing map sizes before and after this pass shows whether any rows were appended. A
        // builder with no rows holds only its INSERT prefix, which is not a valid statement, so it
        // is never executed.
        val locationStartSize = locationsMap.size
        val vehicleTypeStartSize = vehicleTypeMap.size
        val vehicleStartSize = vehiclesMap.size

        //insert locations, vehicleTypes, vehicles, locks
        val locationSql = StringBuilder("INSERT INTO locations (locationId, name) VALUES ")
        val vehicleTypeSql = StringBuilder("INSERT INTO vehicletypes (vehicleTypeId, name) VALUES ")
        val vehicleSql = StringBuilder("INSERT INTO vehicles (vehicleId, defaultLocationId, name, vehicleTypeId) VALUES  ")
        val locks = mutableListOf<Lock>()

        for (i in 0 until vehiclesToInsert) {

            val mappedVehicle = VehicleDtoMapper.mapVehicleDto(vehicles[i])
            val mappedLocks = LockDtoMapper.mapLockDtos(mappedVehicle, vehicles[i].locks)


            //collect locks not seen yet
            for (lock in mappedLocks) {
                if(locksMap[lock.lockId] == null) {
                    locksMap[lock.lockId] = lock.name
                    locks.add(lock)
                }
            }

            if (locationsMap[mappedVehicle.defaultLocation.locationId] == null) {
                locationSql.append("(${mappedVehicle.defaultLocation.locationId},'${sqlEscape(mappedVehicle.defaultLocation.name)}'), ")
                locationsMap[mappedVehicle.defaultLocation.locationId] = mappedVehicle.defaultLocation.name
            }

            if (vehicleTypeMap[mappedVehicle.vehicleType.vehicleTypeId] == null) {
                vehicleTypeSql.append("(${mappedVehicle.vehicleType.vehicleTypeId},'${sqlEscape(mappedVehicle.vehicleType.name)}'), ")
                vehicleTypeMap[mappedVehicle.vehicleType.vehicleTypeId] = mappedVehicle.vehicleType.name
            }

            if (vehiclesMap[mappedVehicle.vehicleId] == null) {
                vehicleSql.append("(${mappedVehicle.vehicleId},${mappedVehicle.defaultLocationId},'${sqlEscape(mappedVehicle.name)}',${mappedVehicle.vehicleTypeId}), ")
                vehiclesMap[mappedVehicle.vehicleId] = mappedVehicle.name
            }
        }

        if (locationsMap.size > locationStartSize)
            executeCustomSql(db, locationSql, "Locations")

        if (vehicleTypeMap.size > vehicleTypeStartSize)
            executeCustomSql(db, vehicleTypeSql, "VehicleTypes")

        if (vehiclesMap.size > vehicleStartSize)
            executeCustomSql(db, vehicleSql, "Vehicles")

        if (locks.size > 0)
            insertAllLocksForVehicles(db, locks)

        if (nextBatch.isNotEmpty())
            // The recursive call keeps the same database and maps, so ids seen in earlier passes
            // are not inserted again.
            insertAllVehicles(db, nextBatch)
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private fun sqlEscape(value: String?): String? = value?.replace("'", "''")

    private fun executeCustomSql(db : SQLiteDatabase, sb : StringBuilder, tableName : String) {
        //remove last , and space and execute
        val sql = sb.toString()
        // Cuts at the last comma to drop the trailing ", " that ends every appended row tuple; for
        // example, "... VALUES (1,'A'), " becomes "... VALUES (1,'A')".
        val lastComIndex = sql.lastIndexOf(",")
        val statement = sql.substring(0, lastComIndex)
        db.execSQL(statement)
    }

    /**
     * Locks are split into passes the same way as vehicles: up to 999 per statement, recursing on
     * the remainder.
     */
    private fun insertAllLocksForVehicles(db : SQLiteDatabase, locks: List<Lock>){
        val locksToInsert : Int
        val nextBatch : List<Lock>
        if (locks.size > MAX_SQL_INSERTS_PER_BATCH) {
            locksToInsert = MAX_SQL_INSERTS_PER_BATCH
            nextBatch = locks.subList(MAX_SQL_INSERTS_PER_BATCH, locks.size)
        }else{
            locksToInsert = locks.size
            nextBatch = mutableListOf()
        }

        //locks
        val locksSql = StringBuilder("INSERT INTO locks (lockId, lockDeviceKey, name, serialNumber, vehicle_id) VALUES ")
        // using key from keystore will encrypt the given data
        val keyPair = getKeyPair("PIL_DATABASE_KEY")
        val crypto = Crypto(Options.TRANSFORMATION_ASYMMETRIC)
        for (i in 0 until locksToInsert) {
            val lock = locks[i]
            // Overwrites the key on the Lock object itself, so the encrypted value is both stored
            // and left on the caller's Lock.
            lock.lockDeviceKey = crypto.encrypt(lock.lockDeviceKey, keyPair)
            locksSql.append("(${lock.lockId},'${lock.lockDeviceKey}','${sqlEscape(lock.name)}',${lock.serialNumber},${lock.vehicle.vehicleId}), ")
        }

        executeCustomSql(db, locksSql, "Locks")

        if (nextBatch.isNotEmpty())
            insertAllLocksForVehicles(db, nextBatch)
    }

    /**
     * Returns the key pair stored under the alias and generates it on first use, so later calls
     * reuse the same keys. It takes the application context rather than a passed-in one.
     */
    private fun getKeyPair(alias : String) : KeyPair {

    // Use context from PowerInLockApplication
    val store = Store(PowerInLockApplication.getContext())

    val keyPair = if (!store.hasKey(alias)) {
        store.generateAsymmetricKey(alias, null)
    } else {
        store.getAsymmetricKey(alias, null)
    }

    return keyPair
}
}
