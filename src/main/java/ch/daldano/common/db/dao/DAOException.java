/*
 * Checked exception of the persistence layer, which PersistenceManager builds through
 * ExceptionFactory from SQL failures and unknown transaction ids; its constructors only delegate.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.exceptions.CommonBusinessException;

public class DAOException extends CommonBusinessException {

    /** Version UID */
    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
