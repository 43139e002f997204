/*
 * Builds a Vehicle model from a VehicleDto, storing the vehicle type and the default location both
 * as ids and as nested objects.
 */
package com.obririo.powerinlock.webservices.mappers;

import com.obririo.powerinlock.models.Vehicle;
import com.obririo.powerinlock.models.VehicleType;
import com.obririo.powerinlock.webservices.models.VehicleDto;

public class VehicleDtoMapper {

    public static Vehicle mapVehicleDto(VehicleDto vehicleDto) {

        Vehicle vehicle = new Vehicle();
        vehicle.setVehicleId(vehicleDto.getVehicleId());
        // The DTO must carry a vehicle type and a default location, because a null for either
        // throws NullPointerException here or at the location lookup.
        vehicle.setVehicleTypeId(vehicleDto.getVehicleType().getVehicleTypeId());
        vehicle.setName(vehicleDto.getName());
        vehicle.setDefaultLocationId(vehicleDto.getDefaultLocation().getLocationId());

        // A fresh VehicleType gets only the id and name, so the Vehicle does not hold the DTO's
        // type object.
        VehicleType vehicleType = new VehicleType();
        vehicleType.setVehicleTypeId(vehicleDto.getVehicleType().getVehicleTypeId());
        vehicleType.setName(vehicleDto.getVehicleType().getName());

        vehicle.setVehicleType(vehicleType);

        vehicle.setDefaultLocation(LocationDtoMapper.mapLocationDto(vehicleDto.getDefaultLocation()));

        return vehicle;
    }
}
