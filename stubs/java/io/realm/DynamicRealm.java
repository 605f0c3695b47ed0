// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

/** The untyped view of a Realm that a migration receives. */
public class DynamicRealm {

    DynamicRealm() {
    }
}
