/*
 * coalesce returns the first non-null argument, or null when all arguments are null or none are
 * given. uncheckedCast casts to the type the caller expects.
 */
package nornelor.granizo.utils;

public class Utils {
    private Utils() {
    }

    public static <X> X coalesce(X... xs) {
        for (X x : xs) {
            if (x != null) {
                return x;
            }
        }
        return null;
    }

    public static <X> X uncheckedCast(Object o) {
        return (X) o;
    }
}
