/*
 * Exercises the database connection layer against the test database described by
 * testDB.properties. The tests build a provider from settings held in a registry, fill a pool up
 * to its maximum and hit the timeout, replace an idle connection that was closed, recover from a
 * failure at pool start, roll back a failed update and report the driver's error for a bad
 * password. Pools are built either from a settings Properties object or from a DataSource with
 * numeric arguments. Each test returns or closes the connections it takes.
 */
package ch.daldano.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.junit.Test;

public class DBConnectionProviderTest {

    @Test
    public void testPoolFromSettings() throws Exception {
        // a registry of its own, so that the provider is built from these settings
        final Map<Object, Object> services = new HashMap<Object, Object>();
        // A registry backed by a plain map that ignores scope; getService returns null for any
        // name that was never stored.
        Registry registry = new Registry() {
            public Object getService(Object name) {
                return services.get(name);
            }
            public void storeService(String name, Scope scope, Object service) {
                services.put(name, service);
            }
        };
        ConfigurationManager configuration = new ConfigurationManager("testDB.properties");
        // The overrides are stored as text, and the isolation level is the JDBC constant written
        // as a number, so the assertions below show the provider read and applied both.
        configuration.getConfiguration().setProperty("autocommit", "true");
        configuration.getConfiguration().setProperty("isolationlevel", "" + Connection.TRANSACTION_SERIALIZABLE);
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, configuration);

        DBConnectionProvider provider = DBConnectionProvider.getService(registry);
        Connection connection = provider.getConnection();
        assertTrue(connection.getAutoCommit());
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
        provider.releaseConnection(connection);
        provider.stop();
        // released to the pool, then closed by stop
        assertTrue(connection.isClosed());
    }

    /**
     * Fresh pools of 2 growing by 1 up to 4: the four connections taken in a row always come, and a
     * fifth ends in the timeout rather than waiting forever.
     */
    @Test(timeout = 30000)
    public void testPoolUpToItsMaximum() throws Exception {
        Properties settings = new ConfigurationManager("testDB.properties").getConfiguration();
        // The maximum of 4 is exactly what the inner loop takes, so the fifth request in the last
        // round finds no room left to grow.
        settings.setProperty(ConnectionPool.POOLMAXSIZE, "4");
        // Twenty fresh pools repeat the fill-up, which makes an occasional failure to reach four
        // connections more likely to show; only the last round also asks for a fifth.
        for (int i = 0; i < 20; i++) {
            ConnectionPool pool = new ConnectionPool(settings);
            List<Connection> connections = new ArrayList<Connection>();
            for (int j = 0; j < 4; j++) {
                connections.add(pool.getConnection());
            }
            if (i == 19) {
                try {
                    pool.getConnection();
                    fail("a fifth connection past the maximum");
                } catch (SQLException e) {
                    // The message is matched word for word, spelling included, so any change to
                    // the pool's timeout text breaks this assertion.
                    assertEquals("Timeout occured while getting database connection.", e.getMessage());
                }
            }
            for (Connection connection : connections) {
                pool.closeConnection(connection);
            }
        }
    }

    /**
     * A pool of one whose idle connection was closed, as by the server, opens another in its place.
     */
    @Test(timeout = 30000)
    public void testClosedIdleConnectionIsReplaced() throws Exception {
        Properties settings = new ConfigurationManager("testDB.properties").getConfiguration();
        // A start size and a maximum of 1 leave no spare connection, so the pool can only serve
        // the next request by opening a new connection in place of the closed one.
        settings.setProperty(ConnectionPool.POOLSIZE, "1");
        settings.setProperty(ConnectionPool.POOLMAXSIZE, "1");
        ConnectionPool pool = new ConnectionPool(settings);
        Connection connection = pool.getConnection();
        pool.releaseConnection(connection);
        // The close comes after releaseConnection, so the pool holds the dead connection as idle
        // rather than as in use.
        connection.close();
        Connection other = pool.getConnection();
        assertFalse(other.isClosed());
        pool.closeConnection(other);
    }

    /**
     * The database is down when the pool starts and up when the first caller comes: that caller
     * gets a connection, not the old failure.
     */
    @Test(timeout = 30000)
    public void testOldCreationFailureIsNotReported() throws Exception {
        final Properties settings = new ConfigurationManager("testDB.properties").getConfiguration();
        final AtomicBoolean down = new AtomicBoolean(true);
        // A proxy DataSource whose every method throws while down is set, and otherwise opens a
        // DriverManager connection with the URL, user and password from the settings.
        DataSource source = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class},
                (proxy, method, args) -> {
                    if (down.get()) {
                        throw new SQLException("database down");
                    }
                    return DriverManager.getConnection(settings.getProperty(ConnectionPool.DBURL),
                            settings.getProperty(ConnectionPool.DBUSER), settings.getProperty(ConnectionPool.DBPASSWORD));
                });
        ConnectionPool pool = new ConnectionPool(source, 1, 2, 1);
        // The pause gives the pool time to try, and fail, to open connections while the proxy
        // still throws; only then does the source come back.
        Thread.sleep(500);
        down.set(false);
        // The test passes only if this call returns normally; any exception from getConnection,
        // the earlier failure included, fails it.
        pool.closeConnection(pool.getConnection());
    }

    /**
     * Two updates on one connection, the second failing: nothing is committed, so the caller's
     * rollback undoes the first.
     */
    @Test
    public void testFailedUpdateIsRolledBack() throws Exception {
        Registry registry = new WebRegistry((HttpSession) null);
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, new ConfigurationManager("testDB.properties"));
        AbstractDataService service = new AbstractDataService();
        service.init(registry);
        Connection connection = service.connectionProvider.getConnection();
        try {
            // The first insert passes false and the duplicate passes true as the last argument;
            // the count of 0 after the rollback shows that neither call committed the first row.
            service.executeUpdate(connection, c -> c.prepareStatement("CREATE TABLE updatetest (id INT PRIMARY KEY)"), true);
            service.executeUpdate(connection, c -> c.prepareStatement("INSERT INTO updatetest VALUES (1)"), false);
            try {
                service.executeUpdate(connection, c -> c.prepareStatement("INSERT INTO updatetest VALUES (1)"), true);
                fail("a duplicate key was stored");
            } catch (DBConnectionException e) {
                // Rolling back on the same connection is what removes the uncommitted first row
                // before the count below.
                connection.rollback();
            }
            // The cast to int unboxes the count builder's result, so assertEquals compares two
            // ints.
            assertEquals(0, (int) service.executeQuery(connection, c -> c.prepareStatement("SELECT count(*) FROM updatetest"), service.getCountBuilder()));
        } finally {
            // IF EXISTS keeps the cleanup from throwing, and hiding the real error, when a step
            // failed before the table was created.
            service.executeUpdate(connection, c -> c.prepareStatement("DROP TABLE IF EXISTS updatetest"), true);
            service.releaseConnection(connection);
        }
    }

    @Test(timeout = 30000)
    public void testWrongPasswordGivesTheDriversError() throws Exception {
        Properties settings = new ConfigurationManager("testDB.properties").getConfiguration();
        // Ten fresh pools with a wrong password: each one must surface an SQLException whose text
        // holds the driver's "Access denied" and not some other error.
        settings.setProperty(ConnectionPool.DBPASSWORD, "wrong");
        for (int i = 0; i < 10; i++) {
            try {
                new ConnectionPool(settings).getConnection();
                fail("a wrong password was accepted");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Access denied"));
            }
        }
    }
}
