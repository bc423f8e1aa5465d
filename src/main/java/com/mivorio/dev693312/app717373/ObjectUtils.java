/*
 * Null-tolerant equality: two nulls are equal, and a null first argument equals only null.
 */
package com.mivorio.dev693312.app717373;

final class ObjectUtils {
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
