/*
 * Checked exception of the db package: a CommonBusinessException subtype whose three constructors
 * pass a message, a cause or both straight to the parent.
 */
package ch.daldano.common.db;

import ch.daldano.common.exceptions.CommonBusinessException;

public class DBConnectionException extends CommonBusinessException {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public DBConnectionException(String message) {
        super(message);
    }

    public DBConnectionException(Throwable cause) {
        super(cause);
    }

    public DBConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
