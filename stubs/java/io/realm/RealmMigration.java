// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

/** Brings a Realm file written with an older schemaVersion up to the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
