/*
 * Converts web-service lock DTOs into Lock models by copying the id, serial number, name and
 * device key. The list form also links each new Lock to one shared Vehicle.
 */
package com.obririo.powerinlock.webservices.mappers;

import com.obririo.powerinlock.models.Lock;
import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.webservices.models.LockDto;

import java.util.ArrayList;

public class LockDtoMapper {

    /**
     * Leaves the Lock's vehicle unset, unlike mapLockDtos.
     */
    public static Lock mapLockDto(LockDto lockDto) {
        Lock lock = new Lock();
        lock.setLockId(lockDto.getLockId());
        lock.setSerialNumber(lockDto.getSerialNumber());
        lock.setName(lockDto.getName());
        lock.setLockDeviceKey(lockDto.getLockDeviceKey());
        return lock;
    }

    /**
     * Returns a new list in input order, or an empty list for empty input. lockDtos must not be
     * null, and every Lock gets the same vehicle reference.
     */
    public static ArrayList<Lock> mapLockDtos(Vehicle vehicle, ArrayList<LockDto> lockDtos) {

        ArrayList<Lock> locks = new ArrayList<>();

        for (LockDto lockDto : lockDtos) {
            Lock lock = new Lock();
            lock.setLockId(lockDto.getLockId());
            lock.setSerialNumber(lockDto.getSerialNumber());
            lock.setName(lockDto.getName());
            lock.setLockDeviceKey(lockDto.getLockDeviceKey());
            locks.add(lock);
            lock.setVehicle(vehicle);
        }
        return locks;
    }
}
