/*
 * Stand-in for the Realm database (io.realm), which is not served here and whose native core does
 * not load on this JVM: only the members that the app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items = new ArrayList<>();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    void load(List<E> found) {
        items.clear();
        items.addAll(found);
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is accepted and fails only at load, where Realm rejects it with
        // IllegalArgumentException.
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
