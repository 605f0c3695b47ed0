// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

import java.util.List;

/** A list of managed objects in a fixed order: live RealmResults, or a snapshot of them. */
public interface OrderedRealmCollection<E> extends List<E> {

    E first();

    OrderedRealmCollectionSnapshot<E> createSnapshot();
}
