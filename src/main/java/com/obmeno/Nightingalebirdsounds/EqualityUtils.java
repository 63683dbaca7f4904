/*
 * Two nulls count as equal; otherwise the first argument's equals decides, so argument order
 * matters.
 */
package com.obmeno.Nightingalebirdsounds;

/**
 * Null-safe equality for field-by-field comparisons.
 */
public final class EqualityUtils {
    private EqualityUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
