// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
