/*
 * Wraps the list of lock events the web service returns under the JSON key lockEvents; the list
 * stays null until Gson or the setter fills it.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LockEventsResponseDto {
    @SerializedName("lockEvents")
    private ArrayList<LockEventDto> lockEvents;

    public ArrayList<LockEventDto> getLockEvents() {
        return lockEvents;
    }

    public void setLockEvents(ArrayList<LockEventDto> lockEvents) {
        this.lockEvents = lockEvents;
    }
}
