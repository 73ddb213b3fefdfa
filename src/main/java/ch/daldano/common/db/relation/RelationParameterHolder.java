/*
 * Accepts reader parameters one at a time through addParameter.
 */
package ch.daldano.common.db.relation;

public interface RelationParameterHolder {

	public void addParameter (RelationReader.AbstractReaderParameter parameter);
}
