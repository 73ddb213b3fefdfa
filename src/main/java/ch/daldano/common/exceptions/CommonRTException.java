/*
 * Unchecked counterpart of CommonBusinessException, used by Equalizable and the reflection helpers
 * to wrap reflective failures; the constructors only delegate.
 */
package ch.daldano.common.exceptions;

public class CommonRTException extends RuntimeException {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public CommonRTException(String message) {
        super(message);
    }

    public CommonRTException(Throwable cause) {
        super(cause);
    }

    public CommonRTException(String message, Throwable cause) {
        super(message, cause);
    }
}
