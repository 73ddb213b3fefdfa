/*
 * Unchecked exception thrown when relation accessor lookup or bytecode rewriting fails, wrapping a
 * message, a cause, or both.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.exceptions.CommonRTException;

public class RelationRTException extends CommonRTException {

    private static final long serialVersionUID = 1272307974844846916L;

    public RelationRTException(String pMessage) {
        super(pMessage);
    }

    public RelationRTException(String message, Throwable cause) {
        super(message, cause);
    }

    public RelationRTException(Throwable cause) {
        super(cause);
    }

}
