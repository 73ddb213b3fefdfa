/*
 * Turns any exception into a thrown CommonBusinessException, or rethrows it unchanged. The
 * wrapException overloads never return normally. A RuntimeException is rethrown as is. Any other
 * exception that is not already a CommonBusinessException is wrapped through ExceptionFactory,
 * using the requested class or CommonBusinessException as the default. The shorter overloads pass
 * null for the class or the logger, and null there means the default class or no logging.
 */
package ch.daldano.common.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class ExceptionHandler {

    public static void wrapException (Exception exception, Class<? extends CommonBusinessException> wrapExceptionClass, Logger logger) throws CommonBusinessException 
    {
        // Runtime exceptions skip all wrapping. When a logger is given and
        // ExceptionFactory.mustHandleException is true, the full stack trace is logged before the
        // rethrow.
        if (exception instanceof RuntimeException) {
            if (logger != null) {
                logger.warn("Caught RuntimeException. Throwing as is ...");
            }
            
            // republish the exception and return immediately !
            if (ExceptionFactory.mustHandleException() && logger != null) {
                // log the full stacktrace before rethrowing
                StringWriter stringWriter = new StringWriter();
                exception.printStackTrace(new PrintWriter(stringWriter));
                logger.error(stringWriter.toString());
            }
            throw (RuntimeException)exception;
        }
        
        // This check runs only for exceptions that are not runtime ones, so a bad wrap class goes
        // unnoticed when a RuntimeException arrives.
        if (wrapExceptionClass != null && !CommonBusinessException.class.isAssignableFrom(wrapExceptionClass)) {
           throw new InvalidValueException("wrapExceptionClass is not assignable from CommonBusinessException !!!!");
        }
        
        CommonBusinessException throwed = null;
        if (logger != null) {
            logger.warn("Wrapping exception in CommonBusinessException");
        }
        
        // An existing CommonBusinessException is thrown unchanged, even when another wrap class is
        // given. Wrapping needs the target class to have a public (String, Throwable) constructor,
        // and the message holds the original class and message.
        if  (exception instanceof CommonBusinessException) {
            throwed = (CommonBusinessException)exception;
        } else if  (wrapExceptionClass == null) {
            throwed = ExceptionFactory.getException(CommonBusinessException.class,
                    "Wrapped Exception class : " + exception.getClass() + " , message : " + exception.getMessage(), exception);
        } else {
            throwed = ExceptionFactory.getException(wrapExceptionClass,
                "Wrapped Exception class : " + exception.getClass() + " , message : " + exception.getMessage(), exception);
        }
        
        throw throwed;            
    }
    
    public static void wrapException (Exception exception, Class<? extends CommonBusinessException> wrapExceptionClass) throws CommonBusinessException {
        wrapException (exception, wrapExceptionClass, null);
    }
    
    public static void wrapException (Exception exception, Logger logger) throws CommonBusinessException {
        wrapException (exception, null, logger);
    }
    
    public static void wrapException (Exception exception) throws CommonBusinessException {
        wrapException (exception, null, null);
    }

}
