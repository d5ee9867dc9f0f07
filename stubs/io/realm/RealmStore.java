// Part of the io.realm stand-in (no Realm class of this name): the in-memory store behind
// Realm, one per application. Committed objects are kept in insertion order in a list that is
// replaced on every commit, so readers never lock. Each thread keeps its transaction's created
// and deleted objects apart until commitTransaction. A thread without a looper then sees the
// commit at once; a looper thread (the main thread) sees another thread's commit once its looper
// has handled the change notice, as Realm's auto-refresh does, so data never changes under it in
// the middle of a message.
package io.realm;

import android.os.Handler;
import android.os.Looper;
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

    /** The committed objects as of one version. */
    private static final class Committed {
        final long version;
        final List<RealmObject> objects;

        Committed(long version, List<RealmObject> objects) {
            this.version = version;
            this.objects = objects;
        }
    }

    private final Object commitLock = new Object();
    private volatile Committed committed = new Committed(0, Collections.<RealmObject>emptyList());
    /** What each looper thread sees; brought up to date by a message on its looper. */
    private final Map<Looper, Committed> seen = new WeakHashMap<>();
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

    /** The committed objects the calling thread sees. */
    private Committed visible() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            return committed;
        }
        synchronized (seen) {
            Committed c = seen.get(looper);
            if (c == null) {
                c = committed;
                seen.put(looper, c);
            }
            return c;
        }
    }

    long version() {
        return visible().version;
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
        final Committed next;
        synchronized (commitLock) {
            List<RealmObject> objects = new ArrayList<>(committed.objects.size() + p.created.size());
            for (RealmObject obj : committed.objects) {
                if (!p.deleted.contains(obj)) {
                    objects.add(obj);
                }
            }
            objects.addAll(p.created);
            for (RealmObject obj : p.deleted) {
                obj.removed = true;
            }
            next = new Committed(committed.version + 1, Collections.unmodifiableList(objects));
            committed = next;
            Log.d(TAG, "commitTransaction on " + Thread.currentThread().getName() + ": "
                    + p.created.size() + " created, " + p.deleted.size() + " deleted, "
                    + objects.size() + " stored, version " + next.version);
        }
        synchronized (seen) {
            for (final Looper looper : seen.keySet()) {
                if (looper == Looper.myLooper()) {
                    seen.put(looper, next);
                } else {
                    new Handler(looper).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (seen) {
                                if (seen.get(looper).version < next.version) seen.put(looper, next);
                            }
                        }
                    });
                }
            }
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
        List<RealmObject> base = visible().objects;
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
