// Stand-in for Realm (io.realm), whose Android library needs native code built for a device and a
// byte-code transformer, so it can't run here. A small working in-memory Realm: every instance of
// one configuration, on every thread, shares one store; one thread writes at a time; a cancelled
// transaction is rolled back; commits are seen at once by every thread and wake the change listeners.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    /** The body of a write transaction. */
    public interface Transaction {
        void execute(Realm realm);

        /** Called on the Looper of the thread that started an async transaction, once it has committed. */
        interface OnSuccess {
            void onSuccess();
        }
    }

    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;
    /** As in Realm, a thread gets the same instance of a configuration until it has closed it as often as it got it. */
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RealmAsyncTransaction");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private final Thread thread = Thread.currentThread();
    private int referenceCount;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.of(configuration);
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        initialized = true;
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        Realm realm = instances.get(configuration.getRealmFileName());
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(configuration.getRealmFileName(), realm);
            synchronized (Realm.class) {
                realm.store.openInstances++;
            }
        }
        realm.referenceCount++;
        return realm;
    }

    /** The number of open instances of this configuration, over all threads. */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        synchronized (Realm.class) {
            return RealmStore.of(configuration).openInstances;
        }
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** Commits of other threads are seen at once here, so there is nothing to bring up to date. */
    public void refresh() {
        checkOpen();
        if (isInTransaction()) throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
    }

    /** Realm refreshes on its own on a thread with a Looper. */
    public boolean isAutoRefresh() {
        return Looper.myLooper() != null;
    }

    @Override
    public void close() {
        if (Thread.currentThread() != thread)
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        if (referenceCount <= 0) return;
        if (--referenceCount > 0) return;
        if (isInTransaction()) cancelTransaction();
        THREAD_INSTANCES.get().remove(configuration.getRealmFileName());
        store.removeListeners(thread);
        synchronized (Realm.class) {
            store.openInstances--;
        }
    }

    public boolean isClosed() {
        return referenceCount <= 0;
    }

    private void checkOpen() {
        if (isClosed()) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkInTransaction() {
        checkOpen();
        if (!isInTransaction())
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    // region transactions

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Waits while another thread writes. */
    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getRealmFileName());
        store.writeLock.lock();
        store.begin();
    }

    public void commitTransaction() {
        checkInTransaction();
        store.commit();
        store.writeLock.unlock();
        store.notifyListeners();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.rollback();
        store.writeLock.unlock();
        store.notifyListeners(); // a listener that ran mid-transaction may have seen the undone values
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        if (isInTransaction()) commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /**
     * Runs the transaction on a background thread with that thread's own instance; onSuccess is
     * then called on this thread's Looper. A failed transaction is rolled back and logged.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        checkOpen();
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        Looper looper = Looper.myLooper();
        if (onSuccess != null && looper == null)
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transactions with callbacks need a Looper.");
        Handler handler = looper == null ? null : new Handler(looper);
        RealmConfiguration config = configuration;
        ASYNC.execute(() -> {
            Realm realm = getInstance(config);
            try {
                realm.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                Log.e("Realm", "Async transaction failed", e);
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) handler.post(onSuccess::onSuccess);
        });
    }

    // endregion

    // region reading and writing objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store, clazz);
    }

    /** Stores a copy of a detached object (and of the detached objects it links to) and returns the stored one. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        RealmObject stored = store.copyIn((RealmObject) object, false, new IdentityHashMap<>());
        store.handOut(stored);
        return (E) stored;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(copyToRealm(object));
        return stored;
    }

    /** Like copyToRealm, without handing back the stored object. */
    public void insert(RealmModel object) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        store.copyIn((RealmObject) object, false, new IdentityHashMap<>());
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) insert(object);
    }

    /** Like insert, but an object whose primary key is already stored replaces that one's values. */
    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        store.copyIn((RealmObject) object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) insertOrUpdate(object);
    }

    /** A new stored object with the given primary key and every other field at its default. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        RealmStore.Schema schema = RealmStore.schema(clazz);
        if (schema.primaryKey == null) throw new IllegalStateException(clazz.getSimpleName() + " has no primary key.");
        if (store.findByPrimaryKey(schema, primaryKeyValue) != null)
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue + " (" + clazz.getSimpleName() + ")");
        RealmObject object = schema.newInstance();
        RealmStore.set(schema.primaryKey, object, primaryKeyValue);
        store.add(object);
        store.handOut(object);
        return clazz.cast(object);
    }

    /** A detached deep copy, readable after this instance is closed; its setters change only the copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        return (E) copyOut((RealmObject) realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        IdentityHashMap<Object, RealmObject> copies = new IdentityHashMap<>();
        List<E> detached = new ArrayList<>();
        if (realmObjects instanceof RealmResults) realmObjects = ((RealmResults<E>) realmObjects).rows();
        for (E object : realmObjects) {
            @SuppressWarnings("unchecked") E copy = (E) copyOut((RealmObject) object, copies);
            detached.add(copy);
        }
        return detached;
    }

    private static RealmObject copyOut(RealmObject managed, IdentityHashMap<Object, RealmObject> copies) {
        if (managed == null) return null;
        RealmObject copy = copies.get(managed);
        if (copy != null) return copy;
        RealmStore.Schema schema = RealmStore.schema(managed.getClass());
        copy = schema.newInstance();
        copies.put(managed, copy);
        for (java.lang.reflect.Field f : schema.fields) {
            Object value = RealmStore.get(f, managed);
            if (value instanceof RealmObject) value = copyOut((RealmObject) value, copies);
            RealmStore.set(f, copy, value);
        }
        return copy;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.remove(RealmStore.schema(clazz).type);
    }

    public void deleteAll() {
        checkInTransaction();
        store.remove((Class<?>) null);
    }

    // endregion
}
