/*
 * A Realm row holding a practice name, email, password and an auto-login flag. Realm persists the
 * private fields and the app reads and writes them through the plain getters and setters.
 */
package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The single row (id 1) of login details kept for automatic re-login after a client change or a
 * crash.
 */
public class SessionCredentials extends RealmObject {

    /**
     * Every instance starts with the same key 1, so Realm can hold at most one such row. Saving
     * another either overwrites it or is rejected, depending on how it is copied in.
     */
    @PrimaryKey
    private long id = 1;
    private String practiceName;
    private String email;
    private String password;
    /**
     * A Java boolean defaults to false, so a newly created row has auto-login off until
     * setIsAutoLoginEnabled(true) is called.
     */
    private boolean isAutoLoginEnabled;

    public String getPracticeName() { return practiceName; }
    public void setPracticeName(String practiceName) { this.practiceName = practiceName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public boolean getIsAutoLoginEnabled() { return isAutoLoginEnabled; }
    public void setIsAutoLoginEnabled(boolean isAutoLoginEnabled) { this.isAutoLoginEnabled = isAutoLoginEnabled; }
}
