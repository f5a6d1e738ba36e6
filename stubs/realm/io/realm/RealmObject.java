/*
 * Stand-in for the Realm database (io.realm), which is not served here and whose native core does
 * not load on this JVM: only the members that the app calls. A model object is managed while it
 * is held by the store; Serializable so the store can keep it in its file.
 */
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    public final void deleteFromRealm() {
        // Objects the store doesn't hold pass silently; Realm throws.
        Realm.store().remove(this);
    }
}
