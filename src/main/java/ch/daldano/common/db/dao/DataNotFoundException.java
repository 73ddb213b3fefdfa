/*
 * DAOException subtype built from a message only, adding no state.
 */
package ch.daldano.common.db.dao;

public class DataNotFoundException extends DAOException {
	
	private static final long serialVersionUID = 2892361819956496341L;

	public DataNotFoundException (String message) {
		super (message);
	}
	
}
