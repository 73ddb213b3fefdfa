package ch.daldano.common.utils;

import ch.daldano.common.exceptions.CommonRTException;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Adds constants to an enum at run time. The new constant is built by the enum's own constructor,
 * then stored into the enum's values array and the caches of its Class (which needs
 * --add-opens java.base/java.lang=ALL-UNNAMED), so that values() and valueOf() know it.
 */
public class EnumUtils {

    private static final Logger logger = Logger.getLogger(EnumUtils.class);

    /**
     * Adds the constant through the enum's constructor taking no argument of its own.
     */
    public static <T extends Enum<T>> void addEnum(Class<T> enumType, String name) {
        addConstant(enumType, name);
    }

    /**
     * Adds the constant through the enum's constructor taking only the code, as a CodedEnum does.
     */
    public static <T extends Enum<T>> void addEnumWithCode(Class<T> enumType, String name, String code) {
        addConstant(enumType, name, code);
    }

    private static <T extends Enum<T>> void addConstant(Class<T> enumType, String name, String... constructorArgs) {
        try {
            T[] values = enumType.getEnumConstants();
            // an enum constructor takes the name and the ordinal before its declared parameters
            MethodType constructorType = MethodType.methodType(void.class, String.class, int.class)
                    .appendParameterTypes(Collections.nCopies(constructorArgs.length, String.class));
            List<Object> args = new ArrayList<>(Arrays.asList(name, values.length));
            args.addAll(Arrays.asList(constructorArgs));

            T[] newValues = Arrays.copyOf(values, values.length + 1);
            newValues[values.length] = enumType.cast(MethodHandles.privateLookupIn(enumType, MethodHandles.lookup())
                    .findConstructor(enumType, constructorType).invokeWithArguments(args));

            ReflectionUtils.setFailsafeFieldValue(ReflectionUtils.getField(enumType, "$VALUES"), null, newValues);
            // Class caches the constants and the name map: clear them so that they are rebuilt
            ReflectionUtils.setFailsafeFieldValue(ReflectionUtils.getField(Class.class, "enumConstants"), enumType, null);
            ReflectionUtils.setFailsafeFieldValue(ReflectionUtils.getField(Class.class, "enumConstantDirectory"), enumType, null);
        } catch (Throwable e) {
            logger.error(e, e);
            throw new CommonRTException(e);
        }
    }
}
