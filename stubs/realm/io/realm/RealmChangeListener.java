/*
 * Stand-in for the Realm database (io.realm), which is not served here and whose native core does
 * not load on this JVM: only the members that the app calls.
 */
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
