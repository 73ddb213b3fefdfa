/*
 * Keeps one ConnectionPool per registry. getService looks the provider up by
 * SERVICE_APPLICATION_CONTEXT_KEY and, on a miss, builds one and stores it in application scope.
 * The constructor gets the ConfigurationManager, and init builds the pool from its Properties.
 * getConnection and releaseConnection then delegate to that pool, and stop closes its idle
 * connections.
 */
package ch.daldano.common.db;

import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ConfigurationManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** 
 * Implementation of a DB connection provider.
 */
public class DBConnectionProvider {
    
    private static final Logger logger = Logger.getLogger(DBConnectionProvider.class);   
    
    /** Unique identifier for this service */
    public static final String SERVICE_APPLICATION_CONTEXT_KEY = "DBConnectionProvider";
    
    private ConfigurationManager configurationManager = null;
    
    private ConnectionPool connectionPool = null;
    
    private final Object initMonitor = new Object();

    /**
     * Set only after the pool is built, so a failed build leaves it false.
     */
    boolean initialized = false;
            
    ///////////////////////////////////////////////////
    // Construct Instance
    ///////////////////////////////////////////////////

    /** Returns the shared instance from the registry, creating it lazily */
    public synchronized static DBConnectionProvider getService(Registry serviceManager) throws DBConnectionException {
        
        DBConnectionProvider service = (DBConnectionProvider) serviceManager.getService(SERVICE_APPLICATION_CONTEXT_KEY);
        
        // getService is synchronized on the class, so two callers cannot both see null here and
        // build two pools.
        if (service == null) {
            service = new DBConnectionProvider(serviceManager);
            serviceManager.storeService(SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, service);
        }
        
        return service;
    }
    
    DBConnectionProvider(Registry serviceManager) throws DBConnectionException {
        try {
            this.configurationManager = ConfigurationManager.getService(serviceManager);
            
        } catch (CommonBusinessException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException (DBConnectionException.class, e.getMessage(), e);
        }
        init(serviceManager);
    }
    
    ///////////////////////////////////////////////////
    // Service Methods
    ///////////////////////////////////////////////////

    protected void init(Registry serviceManager) throws DBConnectionException {
        if (!initialized) {
            synchronized (initMonitor) {
                // we check again that we are not initialized in case the monitor was lazily awaited
                // by threads that waited for initialization to be done.
                if (!initialized) {
                    try {
                        // The configuration needs driver, url, username and password, or the pool
                        // throws an IllegalArgumentException that is wrapped here. If the pool
                        // sizes are missing or zero, they fall back to 10 initial connections, 20
                        // at most and an increment of 5.
                        this.connectionPool = new ConnectionPool(this.configurationManager.getConfiguration());
                    } catch (Exception e) {
                        logger.error(e, e);
                        throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);
                    }
                    
                    initialized = true;
                }
            }
        }
    }
    
    /**
     * Blocks while the pool is empty: up to eleven waits of at most 300 ms each, about 3.3 s in
     * all, then a timeout SQLException.
     */
    public Connection getConnection() throws SQLException {
        return this.connectionPool.getConnection();
    }
    
    /**
     * The pool closes the connection instead of keeping it when connpool.size or more connections
     * are already idle.
     */
    public void releaseConnection(Connection connection) throws SQLException {
        this.connectionPool.releaseConnection(connection);
    }
    
    public void stop () throws DBConnectionException {
        if (this.connectionPool != null) {
            try {
                this.connectionPool.closePool();
            } catch (SQLException e) {
                logger.error(e, e);
                throw ExceptionFactory.getException(DBConnectionException.class, e.getMessage(), e);
            }
        }
    }
}
