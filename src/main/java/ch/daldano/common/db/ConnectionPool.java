package ch.daldano.common.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Pool of JDBC connections. Idle connections sit in a bounded queue, and new ones are created on a
 * background thread. A caller that finds none registers a private lock object and waits until it
 * is notified.
 */
public class ConnectionPool {

    private static Logger logger = Logger.getLogger(ConnectionPool.class);
	
    ////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////
    
	public static final String DBDRIVER = "driver";
	public static final String DBURL = "url";
	public static final String DBUSER = "username";
	public static final String DBPASSWORD = "password";
	
	public static final String POOLSIZE = "connpool.size";
	public static final String POOLMAXSIZE = "connpool.maxsize";
	public static final String POOLINCREMENT = "connpool.increment";

	public static final String AUTOCOMMIT = "autocommit";
	public static final String ISOLATIONLEVEL = "isolationlevel";

    ////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////
	
	private final Object lockOnIncrement =  new Object();
	/**
	 * Guarded by lockOnIncrement. It is true while a creator thread runs, so at most one runs at a
	 * time. Requests made while it is true are dropped, not queued; the creator starts
	 * another when callers still wait.
	 */
	private boolean incrementBusy = false;

    /**
     * One-slot holder through which the creator thread hands its SQLException to a waiting caller.
     * Guarded by lockOnIncrement. getConnection reads it and clears it, and so does a new creator.
     */
    private SQLException[] incrementException = new SQLException[1];
	
    private DatabaseConnectionBuilder connectionBuilder;
    private SynchronizedObjectPool<Connection> connAvailablePool;
    /**
     * Holds one lock per waiting caller, in arrival order. Each notifyConnectionAvailable wakes
     * the oldest one.
     */
    private SynchronizedObjectPool<Object> waitingConnAvailablePool = new SynchronizedObjectPool<Object>(1000);
    
    private int increment = 5;
    private int initialConnections = 10;
    private int maxConnections = 20;
    /**
     * A caller waits at most 11 times (iterations 0 to 10), each time at most
     * getConnectionWaitMillis, before getting the timeout SQLException.
     */
    private int maxGetConnectionIterations = 10;
    private long getConnectionWaitMillis = 300;

    private boolean autoCommit = false;
    private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    
    /**
     * Counts connections created and not yet closed through closeConnection, whether idle or lent
     * out. It is checked against maxConnections before each creation.
     */
    private AtomicInteger openConnectionCounter = new AtomicInteger(0);
    
    ////////////////////////////////////////////////
    // Helper classes
    ////////////////////////////////////////////////
    
    private static class DatabaseConnectionBuilder {
    	
    	private String dbURL;
        private String user;
        private String password;
        private DataSource datasource;
        private boolean autoCommit;
        private int isolationLevel;
        
        public DatabaseConnectionBuilder(String driver, String user, String password, String dbURL, boolean autoCommit, int isolationLevel) throws Exception {
            this.dbURL = dbURL;
            this.user = user;
            this.password = password;
    		this.autoCommit = autoCommit;
    		this.isolationLevel = isolationLevel;
            
    		try {
            	// Loading the driver class lets it register with DriverManager. If not found, this
            	// class's loader is tried, then the system loader. The last failure propagates.
            	Class.forName(driver).newInstance();
            } catch (ClassNotFoundException e) {
                logger.error (e,e);
                try {
                	getClass().getClassLoader().loadClass(driver).newInstance();
                } catch (ClassNotFoundException e2) {
                    logger.error (e2,e2);
                    ClassLoader.getSystemClassLoader().loadClass(driver).newInstance();
                }
            }
        }
        
        public DatabaseConnectionBuilder(DataSource datasource) {
        	this.datasource = datasource;
        }
        
        public Connection getConnection () throws SQLException {
        	Connection connection = null;
        	if (datasource != null) {
        		connection = datasource.getConnection();
        	} else {
        		connection = DriverManager.getConnection(dbURL, user, password);
        		connection.setTransactionIsolation(isolationLevel);
        	}
        	// On the DataSource path autoCommit keeps its default of false.
        	connection.setAutoCommit(autoCommit);
        	
        	return connection;
        }
    }
    
    ////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////
    
    /**
     * Constructs a <code>ConnectionPool</code> object. The connection parameters are stored in a <code>Properties</code> object
     * that must contains the following propeties:<br>
     *      - <i>driver</i>: the database driver<br>
     *      - <i>url</i>: the connection string<br>
     *      - <i>username</i>: the database user name<br>
     *      - <i>password</i>: the password<br>
     *      - <i>connpool.size</i>: the initial number of connections fetched from the connection pool<br>
     *      - <i>connpool.increment</i>: the number of connections added when the maximum number of free connections in the pool has been reached<br>
     * @param initProps the connection parameters <code>props</code> object.<br>
     */
    public ConnectionPool(Properties initProps) throws Exception {
        this(	initProps.getProperty(DBDRIVER),
        		initProps.getProperty(DBUSER),
        		initProps.getProperty(DBPASSWORD),
        		initProps.getProperty(DBURL),
        		initProps.containsKey(POOLSIZE) ? Integer.parseInt(initProps.getProperty(POOLSIZE)) : 0,
        		initProps.containsKey(POOLMAXSIZE) ? Integer.parseInt(initProps.getProperty(POOLMAXSIZE)) : 0,
        		initProps.containsKey(POOLINCREMENT) ? Integer.parseInt(initProps.getProperty(POOLINCREMENT)) : 0,
        		initProps.containsKey(AUTOCOMMIT) ? Boolean.parseBoolean(initProps.getProperty(AUTOCOMMIT)) : false,
        		initProps.containsKey(ISOLATIONLEVEL) ? Integer.parseInt(initProps.getProperty(ISOLATIONLEVEL)) : Connection.TRANSACTION_READ_COMMITTED);
    }
    
    /**
     * Constructs a <code>ConnectionPool</code> object with default pool sizes.
     * 
     * @param driver The driver of the database.
     * @param user The user name of the database connection
     * @param password User password
     * @param dbURL URL of the database
     */
    public ConnectionPool(String driver, String user, String password, String dbURL) throws Exception {
        this(driver, user, password, dbURL, 0, 0, 0, false, Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * Constructs a <code>ConnectionPool</code> object.
     * 
     * @param driver The driver of the database.
     * @param user The user name of the database connection
     * @param password User password
     * @param dbURL URL of the database
     * @param initialConnections the initial number of connections; the maximum is twice this value
     */
    public ConnectionPool(String driver, String user, String password, String dbURL, int initialConnections) throws Exception {
        // For example, 8 initial connections gives a maximum of 16.
        this(driver, user, password, dbURL, initialConnections, initialConnections * 2, 0, false, Connection.TRANSACTION_READ_COMMITTED);
    }
    
    /**
     * Constructs a <code>ConnectionPool</code> object.
     * 
     * @param driver The driver of the database.
     * @param user The user name of the database connection
     * @param password User password
     * @param dbURL URL of the database
     * @param initialConnections the initial number of connections
     * @param increment the number of connections added when none is available
     * @throws Exception 
     */
    public ConnectionPool(String driver, String user, String password, String dbURL, int initialConnections, int maxConnections, int increment, boolean autoCommit, int isolationLevel) throws Exception {
		if (user == null) 
			throw new IllegalArgumentException("username property not defined.");
		
		if (driver == null) 
			throw new IllegalArgumentException("driver property not defined.");
		
		if (password == null) 
			throw new IllegalArgumentException("password property not defined.");
		
		if (dbURL == null) 
			throw new IllegalArgumentException("url property not defined.");
    	
        // Values of zero or below keep the field defaults.
        if (increment > 0) {
            this.increment = increment;
        }

        if (initialConnections > 0) {
            this.initialConnections = initialConnections;
        }

        if (maxConnections > 0) {
            this.maxConnections = maxConnections;
        }
        
        this.autoCommit = autoCommit;
        this.isolationLevel = isolationLevel;
        connectionBuilder = new DatabaseConnectionBuilder(driver, user, password, dbURL, this.autoCommit, this.isolationLevel);
        
        // The queue capacity equals maxConnections, so at most that many idle connections are
        // held.
        this.connAvailablePool =  new SynchronizedObjectPool<Connection>(this.maxConnections);

        // let's increment the number of connections
        incrementConnections(initialConnections);
    }

    /**
     * Constructs a <code>ConnectionPool</code> object with a Datasource.
     * 
     * @param datasource
     * @param initialConnections the initial number of connections
     */
    public ConnectionPool(DataSource datasource, int initialConnections, int maxConnections, int increment) {
        connectionBuilder = new DatabaseConnectionBuilder(datasource);
        
        if (increment > 0) {
            this.increment = increment;
        }

        if (initialConnections > 0) {
            this.initialConnections = initialConnections;
        }

        if (maxConnections > 0) {
            this.maxConnections = maxConnections;
        }

        this.connAvailablePool =  new SynchronizedObjectPool<Connection>(this.maxConnections);


        // This uses the argument rather than this.initialConnections. With 0, nothing is created
        // up front, and connections come from the first increment.
        incrementConnections(initialConnections);
    }


    ////////////////////////////////////////////////
    // Pool management
    ////////////////////////////////////////////////
    
    private Connection getNextAvailableConnection () throws SQLException {
    	Connection result = null;
        // Closed connections taken from the queue are discarded, and no longer count as open. The
        // result is null once the queue is empty.
        while ((result = connAvailablePool.getElement()) != null) {
            if (!result.isClosed()) {
                break;
            }
            closeConnection(result);
        }
        return result;
    }
    
    /**
     * Creation runs on its own thread so the caller does not block on it. If a creator is already
     * running, this call does nothing and its size is lost; the running creator starts another
     * when callers still wait.
     */
    private void incrementConnections(final int size) {
		synchronized (lockOnIncrement) {
			if (!incrementBusy) {
				incrementBusy = true;
				// A failure of an earlier creator that no caller took is not this one's.
				incrementException[0] = null;
				new Thread () {
					@Override
					public void run () {
						try {
							for (int i = 0; i < size; i++) {
		                        // Creation stops at maxConnections. For example, with 18 open, a
		                        // maximum of 20 and an increment of 5, only 2 are created.
		                        if (openConnectionCounter.intValue() < maxConnections) {
		                            connAvailablePool.addElement(createConnection());
			                        // Each new connection wakes at most one waiting caller.
			                        notifyConnectionAvailable ();
			                    } else {
			                        break;
			                    }
							}
	                        
						} catch (SQLException e) {
						    logger.error(e,e);
						    
						    // tell the issue, before the woken callers look for it
						    synchronized (lockOnIncrement) {
						        incrementException[0] = e;
						    }
						    
						    // wake up every waiting caller
						    while (waitingConnAvailablePool.size() > 0) {
                                notifyConnectionAvailable();
                            }
						} finally {
							// Reset under the same lock, even after a failure, so a later request
							// can start a new creator.
							synchronized (lockOnIncrement) {
								incrementBusy = false;
                            }
							// A caller whose request was dropped while this creator ran is served now.
							if (waitingConnAvailablePool.size() > 0 && openConnectionCounter.intValue() < maxConnections) {
								incrementConnections(increment);
							}
						}
					}
				}.start();
			}
		}
	}

    /**
     * Gets a connection from the connection pool, waiting for new connections to be created if none is available.
     * @return a <code>Connection</code> object.
     */
    public Connection getConnection() throws SQLException {
    	return getConnection(0);
    }
    
    private Connection getConnection(int iteration) throws SQLException {
    	
    	Connection result = getNextAvailableConnection();
        
        if ((result == null) && (iteration > maxGetConnectionIterations)){
        	throw new SQLException ("Timeout occured while getting database connection.");
        }
    	
        if (result == null) {
        	
        	// A private lock per caller. It is registered and creation is requested while holding
        	// it. notifyConnectionAvailable must synchronize on the same lock, so a notify cannot
        	// arrive before wait() releases it.
        	Object lock = new Object();
        	
    		synchronized (lock) {
    			
    			// register as looking
    			waitingConnAvailablePool.offer(lock);
    			
    			// ask for new connections
                incrementConnections(increment);

                // Wait for connection to be available
                try {
                    logger.debug ("===== Wait for available connection before connAvailablePool " + connAvailablePool.size() + " openConnectionCounter " + openConnectionCounter.intValue());
                    lock.wait(getConnectionWaitMillis);
                    logger.debug ("===== Wait for available connection relesed connAvailablePool " + connAvailablePool.size() + " openConnectionCounter " + openConnectionCounter.intValue());
                } catch (InterruptedException e) {
                    // The caller stops waiting, and keeps its interrupt flag.
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while getting database connection.", e);
                } finally {
                    // A caller woken, out of time or interrupted is no longer waiting, so no notify
                    // goes to it.
                    waitingConnAvailablePool.remove(lock);
                }

                // The creation failure is rethrown once and cleared, under the lock it is stored
                // with. Other woken callers retry instead.
                synchronized (lockOnIncrement) {
                    if ((this.incrementException != null) && (this.incrementException[0] != null)) {
                        SQLException e = this.incrementException[0]; 
                        this.incrementException[0] = null;
                        throw e;
                    }
                }
    		}
            
            // Another caller may take the new connection first, so the lookup is retried with the
            // count advanced.
            result = getConnection(++iteration);
        }
        
        // Warnings left by the previous user are cleared before lending.
        result.clearWarnings();
        
        return result;
    }

    /**
     * Releases a connection back to the connection pool. <code>conn</code> should have come from calling <code>getConnection()</code>.
     *
     *
     * @param conn A duly obtained connection from the connection pool.
     */
    public void releaseConnection(Connection conn) throws SQLException {

        try { 
            // Discards work the previous user left uncommitted. A failure here is only logged at
            // debug level.
            conn.rollback();
        } catch (SQLException e) {
            logger.debug(e,e);
        }

        // At most initialConnections idle connections are kept, and extra ones are closed. For
        // example, with 10 initial and 10 already idle, the connection being returned is closed.
        if (connAvailablePool.size() >= initialConnections) {
        	closeConnection(conn);
        } else {
        	connAvailablePool.addElement(conn);
            notifyConnectionAvailable();
        }
    }
    
    public void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
        	conn.close();
            // This is decremented only after close succeeded.
            openConnectionCounter.decrementAndGet();
    	}
    }

    private Connection createConnection() throws SQLException {
        Connection conn = connectionBuilder.getConnection();

        openConnectionCounter.incrementAndGet();
        return conn;
    }

    /**
     * Closes only connections idle in the queue. Lent connections are not touched, and
     * openConnectionCounter is not changed.
     */
    public void closePool () throws SQLException {
        
        Connection conn = null;
        while ((conn = connAvailablePool.getElement()) != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                logger.error (e,e);
            }
        }
    }
    
    private void notifyConnectionAvailable () {
    	// Removes the oldest lock, so each waiter is notified at most once.
    	Object lock = waitingConnAvailablePool.poll();
    	if (lock != null) {
    		synchronized (lock) {
				lock.notify();
			}
    	}
    }
    
    ////////////////////////////////////////////////
    // Bean Methods
    ////////////////////////////////////////////////

    @Override
    protected void finalize() throws Throwable {
        closePool();
        super.finalize();
    }

    ///////////////////////////////////////////////
    // Helper classes
    ///////////////////////////////////////////////
    
    static class SynchronizedObjectPool<E> extends ArrayBlockingQueue<E> {

        private static final long serialVersionUID = 1206691910560001694L;
        
        public SynchronizedObjectPool(int initCapacity) {
            super (initCapacity);
        }
        
        public E getElement() {
            return poll();
        }
        
        public boolean addElement (E element) {
            return offer(element);
        }

        /**
         * Counts every element passed, whether or not the queue accepted it.
         */
        public int addElements (List<E> elements) {
            int result = 0;
            for (E e : elements) {
                addElement(e);
                result++;
            }
            return result;
        }
    }
}
