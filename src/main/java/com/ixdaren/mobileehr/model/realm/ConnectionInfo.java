package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The single row (id 1) holding whether the device has an internet connection and whether the
 * web service answers. The chat screen listens to it to enable or disable sending.
 */
public class ConnectionInfo extends RealmObject {

    @PrimaryKey
    private long id = 1;
    private boolean hasInternetConnection;
    private boolean isServerReachable;

    public boolean hasInternetConnection() { return hasInternetConnection; }
    public void setHasInternetConnection(boolean hasInternetConnection) { this.hasInternetConnection = hasInternetConnection; }

    public boolean isServerReachable() { return isServerReachable; }
    public void setIsServerReachable(boolean isServerReachable) { this.isServerReachable = isServerReachable; }
}
