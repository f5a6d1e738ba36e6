/*
 * Stand-in for the Realm database (io.realm), which is not served here and whose native core does
 * not load on this JVM: only the members that the app calls. One store per process holds the
 * objects by class and writes them to default.realm in the app's files folder at each commit.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class Realm {

    static final class Store {
        private final File file;
        private LinkedHashMap<String, ArrayList<RealmObject>> tables = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        Store(File file) {
            this.file = file;
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    tables = (LinkedHashMap<String, ArrayList<RealmObject>>) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }

        private ArrayList<RealmObject> table(Class<?> clazz) {
            ArrayList<RealmObject> table = tables.get(clazz.getName());
            if (table == null) {
                table = new ArrayList<>();
                tables.put(clazz.getName(), table);
            }
            return table;
        }

        @SuppressWarnings("unchecked")
        <E> List<E> objects(Class<E> clazz) {
            return new ArrayList<>((List<E>) table(clazz));
        }

        void remove(RealmObject object) {
            table(object.getClass()).remove(object);
        }

        void save() {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(tables);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write " + file, e);
            }
        }
    }

    private static Store store;
    private boolean closed;

    static Store store() {
        if (store == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return store;
    }

    static Object fieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + name + " in " + object.getClass(), e);
        }
    }

    public static synchronized void init(Context context) {
        store = new Store(new File(context.getFilesDir(), "default.realm"));
    }

    public static Realm getDefaultInstance() {
        store();
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Empty body: there is no write lock and no check, so writes outside a transaction pass here,
     * where Realm throws IllegalStateException.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        store().save();
    }

    /**
     * Stores the object, in place of the one with the same primary key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        String key = null;
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field.getName();
            }
        }
        for (RealmObject stored : store().objects(object.getClass())) {
            // With no field marked PrimaryKey the object is simply added as one more row, where
            // Realm throws IllegalArgumentException.
            if (key != null && Objects.equals(fieldValue(stored, key), fieldValue(object, key))) {
                store().remove(stored);
            }
        }
        E managed = copyFromRealm(object);
        store().table(object.getClass()).add(managed);
        return managed;
    }

    /**
     * A detached copy that later changes to the store do not reach.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (E) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        // Only a flag is set, so queries and commits still work after close, unlike Realm, which
        // throws IllegalStateException on a closed instance.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
