// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
// Live results: the query runs again when the results are read after a commit (or inside the
// reading thread's own write transaction). Iteration walks a snapshot, so rows may be changed or
// deleted inside a for-each loop, as with Realm.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private long rowsVersion;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    /** The current rows, for the stand-in's own use (not handed out to the app). */
    synchronized List<E> rows() {
        RealmStore store = query.store;
        if (rows == null || rowsVersion != store.version || store.writeLock.isHeldByCurrentThread()) {
            rowsVersion = store.version;
            rows = query.evaluate();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        E row = rows().get(location);
        query.store.handOut(row);
        return row;
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        List<E> snapshot = handOutAll();
        return snapshot.iterator();
    }

    private List<E> handOutAll() {
        List<E> snapshot = new ArrayList<>(rows());
        for (E row : snapshot) query.store.handOut(row);
        return snapshot;
    }

    @Override
    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        query.store.handOut(current.get(0));
        return current.get(0);
    }

    /** Runs the query now; the stand-in's asynchronous results are never left unloaded. */
    public boolean load() {
        rows();
        return true;
    }

    @Override
    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(handOutAll());
    }

    /** Called on this thread's Looper after a commit (from any thread) that changed the results. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        query.store.addListener(this, listener);
    }

    /** Called on this thread's Looper with the insertions, deletions and changes of each commit. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        query.store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.removeListeners(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        query.store.removeListeners(this, listener);
    }
}
