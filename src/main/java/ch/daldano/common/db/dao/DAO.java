package ch.daldano.common.db.dao;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;

/**
 * Data access for one mapped type T. The caller passes the JDBC connection on every call.
 */
public interface DAO<T> {

    /**
     * Obtain the current highest value of the given field in the table
     * mapped by this object.
     * 
     * @param conn JDBC connection to use for the request.
     * @param fieldName the field to look at.
     * @return the current highest value.
     * @throws DAOException in the case of error during the process.
     */
    int getCurrentHighestValue (Connection conn, String fieldName) throws DAOException;
    
	/**
	 * Read data from database for given primary key provided as argument.
	 * Return the new filled object.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param aId the primary key.
	 * @return the data filled object
	 * @throws DAOException in the case of error during the process.
	 */
	T readData(Connection conn, Serializable aId) throws DAOException;
	
	/**
	 * Reads the objects for several primary keys in one call.
	 */
	List<T> readAllData (Connection conn, List<Serializable> ids) throws DAOException;
	
	List<T> listDatas (Connection conn, String fieldName, Object fieldValue) throws DAOException;
	
	List<T> listDatas (Connection conn, String fieldName, Object fieldValue, String orderColumn, Order order) throws DAOException;
	
	/**
	 * fieldNames and fieldValues are paired by index, so both arrays are expected to have the same
	 * length.
	 */
	List<T> listDatas (Connection conn, String fieldNames[], Object fieldValues[]) throws DAOException;
	
    /**
     * Returns raw rows for the given select clause instead of mapped objects, one Object array per
     * row.
     */
    List<Object[]> customSelect (Connection conn, String selectClause, String fieldNames [], Object fieldValues []) throws DAOException;
    
	List<T> listDatas (Connection conn, String fieldNames[], Object fieldValues[], String orderColumn, Order order) throws DAOException;

	/**
	 * orderColumns and orders are paired by index, in the same way as the field arrays.
	 */
	List<T> listDatas(Connection conn, String fieldNames[], Object fieldValues[], String orderColumns [], Order orders []) throws DAOException;
	
	List<T> listDatas (Connection conn, String fieldNames[], Object fieldValues[], int offset, int limit) throws DAOException;

	List<T> listDatas (Connection conn, String fieldNames[], Object fieldValues[], String orderColumns, Order orders, int offset, int limit) throws DAOException;

    /**
     * Adds paging to the multi-column ordering form above.
     */
    List<T> listDatas(Connection conn, String fieldNames[], Object fieldValues[], String orderColumns [], Order orders [], int offset, int limit) throws DAOException;

    int countDatas (Connection conn, String fieldNames[], Object fieldValues[]) throws DAOException;

    int countDatas(Connection conn, String fieldName, Object fieldValue) throws DAOException;
    
    /**
     * The clause carries its own bound values, ordering and paging, as set on CustomWhereClause.
     */
    int countDatas (Connection conn, CustomWhereClause specializedWhereClause) throws DAOException;

    List<T> listDatas (Connection conn, CustomWhereClause specializedWhereClause) throws DAOException;

	List<T> listAllDatas (Connection conn) throws DAOException;
	
	/**
	 * Insert data into database.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param mappedObject the data object to insert.
	 * @throws DAOException in the case of error during the process.
	 */
	void insertData(Connection conn, T mappedObject) throws DAOException;

	/**
	 * Update data in database, replacing oldData by newData.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param oldData the data object to update.
	 * @param newData the new data.
	 * @throws DAOException in the case of error during the process.
	 */
	void updateData(Connection conn, T oldData, T newData) throws DAOException;
	
	/**
	 * Single-object form, with no separate old version to match against.
	 */
	void updateData (Connection conn, T mappedObject) throws DAOException;

	/**
	 * Delete data into database for the data matching mappedObject primary identifier value.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param mappedObject the data object to delete.
	 * @throws DAOException in the case of error during the process.
	 */
	void deleteData(Connection conn, T mappedObject) throws DAOException;

	/**
	 * Delete data from database for the data matching fieldName with fieldValue.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param fieldName the field to match.
	 * @param fieldValue the value to match.
	 */
	int deleteDatas(Connection conn, String fieldName, Object fieldValue) throws DAOException;
	
	/**
	 * Deletes by primary key value, so no loaded object is needed.
	 */
	void deleteDataById(Connection conn, Serializable mappedObjectId) throws DAOException;
	
	int deleteDatas(Connection conn, String fieldNames[], Object fieldValues[]) throws DAOException;

	/**
	 * Update the data matching columnName with value.
	 * 
	 * @param conn JDBC connection to use for the request.
	 * @param columnName an identificator of the column of the mapped table.
	 * @param value the value to match.
	 * @param data the new data.
	 * @throws DAOException in case of error during the process.
	 */
	void updateData (Connection conn, String columnName, Object value, T data) throws DAOException;
	
	/**
	 * Multi-column form of the update above; columnNames and values are paired by index.
	 */
	void updateData (Connection conn, String columnNames[], Object values[], T data) throws DAOException;

	/**
	 * Delete all entities.
	 */
	int deleteAllDatas(Connection conn) throws DAOException;

	void createTable(Connection conn) throws DAOException;

    void dropTable(Connection conn) throws DAOException;

    boolean doesTableExists(Connection connection) throws DAOException;

    String getTableName(Connection conn) throws DAOException;

}
