package ch.daldano.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ConfigurationManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class DBConnectionProviderTest {

    @Test
    public void testPoolFromSettings() throws Exception {
        // a registry of its own, so that the provider is built from these settings
        final Map<Object, Object> services = new HashMap<Object, Object>();
        Registry registry = new Registry() {
            public Object getService(Object name) {
                return services.get(name);
            }
            public void storeService(String name, Scope scope, Object service) {
                services.put(name, service);
            }
        };
        ConfigurationManager configuration = new ConfigurationManager("testDB.properties");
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
        settings.setProperty(ConnectionPool.POOLMAXSIZE, "4");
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
                    assertEquals("Timeout occured while getting database connection.", e.getMessage());
                }
            }
            for (Connection connection : connections) {
                pool.closeConnection(connection);
            }
        }
    }

    @Test(timeout = 30000)
    public void testWrongPasswordGivesTheDriversError() throws Exception {
        Properties settings = new ConfigurationManager("testDB.properties").getConfiguration();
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
