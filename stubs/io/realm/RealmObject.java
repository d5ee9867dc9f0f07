// Stand-in for io.realm.RealmObject (Realm Java 0.8x): base class of the stored models. An
// object made by Realm.createObject belongs to the in-memory store of its application and can
// be deleted from it with removeFromRealm() inside a transaction.
package io.realm;

import android.util.Log;

public abstract class RealmObject {

    private static final String TAG = "RealmObject";

    /** The store that created this object; null for an object made with new. */
    transient RealmStore realmStore;
    /** Set when a deletion of this object has been committed. */
    transient volatile boolean removed;

    /**
     * Deletes this object from its Realm. Must run inside a transaction of the calling thread;
     * other threads stop seeing the object when that transaction is committed.
     */
    public void removeFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("This object is not managed by a Realm: "
                    + getClass().getSimpleName() + " was not made by Realm.createObject");
        }
        if (removed) {
            throw new IllegalStateException("This " + getClass().getSimpleName()
                    + " was already removed from the Realm");
        }
        Log.d(TAG, "removeFromRealm " + getClass().getSimpleName());
        realmStore.delete(this);
    }
}
