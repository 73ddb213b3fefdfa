package ch.daldano.common.pojo;

import ch.daldano.common.exceptions.CommonRTException;
import ch.daldano.common.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This object defines a default toString implementation (through reflection) for objects
 *
 */
public class StringImageable extends Equalizable{

    private static final Logger logger = Logger.getLogger(StringImageable.class);

    public String toString() {
        return reflectionToString (this);
    }

    /**
     * Default form walks from the runtime class up to StringImageable and leaves out transient
     * getters.
     */
    public static String reflectionToString (Object lhs) {
        return reflectionToString(lhs, false, StringImageable.class);
    }

    /**
     * This methods allows to obtain a string representation on all the members of the object through reflection
     *      on the getters
     */
    public static String reflectionToString (Object lhs, boolean testTransients, Class<?> reflectUpToClass) {

        StringBuilder myString = new StringBuilder();
        myString.append("(");

        Class<?> clazz = lhs.getClass();
        reflectionAppend(lhs, clazz, myString, testTransients);

        // Climbs superclasses until reflectUpToClass, which is included, or until Object is
        // reached when that class is never met.
        while (clazz.getSuperclass() != null  && clazz != reflectUpToClass) {
            clazz = clazz.getSuperclass();
            reflectionAppend(lhs, clazz, myString, testTransients);
        }
        myString.append(")");
        return myString.toString();
    }

    /**
     * Appends "name=value" pairs for each getter declared by the given class
     *
     * @param lhs the object to read the values from
     * @param clazz the class whose getters are used
     * @param builder the builder to append to
     * @param useTransients whether transient getters are included
     */
    private static void reflectionAppend(Object lhs, Class<?> clazz, StringBuilder builder, boolean useTransients) {
        // The comma is written before every pair but the first of the whole string, so class
        // levels are separated too.
        for (Method m : ReflectionUtils.getGetters(clazz, useTransients)) {
            try {
                if (builder.length() > 1) {
                    builder.append(",");
                }

                String propName = null;
                // Strips "is" or "get"/"set"-length prefixes and lowercases the rest. For example,
                // getFirstName becomes "firstname=Bob", giving "(firstname=Bob,...)".
                if (m.getName().startsWith("is")) {
                    propName = m.getName().substring(2);
                } else {
                    propName = m.getName().substring(3);
                }
                builder.append(propName.toLowerCase());
                builder.append("=");
                // A failing getter aborts the whole string with a runtime exception rather than
                // skipping the property.
                builder.append(m.invoke(lhs));
            } catch (IllegalAccessException e) {
                logger.error(e, e);
                throw new CommonRTException("Unexpected IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                logger.error(e, e);
                throw new CommonRTException("Unexpected IllegalAccessException", e);
            }
        }
    }
}
