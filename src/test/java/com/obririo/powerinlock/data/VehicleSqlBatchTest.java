/*
 * Parses VEHICLES_JSON with Gson, stores it through VehicleSqlBatch, and reads it back through
 * VehicleRepository and LockRepository under Robolectric. The tests check lookups by lock serial
 * number, that device keys read back plain though stored otherwise, that a saved lock keeps its
 * key, and that a failing second insert leaves no open transaction. setUp registers
 * AndroidKeyStoreProvider before each insert.
 */
package com.obririo.powerinlock.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.stubs.AndroidKeyStoreProvider;
import com.obririo.powerinlock.webservices.models.VehiclesResponseDto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleSqlBatchTest {
    /**
     * Two vehicles share type 1 and location 3. Vehicle 7 has one lock, 1001, and vehicle 8 has
     * two, 2001 and 2002. The apostrophe tests quoting.
     */
    private static final String VEHICLES_JSON = "{\"vehicles\":["
            + "{\"vehicleId\":7,\"name\":\"Driver's van\",\"vehicleType\":{\"vehicleTypeId\":1,\"name\":\"Van\"},"
            + "\"defaultLocation\":{\"locationId\":3,\"name\":\"Depot\"},\"locks\":["
            + "{\"lockId\":11,\"name\":\"Rear\",\"serialNumber\":\"1001\",\"lockDeviceKey\":\"00112233445566778899aabbccddeeff\"}]},"
            + "{\"vehicleId\":8,\"name\":\"Truck\",\"vehicleType\":{\"vehicleTypeId\":1,\"name\":\"Van\"},"
            + "\"defaultLocation\":{\"locationId\":3,\"name\":\"Depot\"},\"locks\":["
            + "{\"lockId\":12,\"name\":\"Left\",\"serialNumber\":\"2001\",\"lockDeviceKey\":\"ffeeddccbbaa99887766554433221100\"},"
            + "{\"lockId\":13,\"name\":\"Right\",\"serialNumber\":\"2002\",\"lockDeviceKey\":\"0f0e0d0c0b0a09080706050403020100\"}]}]}";

    @Before
    public void setUp() {
        // Registering again finds the provider already present and adds nothing.
        AndroidKeyStoreProvider.install();
    }

    /**
     * The locks are found by serial number with their vehicle, and the device key comes back plain
     * though it is stored encrypted.
     */
    @Test
    public void storedVehiclesAreFoundByLockSerialNumberWithThePlainDeviceKey() throws Exception {
        VehiclesResponseDto response = new Gson().fromJson(VEHICLES_JSON, VehiclesResponseDto.class);

        VehicleSqlBatch.INSTANCE.insertVehiclesInTransaction(PowerInLockApplication.getContext(), response.getVehicles());

        VehicleRepository vehicleRepository = new VehicleRepository();
        LockRepository lockRepository = new LockRepository();
        Vehicle van = vehicleRepository.getByLockSerialNumber("1001");
        assertEquals(7, van.getVehicleId());
        assertEquals("Driver's van", van.getName());
        assertEquals(8, vehicleRepository.getByLockSerialNumber("2002").getVehicleId());
        // A serial number in neither vehicle gives null, not an exception.
        assertNull(vehicleRepository.getByLockSerialNumber("3001"));

        // This lookup returns the key in plain form.
        assertEquals("ffeeddccbbaa99887766554433221100", lockRepository.getLockDeviceKeyBySerialNumber("2001"));
        // The Lock entity carries the key in its stored form, which differs from the plain key.
        assertNotEquals("ffeeddccbbaa99887766554433221100", lockRepository.getBySerialNumber("2001").getLockDeviceKey());
    }

    /**
     * A lock read from the database, renamed and saved again, keeps its device key.
     */
    @Test
    public void aStoredLockSavedAgainKeepsItsDeviceKey() throws Exception {
        VehiclesResponseDto response = new Gson().fromJson(VEHICLES_JSON, VehiclesResponseDto.class);
        VehicleSqlBatch.INSTANCE.insertVehiclesInTransaction(PowerInLockApplication.getContext(), response.getVehicles());

        LockRepository lockRepository = new LockRepository();
        Lock lock = lockRepository.getBySerialNumber("2001");
        lock.setName("Left door");
        // The lock passed back carries its key in stored form. The check below shows it still
        // decrypts to the original key.
        lockRepository.createOrUpdate(lock);

        assertEquals("Left door", lockRepository.getBySerialNumber("2001").getName());
        assertEquals("ffeeddccbbaa99887766554433221100", lockRepository.getLockDeviceKeyBySerialNumber("2001"));
    }

    /**
     * An insert that fails, here on vehicles already stored, ends its transaction, and what was
     * stored before stays.
     */
    @Test
    public void aFailedInsertEndsItsTransaction() throws Exception {
        VehiclesResponseDto response = new Gson().fromJson(VEHICLES_JSON, VehiclesResponseDto.class);
        VehicleSqlBatch.INSTANCE.insertVehiclesInTransaction(PowerInLockApplication.getContext(), response.getVehicles());
        // The second insert fails inside the call. It must return normally, since an exception
        // here would fail the test.
        VehicleSqlBatch.INSTANCE.insertVehiclesInTransaction(PowerInLockApplication.getContext(), response.getVehicles());

        // A transaction left open after the failure would show here as true.
        assertFalse(PowerInLockDatabaseHelper.getInstance(PowerInLockApplication.getContext()).getWritableDatabase().inTransaction());
        // The rows from the first insert remain.
        assertEquals(7, new VehicleRepository().getByLockSerialNumber("1001").getVehicleId());
    }
}
