// Stand-in for Realm (io.realm), which can't run here (native code and a byte-code transformer).
// A query over the in-memory store: conditions read the model's fields by name (a dotted name
// follows links); or() joins the conditions around it, beginGroup()/endGroup() bracket them; then
// distinct, sort and limit apply in the order they were called.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class RealmQuery<E> {

    /** Conditions of one group: any of the clauses, each clause all of its conditions. */
    private static final class Group {
        final List<List<Predicate<Object>>> clauses = new ArrayList<>();

        Group() {
            clauses.add(new ArrayList<>());
        }

        boolean test(Object row) {
            for (List<Predicate<Object>> clause : clauses) {
                boolean all = true;
                for (Predicate<Object> p : clause)
                    if (!p.test(row)) {
                        all = false;
                        break;
                    }
                if (all) return true;
            }
            return false;
        }
    }

    final Realm realm;
    final RealmStore store;
    final Class<?> type;
    private final List<Group> groups = new ArrayList<>();
    private final List<UnaryOperator<List<Object>>> steps = new ArrayList<>();

    RealmQuery(Realm realm, RealmStore store, Class<?> type) {
        this.realm = realm;
        this.store = store;
        this.type = type;
        RealmStore.schema(type);
        groups.add(new Group());
    }

    RealmQuery<E> add(Predicate<Object> condition) {
        Group group = groups.get(groups.size() - 1);
        group.clauses.get(group.clauses.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> value(String fieldName, Predicate<Object> test) {
        RealmStore.schema(type).field(fieldName.split("\\.")[0]);
        return add(row -> test.test(RealmStore.read(row, fieldName)));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return value(fieldName, v -> RealmStore.same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return value(fieldName, v -> RealmStore.same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return value(fieldName, v -> RealmStore.same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Short value) { return value(fieldName, v -> RealmStore.same(v, value)); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return value(fieldName, v -> RealmStore.same(v, value)); }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return value(fieldName, v -> !RealmStore.same(v, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return value(fieldName, v -> !RealmStore.same(v, value)); }

    public RealmQuery<E> isNull(String fieldName) { return value(fieldName, v -> v == null); }
    public RealmQuery<E> isNotNull(String fieldName) { return value(fieldName, v -> v != null); }

    public RealmQuery<E> lessThan(String fieldName, int value) { return value(fieldName, v -> v != null && RealmStore.compare(v, value) < 0); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return value(fieldName, v -> v != null && RealmStore.compare(v, value) > 0); }

    /** Conditions are joined by AND unless or() stands between them. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.get(groups.size() - 1).clauses.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.add(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without beginGroup()");
        Group group = groups.remove(groups.size() - 1);
        return add(group::test);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        RealmStore.schema(type).field(fieldName.split("\\.")[0]);
        Comparator<Object> order = (a, b) -> RealmStore.compare(RealmStore.read(a, fieldName), RealmStore.read(b, fieldName));
        Comparator<Object> comparator = sortOrder == Sort.DESCENDING ? order.reversed() : order;
        steps.add(rows -> {
            rows.sort(comparator); // stable: equal values keep their order
            return rows;
        });
        return this;
    }

    /** Keeps the first row of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        RealmStore.schema(type).field(fieldName.split("\\.")[0]);
        steps.add(rows -> {
            Set<Object> seen = new HashSet<>();
            List<Object> kept = new ArrayList<>();
            for (Object row : rows)
                if (seen.add(RealmStore.key(RealmStore.read(row, fieldName)))) kept.add(row);
            return kept;
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        steps.add(rows -> rows.size() <= limit ? rows : new ArrayList<>(rows.subList(0, (int) limit)));
        return this;
    }

    /** Runs the query on the store as it is now. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        if (groups.size() != 1) throw new IllegalStateException("beginGroup() without endGroup()");
        List<Object> rows = new ArrayList<>();
        Group where = groups.get(0);
        for (RealmObject row : store.rows(type))
            if (where.test(row)) rows.add(row);
        for (UnaryOperator<List<Object>> step : steps) rows = step.apply(rows);
        return (List<E>) rows;
    }

    public long count() {
        return evaluate().size();
    }

    public E findFirst() {
        List<E> rows = evaluate();
        if (rows.isEmpty()) return null;
        store.handOut(rows.get(0));
        return rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /**
     * Loads at once; the listeners added before the thread's Looper runs its next message get the
     * one-time call that Realm makes when an async query has loaded.
     */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(this);
        Looper looper = Looper.myLooper();
        if (looper != null) new Handler(looper).post(() -> store.notifyLoaded(results));
        return results;
    }
}
