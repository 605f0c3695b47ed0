// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
// The model classes extend it. With no byte-code transformer their getters and setters stay plain:
// a managed object is the very object held in the store, so its setters change what is stored.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** The store holding this object; null while it is detached (new, copied out, or deleted). */
    transient RealmStore store;
    /** The store this object's change listeners were added to (kept after a delete, to remove them). */
    private transient RealmStore listenerStore;

    /** Called on this thread's Looper after a commit (from any thread) that changed or deleted this object. */
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) throw new IllegalArgumentException("Only managed objects can have change listeners");
        listenerStore = store;
        store.addListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        if (listenerStore != null) listenerStore.removeListeners(this, null);
    }
}
