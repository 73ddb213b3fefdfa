/*
 * A DAOException subtype that is built from a message string alone.
 */
package ch.daldano.common.db.dao;

public class StaleObjectException extends DAOException {

	private static final long serialVersionUID = 5864199202783711668L;

	public StaleObjectException(String message) {
		super(message);
	}
	
}
