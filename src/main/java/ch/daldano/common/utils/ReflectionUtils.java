package ch.daldano.common.utils;

import ch.daldano.common.exceptions.CommonRTException;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import sun.misc.Unsafe;

/**
 * Reflection helpers working on bean properties: a property "name" is read through getName() (or
 * isName()) and written through setName(value). Paths are dotted property names, e.g. "id.code".
 */
public class ReflectionUtils {

    private static final Logger logger = Logger.getLogger(ReflectionUtils.class);

    /**
     * Getters of the non static fields declared by the class, in field declaration order; fields
     * without a getter are skipped.
     * @param useTransients whether getters of transient fields are included
     */
    public static List<Method> getGetters(Class<?> clazz, boolean useTransients) {
        List<Method> getters = new ArrayList<>();
        for (Field field : getPropertyFields(clazz, useTransients)) {
            try {
                getters.add(getGetter(clazz, field.getName()));
            } catch (NoSuchMethodException e) {
                // not a readable property
            }
        }
        return getters;
    }

    /**
     * Setters of the non static fields declared by the class, in field declaration order; fields
     * without a setter are skipped.
     * @param useTransients whether setters of transient fields are included
     */
    public static List<Method> getSetters(Class<?> clazz, boolean useTransients) {
        List<Method> setters = new ArrayList<>();
        for (Field field : getPropertyFields(clazz, useTransients)) {
            try {
                setters.add(getSetter(clazz, field.getName(), field.getType()));
            } catch (NoSuchMethodException e) {
                // not a writable property
            }
        }
        return setters;
    }

    private static List<Field> getPropertyFields(Class<?> clazz, boolean useTransients) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && (useTransients || !Modifier.isTransient(field.getModifiers()))) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * @return the getX() method of property x (see getMethod), or isX() when there is no getX()
     */
    public static Method getGetter(Class<?> clazz, String property) throws NoSuchMethodException {
        String suffix = property.substring(0, 1).toUpperCase() + property.substring(1);
        try {
            return getMethod(clazz, "get" + suffix, new Class[0]);
        } catch (NoSuchMethodException e) {
            return getMethod(clazz, "is" + suffix, new Class[0]);
        }
    }

    /**
     * @return the setX method of property x, looked up leniently (see getMethod)
     */
    public static Method getSetter(Class<?> clazz, String property, Class<?> type) throws NoSuchMethodException {
        return getMethod(clazz, "set" + property.substring(0, 1).toUpperCase() + property.substring(1), new Class[] {type});
    }

    /**
     * The public method with exactly these parameter types; otherwise the first one of that name,
     * public or declared by the class or a superclass (made accessible),
     * whose parameters accept the given types (with boxing, a null type accepting any object);
     * otherwise the first one of that name with as many parameters.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Method sameCount = null;
            List<Method> methods = new ArrayList<>(Arrays.asList(clazz.getMethods()));
            // then the non public ones, such as package private accessors
            for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
                methods.addAll(Arrays.asList(current.getDeclaredMethods()));
            }
            for (Method method : methods) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterTypes.length) {
                    method.trySetAccessible();
                    if (accepts(method.getParameterTypes(), parameterTypes)) {
                        return method;
                    }
                    if (sameCount == null) {
                        sameCount = method;
                    }
                }
            }
            if (sameCount == null) {
                throw e;
            }
            return sameCount;
        }
    }

    private static boolean accepts(Class<?>[] declaredTypes, Class<?>[] givenTypes) {
        for (int i = 0; i < declaredTypes.length; i++) {
            if (givenTypes[i] == null ? declaredTypes[i].isPrimitive()
                    : !MethodType.methodType(declaredTypes[i]).wrap().returnType().isAssignableFrom(MethodType.methodType(givenTypes[i]).wrap().returnType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the field declared by the class under that name, whatever its access
     */
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        return clazz.getDeclaredField(name);
    }

    /**
     * Sets the field even when it is private, or static final.
     */
    public static void setFailsafeFieldValue(Field field, Object target, Object value) throws NoSuchFieldException, IllegalAccessException {
        field.setAccessible(true);
        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
            // Field.set refuses static final fields
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } else {
            field.set(target, value);
        }
    }

    /**
     * Invokes the method, wrapping its failures into a CommonRTException.
     */
    public static Object invokeMethod(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            logger.error(e, e);
            throw new CommonRTException(e);
        } catch (InvocationTargetException e) {
            logger.error(e, e);
            throw new CommonRTException(e);
        }
    }

    /**
     * @return whether the class has a getter for the property
     */
    public static boolean hasProperty(Class<?> clazz, String property) {
        try {
            getGetter(clazz, property);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * @return the property read or written by the accessor: getFooBar gives fooBar, isFoo gives foo
     */
    public static String getPropertyName(Method accessor) {
        String suffix = accessor.getName().substring(accessor.getName().startsWith("is") ? 2 : 3);
        return suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
    }

    /**
     * Reads the dotted path through the getters; empty segments are skipped, so "." and ".code"
     * start at the object itself. A null met on the way gives null.
     */
    public static Object getValueFromPath(Object object, String path) {
        Object current = object;
        for (String property : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            if (!property.isEmpty()) {
                current = invokeMethod(getGetterOrFail(current.getClass(), property), current, new Object[0]);
            }
        }
        return current;
    }

    /**
     * Reads all but the last property of the dotted path, and sets the value through the setter
     * of the last one.
     */
    public static void setValueOnDestinationPath(Object value, Object destination, String path) {
        int lastDot = path.lastIndexOf('.');
        Object target = getValueFromPath(destination, lastDot < 0 ? "" : path.substring(0, lastDot));
        String property = path.substring(lastDot + 1);
        try {
            Method setter = getSetter(target.getClass(), property, value == null ? null : value.getClass());
            invokeMethod(setter, target, new Object[] {value});
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new CommonRTException(e);
        }
    }

    /**
     * @return the return type of the getter at the end of the dotted path
     */
    public static Class<?> getTypeOfPath(Class<?> clazz, String path) {
        Class<?> current = clazz;
        for (String property : path.split("\\.")) {
            if (!property.isEmpty()) {
                current = getGetterOrFail(current, property).getReturnType();
            }
        }
        return current;
    }

    private static Method getGetterOrFail(Class<?> clazz, String property) {
        try {
            return getGetter(clazz, property);
        } catch (NoSuchMethodException e) {
            logger.error(e, e);
            throw new CommonRTException(e);
        }
    }
}
