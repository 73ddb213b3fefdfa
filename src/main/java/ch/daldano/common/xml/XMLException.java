/*
 * Exception type that XMLHelper requests from ExceptionFactory for missing attributes or elements
 * and for parse or print failures; each constructor passes its arguments to the parent unchanged.
 */
package ch.daldano.common.xml;

import ch.daldano.common.exceptions.CommonBusinessException;

public class XMLException extends CommonBusinessException {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public XMLException(String message) {
        super(message);
    }

    public XMLException(Throwable cause) {
        super(cause);
    }

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
