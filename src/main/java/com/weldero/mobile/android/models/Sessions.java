/*
 * Bundles a client session's UUID, last-seen time, device and user id, which are set once in the
 * constructor and exposed only through getters.
 */
package com.weldero.mobile.android.models;

import java.util.Date;
import java.util.UUID;

public class Sessions {
    private UUID clientUUID;
    private Date lastSeen;
    private String device;
    private String userId;

    public Sessions(UUID clientUUID, Date lastSeen, String device, String userId) {
        this.clientUUID = clientUUID;
        this.lastSeen = lastSeen;
        this.device = device;
        this.userId = userId;
    }

    public UUID getClientUUID() {
        return clientUUID;
    }

    public String getDevice() {
        return device;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public String getUserId() {
        return userId;
    }
}
