// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

/** What a commit did to one object. */
public interface ObjectChangeSet {

    boolean isDeleted();
}
