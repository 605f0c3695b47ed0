// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

/** Marks a class whose objects Realm stores. The model classes extend RealmObject, which implements it. */
public interface RealmModel {
}
