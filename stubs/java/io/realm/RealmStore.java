// Stand-in for Realm (io.realm), whose Android library needs native code built for a device and a
// byte-code transformer, so it can't run here. This is the shared in-memory "file": one store per
// RealmConfiguration file name, used by every Realm instance on every thread of the process.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Schema> SCHEMAS = new HashMap<>();

    static synchronized RealmStore of(RealmConfiguration configuration) {
        RealmStore store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new RealmStore();
            STORES.put(configuration.getRealmFileName(), store);
        }
        return store;
    }

    /** Held from beginTransaction to commitTransaction/cancelTransaction: one writer at a time. */
    final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped by every commit, rollback and insert/delete, so live results know to run their query again. */
    volatile long version;
    int openInstances; // guarded by Realm.class

    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> tablesAtBegin;
    private IdentityHashMap<RealmObject, Object[]> valuesAtBegin;
    private boolean deletedInTransaction;
    /** The stored objects the app has been given (and so may change with their setters). */
    private final java.util.Set<RealmObject> handedOut = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    // region schema (read by reflection from the model classes' fields)

    static final class Schema {
        final Class<?> type;
        final Constructor<?> constructor;
        final List<Field> fields = new ArrayList<>();        // persisted fields, including links
        final List<Field> backlinks = new ArrayList<>();     // @LinkingObjects fields
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
        boolean hasLinks;

        Schema(Class<?> type) {
            this.type = type;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
            }
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    if (f.isAnnotationPresent(LinkingObjects.class)) {
                        backlinks.add(f);
                        continue;
                    }
                    fields.add(f);
                    byName.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                    if (RealmModel.class.isAssignableFrom(f.getType())) hasLinks = true;
                }
            }
        }

        Field field(String name) {
            Field f = byName.get(name);
            if (f == null) throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
            return f;
        }

        Object[] values(Object obj) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) values[i] = get(fields.get(i), obj);
            return values;
        }

        void setValues(Object obj, Object[] values) {
            for (int i = 0; i < values.length; i++) set(fields.get(i), obj, values[i]);
        }

        RealmObject newInstance() {
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }
    }

    static synchronized Schema schema(Class<?> type) {
        Schema schema = SCHEMAS.get(type);
        if (schema == null) {
            if (!RealmObject.class.isAssignableFrom(type))
                throw new IllegalArgumentException(type.getName() + " is not part of the schema (it does not extend RealmObject)");
            schema = new Schema(type);
            SCHEMAS.put(type, schema);
        }
        return schema;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A number given for a field of another number type (e.g. a primary key 1 for a long id). */
    static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        return value;
    }

    /** Reads a field by name; a dotted name follows links ("chatMessage.uniqueID"). */
    static Object read(Object obj, String path) {
        Object value = obj;
        for (String name : path.split("\\.")) {
            if (value == null) return null;
            value = get(schema(value.getClass()).field(name), value);
        }
        return value;
    }

    /** Realm's value equality: numbers by value whatever their boxed type, links by identity. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof RealmModel || b instanceof RealmModel) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    /** Order of two non-null values of one field; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        return ((Comparable) a).compareTo(b);
    }

    /** A key for distinct(): equal values give equal keys. */
    static Object key(Object value) {
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    // endregion

    // region rows

    synchronized List<RealmObject> rows(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized RealmObject findByPrimaryKey(Schema schema, Object key) {
        List<RealmObject> table = tables.get(schema.type);
        if (table == null || schema.primaryKey == null) return null;
        for (RealmObject obj : table)
            if (same(get(schema.primaryKey, obj), key)) return obj;
        return null;
    }

    /** Stores a copy of a detached object (and of the detached objects it links to), returning the stored one. */
    synchronized RealmObject copyIn(RealmObject detached, boolean update, IdentityHashMap<Object, RealmObject> copies) {
        if (detached.store == this) return detached;
        RealmObject done = copies.get(detached);
        if (done != null) return done;
        Schema schema = schema(detached.getClass());
        RealmObject target = null;
        if (schema.primaryKey != null) {
            Object key = get(schema.primaryKey, detached);
            target = findByPrimaryKey(schema, key);
            if (target != null && !update)
                throw new IllegalArgumentException("Primary key value already exists: " + key + " (" + schema.type.getSimpleName() + ")");
        }
        boolean isNew = target == null;
        if (isNew) target = schema.newInstance();
        else keepForRollback(target);
        copies.put(detached, target);
        for (Field f : schema.fields) {
            Object value = get(f, detached);
            if (value instanceof RealmObject) value = copyIn((RealmObject) value, update, copies);
            set(f, target, value);
        }
        if (isNew) add(target);
        return target;
    }

    synchronized void add(RealmObject obj) {
        Schema schema = schema(obj.getClass());
        tables.computeIfAbsent(schema.type, k -> new ArrayList<>()).add(obj);
        obj.store = this;
        for (Field f : schema.backlinks) {
            // Live results of the objects whose link field (named by @LinkingObjects) points at obj.
            LinkingObjects link = f.getAnnotation(LinkingObjects.class);
            Class<?> source = (Class<?>) ((java.lang.reflect.ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            RealmQuery<?> query = new RealmQuery<>(null, this, source);
            query.add(row -> read(row, link.value()) == obj);
            set(f, obj, new RealmResults<>(query));
        }
        version++;
    }

    /** Deletes every row of a class, or of all classes when type is null. */
    synchronized void remove(Class<?> type) {
        List<RealmObject> removed = new ArrayList<>();
        if (type == null) {
            for (List<RealmObject> table : tables.values()) removed.addAll(table);
            tables.clear();
        } else if (tables.containsKey(type)) {
            removed.addAll(tables.remove(type));
        }
        for (RealmObject obj : removed) obj.store = null;
        clearLinksToDeleted();
    }

    /** Deletes the given stored objects. */
    synchronized void remove(java.util.Collection<?> objects) {
        java.util.Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object obj : objects)
            if (obj instanceof RealmObject && ((RealmObject) obj).store == this) doomed.add(obj);
        if (doomed.isEmpty()) return;
        for (List<RealmObject> table : tables.values())
            table.removeIf(doomed::contains);
        for (Object obj : doomed) ((RealmObject) obj).store = null;
        clearLinksToDeleted();
    }

    /** Links to deleted objects read as null, as in Realm. */
    private void clearLinksToDeleted() {
        deletedInTransaction = true;
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            Schema schema = schema(entry.getKey());
            if (!schema.hasLinks) continue;
            for (RealmObject obj : entry.getValue())
                for (Field f : schema.fields) {
                    Object value = get(f, obj);
                    if (value instanceof RealmObject && ((RealmObject) value).store != this) {
                        keepForRollback(obj);
                        set(f, obj, null);
                    }
                }
        }
        version++;
    }

    // endregion

    // region transactions

    /**
     * Keeps what a rollback needs: the rows of each table, and the field values of every object the
     * app may hold (those handed out so far; the others are kept when first handed out or changed).
     */
    synchronized void begin() {
        tablesAtBegin = new LinkedHashMap<>();
        valuesAtBegin = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet())
            tablesAtBegin.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        for (RealmObject obj : handedOut) keepForRollback(obj);
    }

    /**
     * Keeps the object's values as at the start of this thread's write transaction, before anything
     * changes them. Returns whether they were kept just now.
     */
    private boolean keepForRollback(RealmObject obj) {
        if (valuesAtBegin == null || !writeLock.isHeldByCurrentThread() || valuesAtBegin.containsKey(obj)) return false;
        valuesAtBegin.put(obj, schema(obj.getClass()).values(obj));
        return true;
    }

    /** Marks an object (and the objects it links to) as reachable by the app, which may change it with its setters. */
    synchronized void handOut(Object item) {
        if (!(item instanceof RealmObject) || ((RealmObject) item).store != this) return;
        RealmObject obj = (RealmObject) item;
        boolean first = handedOut.add(obj);
        if (!keepForRollback(obj) && !first) return;
        Schema schema = schema(obj.getClass());
        if (schema.hasLinks)
            for (Field f : schema.fields) handOut(get(f, obj));
    }

    synchronized void commit() {
        if (deletedInTransaction) handedOut.removeIf(obj -> obj.store != this);
        deletedInTransaction = false;
        tablesAtBegin = null;
        valuesAtBegin = null;
        version++;
    }

    synchronized void rollback() {
        for (List<RealmObject> table : tables.values())
            for (RealmObject obj : table) obj.store = null;
        tables = tablesAtBegin;
        for (List<RealmObject> table : tables.values())
            for (RealmObject obj : table) obj.store = this;
        for (Map.Entry<RealmObject, Object[]> entry : valuesAtBegin.entrySet())
            schema(entry.getKey().getClass()).setValues(entry.getKey(), entry.getValue());
        handedOut.removeIf(obj -> obj.store != this);
        deletedInTransaction = false;
        tablesAtBegin = null;
        valuesAtBegin = null;
        version++;
    }

    // endregion

    // region change listeners

    /** One listener on a live results or a managed object, called on the Looper of the thread that added it. */
    static final class Listener {
        final Thread thread = Thread.currentThread();
        final Handler handler;
        final Object owner;     // RealmResults or RealmObject
        final Object callback;
        final AtomicBoolean pending = new AtomicBoolean();
        List<Object> items;
        List<Object[]> values;

        Listener(Object owner, Object callback) {
            Looper looper = Looper.myLooper();
            if (looper == null)
                throw new IllegalStateException("Realm change listeners can only be added on a thread with a Looper");
            this.handler = new Handler(looper);
            this.owner = owner;
            this.callback = callback;
            items = currentItems();
            values = valuesOf(items);
        }

        List<Object> currentItems() {
            if (owner instanceof RealmResults) return new ArrayList<Object>(((RealmResults<?>) owner).rows());
            RealmObject obj = (RealmObject) owner;
            return obj.store == null ? Collections.emptyList() : Collections.<Object>singletonList(obj);
        }

        static List<Object[]> valuesOf(List<Object> items) {
            List<Object[]> values = new ArrayList<>(items.size());
            for (Object item : items) values.add(schema(item.getClass()).values(item));
            return values;
        }

        /** Compares with what this listener last saw and calls it if anything changed. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void check(boolean initial) {
            pending.set(false);
            List<Object> newItems = currentItems();
            List<Object[]> newValues = valuesOf(newItems);
            ChangeSet changes = initial ? null : ChangeSet.diff(items, values, newItems, newValues);
            if (!initial && changes == null) return;
            items = newItems;
            values = newValues;
            if (owner instanceof RealmObject) {
                boolean deleted = newItems.isEmpty();
                ((RealmObjectChangeListener) callback).onChange((RealmModel) owner, () -> deleted);
            } else if (callback instanceof RealmChangeListener) {
                ((RealmChangeListener) callback).onChange(owner);
            } else {
                ((OrderedRealmCollectionChangeListener) callback).onChange(owner, initial ? ChangeSet.INITIAL : changes);
            }
        }
    }

    /** Insertions, deletions and changes between two states of an ordered collection. */
    static final class ChangeSet implements OrderedCollectionChangeSet {
        static final ChangeSet INITIAL = new ChangeSet(State.INITIAL);

        final State state;
        final List<Range> deletions = new ArrayList<>();
        final List<Range> insertions = new ArrayList<>();
        final List<Range> changes = new ArrayList<>();
        /** The common rows changed order: only a full reload describes it. */
        boolean reordered;

        ChangeSet(State state) {
            this.state = state;
        }

        @Override public State getState() { return state; }
        @Override public Range[] getDeletionRanges() { return deletions.toArray(new Range[0]); }
        @Override public Range[] getInsertionRanges() { return insertions.toArray(new Range[0]); }
        @Override public Range[] getChangeRanges() { return changes.toArray(new Range[0]); }

        private static void addIndex(List<Range> ranges, int index) {
            Range last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (last != null && last.startIndex + last.length == index)
                ranges.set(ranges.size() - 1, new Range(last.startIndex, last.length + 1));
            else
                ranges.add(new Range(index, 1));
        }

        /** Returns null when nothing changed. */
        static ChangeSet diff(List<Object> oldItems, List<Object[]> oldValues, List<Object> newItems, List<Object[]> newValues) {
            IdentityHashMap<Object, Integer> oldIndex = new IdentityHashMap<>();
            for (int i = 0; i < oldItems.size(); i++) oldIndex.put(oldItems.get(i), i);
            IdentityHashMap<Object, Integer> newIndex = new IdentityHashMap<>();
            for (int i = 0; i < newItems.size(); i++) newIndex.put(newItems.get(i), i);

            ChangeSet set = new ChangeSet(State.UPDATE);
            for (int i = 0; i < oldItems.size(); i++)
                if (!newIndex.containsKey(oldItems.get(i))) addIndex(set.deletions, i);
            int lastOld = -1;
            for (int j = 0; j < newItems.size(); j++) {
                Integer i = oldIndex.get(newItems.get(j));
                if (i == null) {
                    addIndex(set.insertions, j);
                    continue;
                }
                if (i < lastOld) set.reordered = true;
                lastOld = i;
                if (!java.util.Arrays.equals(oldValues.get(i), newValues.get(j))) addIndex(set.changes, j);
            }
            if (set.reordered) {
                set.deletions.clear();
                set.insertions.clear();
                set.changes.clear();
                if (!oldItems.isEmpty()) set.deletions.add(new Range(0, oldItems.size()));
                if (!newItems.isEmpty()) set.insertions.add(new Range(0, newItems.size()));
                return set;
            }
            return set.deletions.isEmpty() && set.insertions.isEmpty() && set.changes.isEmpty() ? null : set;
        }
    }

    Listener addListener(Object owner, Object callback) {
        Listener listener = new Listener(owner, callback);
        listeners.add(listener);
        return listener;
    }

    void removeListeners(Object owner, Object callback) {
        for (Listener listener : listeners)
            if (listener.owner == owner && (callback == null || listener.callback == callback)) listeners.remove(listener);
    }

    /** Called when a thread closes its last instance: its listeners go with it. */
    void removeListeners(Thread thread) {
        for (Listener listener : listeners)
            if (listener.thread == thread) listeners.remove(listener);
    }

    /** After a commit on any thread, each listener checks for changes on its own thread's Looper. */
    void notifyListeners() {
        for (Listener listener : listeners)
            if (listener.pending.compareAndSet(false, true)) {
                if (!listener.handler.post(() -> {
                    if (listeners.contains(listener)) listener.check(false);
                })) listener.pending.set(false);
            }
    }

    /** The one-time first call that the listeners of an async query get once it has loaded. */
    void notifyLoaded(RealmResults<?> results) {
        for (Listener listener : listeners)
            if (listener.owner == results) listener.check(true);
    }

    // endregion
}
