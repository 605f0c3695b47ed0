package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The single row (id 1) naming the client whose data this device's Realm holds, with that
 * client's "don't ask again" answer to the notification permission prompt.
 */
public class ClientInfo extends RealmObject {

    @PrimaryKey
    private long id;
    private long clientID;
    private boolean dontAskToAllowNotifications;

    public long getClientID() { return clientID; }
    public void setClientID(long clientID) { this.clientID = clientID; }

    public boolean dontAskToAllowNotifications() { return dontAskToAllowNotifications; }
    public void setDontAskToAllowNotifications(boolean dontAskToAllowNotifications) { this.dontAskToAllowNotifications = dontAskToAllowNotifications; }
}
