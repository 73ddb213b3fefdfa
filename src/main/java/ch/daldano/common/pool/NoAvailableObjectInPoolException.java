/*
 * Checked business exception raised when a pool holds objects of the requested kind but every one
 * is already locked.
 */
package ch.daldano.common.pool;

import ch.daldano.common.exceptions.CommonBusinessException;

public class NoAvailableObjectInPoolException extends CommonBusinessException {

    private static final long serialVersionUID = 6987716073474397827L;

    public NoAvailableObjectInPoolException(String s) {
        super(s);
    }

    public NoAvailableObjectInPoolException(String s, Throwable e) {
        super(s, e);
    }
}
