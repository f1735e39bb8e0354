package app.util;

public final class ObjectUtils {
    public static boolean equal(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value are never equal.
        return (a == b) || (a != null && a.equals(b));
    }
}
