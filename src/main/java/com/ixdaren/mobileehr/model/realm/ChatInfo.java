package com.ixdaren.mobileehr.model.realm;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The single row (id 1) of chat sync state: when a sync was last asked for and last ran, its
 * status (a ChatSyncService.Status value) and the session token of the sync.
 */
public class ChatInfo extends RealmObject {

    @PrimaryKey
    private long id = 1;
    private String syncStatus;
    private String syncSessionToken;
    private Date syncNeeded;
    private Date syncLastRan;

    public String getSyncStatus() { return syncStatus; }
    public void setSyncStatus(String syncStatus) { this.syncStatus = syncStatus; }

    public String getSyncSessionToken() { return syncSessionToken; }
    public void setSyncSessionToken(String syncSessionToken) { this.syncSessionToken = syncSessionToken; }

    public Date getSyncNeeded() { return syncNeeded; }
    public void setSyncNeeded(Date syncNeeded) { this.syncNeeded = syncNeeded; }

    public Date getSyncLastRan() { return syncLastRan; }
    public void setSyncLastRan(Date syncLastRan) { this.syncLastRan = syncLastRan; }
}
