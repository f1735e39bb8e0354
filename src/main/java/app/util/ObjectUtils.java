/*
 * Null-tolerant equality: two nulls are equal, and a null and a non-null never are.
 */
package app.util;

public final class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
