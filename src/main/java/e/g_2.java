package e;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * Two pairs are equal if both components are equal.
 *
 * @param <A> type of the first value.
 * @param <B> type of the second value.
 */
public final class g_2<A, B> implements Serializable {
    private final A j;
    private final B k;

    public g_2(A first, B second) {
        this.j = first;
        this.k = second;
    }

    public final A a() {
        return j;
    }

    public final B b() {
        return k;
    }

    /**
     * c() and d() return the same fields as a() and b().
     */
    public final A c() {
        return j;
    }

    public final B d() {
        return k;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any g_2 compares by its two fields, whatever its type arguments are.
        if (!(o instanceof g_2)) {
            return false;
        }
        g_2 other = (g_2) o;
        if (!e.q.b.f_2.a(j, other.j)) {
            return false;
        }
        if (!e.q.b.f_2.a(k, other.k)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        A first = this.j;
        // The hash is 31 times the first hash plus the second, with null counting as 0; for
        // example, hashes 2 and 5 give 67.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        B second = this.k;
        return result + (second != null ? second.hashCode() : 0);
    }

    /**
     * Returns string representation of the pair including its first and second values.
     */
    @Override
    public String toString() {
        // Null components print as "null", for example "(1, null)".
        return "(" + j + ", " + k + ")";
    }
}
