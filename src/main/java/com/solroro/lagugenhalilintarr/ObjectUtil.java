/*
 * Equality test that treats two nulls as equal and null as unequal to anything else.
 */
package com.solroro.lagugenhalilintarr;

/**
 * Null-safe comparisons.
 */
public final class ObjectUtil {
    private ObjectUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
