/*
 * Implemented by rewritten classes to expose their shared Registry.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.service.Registry;

public interface RelationHolder {

	public Registry getRegistry();
}
