/*
 * Stand-in for the Realm database (io.realm), which is not served here and whose native core does
 * not load on this JVM: only the members that the app calls.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new Object[]{fieldName, value});
        return this;
    }

    private List<E> find() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.store().objects(clazz)) {
            boolean matches = true;
            for (Object[] condition : conditions) {
                matches &= Objects.equals(Realm.fieldValue(object, (String) condition[0]), condition[1]);
            }
            if (matches) {
                found.add(object);
            }
        }
        return found;
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The results load on the main looper and then call their listeners.
     */
    public RealmResults<E> findAllAsync() {
        final RealmResults<E> results = new RealmResults<>();
        // Loads once on the main looper from any thread; later commits never update these results,
        // unlike Realm's live results.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                results.load(find());
            }
        });
        return results;
    }
}
