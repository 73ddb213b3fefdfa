/*
 * Unchecked relation-definition exception extending CommonRTException, built from a message, a
 * cause, or both.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.exceptions.CommonRTException;

public class RelationDefinitionException extends CommonRTException {

    private static final long serialVersionUID = -8893449275443022359L;

    public RelationDefinitionException(String pMessage) {
        super(pMessage);
    }

    public RelationDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RelationDefinitionException(Throwable cause) {
        super(cause);
    }

}
