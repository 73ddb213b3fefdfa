package ch.daldano.common.utils;

/**
 * String helpers
 */
public class StringUtils {

    /**
     * @return true when the string is null or holds only whitespace
     */
    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * @return true when the string is null or has no character
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * @param object an object, or a Class
     * @return the class of the object, or the Class itself
     */
    public static Class<?> extractEffectiveClass(Object object) {
        return object instanceof Class ? (Class<?>) object : object.getClass();
    }
}
