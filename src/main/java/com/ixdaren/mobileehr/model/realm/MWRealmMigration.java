package com.ixdaren.mobileehr.model.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Migration for the app's Realm schema, now at version 8 (MobileEHRApp). The schemas of earlier
 * versions are not known from the code, so a file from an older version keeps its rows as they are.
 */
public class MWRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
