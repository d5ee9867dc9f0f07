// Stand-in for io.realm.RealmQuery (Realm Java 0.8x): equalTo/notEqualTo conditions on a
// model's number fields, ANDed, and findAll() giving live RealmResults. Fields are read by
// reflection (private fields and superclasses included); numbers compare by value, so an int
// field matches a long argument and the other way round.
package io.realm;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealmQuery<E extends RealmObject> {

    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        return add(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, int value) {
        return add(fieldName, value, false);
    }

    /** All matching objects, as live results that follow later commits. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, new ArrayList<>(conditions));
    }

    private RealmQuery<E> add(String fieldName, Object value, boolean equal) {
        Field field = findField(clazz, fieldName);
        checkType(field, value);
        conditions.add(new Condition(field, value, equal));
        return this;
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        String key = clazz.getName() + '#' + fieldName;
        Field cached = FIELDS.get(key);
        if (cached != null) {
            return cached;
        }
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getName().equals(fieldName) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.isAnnotationPresent(Ignore.class)) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' of "
                            + clazz.getSimpleName() + " is @Ignore'd and cannot be queried");
                }
                f.setAccessible(true);
                FIELDS.put(key, f);
                return f;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in "
                + clazz.getSimpleName());
    }

    private static void checkType(Field field, Object value) {
        Class<?> type = field.getType();
        if (!isNumberType(type)) {
            throw new IllegalArgumentException("Field '" + field.getName() + "' is of type "
                    + type.getSimpleName() + ", not comparable with " + value.getClass().getSimpleName());
        }
    }

    private static boolean isNumberType(Class<?> type) {
        return type == int.class || type == long.class || type == short.class
                || type == byte.class || type == float.class || type == double.class
                || Number.class.isAssignableFrom(type);
    }

    /** One equalTo / notEqualTo condition on a field. */
    static final class Condition {
        private final Field field;
        private final Object value;
        private final boolean equal;

        Condition(Field field, Object value, boolean equal) {
            this.field = field;
            this.value = value;
            this.equal = equal;
        }

        boolean matches(RealmObject obj) {
            Object fieldValue;
            try {
                fieldValue = field.get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read field " + field.getName(), e);
            }
            return sameValue(fieldValue, value) == equal;
        }

        private static boolean sameValue(Object a, Object b) {
            if (a == null || b == null) {
                return a == b;
            }
            if (a instanceof Number && b instanceof Number) {
                Number x = (Number) a;
                Number y = (Number) b;
                if (isFloating(x) || isFloating(y)) {
                    return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
                }
                return x.longValue() == y.longValue();
            }
            return a.equals(b);
        }

        private static boolean isFloating(Number n) {
            return n instanceof Double || n instanceof Float;
        }
    }
}
