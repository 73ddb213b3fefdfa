/*
 * Base class for value objects. equals and hashCode walk the class chain from the runtime class up
 * to Equalizable and read each declared field by reflection. Both skip the same static, transient
 * and synthetic fields, so equal objects get equal hashes.
 */
package ch.daldano.common.pojo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import ch.daldano.common.exceptions.CommonRTException;

/**
 * This object defines value equals and hashCode implementations (through reflection): two
 * objects of the same class are equal when all their non static, non transient fields are equal.
 */
public class Equalizable {

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a superclass one,
        // even with the same field values.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        for (Class<?> clazz = getClass(); clazz != Equalizable.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (isValueField(field) && !Objects.equals(read(field, this), read(field, other))) {
                    return false;
                }
            }
        }
        return true;
    }

    public int hashCode() {
        int hash = 17;
        for (Class<?> clazz = getClass(); clazz != Equalizable.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (isValueField(field)) {
                    // Worked: a single field holding null gives 31*17+0 = 527.
                    hash = 31 * hash + Objects.hashCode(read(field, this));
                }
            }
        }
        return hash;
    }

    private static boolean isValueField(Field field) {
        // Synthetic fields, such as an inner class's reference to its outer instance, take no part
        // in equality.
        return (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic();
    }

    private static Object read(Field field, Object object) {
        try {
            // Needed for private fields. A refusal by the module system throws an unchecked
            // exception that is not caught here.
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new CommonRTException("Unexpected IllegalAccessException", e);
        }
    }
}
