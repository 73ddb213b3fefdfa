/*
 * Builds business exceptions by reflection and returns them for the caller to throw. The two
 * public overloads describe the wanted constructor as a list of parameter types. The private
 * worker looks for a public constructor whose types match that list exactly, then calls it. Any
 * failure to find or call a constructor becomes an InvalidValueException.
 */
package ch.daldano.common.exceptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class is responsible for generating exceptions in the middle of the code.
 * Exceptions are built by reflection through the constructor matching the
 * given argument types.
 * <br>
 * <br>Note that the returned exception has to be thrown.
 */
public class ExceptionFactory {
    
    private static final Logger logger = Logger.getLogger(ExceptionFactory.class);
    
    private static final boolean buildExceptions = true;
    
    private static HashMap<Class<?>, CommonBusinessException[]> exceptionPool = new HashMap<Class<?>, CommonBusinessException[]>();
    
    private static HashMap<Class<?>, Integer> exceptionIndex = new HashMap<Class<?>, Integer>();
    
    /**
     * build an exception using the constructor whose parameter types
     * match exactly the given argument types.
     */
    private static <T extends CommonBusinessException> T getException(Class<T> clazz, Class<?>[] argumentsType, Object[] argumentsValue) {
        T retException = null;
                
        // check class is assignable from CommonBusinessException
        if (!CommonBusinessException.class.isAssignableFrom(clazz)) {
            logger.warn("class is not assignable from CommonBusinessException !");
            throw new InvalidValueException("class is not assignable from CommonBusinessException !");
        }

        // getConstructors returns only public constructors, so an exception class whose matching
        // constructor is not public is reported as having no suitable constructor.
        Constructor<?>[] constructors = clazz.getConstructors();
        
        int i=0;
        
        // find the appropriate exception's constructor model
        for (i=0; i<constructors.length; i++) {
            Class<?>[] parameters = constructors[i].getParameterTypes();
            if (parameters.length != argumentsType.length) continue;
            boolean found = true;
            for  (int j=0; j<parameters.length; j++) {
                if (parameters[j] != argumentsType[j]) {
                    found = false;
                }
            }
            if (found) break;
        }
         // If the loop ran through without a break, i equals the array length, which means no
         // constructor matched.
         if (i == constructors.length) {
            logger.warn("no appropriate constructor for that exception !");
            throw new InvalidValueException("no appropriate constructor for that exception !");
         }
        
        Constructor<?> constructor = constructors[i];
        
        try {
            // The cast is unchecked, but it holds because the constructor was taken from clazz
            // itself. An InvocationTargetException here means the constructor itself threw.
            retException = (T)constructor.newInstance(argumentsValue);
        } catch (InstantiationException e) {
            logger.error("getException", e);
           throw new InvalidValueException("InstantiationException when trying to build new exception : " + e.toString());
        } catch (IllegalAccessException e) { 
            logger.error("getException", e);
           throw new InvalidValueException("IllegalAccessException when trying to build new exception : " + e.toString());
        } catch (InvocationTargetException e) {
            logger.error("getException", e);
            throw new InvalidValueException("InvocationTargetException when trying to build new exception : " + e.toString());
        }
        
        return retException;
    }
    
    public static boolean mustHandleException () {
        return buildExceptions;
    }
    
//---------------- GET EXCEPTIONS BY RETURNING OBJECT STUFF -------------------
    
    public static <T extends CommonBusinessException> T getException(Class<T> clazz, String message) {
       // Needs a public constructor taking exactly (String).
       T retException = getException (clazz, new Class[] {String.class}, new Object[]{message});
       return retException;
    } 
    
    public static <T extends CommonBusinessException> T getException(Class<T> clazz, String message, Throwable throwable) {
       // Needs a public constructor taking exactly (String, Throwable).
       T retException = getException (clazz, new Class[] {String.class, Throwable.class}, new Object[]{message, throwable});
       return retException;
    } 
    
}
