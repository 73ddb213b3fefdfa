/*
 * Holds a raw where-clause string with its bound values, plus an optional ordering column and
 * direction, limit and offset, for the DAO calls that take a custom clause.
 */
package ch.daldano.common.db.dao;

public class CustomWhereClause {

    /**
     * Static factory that only forwards to the protected constructor; the varargs array is stored
     * as given, so a call with no values keeps an empty array.
     */
    public static CustomWhereClause createWhereClause (String whereClause, Object ... values) {
        
        CustomWhereClause clause = null;
        
        clause = new CustomWhereClause (whereClause, values);
        
        return clause;
    }
    
    private final String whereClause;
    
    private String orderColumnName = null;
    private String direction = null;

    private final Object [] values;

    /**
     * Limit and offset stay at -1 until their setters run, and no range check is made here.
     */
    private int limit = -1;
    
    private int offset = -1;
    
    protected CustomWhereClause (String whereClause, Object [] values) {
        this.whereClause = whereClause;
        this.values = values;
    }

    public String getWhereClause () {
        return whereClause;
    }
    
    public void setOrdering (String orderColumnName, String direction) {
        this.orderColumnName = orderColumnName;
        this.direction = direction;
    }

    public String getOrderColumnName() {
        return orderColumnName;
    }

    public String getDirection() {
        return direction;
    }

    public Object[] getValues() {
        return values;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
    
}
