// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** The rows of a RealmResults at the moment createSnapshot() was called; it does not change afterwards. */
public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> rows;

    OrderedRealmCollectionSnapshot(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public E first() {
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(0);
    }

    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return this;
    }

    /** Deletes these rows from the Realm, inside this thread's write transaction; the snapshot keeps its size. */
    public boolean deleteAllFromRealm() {
        RealmStore store = null;
        for (E row : rows)
            if (row instanceof RealmObject && ((RealmObject) row).store != null) store = ((RealmObject) row).store;
        if (store == null) return false;
        if (!store.writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        store.remove(rows);
        return true;
    }
}
