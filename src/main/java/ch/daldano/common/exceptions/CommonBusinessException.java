/*
 * Root checked exception of these packages; the db, dao and mail exceptions extend it, and its
 * constructors pass straight to Exception.
 */
package ch.daldano.common.exceptions;

public class CommonBusinessException extends Exception {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public CommonBusinessException(String message) {
        super(message);
    }

    public CommonBusinessException(Throwable cause) {
        super(cause);
    }

    public CommonBusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
