package app.util2;

public class ObjectUtils {

    /**
     * Non-null check that can be passed as a predicate.
     */
    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
