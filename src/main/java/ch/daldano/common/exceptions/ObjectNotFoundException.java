package ch.daldano.common.exceptions;

/**
 * Business exception signalling that an object could not be found.
 */
public class ObjectNotFoundException extends CommonBusinessException {

    /** Version UID */
    private static final long serialVersionUID = 7754383899218908103L;

    /**
     * These two constructors provide the exact (String, Throwable) and (String) signatures that
     * ExceptionFactory looks up.
     */
    public ObjectNotFoundException(String s, Throwable e) {
        super(s, e);
    }

    public ObjectNotFoundException(String s) {
        super(s);
    }
}
