package ch.daldano.common.pool;

import ch.daldano.common.exceptions.CommonBusinessException;

/**
 * This exception occurs when there's no object in pool corresponding to the wanted type
 *
 */
public class NoObjectInPoolException extends CommonBusinessException {

    private static final long serialVersionUID = -6861188970756449055L;

    /**
     * Thrown by GenericPool for a key with no list yet, or when releasing or adding a value the
     * pool never received.
     */
    public NoObjectInPoolException(String s) {
        super(s);
    }

    public NoObjectInPoolException(String s, Throwable e) {
        super(s, e);
    }


}
