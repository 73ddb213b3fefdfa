/*
 * Gives an object an integer version that callers can read and replace.
 */
package ch.daldano.common.db.dao;

public interface StaleCheckable {

	int getVersion();
	void setVersion (int version);

}
