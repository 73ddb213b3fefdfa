/*
 * One instance per registry is created on first request and kept in application scope. Every
 * public operation wraps its DAO call in a DAOWork lambda and hands it to execute. execute picks
 * the connection: the thread's transaction connection when the ThreadLocal holds an id, otherwise
 * a pooled one that it commits or rolls back itself. After a read, the result goes through loaded
 * to be registered in the thread's DataSession. Transactions must be ended with the id that
 * beginTransaction returned.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.db.AbstractDataService;
import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.service.Registry;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Facade of the persistence layer: stores and fetches objects through one DAO per class. Each
 * call runs on a pooled connection and is committed at once, unless the thread has begun a
 * transaction: then the calls share its connection until it is committed or rolled back.
 * Loaded objects are registered in the thread's DataSession when there is one.
 */
public class PersistenceManager extends AbstractDataService {

    private static final Logger logger = Logger.getLogger(PersistenceManager.class);

    /**
     * Name under which the single instance is stored in the registry's application scope.
     */
    public static final String SERVICE_APPLICATION_CONTEXT_KEY = "PersistenceManager";

    /**
     * Supplies each class's MappingHandler and registers the relations of loaded objects in the
     * session.
     */
    private final MappingManager mappingManager;

    /**
     * DAOs built lazily, one per class; a plain HashMap, so it is only touched inside the
     * synchronized getDAO.
     */
    private final Map<Class<?>, DefaultDAOImpl<?>> daos = new HashMap<Class<?>, DefaultDAOImpl<?>>();

    /**
     * Open transaction connections by id; concurrent, since different threads begin and end
     * transactions at the same time.
     */
    private final Map<Long, Connection> transactions = new ConcurrentHashMap<Long, Connection>();

    /**
     * Id of the transaction the calling thread has begun, or null outside one; execute reads it to
     * choose the connection.
     */
    private final ThreadLocal<Long> currentTransaction = new ThreadLocal<Long>();

    /**
     * Source of transaction ids: the first begin gets 1, and each later one gets the next number.
     */
    private final AtomicLong transactionCounter = new AtomicLong();

    /**
     * The lookup, creation and store run under the class lock, so concurrent first calls build a
     * single instance.
     */
    public static synchronized PersistenceManager getService(Registry serviceManager) throws CommonBusinessException {
        PersistenceManager service = (PersistenceManager) serviceManager.getService(SERVICE_APPLICATION_CONTEXT_KEY);
        if (service == null) {
            service = new PersistenceManager(serviceManager);
            serviceManager.storeService(SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, service);
            logger.info("Created service " + SERVICE_APPLICATION_CONTEXT_KEY);
        }
        return service;
    }

    /**
     * Package private: other code obtains the instance through getService, which also stores it.
     */
    PersistenceManager(Registry serviceManager) throws CommonBusinessException {
        // relations must be woven before any mapped class is loaded
        this.mappingManager = MappingManager.getService(serviceManager);
        init(serviceManager);
    }

    /** The work done with the DAO of a class on a connection. */
    private interface DAOWork<T, R> {
        R run(DAO<T> dao, Connection connection) throws DAOException;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> DAO<T> getDAO(Class<T> clazz) {
        DefaultDAOImpl<T> dao = (DefaultDAOImpl<T>) daos.get(clazz);
        if (dao == null) {
            MappingHandler handler = mappingManager.getMappingHandler(clazz);
            dao = new DefaultDAOImpl<T>(clazz, handler != null ? handler : new MappingHandler(clazz));
            daos.put(clazz, dao);
        }
        return dao;
    }

    /**
     * Inside a transaction, the work runs on the shared connection without commit, rollback or
     * release, which are left to endTransaction. Otherwise it commits after success and rolls back
     * on a SQLException, a DAOException or a runtime exception. The connection is released in
     * every case. SQLExceptions are logged and rethrown wrapped in a DAOException; the other
     * exceptions propagate unchanged.
     */
    private <T, R> R execute(Class<T> clazz, DAOWork<T, R> work) throws DAOException {
        Long transactionId = currentTransaction.get();
        if (transactionId != null) {
            return work.run(getDAO(clazz), transactions.get(transactionId));
        }
        Connection connection = null;
        try {
            // If getConnection throws, connection stays null, which rollback skips.
            connection = connectionProvider.getConnection();
            R result = work.run(getDAO(clazz), connection);
            commitConnection(connection);
            return result;
        } catch (SQLException e) {
            logger.error(e, e);
            rollback(connection);
            throw ExceptionFactory.getException(DAOException.class, e.getMessage(), e);
        } catch (DAOException | RuntimeException e) {
            rollback(connection);
            throw e;
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Logs and swallows rollback failures, so the caller sees the original exception rather than
     * the rollback's.
     */
    private void rollback(Connection connection) {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Null results, and threads without a session, pass through without registration.
     */
    private <T> T loaded(T data) {
        DataSession session = DataSession.getDataSession();
        if (session != null && data != null) {
            session.registerLoadedObject(data);
            mappingManager.registerRelations(session, data);
        }
        return data;
    }

    /**
     * Registers the whole list under the class, then each element's relations; the list must not
     * be null when a session exists.
     */
    private <T> List<T> loaded(Class<T> clazz, List<T> datas) {
        DataSession session = DataSession.getDataSession();
        if (session != null) {
            session.registerAllLoadedObject(clazz, datas);
            for (T data : datas) {
                mappingManager.registerRelations(session, data);
            }
        }
        return datas;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(T data) {
        return (Class<T>) data.getClass();
    }

    // Transactions

    /**
     * Begins a transaction on the calling thread: the following calls of this thread share one
     * connection until commitTransaction or rollbackTransaction.
     */
    public long beginTransaction() throws DAOException {
        try {
            long transactionId = transactionCounter.incrementAndGet();
            // If getConnection fails, nothing is stored and the thread stays outside a
            // transaction, though the id is used up.
            transactions.put(transactionId, connectionProvider.getConnection());
            // A second begin on the same thread replaces the thread's id; the earlier connection
            // stays in the map until ended by its own id.
            currentTransaction.set(transactionId);
            return transactionId;
        } catch (SQLException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(DAOException.class, e.getMessage(), e);
        }
    }

    public void commitTransaction(long transactionId) throws DAOException {
        endTransaction(transactionId, true);
    }

    public void rollbackTransaction(long transactionId) throws DAOException {
        endTransaction(transactionId, false);
    }

    private void endTransaction(long transactionId, boolean commit) throws DAOException {
        // Cleared first, so the calling thread leaves the transaction even when the id is unknown
        // or the commit fails.
        currentTransaction.remove();
        Connection connection = transactions.remove(transactionId);
        if (connection == null) {
            throw ExceptionFactory.getException(DAOException.class, "No transaction " + transactionId);
        }
        try {
            if (commit) {
                commitConnection(connection);
            } else {
                connection.rollback();
            }
        } catch (SQLException e) {
            logger.error(e, e);
            throw ExceptionFactory.getException(DAOException.class, e.getMessage(), e);
        } finally {
            // Once the connection is found, it is released whether the commit or rollback succeeds
            // or not.
            releaseConnection(connection);
        }
    }

    // Tables

    public <T> void createTable(Class<T> clazz) throws DAOException {
        // Like every operation here, this commits at once unless the thread is inside a
        // transaction.
        execute(clazz, (dao, connection) -> { dao.createTable(connection); return null; });
    }

    public <T> void dropTable(Class<T> clazz) throws DAOException {
        execute(clazz, (dao, connection) -> { dao.dropTable(connection); return null; });
    }

    public <T> boolean doesTableExists(Class<T> clazz) throws DAOException {
        return execute(clazz, (dao, connection) -> dao.doesTableExists(connection));
    }

    // Datas

    public <T> void insertData(T data) throws DAOException {
        execute(classOf(data), (dao, connection) -> { dao.insertData(connection, data); return null; });
        // Registered only after execute returns, so a failed insert leaves the session untouched.
        loaded(data);
    }

    public <T> T readData(Class<T> clazz, Serializable id) throws DAOException {
        return loaded(execute(clazz, (dao, connection) -> dao.readData(connection, id)));
    }

    public <T> List<T> readAllData(Class<T> clazz, List<Serializable> ids) throws DAOException {
        return loaded(clazz, execute(clazz, (dao, connection) -> dao.readAllData(connection, ids)));
    }

    public <T> List<T> listDatas(Class<T> clazz, String property, Object value) throws DAOException {
        return loaded(clazz, execute(clazz, (dao, connection) -> dao.listDatas(connection, property, value)));
    }

    public <T> List<T> listAllDatas(Class<T> clazz) throws DAOException {
        return loaded(clazz, execute(clazz, (dao, connection) -> dao.listAllDatas(connection)));
    }

    public <T> void updateData(T oldData, T newData) throws DAOException {
        // The DAO comes from newData's class; updates leave the DataSession unchanged.
        execute(classOf(newData), (dao, connection) -> { dao.updateData(connection, oldData, newData); return null; });
    }

    public <T> void updateData(T data) throws DAOException {
        execute(classOf(data), (dao, connection) -> { dao.updateData(connection, data); return null; });
    }

    public <T> void deleteData(T data) throws DAOException {
        execute(classOf(data), (dao, connection) -> { dao.deleteData(connection, data); return null; });
        // The object is removed from the session only after the database delete succeeded.
        DataSession session = DataSession.getDataSession();
        if (session != null) {
            session.deleteData(data);
        }
    }

    public <T> void deleteDataById(Class<T> clazz, Serializable id) throws DAOException {
        execute(clazz, (dao, connection) -> { dao.deleteDataById(connection, id); return null; });
        DataSession session = DataSession.getDataSession();
        if (session != null) {
            session.deleteDataById(clazz, id);
        }
    }
}
