/*
 * Lets an object name the property to sort by and its direction, ASC or DESC.
 */
package ch.daldano.common.db.dao;

public interface OrderedData {

    public static final String S_ORDER_ASCENDING = "ASC";
    public static final String S_ORDER_DESCENDING = "DESC";

	String extractOrderProperty();
	String extractDirection();

}
