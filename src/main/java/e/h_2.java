/*
 * Holds a value computed once, on first access, with double-checked locking. Until then the field
 * holds the j.a marker, and the initializer is released after use.
 */
package e;

import java.io.Serializable;

/**
 * Lazy value that is computed once, under a lock, on first access.
 */
final class h_2<T> implements c_2<T>, Serializable {
    private e.q.a.a_2<? extends T> j_3;
    private volatile Object k;
    private final Object l;

    public h_2(e.q.a.a_2<? extends T> initializer, Object lock) {
        j_3 = initializer;
        k = j.a;
        // A null lock makes the instance lock on itself.
        l = lock == null ? this : lock;
    }

    // default-argument form: the lock is dropped when bit 2 of the mask is set
    public h_2(e.q.a.a_2 initializer, Object lock, int mask, e.q.b.d_2 marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean a() {
        return k != j.a;
    }

    @Override
    public T getValue() {
        Object value = this.k;
        j uninitialized = j.a;
        // Fast path: the volatile read returns a finished value without locking.
        if (value != uninitialized) {
            return (T) value;
        }
        Object result;
        synchronized (l) {
            result = this.k;
            // Rechecked under the lock so that a thread which lost the race reuses the first
            // result.
            if (result == uninitialized) {
                e.q.a.a_2<? extends T> initializer = this.j_3;
                e.q.b.f_2.b(initializer);
                result = initializer.b();
                this.k = result;
                this.j_3 = null;
            }
        }
        return (T) result;
    }

    @Override
    public String toString() {
        return a() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
