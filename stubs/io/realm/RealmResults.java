// Stand-in for io.realm.RealmResults (Realm Java 0.8x): the live result of a query, used as a
// List. It re-runs its query when the calling thread sees a newer commit than it last looked at
// (on a looper thread, once the looper has handled the change notice), or when the calling
// thread has uncommitted changes of its own; rows keep insertion order. clear() deletes
// the matched objects from the Realm (inside a transaction), as Realm's does.
package io.realm;

import android.util.Log;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private static final String TAG = "RealmResults";

    /** The rows as read at one store version. */
    private static final class Snapshot<E> {
        final long version;
        final List<E> rows;
        /** Built while the reading thread had uncommitted changes: never reused. */
        final boolean withPending;

        Snapshot(long version, List<E> rows, boolean withPending) {
            this.version = version;
            this.rows = rows;
            this.withPending = withPending;
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<RealmQuery.Condition> conditions;
    private volatile Snapshot<E> snapshot;

    RealmResults(RealmStore store, Class<E> clazz, List<RealmQuery.Condition> conditions) {
        this.store = store;
        this.clazz = clazz;
        this.conditions = conditions;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Deletes every matched object from the Realm; call it inside a transaction. */
    @Override
    public void clear() {
        if (!store.isInTransaction()) {
            throw new IllegalStateException("RealmResults.clear() changes Realm data and can "
                    + "only be done from inside a transaction");
        }
        List<E> rows = rows();
        for (E obj : rows) {
            store.delete(obj);
        }
        Log.d(TAG, "clear: " + rows.size() + " " + clazz.getSimpleName() + " removed");
    }

    private List<E> rows() {
        Snapshot<E> s = snapshot;
        boolean withPending = store.hasPendingChanges();
        if (s == null || s.withPending || withPending || s.version != store.version()) {
            // The version is read before the query, so a commit racing with it makes the
            // next call read again.
            long version = store.version();
            s = new Snapshot<>(version, store.query(clazz, conditions), withPending);
            snapshot = s;
        }
        return s.rows;
    }
}
