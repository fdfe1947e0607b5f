/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A query on one class. Conditions in a row must all hold; or() starts an alternative, so "and"
 * binds before "or"; beginGroup/endGroup bracket conditions. Values of another type than the
 * field's never match.
 */
public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object value);
    }

    /** Alternatives (joined by or), each a list of conditions that must all hold. */
    private static final class Group {
        final List<List<Object>> terms = new ArrayList<>();

        Group() {
            terms.add(new ArrayList<>());
        }

        boolean test(RealmStore store, RealmStore.Row row) {
            boolean any = false;
            for (List<Object> term : terms) {
                if (term.isEmpty()) {
                    continue;
                }
                any = true;
                boolean all = true;
                for (Object part : term) {
                    all = all && (part instanceof Group ? ((Group) part).test(store, row)
                            : ((FieldCondition) part).condition.test(store.get(row, ((FieldCondition) part).field)));
                }
                if (all) {
                    return true;
                }
            }
            return !any;
        }
    }

    private static final class FieldCondition {
        final String field;
        final Condition condition;

        FieldCondition(String field, Condition condition) {
            this.field = field;
            this.condition = condition;
        }
    }

    private final DynamicRealm realm;
    private final RealmStore.ClassDef cls;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(DynamicRealm realm, RealmStore.ClassDef cls) {
        this.realm = realm;
        this.cls = cls;
        groups.push(new Group());
    }

    /** Orders two values of the same kind; null when they can't be compared. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }

    private static boolean same(Object stored, Object value, Case casing) {
        if (stored == null || value == null) {
            return stored == value;
        }
        if (casing == Case.INSENSITIVE && stored instanceof String && value instanceof String) {
            return ((String) stored).equalsIgnoreCase((String) value);
        }
        Integer order = compare(stored, value);
        return order != null && order == 0;
    }

    private static String fold(Object value, Case casing) {
        // Case-insensitive matching here folds every Unicode letter, whereas Realm's
        // Case.INSENSITIVE covers only Latin-1 characters, so non-Latin text can match here when
        // Realm would not match it.
        return casing == Case.INSENSITIVE ? value.toString().toLowerCase(Locale.ROOT) : value.toString();
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        realm.checkOpen();
        // Only the field's existence is checked, not whether its type suits the condition. A
        // String compared with an INTEGER field, for example, just matches no row here, whereas
        // Realm throws IllegalArgumentException for such a type mismatch.
        cls.field(fieldName);
        groups.peek().terms.get(groups.peek().terms.size() - 1).add(new FieldCondition(fieldName, condition));
        return this;
    }

    private RealmQuery<E> equal(String fieldName, Object value, Case casing) {
        return add(fieldName, stored -> same(stored, value, casing));
    }

    private RealmQuery<E> notEqual(String fieldName, Object value, Case casing) {
        return add(fieldName, stored -> !same(stored, value, casing));
    }

    /** Compares the stored value with value; sign is the wanted sign of the comparison, orEqual admits 0. */
    private RealmQuery<E> range(String fieldName, Object value, int sign, boolean orEqual) {
        return add(fieldName, stored -> {
            Integer order = stored == null ? null : compare(stored, value);
            return order != null && (Integer.signum(order) == sign || (orEqual && order == 0));
        });
    }

    private RealmQuery<E> between(String fieldName, Object from, Object to) {
        return add(fieldName, stored -> {
            Integer low = stored == null ? null : compare(stored, from);
            Integer high = stored == null ? null : compare(stored, to);
            return low != null && high != null && low >= 0 && high <= 0;
        });
    }

    private RealmQuery<E> oneOf(String fieldName, Object[] values, Case casing) {
        return add(fieldName, stored -> {
            for (Object value : values) {
                if (same(stored, value, casing)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> and() {
        realm.checkOpen();
        return this;
    }

    public RealmQuery<E> or() {
        realm.checkOpen();
        groups.peek().terms.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        realm.checkOpen();
        Group group = new Group();
        groups.peek().terms.get(groups.peek().terms.size() - 1).add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        realm.checkOpen();
        if (groups.size() == 1) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        groups.pop();
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.checkOpen();
        Group root = groups.peekLast();
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (RealmStore.Row row : realm.store.rows(cls)) {
                if (root.test(realm.store, row)) {
                    found.add((E) new DynamicRealmObject(realm, row));
                }
            }
        }
        return new RealmResults<>(realm, cls, found);
    }

    /** The first object found, or null. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return equal(fieldName, value, casing);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return notEqual(fieldName, value, casing);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return notEqual(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, float value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return range(fieldName, value, 1, false);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, 1, true);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return range(fieldName, value, -1, false);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return range(fieldName, value, -1, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return range(fieldName, value, -1, true);
    }

    /** Both ends are included. */
    public RealmQuery<E> between(String fieldName, double from, double to) {
        return between(fieldName, (Object) from, (Object) to);
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return between(fieldName, (Object) from, (Object) to);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return between(fieldName, (Object) from, (Object) to);
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return between(fieldName, (Object) from, (Object) to);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return between(fieldName, (Object) from, (Object) to);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        return oneOf(fieldName, values, casing);
    }

    public RealmQuery<E> in(String fieldName, Boolean[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Byte[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Double[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Float[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Short[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> in(String fieldName, Date[] values) {
        return oneOf(fieldName, values, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, stored -> stored instanceof String && fold(stored, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, stored -> stored instanceof String && fold(stored, casing).endsWith(fold(value, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, stored -> stored instanceof String && fold(stored, casing).contains(fold(value, casing)));
    }

    /** Matches the whole string: '*' stands for any run of characters and '?' for one; case counts. */
    public RealmQuery<E> like(String fieldName, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        return add(fieldName, stored -> stored instanceof String && pattern.matcher((String) stored).matches());
    }
}
