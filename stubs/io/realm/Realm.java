// Stand-in for io.realm.Realm (Realm Java 0.8x): an in-memory Realm per application with the
// calls this app makes (getInstance, begin/commit/cancel/executeTransaction, createObject, where,
// close).
// Changes made in a transaction are seen by the writing thread at once and by other threads
// after commitTransaction; there is no write lock between threads.
package io.realm;

import android.content.Context;
import android.util.Log;

public class Realm {

    private static final String TAG = "Realm";

    /** A block of work run inside a transaction by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** The Realm of the context's application; every instance of it shares one store. */
    public static Realm getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("A non-null Context must be provided");
        }
        Context app = context.getApplicationContext();
        return new Realm(RealmStore.forKey(app != null ? app : context));
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    /** Drops the changes of the calling thread's open transaction. */
    public void cancelTransaction() {
        store.cancel();
    }

    /** An in-memory store holds nothing to release, so closing an instance frees nothing. */
    public void close() {
    }

    /** Runs the block in a transaction and commits it; a failing block's changes are dropped. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.begin();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            Log.d(TAG, "executeTransaction failed, cancelling: " + e);
            store.cancel();
            throw e;
        }
        store.commit();
    }

    /** A new object of the class, made with its no-argument constructor, stored on commit. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.create(clazz);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }
}
