/*
 * Signals a mail failure as a CommonBusinessException; each constructor hands its message, its
 * cause, or both straight to the parent constructor with the same parameters.
 */
package ch.daldano.common.mail;

import ch.daldano.common.exceptions.CommonBusinessException;

public class MailException extends CommonBusinessException {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public MailException(String message) {
        super(message);
    }

    public MailException(Throwable cause) {
        super(cause);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
