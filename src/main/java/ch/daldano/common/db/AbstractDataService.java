/*
 * Runs JDBC queries and updates for subclasses through caller-supplied callbacks: a
 * StatementBuilder prepares the statement on a connection, and a ResultBuilder turns the ResultSet
 * into a value. The pooled overloads borrow a connection from the shared DBConnectionProvider,
 * call the connection-taking overloads, commit on success and always hand the connection back. On
 * failure they log, roll the connection back and throw a DBConnectionException. init must run
 * before any pooled call.
 */
package ch.daldano.common.db;

import ch.daldano.common.db.dao.DAOException;
import ch.daldano.common.db.dao.PersistenceManager;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.service.Registry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Base class for all Data services
 */
public class AbstractDataService {
    
    private static final Logger logger = Logger.getLogger(AbstractDataService.class);

    /**
     * Null until init runs. For a given registry, every subclass instance gets the same provider
     * and so shares one connection pool.
     */
    protected DBConnectionProvider connectionProvider = null;
    
    /**
     * init service
     */
    protected void init(Registry serviceManager) throws DBConnectionException {
        this.connectionProvider = DBConnectionProvider.getService(serviceManager);
    }
    
    /**
     * @param connection
     * @param builder
     * @param resultBuilder
     * @throws DBConnectionException
     */
    protected <T extends Object> T executeQuery(Connection connection, StatementBuilder builder, ResultBuilder<T> resultBuilder) throws DBConnectionException {
        
        PreparedStatement stmt = null;
        
        try {
            stmt = builder.prepareStatement(connection);
            
            ResultSet rs = stmt.executeQuery();
            // The builder must read everything it needs from rs before returning, because the
            // finally block closes the statement, and under JDBC that also closes its ResultSet.
            return resultBuilder.getResult(rs);

        } catch (SQLException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);
        } finally {
            // A close failure is only logged, so it cannot replace the result or the exception
            // already on its way out.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error(e, e);
                }
            }
        }
    }
    
    /**
     * Execute an sql query on a pooled connection
     * @param builder builds the statement to execute
     * @param resultBuilder builds the result from the result set
     * @throws DBConnectionException
     */
    protected <T extends Object> T executeQuery(StatementBuilder builder, ResultBuilder<T> resultBuilder) throws DBConnectionException {
        
        Connection connection = null;
        
        try {
        	
            connection = connectionProvider.getConnection();
            
            T retValue = executeQuery(connection, builder, resultBuilder);
            
            // The commit has to come before the finally releases the connection, because
            // ConnectionPool.releaseConnection rolls back first and would undo uncommitted work.
            commitConnection(connection);
            return retValue;
        } catch (Exception e) {
            // Any failure ends here, including one from getConnection, and rollbackConnection
            // always throws, so callers get a DBConnectionException. If getConnection failed,
            // connection is null, and both the rollback and the release skip it.
            rollbackConnection(connection, e);
            return null;
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Execute an sql update
     * @param builder builds the statement to execute
     * @throws DBConnectionException
     */
    protected int executeUpdate(Connection connection, StatementBuilder builder, boolean autoCommit) throws DBConnectionException {
        
        PreparedStatement stmt = null;
        
        try {
            stmt = builder.prepareStatement(connection);
            int result = stmt.executeUpdate();
            // With autoCommit the commit runs only once the update succeeded. A failed update or
            // commit is thrown, so the caller's rollback still finds the work to undo.
            if (autoCommit) {
                commitConnection(connection);
            }
            return result;
        } catch (SQLException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    logger.error(e, e);
                }
            }
        }
    }
    
    /**
     * Execute an sql update on a pooled connection
     * @param builder builds the statement to execute
     * @throws DBConnectionException
     */
    protected int executeUpdate(StatementBuilder builder) throws DBConnectionException {
        
        Connection connection = null;
        
        try {
            connection = connectionProvider.getConnection();
            
            // Passing true makes the inner call commit right after the update, before the finally
            // hands the connection back.
            int retValue = executeUpdate(connection, builder, true);
            
            return retValue;
            
        } catch (Exception e) {
            rollbackConnection(connection, e);
            return -1;
        } finally {
            releaseConnection(connection);
        }
    }
    
    /**
     * Logs e, tries to undo the connection's uncommitted work, then always throws e wrapped as a
     * DBConnectionException. A failing rollback is ignored, so the caller sees the original cause.
     */
    protected void rollbackConnection(Connection connection, Exception e) throws DBConnectionException {
        logger.error(e, e);
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
            }
        }
        throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);

    }
    
    /**
     * Works like rollbackConnection, but for a PersistenceManager transaction. A DAOException from
     * the rollback is dropped.
     */
    protected void rollbackTransaction(PersistenceManager persistenceManager, long transactionId, Exception e) throws DBConnectionException {
  		logger.error(e, e);
  		try {
  			persistenceManager.rollbackTransaction(transactionId);
  		} catch (DAOException e1) {
  		}
  		throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);
    }
    
    protected void commitConnection(Connection connection) throws SQLException {
        connection.commit();
    }
    
    /**
     * The pool rolls the connection back and then either queues it or closes it. A release failure
     * is only logged, because this runs in finally blocks.
     */
    protected void releaseConnection(Connection connection) {
        if (connection != null) {
            try {
                connectionProvider.releaseConnection(connection);
            } catch (SQLException e) {
                logger.error(e, e);
            }
        }
    }
    
    ////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////
    
    protected ResultBuilder<Integer> getCountBuilder () {
        // Reads column 1 of the first row as an int, as for a single-row COUNT query: a row
        // holding 42 yields 42, and SQL NULL reads as 0. An empty ResultSet throws an
        // SQLException, which executeQuery turns into a DBConnectionException.
        return new ResultBuilder<Integer>() {
            @Override
            public Integer getResult(ResultSet rs) throws SQLException {
                if (!rs.next()) {
                    throw new SQLException ("Expected 1 result at least !");
                }
                return rs.getInt(1);
            }
        };

    }
    
    ////////////////////////////////////////////
    // Helper classes
    ////////////////////////////////////////////
    
    public static interface ResultBuilder<T extends Object> {
        
        public T getResult(ResultSet rs) throws SQLException;
        
    }
    
    public static interface StatementBuilder {
        
        /**
         * Must prepare the statement on the given connection. The execute methods close the
         * returned statement themselves.
         */
        public PreparedStatement prepareStatement(Connection connection) throws SQLException;
        
    }
}
