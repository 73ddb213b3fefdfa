package ch.daldano.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ConfigurationManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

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
}
