/*
 * Maps the rows of one table to beans of type T and back over plain JDBC, taking every table name,
 * column name, column type and property value from a MappingHandler. Each database operation
 * builds its SQL from the MessageFormat templates below and binds values one placeholder at a time
 * through fillPreparedStatement, in the column order the mapping gives. It then runs the statement
 * and turns each row into a new T through getRetArray and doInvocation. Insert, full-row update,
 * delete, version lookup and create/drop depend only on the mapping, so they are built once per
 * instance and cached in fields, while the statements that depend on caller properties are rebuilt
 * on each call. StaleCheckable beans have their stored version compared before an update or
 * delete, OrderedData classes give a default ORDER BY appended to most listings, and every
 * statement created here is closed in a finally block.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.date.Timeshot;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.utils.ReflectionUtils;
import ch.daldano.common.utils.StringUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Default implementation of a DAO to deal data operation with a database.
 */
public class DefaultDAOImpl<T> implements DAO<T> {

    private static final Logger logger = Logger.getLogger(DefaultDAOImpl.class);

    // non static Predefined SQL Request and methods

    /* reqSelectMaxValue */

    protected static String S_SQL_SELECT_MAX_VALUE =
        "SELECT MAX({0}) FROM {1}";

    /**
     * The property is mapped to its column name but, unlike the WHERE builders below, not
     * lower-cased; for a property mapped to column C on table t the request is "SELECT MAX(C) FROM
     * t".
     */
    protected String getReqSelectMaxValue(String property) {
        return MessageFormat.format(S_SQL_SELECT_MAX_VALUE, mappingHandler.getColumnName(property), getTableName());
    }

    /* reqRetrieveData */

    protected static String S_SQL_RETRIEVE_DATA =
        "SELECT * FROM {0} WHERE {1}";

    /**
     * Joins one "column = ?" test per property with AND, lower-casing each column, then cuts the
     * final " AND " (five characters). For properties a and b on table t the result is "SELECT *
     * FROM t WHERE a = ? AND b = ?", and placeholders follow the array order, so callers bind
     * values[i] at index i+1. An empty array leaves an empty string, and the substring then throws
     * StringIndexOutOfBoundsException.
     */
    protected String getReqRetrieveData(String[] properties) {

        String columnList = "";
        for (String property : properties) {
            String column = mappingHandler.getColumnName(property);
            if (column == null) {
                // An unmapped property fails here with the unchecked DAORTException, before any
                // statement is prepared, so callers declaring only DAOException still see it.
                throw new DAORTException("No property found with name " + property);
            }
            columnList += column.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);

        return MessageFormat.format(
                S_SQL_RETRIEVE_DATA,
                getTableName(),
                columnList);
    }

    /* reqRetrieveCustomValues */

    protected static String S_SQL_RETRIEVE_CUSTOM_VALUES =
        "SELECT {0} FROM {1} WHERE {2}";

    /**
     * Same WHERE construction as getReqRetrieveData, but the selected list is the caller's text,
     * which customSelect first passes through processCustomSelect. That text goes into the SQL as
     * it is, with no placeholder and no check, so "count(a), b" with property a yields "SELECT
     * count(a), b FROM t WHERE a = ?" once a is mapped.
     */
    protected String getReqRetrieveCustomSelect(String customSelect, String[] properties) {

        String columnList = "";
        for (String property : properties) {
            String column = mappingHandler.getColumnName(property);
            if (column == null) {
                throw new DAORTException("No property found with name " + property);
            }
            columnList += column.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);

        return MessageFormat.format(
                S_SQL_RETRIEVE_CUSTOM_VALUES,
                customSelect,
                getTableName(),
                columnList);
    }

    /* reqRetrieveOrderedData */

    protected static String S_SQL_RETRIEVE_ORDERED_DATA =
        "SELECT * FROM {0} WHERE {1} ORDER BY {2} ";

    /**
     * Builds the AND-joined equality tests as getReqRetrieveData does, then an ORDER BY list that
     * pairs orderedProperties[i] with orders[i] through Order.getCode. For property a, ordering
     * properties b and c and two orders, the tail is "ORDER BY b <code of first>, c <code of
     * second> ". Both ordering arrays are read by the same index, so orders must be at least as
     * long as orderedProperties. The default orderByClause of OrderedData classes plays no part
     * here.
     */
    protected String getReqRetrieveOrderedData(String[] properties, String[] orderedProperties, Order[] orders) {

        String columnList = "";
        for (String property : properties) {
            String column = mappingHandler.getColumnName(property);
            if (column == null) {
                throw new DAORTException("No property found with name " + property);
            }
            columnList += column.toLowerCase() + " = ? AND ";
        }

        columnList = columnList.substring(0, columnList.length () - 5);

        // Ordering columns are lower-cased like the WHERE columns, and an unknown ordering
        // property raises DAORTException just as an unknown filter property does.
        String orderedClauseList = "";
        for (int i = 0; i < orderedProperties.length; i++) {
            String orderedProperty = orderedProperties[i];
            Order order = orders[i];

            String column = mappingHandler.getColumnName(orderedProperty);
            if (column == null) {
                throw new DAORTException("No property found with name " + orderedProperty);
            }
            orderedClauseList += column.toLowerCase() + " " + order.getCode() + ", ";

        }
        // The trailing ", " is cut only when at least one ordering entry was added; an empty
        // ordering array leaves nothing after ORDER BY.
        if (orderedClauseList.length() > 0) {
            orderedClauseList = orderedClauseList.substring(0, orderedClauseList.length () - 2);
        }

        return MessageFormat.format(
                S_SQL_RETRIEVE_ORDERED_DATA,
                getTableName(),
                columnList,
                orderedClauseList);
    }

    /**
     * Returns only the AND-joined "column = ?" tests, without SELECT or WHERE, so readAllData can
     * wrap one such group per id in parentheses and join the groups with OR. For id properties a
     * and b the result is "a = ? AND b = ?".
     */
    protected String getSqlPartialWhereClause(String[] properties) {

        String columnList = "";
        for (String property : properties) {
            String column = mappingHandler.getColumnName(property);
            if (column == null) {
                throw new DAORTException("No property found with name " + property);
            }
            columnList += column.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);
        return columnList;
    }

    /**
     * Wraps a WHERE body already built by the caller into "SELECT * FROM t WHERE ..."; nothing in
     * the body is checked or mapped here, and no ORDER BY is added.
     */
    protected String getRequestForSqlBuiltWhereClause(String builtWhereClause) {
        return MessageFormat.format(
                S_SQL_RETRIEVE_DATA,
                getTableName(),
                builtWhereClause);
    }

    protected String getReqRetrieveDataWithLimit(String[] properties) {
        // LIMIT and OFFSET placeholders come after the property placeholders and the default ORDER
        // BY. Callers bind limit at values.length + 1 and offset at values.length + 2.
        return appendOrderByClause(getReqRetrieveData(properties)) + " LIMIT ? OFFSET ? ";
    }

    /**
     * The ordering comes from the arguments, so the default ORDER BY is not appended. LIMIT and
     * OFFSET placeholders follow the property placeholders, and callers bind them at values.length
     * + 1 and values.length + 2.
     */
    protected String getReqRetrieveOrderedDataWithLimit(String[] properties, String[] orderProperties, Order[] orders) {
        return getReqRetrieveOrderedData(properties, orderProperties, orders) + " LIMIT ? OFFSET ? ";
    }

    /* reqCountData */

    protected static String S_SQL_COUNT_DATA =
        "SELECT count(1) FROM {0} WHERE {1}";

    /**
     * Counts rows where every given property equals its bound value; for property a on table t the
     * request is "SELECT count(1) FROM t WHERE a = ?". No ORDER BY is ever appended to it.
     */
    protected String getReqCountData(String[] properties) {
        String columnList = "";

        for (String property : properties) {
            String column = mappingHandler.getColumnName(property);
            columnList += column.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);

        return MessageFormat.format(
                S_SQL_COUNT_DATA,
                getTableName(), 
                columnList);
    }

    /* selectListAllData */

    private static String S_SQL_SELECT_LIST_ALL_DATA =
        "SELECT * FROM {0}";

    /**
     * Base of listAllDatas and of the custom-clause listDatas, which appends its own clause text
     * after it with a separating space.
     */
    private String getReqListAllData() {
        return MessageFormat.format(
                S_SQL_SELECT_LIST_ALL_DATA,
                getTableName());
    }

    /* selectTestTable */

    private static String S_SQL_SELECT_TEST_TABLE =
        "SELECT * FROM {0} WHERE 1=2";

    /**
     * The condition 1=2 is never true, so the query returns no rows and only tests that the table
     * can be queried at all; doesTableExists reads any SQLException from it as a missing table.
     */
    private String getReqTestTableExist() {
        return MessageFormat.format(
                S_SQL_SELECT_TEST_TABLE,
                getTableName());
    }

    /* selectCountAllData */

    private static String S_SQL_SELECT_COUNT_ALL_DATA =
        "SELECT count(1) FROM {0}";

    /**
     * Base of the custom-clause countDatas; the caller's clause text is appended after it, so that
     * clause must bring its own WHERE keyword.
     */
    private String getReqCountAllData() {
        return MessageFormat.format(
                S_SQL_SELECT_COUNT_ALL_DATA,
                getTableName());
    }

    /* createTableDefinition */

    protected static String S_SQL_CREATE_TABLE_FOR_DATA =
        "CREATE TABLE {0} ({1})";

    /**
     * Cached CREATE TABLE statement; it stays null until the first getReqCreateTableForData call
     * and is then reused for the life of this instance.
     */
    protected String reqCreateTableForData = null;

    /**
     * Built once under this instance's lock, with a second null check inside so that two first
     * callers build it only once; later changes in the mapping are not seen. Read-only properties
     * are included here, so the table gets a column for every mapped property whose type
     * fillInColumnDef knows. For String a and Integer b on table t: "CREATE TABLE t (a
     * VARCHAR(512), b INTEGER)".
     */
    protected String getReqCreateTableForData() {
        if (reqCreateTableForData == null) {
            synchronized (this) {
                if (reqCreateTableForData == null) {

                    String columnDef = "";

                    List<String> propertyList = getPropertyList(false);
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();
                        columnDef = fillInColumnDef(columnDef, columnName, property);
                    }
                    // Cuts the trailing ", " of the last definition. If no property had a type
                    // known to fillInColumnDef, columnDef is empty and substring throws
                    // StringIndexOutOfBoundsException.
                    columnDef = columnDef.substring(0, columnDef.length () - 2);

                    reqCreateTableForData = MessageFormat.format(
                            S_SQL_CREATE_TABLE_FOR_DATA, 
                            getTableName(),
                            columnDef);
                }
            }
        }
        return reqCreateTableForData;
    }

    /* dropTableDefinition */

    protected static String S_SQL_DROP_TABLE_FOR_DATA =
        "DROP TABLE {0}";

    protected String reqDropTableForData = null;

    /**
     * Cached like the create statement, with the same lock and double null check; the table name
     * is read once, on the first call.
     */
    protected String getReqDropTableForData() {
        if (reqDropTableForData == null) {
            synchronized (this) {
                if (reqDropTableForData == null) {

                    reqDropTableForData = MessageFormat.format(
                            S_SQL_DROP_TABLE_FOR_DATA, 
                            getTableName());
                }
            }
        }
        return reqDropTableForData;
    }

    /* insertData */

    protected static String S_SQL_INSERT_DATA =
        "INSERT INTO {0} ( {1} ) VALUES ( {2} )";

    protected String reqInsertData = null;

    /**
     * Column list and placeholders come from the non-read-only properties in getPropertyList(true)
     * order; for a and b on table t the request is "INSERT INTO t ( a, b ) VALUES ( ?, ? )".
     * insertData binds values in getOrderList(true) order, so the mapping must give both lists as
     * the same columns in the same order.
     */
    protected String getReqInsertData() {
        if (reqInsertData == null) {
            synchronized (this) {
                if (reqInsertData == null) {

                    String columnList = "";
                    String valueLocList = "";

                    // Read-only properties are skipped, so their columns are left to the database
                    // default on insert while getRetArray still reads them back.
                    List<String> propertyList = getPropertyList(true);
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();
                        columnList += columnName + ", ";
                        valueLocList += "?, ";
                    }
                    columnList = columnList.substring(0, columnList.length () - 2);
                    valueLocList = valueLocList.substring(0, valueLocList.length () - 2);

                    reqInsertData = MessageFormat.format(
                            S_SQL_INSERT_DATA,
                            getTableName(),
                            columnList,
                            valueLocList);
                }
            }
        }
        return reqInsertData;
    }

    /* updateDataWithFields */

    protected String getReqUpdateDataWithFields(String[] properties) {

        // Not cached, because the WHERE part depends on the caller's properties. SET covers every
        // non-read-only property and WHERE the given ones, so with mapped a and b and filter
        // property a the request is "UPDATE t SET a = ?, b = ? WHERE a = ?". The SET placeholders
        // come first and the WHERE ones after them, the order updateData binds them in.
        String reqUpdateDataWithFields = null;

        String setClauseList = "";

        List<String> propertyList = getPropertyList(true);
        for (String property : propertyList) {

            String columnName = mappingHandler.getColumnName(property).toLowerCase();
            setClauseList += columnName + " = ?, ";
        }
        setClauseList = setClauseList.substring(0, setClauseList.length () - 2);

        // The filter properties may include read-only ones; only the SET part is limited to
        // writable columns.
        String columnList = "";
        for (String property : properties) {
            String columnName = mappingHandler.getColumnName(property);
            columnList += columnName.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);

        reqUpdateDataWithFields = MessageFormat.format(
                S_SQL_UPDATE_DATA, 
                getTableName(),
                setClauseList,
                columnList);

        return reqUpdateDataWithFields;
    }

    /* deleteData */

    protected static String S_SQL_DELETE_DATA =
        "DELETE FROM {0} WHERE {1}";

    protected String reqDeleteData = null;

    /**
     * The WHERE clause tests every mapped property but the read-only ones, which are never
     * written, so only a row equal on those columns is deleted. A null value binds as NULL, and
     * "col = NULL" is never true in SQL. An object with any null property therefore matches no row.
     */
    protected String getReqDeleteData() {
        // For properties a and b on table t the cached request is "DELETE FROM t WHERE a = ? AND b
        // = ?". deleteData binds the bean's values in getOrderList(true) order, which must match
        // the order used here.
        if (reqDeleteData == null) {
            synchronized (this) {
                if (reqDeleteData == null) {

                    String whereClauseList = "";

                    List<String> columnOrder = new ArrayList<String>();

                    List<String> propertyList = getPropertyList(true);
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();

                        columnOrder.add(columnName);
                        whereClauseList += columnName + " = ? AND ";
                    }
                    whereClauseList = whereClauseList.substring(0, whereClauseList.length () - 5);

                    reqDeleteData = MessageFormat.format(
                            S_SQL_DELETE_DATA, 
                            getTableName(),
                            whereClauseList);
                }
            }
        }
        return reqDeleteData;
    }

    /* deleteDatas */

    protected static String S_SQL_DELETE_DATAS =
        "DELETE FROM {0} WHERE {1}";

    /**
     * Rebuilt on each call from the caller's properties, unlike getReqDeleteData, and it deletes
     * every row that matches; for property a: "DELETE FROM t WHERE a = ?".
     */
    protected String getReqDeleteDatas(String[] properties) {
        String columnList = "";

        for (String property : properties) {
            String columnName = mappingHandler.getColumnName(property);
            columnList += columnName.toLowerCase() + " = ? AND ";
        }
        columnList = columnList.substring(0, columnList.length () - 5);

        return MessageFormat.format(
                S_SQL_DELETE_DATAS, 
                getTableName(), 
                columnList);
    }

    /* updateData */

    protected static String S_SQL_UPDATE_DATA =
        "UPDATE {0} SET {1} WHERE {2}";

    protected String reqUpdateData = null;

    /**
     * SET and WHERE both run over the non-read-only properties. The first half of the
     * placeholders take the new values and the second half the old ones. For properties a and b: "UPDATE t SET a =
     * ?, b = ? WHERE a = ? AND b = ?".
     */
    protected String getReqUpdateData() {
        // Both loops walk the same property list, so the WHERE columns appear in the same order as
        // the SET columns and updateData(connection, oldData, newData) can bind both halves with
        // one column order.
        if (reqUpdateData == null) {
            synchronized(this) {
                if (reqUpdateData == null) {

                    String setClauseList = "";
                    String whereClauseList = "";

                    List<String> propertyList = getPropertyList(true);
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();
                        setClauseList += columnName + " = ?, ";
                    }
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();
                        whereClauseList += columnName + " = ? AND ";
                    }
                    setClauseList = setClauseList.substring(0, setClauseList.length () - 2);
                    whereClauseList = whereClauseList.substring(0, whereClauseList.length () - 5);

                    reqUpdateData = MessageFormat.format(
                            S_SQL_UPDATE_DATA,
                            getTableName(),
                            setClauseList,
                            whereClauseList);
                }
            }
        }
        return reqUpdateData;
    }

    /* deleteAllDatas */

    private static String S_SQL_DELETE_ALL_DATAS =
        "DELETE FROM {0}";

    /**
     * The request has no WHERE clause, so every row of the table is deleted.
     */
    private String getReqDeleteAllDatas() {
        return MessageFormat.format(
                S_SQL_DELETE_ALL_DATAS, 
                getTableName());
    }

    /* selectVersion */

    protected static String S_SQL_RETRIEVE_VERSION =
        "SELECT version FROM {0} WHERE {1}";

    protected String reqSelectVersion = null;

    /**
     * The WHERE clause tests the id properties, so an outdated copy still finds its row. The
     * selected column is the literal name "version", which getVersion reads by that name.
     */
    protected String getReqSelectVersion() {
        // For a single id property id on table t the request is "SELECT version FROM t WHERE id =
        // ?". getVersion binds the id values in getIdProperties order, the same order walked here.
        if (reqSelectVersion == null) {
            synchronized(this) {
                if (reqSelectVersion == null) {

                    String whereClauseList = "";

                    List<String> columnOrder = new ArrayList<String>();

                    List<String> propertyList = mappingHandler.getIdProperties();
                    for (String property : propertyList) {

                        String columnName = mappingHandler.getColumnName(property).toLowerCase();

                        columnOrder.add(columnName);
                        whereClauseList += columnName + " = ? AND ";
                    }

                    whereClauseList = whereClauseList.substring(0, whereClauseList.length () - 5);

                    reqSelectVersion = MessageFormat.format(
                            S_SQL_RETRIEVE_VERSION,
                            getTableName(),
                            whereClauseList);
                }
            }
        }
        return reqSelectVersion;
    }

    // Attributes

    private Class<T> clazz = null;

    /**
     * Source of every table name, column name, column type and property value used by this class;
     * set once by the constructor and never replaced.
     */
    private MappingHandler mappingHandler = null;

    /**
     * Default ordering text, set only for OrderedData classes; null means no default ORDER BY.
     * When set it begins with " ORDER BY " and holds the mapped column name, not lower-cased, then
     * the direction.
     */
    private String orderByClause = null;

    // Constructor

    /**
     * Constructor of the object.
     */
    protected DefaultDAOImpl(Class<T> clazz, MappingHandler mappingHandler) {
        this.clazz = clazz;
        this.mappingHandler = mappingHandler;

        // For an OrderedData class a throwaway instance is made through its no-argument
        // constructor just to ask for the order property and direction. For an order property
        // mapped to column c and direction d the clause becomes " ORDER BY c d". A class without
        // an accessible no-argument constructor fails here with DAORTException, so the DAO cannot
        // be built at all.
        if (OrderedData.class.isAssignableFrom(clazz)) {
            try {
                OrderedData data = (OrderedData)clazz.newInstance ();
                orderByClause = " ORDER BY " + mappingHandler.getColumnName(data.extractOrderProperty()) + " " + data.extractDirection();

            } catch (IllegalAccessException e) {
                logger.error (e, e);
                throw new DAORTException ("IllegalAccessException in method getRetArray", e);//$NON-NLS-1$
            } catch (InstantiationException e) {
                logger.error (e, e);
                throw new DAORTException ("InvocationTargetException in method getRetArray", e);//$NON-NLS-1$
            }
        }
    }

    // Public methods
    
    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#getCurrentHighestValue(java.sql.Connection, java.lang.String)
     */
    @Override
    public int getCurrentHighestValue (Connection connection, String property) throws DAOException {
        int retValue = 0;

        Statement stmt = null;
        try {
            // A plain Statement suffices, as the MAX query has no placeholders.
            String request = getReqSelectMaxValue(property);

            stmt = connection.createStatement();
            ResultSet results = stmt.executeQuery (request);

            // An aggregate without GROUP BY yields one row, and on an empty table its value is SQL
            // NULL, which getInt reads as 0. So an empty table returns 0; DataNotFoundException is
            // raised only if no row comes back at all.
            if (! results.next ()) {
                logger.warn ("no results found. throwing DataNotFoundException");
                throw ExceptionFactory.getException (
                        DataNotFoundException.class, 
                        "No results found. Unable to find any value.");//$NON-NLS-1$
            }
            retValue = results.getInt (1);

            logger.debug ("current value for "+property+" on " + getTableName () + " is : " + retValue);

            /*
             * Close resources
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (stmt);
        }

        return retValue;
    }
    
    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#readData(java.sql.Connection, java.io.Serializable)
     */
    @Override
    public T readData (Connection connection, Serializable id) throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;
        
		// Builds one value per id property from the id object: a property named exactly "id" uses
		// the path ".", and every "id." in a name becomes ".", so "id.code" uses ".code". Each
		// path is resolved on id by ReflectionUtils.getValueFromPath, and the values stay aligned
		// with idProperties for listDatas.
		List<String> idProperties = mappingHandler.getIdProperties();
        List<Object> idValues   = new ArrayList<Object>();
        for (String idProperty : idProperties) {
        	if (idProperty.equals("id")) {
        		idProperty = ".";
        	}
            idValues.add(ReflectionUtils.getValueFromPath(id, idProperty.replaceAll("id\\.", ".")));        		
        }

        /*
         * Execute
         */
        retList = listDatas (connection, idProperties.toArray(new String[0]), idValues.toArray(new Object [0]));

        /*
         * return the first element, or null if nothing was found
         */
        if (retList == null || retList.size () == 0) {
            // No matching row gives null rather than an exception. With several matches only the
            // first is returned, taken in the default ORDER BY when the class has one.
            return null;
        }
        
        return retList.get (0);
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#readAllData(java.sql.Connection, java.util.List)
     */
    @Override
    public List<T> readAllData (Connection connection, List<Serializable> ids)
    throws DAOException {
        /*
         * Initialise
         */
        List<T> retList = null;
        
        // Builds one parenthesised group per id, joined by OR. For two ids on a single id column:
        // "(id = ?) OR (id = ?)". An empty ids list reads nothing.
        if (ids.isEmpty ()) {
            return new ArrayList<T> ();
        }
        // The WHERE body and the bind values are built in the same loop, so the values of the n-th
        // id sit in the n-th parenthesised group.
        StringBuilder whereClauseBuilder = new StringBuilder ();
        List<List<Object>> allIdValues = new ArrayList<List<Object>>();
        
        boolean firstTime = true;
        for (Serializable id : ids) {
            if (firstTime) {
                firstTime = false;
                
            } else {
                whereClauseBuilder.append (" OR ");
            }
            whereClauseBuilder.append ("(");
            
    		List<String> idProperties = mappingHandler.getIdProperties();
    		whereClauseBuilder.append (getSqlPartialWhereClause(idProperties.toArray(new String[0])));
    		
            List<Object> idValues   = new ArrayList<Object>();
            for (String idProperty : idProperties) {
            	if (idProperty.equals("id")) {
            		idProperty = ".";
            	}
                idValues.add(ReflectionUtils.getValueFromPath(id, idProperty.replaceAll("id\\.", ".")));        		
            }
            allIdValues.add (idValues);
            
    		whereClauseBuilder.append (")");
        }

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // Unlike listDatas, no default ORDER BY is appended here, so the rows come back in
            // whatever order the database returns and not in the order of ids. Ids that match no
            // row simply add nothing.
            String request = getRequestForSqlBuiltWhereClause (whereClauseBuilder.toString ());

            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement */
            int i = 0;
            // Placeholders are numbered across all groups: with two ids on one id column, the
            // first id binds index 1 and the second index 2. Types are taken from the values, so
            // every id part must be non-null or fillPreparedStatement throws NullPointerException.
            for (List<Object> idValues   : allIdValues) {
                for (Object idValue : idValues) {
                    fillPreparedStatement (prepStmt, i+1, idValue, null);
                    i++;
                }
            }
            
            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);
            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String, java.lang.Object)
     */
    @Override
    public List<T> listDatas (Connection connection, String property, Object value)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        // Single-property form of the array overload, so it shares that overload's default
        // ordering and exceptions.
        retList = listDatas (connection, new String[] {property}, new Object [] {value});

        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String, java.lang.Object, java.lang.String, ch.daldano.common.db.dao.Order)
     */
    @Override
    public List<T> listDatas (Connection connection, String property, Object value, String orderProperty, Order order)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        // Wraps the single filter and single ordering into arrays for the array form with explicit
        // ordering, so the default ORDER BY is not used.
        retList = listDatas (connection, new String[] {property}, new Object [] {value}, orderProperty, order);

        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[])
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            String request = getReqRetrieveData (properties);
            // The default ORDER BY of OrderedData classes is appended after the WHERE tests.
            request = appendOrderByClause (request);

            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                // values[i] fills placeholder i+1, so values must follow the order of properties.
                // No type is passed, so each value must be non-null: fillPreparedStatement takes
                // the type from the value itself.
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#customSelect(java.sql.Connection, java.lang.String, java.lang.String[], java.lang.Object[])
     */
    @Override
    public List<Object[]> customSelect (Connection connection, String customSelect, String[] properties, Object[] values)
    throws DAOException {
        /*
         * Initialise
         */
        List<Object[]> retList = new ArrayList<Object[]>();

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // Property names in the select text are replaced by column names first; then the
            // equality tests and the default ORDER BY are added.
            String request = getReqRetrieveCustomSelect (processCustomSelect(customSelect), properties);
            request = appendOrderByClause (request);

            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement*/
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }

            ResultSet results = prepStmt.executeQuery ();

            // build results, reading columns until the result set runs out of them
            while (results.next ()) {

                List<Object> rowList = new ArrayList<Object> ();
                // The number of selected columns is not read from metadata: getObject is called
                // with growing indexes until the driver throws SQLException for an index past the
                // last column, which ends the row. For the select text "a, b" each row becomes a
                // two-element array. Any other SQLException while reading a column also ends that
                // row early.
                boolean cont = true;
                int colCount = 0;
                while (cont) {
                    try {
                        rowList.add(results.getObject (colCount+1));
                        colCount++;
                    } catch (SQLException e) {
                        cont = false;
                    }
                }
                // Each row is stored as a new Object array, whatever number of columns it ended
                // with.
                retList.add(rowList.toArray());
            }

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }
    
    /**
     * Each property name of the full mapping, read-only ones included, is used by replaceAll as a
     * regular expression, and every match in the text is replaced by that property's column name,
     * in getPropertyList(false) order. A property whose column has the same name leaves the text
     * unchanged.
     */
    private String processCustomSelect (String customSelect) {
        for (String property : mappingHandler.getPropertyList (false)) {
            customSelect = customSelect.replaceAll (property, mappingHandler.getColumnName(property));
        }
        return customSelect;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[], java.lang.String, ch.daldano.common.db.dao.Order)
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values, String orderProperty, Order order)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        // Wraps the single ordering into arrays; the caller's ordering replaces the default one.
        retList = listDatas (connection, properties, values, new String[] {orderProperty}, new Order [] {order});

        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[], java.lang.String[], ch.daldano.common.db.dao.Order[])
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values, String[] orderProperties, Order[] orders)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // Only the caller's ordering is used; the default ORDER BY of OrderedData classes is
            // not added.
            String request = getReqRetrieveOrderedData (properties, orderProperties, orders);

            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[], int, int)
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values, int offset, int limit)
    throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // This form adds the default ORDER BY before LIMIT, so the pages follow it when the
            // class has one.
            String request = getReqRetrieveDataWithLimit (properties);
            prepStmt = connection.prepareStatement (request);

            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }
            
            /* Fill prepared statement */
            fillPreparedStatement (prepStmt, values.length + 1, limit, null);
            // Offset binds after limit, since the SQL reads LIMIT ? OFFSET ?, even though this
            // method takes offset before limit; with two property values, limit is index 3 and
            // offset index 4. Both are boxed to Integer and bound with setInt.
            fillPreparedStatement (prepStmt, values.length + 2, offset, null);

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[], java.lang.String, ch.daldano.common.db.dao.Order, int, int)
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values, String orderProperty, Order order, int offset, int limit)
    throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        // Wraps the single ordering into arrays for the paged form with explicit ordering.
        retList = listDatas (connection, properties, values, new String[] {orderProperty}, new Order [] {order}, offset, limit);

        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, java.lang.String[], java.lang.Object[], java.lang.String[], ch.daldano.common.db.dao.Order[], int, int)
     */
    @Override
    public List<T> listDatas (Connection connection, String[] properties, Object[] values, String[] orderProperties, Order[] orders, int offset, int limit)
            throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // LIMIT and OFFSET follow the caller's ORDER BY, and the default ordering is not
            // appended.
            String request = getReqRetrieveOrderedDataWithLimit (properties, orderProperties, orders);

            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }
            
            fillPreparedStatement (prepStmt, values.length + 1, limit, null);
            fillPreparedStatement (prepStmt, values.length + 2, offset, null);

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#countDatas(java.sql.Connection, java.lang.String, java.lang.Object)
     */
    @Override
    public int countDatas (Connection connection, String property, Object value)
            throws DAOException {
        /*
         * Initialise
         */
        int retCount  = -1;

        // Single-property form of the array count; the -1 start value is always replaced by the
        // count or an exception.
        retCount = countDatas (connection, new String[] {property}, new Object [] {value});

        return retCount;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#countDatas(java.sql.Connection, java.lang.String[], java.lang.Object[])
     */
    @Override
    public int countDatas (Connection connection, String[] properties, Object[] values)
            throws DAOException {
        /*
         * Initialise
         */
        int retCount  = -1;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            // A count takes no ORDER BY: strict databases refuse one on a column outside the count.
            String request = getReqCountData (properties);

            // The count is read as an int from the single row that count(1) returns.
            prepStmt = connection.prepareStatement (request);
            
            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // read the count
            if (! results.next ()) {
                throw ExceptionFactory.getException (
                        DAOException.class, 
                        "Unable to get count");//$NON-NLS-1$
            }
            retCount = results.getInt (1);

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retCount;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#countDatas(java.sql.Connection, ch.daldano.common.db.dao.CustomWhereClause)
     */
    @Override
    public int countDatas (Connection connection, CustomWhereClause whereClause)
            throws DAOException {

        /*
         * Initialise
         */
        int retCount  = -1;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            /* Compute request */
            String request = getReqCountAllData ();
            // The clause text is appended raw after "SELECT count(1) FROM t ", so it must start
            // with its own WHERE keyword if it filters, and its placeholders are bound from
            // getValues. For clause "WHERE a = ?" with limit 10 and no offset the request is
            // "SELECT count(1) FROM t WHERE a = ? LIMIT ? ".
            request += " "+whereClause.getWhereClause ();

            // -1 means no LIMIT, and likewise for OFFSET below; any other value adds a
            // placeholder. MariaDB takes OFFSET only after a LIMIT, so an offset alone gets the
            // largest LIMIT.
            if (whereClause.getLimit () != -1 || whereClause.getOffset () != -1) {
                // The count query returns a single row, so LIMIT and OFFSET apply to that one row,
                // not to the rows being counted.
                request += " LIMIT ? ";
            }
            if (whereClause.getOffset () != -1) {
                request += " OFFSET ? ";
            }

            logger.debug ("request : " + request);
            prepStmt = connection.prepareStatement (request);

            /* Fill prepared statement */
            // A clause without values binds its limit and offset from index 1.
            Object [] values = whereClause.getValues () != null ? whereClause.getValues () : new Object [0];
            if (values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    fillPreparedStatement (prepStmt, i+1, values [i], null);
                }
            }
            
            if (whereClause.getLimit () != -1 || whereClause.getOffset () != -1) {
                // With only an offset set, Long.MAX_VALUE is bound as the limit. The other branch
                // is combined with a long, so the value is promoted to long and bound with
                // setLong. Example: two values, limit -1 and offset 20 bind Long.MAX_VALUE at
                // index 3 and 20 at index 4.
                fillPreparedStatement (prepStmt, values.length + 1, whereClause.getLimit () != -1 ? whereClause.getLimit () : Long.MAX_VALUE, null);
            }
            if (whereClause.getOffset () != -1) {
                fillPreparedStatement (prepStmt, values.length + 2, whereClause.getOffset (), null);
            }

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // read the count
            if (! results.next ()) {
                throw new DAOException ("Unable to get count");//$NON-NLS-1$
            }
            retCount = results.getInt (1);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method countData", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retCount;
    }
    
    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listDatas(java.sql.Connection, ch.daldano.common.db.dao.CustomWhereClause)
     */
    @Override
    public List<T> listDatas (Connection connection, CustomWhereClause whereClause)
    throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            /* Compute request */
            String request = getReqListAllData ();
            request += " "+whereClause.getWhereClause ();
            // A column name from the clause takes precedence over the default ordering; it is
            // inserted as given, not mapped from a property, followed by the clause's direction.
            if (whereClause.getOrderColumnName () != null) {
                request += " ORDER BY "+whereClause.getOrderColumnName ()+" "+whereClause.getDirection ();
            } else if (orderByClause != null) {
                request = appendOrderByClause (request);
            }
            // LIMIT and OFFSET come after the ordering and are bound exactly as in the
            // custom-clause countDatas, including Long.MAX_VALUE for a missing limit.
            if (whereClause.getLimit () != -1 || whereClause.getOffset () != -1) {
                request += " LIMIT ? ";
            }
            if (whereClause.getOffset () != -1) {
                request += " OFFSET ? ";
            }

            logger.debug ("request : " + request);
            prepStmt = connection.prepareStatement (request);

            /* Fill prepared statement */
            // A clause without values binds its limit and offset from index 1.
            Object [] values = whereClause.getValues () != null ? whereClause.getValues () : new Object [0];
            if (values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    fillPreparedStatement (prepStmt, i+1, values [i], null);
                }
            }
            
            if (whereClause.getLimit () != -1 || whereClause.getOffset () != -1) {
                fillPreparedStatement (prepStmt, values.length + 1, whereClause.getLimit () != -1 ? whereClause.getLimit () : Long.MAX_VALUE, null);
            }
            if (whereClause.getOffset () != -1) {
                fillPreparedStatement (prepStmt, values.length + 2, whereClause.getOffset (), null);
            }

            /* Execute query */
            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);

            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#listAllDatas(java.sql.Connection)
     */
    @Override
    public List<T> listAllDatas (Connection connection) throws DAOException {
        /*
         * Initialise
         */
        List<T> retList   = null;

        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {
            /* Compute request */
            String request = getReqListAllData ();
            // Every row, in the default order of OrderedData classes, or otherwise in whatever
            // order the database returns.
            request = appendOrderByClause (request);

            logger.debug ("request : " + request);
            prepStmt = connection.prepareStatement (request);

            ResultSet results = prepStmt.executeQuery ();

            // convert results into data objects + return
            retList = getRetArray (results);
            /*
             * Close resource
             */
            results.close ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method listAllDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return retList;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#deleteDataById(java.sql.Connection, java.io.Serializable)
     */
    @Override
    public void deleteDataById (Connection connection, Serializable id) throws DAOException {
		// Id values are derived from id with the same path rule as readData, so "id" uses "." and
		// "id.code" uses ".code".
		List<String> idProperties = mappingHandler.getIdProperties();
        List<Object> idValues   = new ArrayList<Object>(idProperties.size());
        for (String idProperty : idProperties) {
        	if (idProperty.equals("id")) {
        		idProperty = ".";
        	}
            idValues.add(ReflectionUtils.getValueFromPath(id, idProperty.replaceAll("id\\.", ".")));        		
        }

        int retCount = deleteDatas (connection, idProperties.toArray(new String[0]), idValues.toArray(new Object [0]));

        // The delete has already run when the count is checked: with two or more matching rows,
        // all of them are removed before the DAOException, unless the caller's transaction is
        // rolled back. The message names this DAO's class, from getClass, not the data class.
        if (retCount == 0) {
            throw new DAOException ("No data found with class " + getClass () + " and id " + id); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (retCount > 1) {
            throw new DAOException ("Several data found with class " + getClass () + " and id " + id);//$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#deleteDatas(java.sql.Connection, java.lang.String, java.lang.Object)
     */
    @Override
    public int deleteDatas (Connection connection, String property, Object value)
            throws DAOException {
        // Returns the number of deleted rows; zero matches is not an error in this form.
        return deleteDatas (connection, new String [] {property}, new Object [] {value});
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#deleteDatas(java.sql.Connection, java.lang.String[], java.lang.Object[])
     */
    @Override
    public int deleteDatas (Connection connection, String[] properties, Object[] values)
            throws DAOException {
        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {

            prepStmt = connection.prepareStatement (getReqDeleteDatas (properties));
            
            /* Fill prepared statement */
            for (int i = 0; i < values.length; i++) {
                fillPreparedStatement (prepStmt, i+1, values [i], null);
            }

            // Returns executeUpdate's count as it is, so any number of matching rows, including
            // zero, is accepted.
            return prepStmt.executeUpdate ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method deleteDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#updateData(java.sql.Connection, java.lang.String, java.lang.Object, T)
     */
    @Override
    public void updateData (Connection connection, String property, Object value, T newData) 
            throws DAOException {
        // Single-property form of the array update below.
        updateData (connection, new String[] {property}, new Object [] {value}, newData);
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#updateData(java.sql.Connection, java.lang.String[], java.lang.Object[], T)
     */
    @Override
    public void updateData (Connection connection, String[] properties, Object[] values, T newData)
            throws DAOException {
        /*
         * Initialise
         */
        PreparedStatement prepStmt = null;

        /*
         * Execute
         */
        try {

            /*
             * Create the correct pre-compile sql-request
             */
            List<String> columnOrder = getOrderList (true);
            // The SET list comes from getPropertyList(true) inside getReqUpdateDataWithFields,
            // while the loop below binds in getOrderList(true) order; the mapping must give both
            // in the same column order or values land in the wrong columns.
            String reqUpdateDataWithFields = getReqUpdateDataWithFields(properties);
            logger.debug ("update SQL request : " + reqUpdateDataWithFields);

            /*
             * Fill in prepared statement
             */
            prepStmt = connection.prepareStatement (reqUpdateDataWithFields);
            int columnCounter = 1;

            // SET values are read from newData and bound with the type declared for each column,
            // so null values bind as typed NULLs.
            for (String columnName : columnOrder) {
            	Object value = getValueForColumn(newData, columnName);
            	Class<?> valueType = getTypeForColumn(columnName);
            	
            	columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, valueType);
            }

            // WHERE values follow the SET ones and take their type from the value itself, so none
            // of them may be null.
            for (Object value : values) {
                columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, null);
            }

            /*
             * Execute statement
             */
            int result = prepStmt.executeUpdate ();

            // Any count other than one, including several matched rows, raises
            // DataNotFoundException; rows already changed by the statement are not undone here.
            if (result != 1) {
                logger.warn ("No data updated. Data does not exist.");//$NON-NLS-1$
                throw ExceptionFactory.getException (
                        DataNotFoundException.class, 
                        "No data updated. Data does not exist.");//$NON-NLS-1$
            }

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method updateDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#deleteAllDatas(java.sql.Connection)
     */
    @Override
    public int deleteAllDatas (Connection connection) throws DAOException {
        /*
         * Execute
         */
        PreparedStatement prepStmt = null;
        try {

            // Returns the number of rows removed, zero for an empty table.
            prepStmt = connection.prepareStatement (getReqDeleteAllDatas ());
            return prepStmt.executeUpdate ();

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method deleteAllDatas", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#insertData(java.sql.Connection, T)
     */
    @Override
    public void insertData (Connection connection, T data) throws DAOException {

        /*
         * 1 - check data validity
         */
        if (! clazz.isAssignableFrom(data.getClass ())) {
            // isAssignableFrom accepts T and its subclasses; a null data throws
            // NullPointerException at getClass before any SQL runs.
            logger.warn ("data is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "data is not from the right class !");//$NON-NLS-1$
        }
        
        /*
         * 3 - get data
         */
        PreparedStatement prepStmt = null;
        try {

            /*
             * 4 - Create the correct pre-compile sql-request
             */
            List<String> columnOrder = getOrderList (true);

            /*
             * 5 - Fill in prepared statement
             */
            prepStmt = connection.prepareStatement (getReqInsertData ());
            int columnCounter = 1;
            
            // Values follow getOrderList(true), which must match the column order of
            // getReqInsertData; each is bound with its mapped type, so null properties become
            // typed NULLs.
            for (String columnName : columnOrder) {
            	Object value = getValueForColumn(data, columnName);
            	Class<?> valueType = getTypeForColumn(columnName);
            	
            	columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, valueType);
            }

            /*
             * 6 - Execute statement
             */
            int result = prepStmt.executeUpdate ();

            // A count other than one ends in DAOException, not the DataNotFoundException the
            // updates use.
            if (result != 1) {
                logger.warn ("Data might not have been inserted. Returned code is not equals to 1");//$NON-NLS-1$
                throw ExceptionFactory.getException (
                        DAOException.class, 
                        "Data might not have been inserted. Returned code is not equals to 1");//$NON-NLS-1$
            }

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method insertData", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#updateData(java.sql.Connection, T)
     */
    @Override
    public void updateData (Connection connection, T newData) 
            throws DAOException {

        /*
         * 1 - check data validity
         */
        if (! clazz.isAssignableFrom (newData.getClass ())) {
            logger.warn ("newData is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "newData is not from the right class !");//$NON-NLS-1$
        }

        /*
         * 3 - check version id
         */
        if (StaleCheckable.class.isAssignableFrom (newData.getClass ())) {
            // For StaleCheckable beans the stored version must equal newData's version before
            // anything is written; a mismatch raises StaleObjectException and nothing is updated.
            // Nothing in this method changes the version value itself.
            logger.debug ("Checking version ...");//$NON-NLS-1$
            checkVersion (connection, (StaleCheckable) newData);
        }

        /*
         * 4 - update the data
         */
		List<String> idProperties = mappingHandler.getIdProperties();
        // Id values come from newData itself through getValueForProperty, so the row updated is
        // the one whose id columns match the bean's ids; the property form then writes every
        // non-read-only column.
        List<Object> idValues   = new ArrayList<Object>(idProperties.size());
        for (String idProperty : idProperties) {
        	idValues.add(mappingHandler.getValueForProperty(newData, idProperty));
        }
        updateData (connection, idProperties.toArray(new String[0]), idValues.toArray(new Object [0]), newData);
    }

    /**
     * Updates the row that equals oldData on every non-read-only column and writes newData's
     * values there. Only oldData's version is checked, since oldData names the row being replaced.
     * A row changed since oldData was read, or an oldData with a null in any tested column,
     * matches nothing and ends in DataNotFoundException.
     */
    @Override
    public void updateData (Connection connection, T oldData, T newData) 
    throws DAOException {

        /*
         * 1 - check old and new data validity
         */
        if (! clazz.isAssignableFrom (oldData.getClass ())) {
            logger.warn ("oldData is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "oldData is not from the right class !");//$NON-NLS-1$
        }
        if (! clazz.isAssignableFrom (newData.getClass ())) {
            logger.warn ("newData is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "newData is not from the right class !");//$NON-NLS-1$
        }

        /*
         * 3 - check version id
         */
        if (StaleCheckable.class.isAssignableFrom (oldData.getClass ())) {
            logger.debug ("Checking version ...");//$NON-NLS-1$
            // The version is checked by id, separately from the full-column match in the UPDATE
            // itself.
            checkVersion (connection, (StaleCheckable) oldData);
        }

        /*
         * 5 - update data
         */
        PreparedStatement prepStmt = null;
        try {

            /*
             * Create the correct pre-compile sql-request
             */
            List<String> whereColumnOrder = getOrderList (true); 
            // SET takes the non-read-only columns from newData; WHERE takes them from oldData.
            List<String> setColumnOrder = getOrderList (true); 

            logger.debug ("update SQL request : " + getReqUpdateData ());

            /*
             * Fill in prepared statement
             */
            prepStmt = connection.prepareStatement (getReqUpdateData ());
            // Placeholders 1 to n take newData's values and n+1 to 2n take oldData's, matching the
            // two halves of getReqUpdateData; with two columns, oldData's first value is index 3.
            int columnCounter = 1;
            for (String columnName : setColumnOrder) {
            	Object value = getValueForColumn(newData, columnName);
            	Class<?> valueType = getTypeForColumn(columnName);
            	
            	columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, valueType);
            }

            for (String columnName : whereColumnOrder) {
            	Object value = getValueForColumn(oldData, columnName);
            	Class<?> valueType = getTypeForColumn(columnName);
            	
                columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, valueType);
            }

            /*
             * Execute statement
             */
            int result = prepStmt.executeUpdate ();

            // Zero updated rows means the old values no longer match; several means the
            // non-read-only columns do not single out one row, and all of those rows are already
            // changed when the exception is raised.
            if (result != 1) {
                logger.warn ("No data updated. Data does not exist.");//$NON-NLS-1$
                throw ExceptionFactory.getException (
                        DataNotFoundException.class, 
                        "No data updated. Data does not exist.");//$NON-NLS-1$
            }

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method updateData", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#deleteData(java.sql.Connection, T)
     */
    @Override
    public void deleteData (Connection connection, T data) 
            throws DAOException {

        /*
         * 1 - check data validity
         */
        if (! clazz.isAssignableFrom (data.getClass ())) {
            logger.warn ("data is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "data is not from the right class !");//$NON-NLS-1$
        }

        /*
         * 2 - check version id
         */
        if (StaleCheckable.class.isAssignableFrom (data.getClass ())) {
            logger.debug ("Checking version ...");//$NON-NLS-1$
            // The version check runs as its own query before the DELETE; a mismatch raises
            // StaleObjectException and nothing is deleted.
            checkVersion (connection, (StaleCheckable) data);
        }

        /*
         * 3 - delete data
         */
        PreparedStatement prepStmt = null;
        try {

            /*
             * 4 - Create the correct pre-compile sql-request
             */
            List<String> columnOrder = getOrderList (true); 

            /*
             * 5 - Fill in prepared statement
             */
            prepStmt = connection.prepareStatement (getReqDeleteData ());
            // Every non-read-only column of data is bound in getOrderList(true) order to match the
            // WHERE of getReqDeleteData, each with its mapped type.
            int columnCounter = 1;
            for (String columnName : columnOrder) {
            	Object value = getValueForColumn(data, columnName);
            	Class<?> valueType = getTypeForColumn(columnName);
            	
                columnCounter = fillPreparedStatement (prepStmt, columnCounter, value, valueType);
            }

            /*
             * 6 - Execute statement
             */
            int result = prepStmt.executeUpdate ();

            // Zero or several deleted rows raise DataNotFoundException; with several, those rows
            // are already removed unless the caller rolls back.
            if (result != 1) {
                logger.warn ("No data deleted. Data does not exist.");//$NON-NLS-1$
                throw ExceptionFactory.getException (
                        DataNotFoundException.class, 
                        "No data deleted. Data does not exist.");//$NON-NLS-1$
            }

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method deleteData", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#createTable(java.sql.Connection)
     */
    @Override
    public void createTable (Connection connection) throws DAOException {
        /*
         * Execute
         */
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // Uses the cached CREATE TABLE text; if the table already exists the database rejects
            // the statement and that surfaces as DAOException.
            String sqlRequest = getReqCreateTableForData();
            logger.debug ("creating table SQL : " + sqlRequest);//$NON-NLS-1$
            stmt.executeUpdate (sqlRequest);

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method createTable", e);//$NON-NLS-1$

        } finally {
            closeStatement (stmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#dropTable(java.sql.Connection)
     */
    @Override
    public void dropTable (Connection connection) throws DAOException {
        /*
         * Execute
         */
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            String sqlRequest = getReqDropTableForData();
            logger.debug ("drop table SQL : " + sqlRequest);//$NON-NLS-1$
            stmt.executeUpdate (sqlRequest);

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method dropTable", e);//$NON-NLS-1$

        } finally {
            closeStatement (stmt);
        }
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#doesTableExists(java.sql.Connection)
     */
    @Override
    public boolean doesTableExists (Connection connection) throws DAOException {

        boolean retValue = false;

        /*
         * Execute
         */
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // The query returns no rows and its result set is closed at once; reaching the next
            // line is what proves the table exists.
            ResultSet results = stmt.executeQuery (getReqTestTableExist());
            results.close ();
            retValue = true;

        } catch (SQLException e) {
            logger.warn (e.toString ());
            return retValue;

        } finally {
            closeStatement (stmt);
        }

        return retValue;
    }

    /* (non-Javadoc)
     * @see ch.daldano.common.db.dao.DAO#getTableName(java.sql.Connection)
     */
    @Override
    public String getTableName (Connection connection)
            throws DAOException {
        /*
         * Initialise
         */
        String retName = getTableName ();
        // The connection is not used; the name comes from the mapping alone.
        return retName;
    }

    // Utility methods -- management of Version

    /*
     * Check if the data version is different from the corresponding data in the sql database.
     */
    private void checkVersion (Connection connection, StaleCheckable data)
            throws DAOException, StaleObjectException {

        /*
         * execute
         */
        int dbVersion = getVersion (connection, data);

        // The stored version must equal the object's version exactly. The stored version is read
        // by id.
        int dataVersion = data.getVersion ();

        /*
         * check
         */
        if (dbVersion != dataVersion) {
            // For example, a stored version of 4 and a bean version of 3 raise
            // StaleObjectException, and so does a stored version lower than the bean's.
            logger.warn ("data version id different from the database");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    StaleObjectException.class, 
                    "data version id different from the database");//$NON-NLS-1$
        }

    }

    /**
     * Reads the stored version of data's row by its id values; data must be an instance of this
     * DAO's class or DAOException is raised before any query.
     */
    private int getVersion (Connection connection, StaleCheckable data)
            throws DAOException {
        int version = 0;

        /*
         * check data validity
         */
        if (! clazz.isAssignableFrom (data.getClass  ())) {
            logger.warn ("data is not from the right class !");//$NON-NLS-1$
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "data is not from the right class !");//$NON-NLS-1$
        }

        /*
         * get version
         */
        PreparedStatement prepStmt = null;
        // The WHERE clause tests the id of data. An absent row ends in "No version returned"
        // DAOException, not StaleObjectException.
        try {

            /*
             * 1 - Create the correct pre-compile sql-request
             */
            List<String> idProperties = mappingHandler.getIdProperties (); 

            /*
             * 2 - Fill in prepared statement
             */
            prepStmt = connection.prepareStatement (getReqSelectVersion ());
            int columnCounter = 1;
            // Id values come from the bean through getValueForProperty and are typed from the
            // value, so a null id part throws NullPointerException in fillPreparedStatement.
            for (String idProperty : idProperties) {
                columnCounter = fillPreparedStatement (prepStmt, columnCounter, mappingHandler.getValueForProperty (data, idProperty), null);
            }

            /*
             * 3 - Execute statement
             */
            ResultSet result = prepStmt.executeQuery ();

            if (result.next ()) {
                // Only the first matching row is read, and the column is read by the literal name
                // "version", whatever column the mapping gives the version property.
                version = result.getInt ("version");//$NON-NLS-1$
            } else {
                logger.warn ("No version returned !!!");//$NON-NLS-1$
                throw ExceptionFactory.getException (
                        DAOException.class, 
                        "No version returned !!!");//$NON-NLS-1$
            }

        } catch (SQLException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (
                    DAOException.class, 
                    "SQLException in method deleteData", e);//$NON-NLS-1$

        } finally {
            closeStatement (prepStmt);
        }
        return version;
    }

    // Utility methods -- data handling

    protected String appendOrderByClause (String request) {
        // orderByClause already begins with a space, so two spaces come before ORDER BY, which SQL
        // ignores.
        if (orderByClause != null) {
            return request + " " + orderByClause;
        }
        return request;
    }
    
    /**
     * Column names in the order used to bind values for insert, update and delete; the mapping
     * must give them in the same order as getPropertyList(skipReadOnly), which builds the SQL
     * text.
     */
    protected List<String> getOrderList (boolean skipReadOnly) {
        return mappingHandler.getColumnListInSpecificOrder (skipReadOnly);
    }

    /**
     * Close failures are swallowed so they never hide the result or the exception of the operation
     * that used the statement.
     */
    protected static void closeStatement (Statement statement) {
        if (statement != null) {
            try {
                statement.close ();
            } catch (SQLException e) {
                //nothing here
            }
        }
    }

    /**
     * With skipReadOnly true the list drives every written column list; with false it drives table
     * creation, row reading and custom-select mapping.
     */
    protected List<String> getPropertyList (boolean skipReadOnly) {
        return mappingHandler.getPropertyList (skipReadOnly);
    }
    
    /**
     * The declared type lets fillPreparedStatement bind a null value as a typed NULL instead of
     * needing the value's own class.
     */
    protected Class<?> getTypeForColumn (String columnName) throws DAOException {
    	return mappingHandler.getTypeForColumn (columnName);
    }
   
    protected Object getValueForColumn (Object data, String columnName) throws DAOException {
    	return mappingHandler.getValueForColumn (data, columnName);
    }

    /* Convert a request ResultSet into a list of data objects */
    protected List<T> getRetArray (ResultSet resultSet)
    throws DAOException {

        // One new T per row, made through its no-argument constructor, with every mapped property,
        // read-only ones included, copied from its column by doInvocation. Columns are read by
        // name, so the select must contain every mapped column or the getter's SQLException ends
        // the read. All failures become the unchecked DAORTException, not DAOException.
        List<T> retList = new ArrayList<T> ();

        List<String> propertyList = getPropertyList(false);

        try {

            while (resultSet.next ()) {

                // A fresh instance per row, so no bean is shared between two entries of the list.
                T object = clazz.newInstance ();

                for (String property : propertyList) {
                    String columnName = mappingHandler.getColumnName(property);
                    doInvocation (property, resultSet, object, columnName);
                }

                retList.add(object);
            }

            return retList;

        } catch (InstantiationException e) {
            logger.error (e, e);
            throw new DAORTException ("InstantiationException in method getRetArray", e);//$NON-NLS-1$
        } catch (IllegalAccessException e) {
            logger.error (e, e);
            throw new DAORTException ("IllegalAccessException in method getRetArray", e);//$NON-NLS-1$
        } catch (InvocationTargetException e) {
            logger.error (e, e);
            throw new DAORTException ("InvocationTargetException in method getRetArray", e);//$NON-NLS-1$
        } catch (SQLException e) {
            logger.error (e, e);
            throw new DAORTException ("SQLException in method getRetArray", e);//$NON-NLS-1$
        }
    }

    protected String getTableName () {
        return mappingHandler.getTableName ();
    }

    /**
     * Appends the column definition matching the type of the given property.
     *
     * @param columnDef The definition of the columns so far
     * @param columnName The column name
     * @param property the property whose type defines the column type
     */
    protected String fillInColumnDef (String columnDef, String columnName, String property) {

        // Types are compared exactly, except InputStream, which also accepts its subclasses. A
        // type with no branch here, such as Short, Character or a CodedEnum, adds nothing, so that
        // property gets no column in the created table.
        Class<?> parametersType = mappingHandler.getTypeForProperty(property);

        if (parametersType.equals (String.class)) {
            columnDef += columnName +" VARCHAR(512), ";//$NON-NLS-1$

        } else if (parametersType.equals (Byte[].class)
        		|| parametersType.equals(byte[].class)) {
            columnDef += columnName +" VARBINARY(512), ";//$NON-NLS-1$

        } else if (parametersType.equals (Integer.class)
        		|| parametersType.equals (int.class)) {
            columnDef += columnName +" INTEGER, ";//$NON-NLS-1$

        } else if (parametersType.equals (Long.class)
        		|| parametersType.equals (long.class)) {
            columnDef += columnName +" BIGINT, ";//$NON-NLS-1$

        } else if (parametersType.equals (Float.class)
        		|| parametersType.equals (float.class)) {
            columnDef += columnName +" REAL, ";//$NON-NLS-1$

        } else if (parametersType.equals (Double.class)
        		|| parametersType.equals (double.class)) {
            columnDef += columnName +" DOUBLE, ";//$NON-NLS-1$

        } else if (parametersType.equals (Boolean.class)
        		|| parametersType.equals (boolean.class)) {
            columnDef += columnName +" BOOLEAN, ";//$NON-NLS-1$

        } else if (parametersType.equals (Date.class)
                || parametersType.equals (java.sql.Date.class)
                || parametersType.equals (Timeshot.class)) {

            // java.util.Date, java.sql.Date and Timeshot all map to TIMESTAMP, matching
            // doInvocation, which reads all three with getTimestamp.
            columnDef += columnName +" TIMESTAMP, ";//$NON-NLS-1$
        } else if (InputStream.class.isAssignableFrom (parametersType)) {

            columnDef += columnName +" BLOB, ";//$NON-NLS-1$
        }

        return columnDef;
    }

    /**
     * Reads the value of the given column from the ResultSet, according to the property type,
     * and sets it on the given property of the bean.
     *
     * @param property the property of the bean to be set
     * @param resultSet The request used to retrieve data
     * @param object the bean where to add the value into. 
     * @param columnName The column name
     *
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    protected void doInvocation (String property, ResultSet resultSet, Object object, String columnName)
    throws SQLException, IllegalAccessException, InvocationTargetException {

        // A type with no branch below leaves the property at whatever value the new instance was
        // created with. Numeric and boolean getters return 0 or false for SQL NULL, so a wrapper
        // property such as Integer receives 0 rather than null.
        Class<?> parameterType = mappingHandler.getTypeForProperty(property);

        if (parameterType.equals (String.class)) {
            String result = resultSet.getString (columnName);
            ReflectionUtils.setValueOnDestinationPath(result, object, property);

        } else if (parameterType.equals (Integer.class) || parameterType.equals (int.class)) {
            // For a NULL column getInt returns 0, so an Integer property is set to 0, never to
            // null.
            int result = resultSet.getInt (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Integer (result), object, property);

        } else if (parameterType.equals (Long.class) || parameterType.equals (long.class)) {
            long result = resultSet.getLong (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Long (result), object, property);

        } else if (parameterType.equals (Short.class) || parameterType.equals (short.class)) {
            short result = resultSet.getShort (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Short (result), object, property);

        } else if (parameterType.equals (Float.class) || parameterType.equals (float.class)) {
            float result = resultSet.getFloat (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Float (result), object, property);

        } else if (parameterType.equals (Double.class) || parameterType.equals (double.class)) {
            double result = resultSet.getDouble (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Double (result), object, property);

        } else if (parameterType.equals (Boolean.class) || parameterType.equals (boolean.class)) {
            boolean result = resultSet.getBoolean (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Boolean (result), object, property);

        } else if (parameterType.equals (Byte.class) || parameterType.equals (byte.class)) {
            byte result = resultSet.getByte (columnName);
            ReflectionUtils.setValueOnDestinationPath(new Byte (result), object, property);

        } else if (parameterType.equals (Byte[].class) || parameterType.equals (byte[].class)) {
            byte[] result = resultSet.getBytes (columnName);
            ReflectionUtils.setValueOnDestinationPath(result, object, property);

        } else if (parameterType.equals (Character.class) || parameterType.equals (char.class)) {
        	String result = resultSet.getString (columnName);
            // A NULL or blank string gives null; otherwise only the first character is kept, so
            // "xy" is read as 'x'.
            ReflectionUtils.setValueOnDestinationPath(StringUtils.isBlank(result) ? null : result.charAt(0), object, property);

        } else if (parameterType.equals (Date.class)) {

            // The Timestamp is stored directly, as Timestamp is a subclass of java.util.Date; NULL
            // stays null.
            Date result = resultSet.getTimestamp (columnName);

            ReflectionUtils.setValueOnDestinationPath(result, object, property);

        } else if (parameterType.equals (java.sql.Date.class)) {

            Timestamp timestamp = resultSet.getTimestamp (columnName);
            // The new java.sql.Date keeps the timestamp's full millisecond value; NULL stays null.
            java.sql.Date result = timestamp == null ? null : new java.sql.Date (timestamp.getTime ());

            ReflectionUtils.setValueOnDestinationPath(result, object, property);

        } else if (parameterType.equals (Timeshot.class)) {

            Date result = resultSet.getTimestamp (columnName);

            // The timestamp is converted to a Timeshot through Timeshot.getMoment; NULL stays null.
            ReflectionUtils.setValueOnDestinationPath(result == null ? null : Timeshot.getMoment (result), object, property);

        } else if (CodedEnum.class.isAssignableFrom (parameterType)) {

            String resultAsString = resultSet.getString (columnName);

            CodedEnum result = null;

            try {
                // The coded enum is rebuilt by calling its static fromCode(String) with the stored
                // text; how a null or unknown code is handled is left to that method.
                Method getter = ReflectionUtils.getMethod(parameterType, "fromCode", new Class[] {String.class});
                result = (CodedEnum) getter.invoke (null, resultAsString);
            } catch (SecurityException e) {
                logger.error (e, e);
                throw new DAORTException ("SecurityException in method doInvocation", e);//$NON-NLS-1$
            } catch (NoSuchMethodException e) {
                logger.error (e, e);
                throw new DAORTException ("NoSuchMethodException in method doInvocation", e);//$NON-NLS-1$
            }
            ReflectionUtils.setValueOnDestinationPath(result, object, property);

        } else if (parameterType.equals (InputStream.class)) {

            Blob result = resultSet.getBlob (columnName);
            
            // The Blob's binary stream is set on the bean; a NULL column gives null.
            ReflectionUtils.setValueOnDestinationPath(result == null ? null : result.getBinaryStream(), object, property);

        } 
    }

    /**
     * Fills the preparedStatement depending on the value's type.
     *
     * @param prpStmt the prepared statement to be filled.
     * @param counter the counter that parametrize the precomiled sql request.
     * @param value the value to be stocked.
     * @param valueType the type of the value, taken from the value itself when null.
     * @return the next counter
     * @throws SQLException 
     */
    protected static int fillPreparedStatement (PreparedStatement prpStmt, int counter, Object value, Class<?> valueType)
    throws SQLException {

        logger.debug ("filling "+counter+" with "+value);

        // If type is not specified, find !
        if (valueType == null) {
        	// Without an explicit type the value's own class decides the branch, so the value must
        	// then be non-null or getClass throws NullPointerException. Callers working from
        	// mapped columns pass the column type, so null values bind as typed NULLs.
        	valueType = value.getClass();
        }
    	        
        // Branches are tried in order and the first match wins. Timestamp and java.sql.Date are
        // tested before java.util.Date because both are its subclasses, and CodedEnum before Enum
        // so that a type which is both stores its code. A primitive type such as int.class matches
        // only its own branch.
        if (Character.class.isAssignableFrom (valueType)
        		|| char.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.CHAR);

            } else {
                prpStmt.setString (counter, value.toString ());
            }
        } else if (Integer.class.isAssignableFrom (valueType)
        		|| int.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.INTEGER);

            } else {
                prpStmt.setInt (counter, (Integer) value);
            }
        } else if (Long.class.isAssignableFrom (valueType)
               	|| long.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.BIGINT);

            } else {
                prpStmt.setLong (counter, (Long) value);
            }
        } else if (Short.class.isAssignableFrom (valueType)
            	|| short.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.SMALLINT);

            } else {
                prpStmt.setShort (counter, (Short) value);
            }
        } else if (Float.class.isAssignableFrom (valueType)
           		|| float.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.REAL);

            } else {
                prpStmt.setFloat (counter, (Float) value);
            }
        } else if (Double.class.isAssignableFrom (valueType)
           		|| double.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.DOUBLE);

            } else {
                prpStmt.setDouble (counter, (Double) value);
            }
        } else if (Byte.class.isAssignableFrom (valueType)
           		|| byte.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.BINARY);

            } else {
                prpStmt.setByte (counter, (Byte) value);
            }
        } else if (Byte[].class.isAssignableFrom (valueType)
           		|| byte[].class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.VARBINARY);

            } else {
                prpStmt.setBytes (counter, (byte[]) value);
            }
        } else if (Timestamp.class.isAssignableFrom (valueType)) {

            if (value == null) {
                prpStmt.setNull (counter, Types.TIMESTAMP);

            } else {
                prpStmt.setTimestamp (counter, (Timestamp) value);
            }

        } else if (java.sql.Date.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.DATE);

            } else {
                prpStmt.setDate (counter, (java.sql.Date) value);
            }
        } else if (Date.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.DATE);

            } else {
                // A java.util.Date is bound as a timestamp, as its TIMESTAMP column is read.
                prpStmt.setTimestamp (counter, new Timestamp (((Date) value).getTime ()));
            }
        } else if (Timeshot.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.TIMESTAMP);

            } else {
                // A Timeshot is bound as a timestamp through its java.util.Date, the form
                // doInvocation reads back with getTimestamp.
                prpStmt.setTimestamp (counter, new Timestamp (((Timeshot) value).getUtilDate ().getTime ()));
            }
        } else if (Boolean.class.isAssignableFrom (valueType)
        		|| boolean.class.isAssignableFrom (valueType)) {

            if (value == null) {
                prpStmt.setNull (counter, Types.BOOLEAN);

            } else {
                prpStmt.setBoolean (counter, (Boolean) value);
            }
        } else if (String.class.isAssignableFrom (valueType)) {
            if (value == null) {
                prpStmt.setNull (counter, Types.VARCHAR);

            } else {
                prpStmt.setString (counter, (String) value);
            }
        } else if (CodedEnum.class.isAssignableFrom (valueType)) {

            if (value == null) {
                prpStmt.setNull (counter, Types.VARCHAR);

            } else {
                prpStmt.setString (counter, ((CodedEnum) value).getCode ());
            }

        } else if (Enum.class.isAssignableFrom (valueType)) {

            if (value == null) {
                prpStmt.setNull (counter, Types.VARCHAR);

            } else {
                // Plain enums are stored through toString, which is the constant name unless the
                // enum overrides it.
                prpStmt.setString (counter, ((Enum<?>) value).toString ());
            }

        } else if (InputStream.class.isAssignableFrom (valueType)) {

            if (value == null) {
                prpStmt.setNull (counter, Types.BLOB);

            } else {
                // The stream is wrapped into a Blob by ISBlob.create before binding, and a null
                // stream binds a BLOB-typed NULL instead.
                Blob blobContent = ISBlob.create ((InputStream) value);
                prpStmt.setBlob (counter, blobContent);
            }

        } else {
            // any other type is stored as its string representation
            if (value == null) {
                prpStmt.setNull (counter, Types.VARCHAR);
            } else {
                // Any other type is stored through its toString, since concatenating with an empty
                // string calls it.
                prpStmt.setString (counter, value + "");
            }
        }

        // Returns the index of the next placeholder, so callers can chain calls: binding three
        // columns from index 1 returns 4.
        return ++counter;
    }
}
