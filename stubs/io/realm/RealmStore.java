// Part of the io.realm stand-in (no Realm class of this name): the in-memory store behind
// Realm, one per application. Committed objects are kept in insertion order in a list that is
// replaced on every commit, so readers never lock. Each thread keeps its transaction's created
// and deleted objects apart until commitTransaction, when they become visible to every thread.
package io.realm;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class RealmStore {

    private static final String TAG = "RealmStore";

    /** One store per application context; a new Application starts with an empty store. */
    private static final Map<Object, RealmStore> STORES = new WeakHashMap<>();

    /** The changes of one thread's open transaction. */
    private static final class Pending {
        final List<RealmObject> created = new ArrayList<>();
        final Set<RealmObject> deleted =
                Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());

        boolean isEmpty() {
            return created.isEmpty() && deleted.isEmpty();
        }
    }

    private final Object commitLock = new Object();
    private volatile List<RealmObject> committed = Collections.emptyList();
    private volatile long version;
    private final ThreadLocal<Pending> pending = new ThreadLocal<>();

    static RealmStore forKey(Object key) {
        synchronized (STORES) {
            RealmStore store = STORES.get(key);
            if (store == null) {
                store = new RealmStore();
                STORES.put(key, store);
                Log.d(TAG, "new in-memory store for " + key.getClass().getName());
            }
            return store;
        }
    }

    long version() {
        return version;
    }

    boolean isInTransaction() {
        return pending.get() != null;
    }

    /** True when the calling thread has created or deleted objects it has not committed yet. */
    boolean hasPendingChanges() {
        Pending p = pending.get();
        return p != null && !p.isEmpty();
    }

    void begin() {
        if (pending.get() != null) {
            throw new IllegalStateException("Nested transactions are not allowed: call "
                    + "commitTransaction() after each beginTransaction()");
        }
        pending.set(new Pending());
        Log.d(TAG, "beginTransaction on " + Thread.currentThread().getName());
    }

    void commit() {
        Pending p = pending.get();
        if (p == null) {
            throw new IllegalStateException("commitTransaction() without beginTransaction() on "
                    + Thread.currentThread().getName());
        }
        pending.remove();
        synchronized (commitLock) {
            List<RealmObject> next = new ArrayList<>(committed.size() + p.created.size());
            for (RealmObject obj : committed) {
                if (!p.deleted.contains(obj)) {
                    next.add(obj);
                }
            }
            next.addAll(p.created);
            for (RealmObject obj : p.deleted) {
                obj.removed = true;
            }
            committed = Collections.unmodifiableList(next);
            // Written after the list, so a reader that sees the new version sees the new list.
            version++;
            Log.d(TAG, "commitTransaction on " + Thread.currentThread().getName() + ": "
                    + p.created.size() + " created, " + p.deleted.size() + " deleted, "
                    + next.size() + " stored, version " + version);
        }
    }

    /** Drops the calling thread's open transaction (used when executeTransaction fails). */
    void cancel() {
        Pending p = pending.get();
        if (p != null) {
            pending.remove();
            Log.d(TAG, "transaction cancelled: " + p.created.size() + " created and "
                    + p.deleted.size() + " deleted objects dropped");
        }
    }

    <E extends RealmObject> E create(Class<E> clazz) {
        Pending p = requireTransaction("createObject");
        E obj;
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName()
                    + ": it needs a no-argument constructor", e);
        }
        obj.realmStore = this;
        p.created.add(obj);
        return obj;
    }

    void delete(RealmObject obj) {
        Pending p = requireTransaction("removing an object");
        // An object created in this same transaction is simply not stored.
        for (int i = 0; i < p.created.size(); i++) {
            if (p.created.get(i) == obj) {
                p.created.remove(i);
                return;
            }
        }
        p.deleted.add(obj);
    }

    /**
     * The objects of exactly this class that match every condition, as the calling thread sees
     * them: the committed objects in insertion order less its pending deletions, then its
     * pending creations.
     */
    <E extends RealmObject> List<E> query(Class<E> clazz, List<RealmQuery.Condition> conditions) {
        List<RealmObject> base = committed;
        Pending p = pending.get();
        List<E> rows = new ArrayList<>();
        for (RealmObject obj : base) {
            if (p != null && p.deleted.contains(obj)) {
                continue;
            }
            addIfMatches(clazz, conditions, obj, rows);
        }
        if (p != null) {
            for (RealmObject obj : p.created) {
                addIfMatches(clazz, conditions, obj, rows);
            }
        }
        return rows;
    }

    private static <E extends RealmObject> void addIfMatches(Class<E> clazz,
            List<RealmQuery.Condition> conditions, RealmObject obj, List<E> rows) {
        if (obj.getClass() != clazz) {
            return;
        }
        for (RealmQuery.Condition condition : conditions) {
            if (!condition.matches(obj)) {
                return;
            }
        }
        rows.add(clazz.cast(obj));
    }

    private Pending requireTransaction(String what) {
        Pending p = pending.get();
        if (p == null) {
            throw new IllegalStateException("Changing Realm data (" + what
                    + ") can only be done from inside a transaction");
        }
        return p;
    }
}
