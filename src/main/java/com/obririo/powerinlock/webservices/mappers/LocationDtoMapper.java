package com.obririo.powerinlock.webservices.mappers;

import com.obririo.powerinlock.models.Location;
import com.obririo.powerinlock.webservices.models.LocationDto;

public class LocationDtoMapper {

    /**
     * Copies the location id and name into a new Location.
     */
    public static Location mapLocationDto(LocationDto locationDto) {
        Location location = new Location();
        location.setLocationId(locationDto.getLocationId());
        location.setName(locationDto.getName());
        return location;
    }
}
