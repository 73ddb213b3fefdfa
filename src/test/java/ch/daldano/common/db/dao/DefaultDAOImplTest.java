/*
 * Tests the persistence layer against the test database. PersistenceManager creates, fills and
 * drops the tables, and DefaultDAOImpl counts and pages rows filtered by property values or by
 * custom WHERE clauses. Other tests check that null columns read back as null, that a stored time
 * keeps its time of day, and that version checks refuse outdated copies on update and delete.
 * setUp stores the configuration in a WebRegistry with no session, gets the PersistenceManager and
 * calls tearDown, so every test starts without the three test tables, and the @After run drops
 * them again.
 */
package ch.daldano.common.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.daldano.common.db.DBConnectionProvider;
import ch.daldano.common.db.dao.testobjects.DummyClass;
import ch.daldano.common.db.dao.testobjects.DummyClassWithNullColumns;
import ch.daldano.common.db.dao.testobjects.DummyClassWithVersion;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultDAOImplTest {

    private Registry registry = new WebRegistry((HttpSession) null);

    private PersistenceManager service = null;

    @Before
    public void setUp() throws Exception {
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, new ConfigurationManager("testDB.properties"));
        service = PersistenceManager.getService(registry);
        tearDown();
    }

    @After
    public void tearDown() throws Exception {
        // A table is dropped only when it exists, so dropTable is never called for a table that is
        // not there.
        for (Class<?> clazz : new Class<?>[] {DummyClass.class, DummyClassWithVersion.class, DummyClassWithNullColumns.class}) {
            if (service.doesTableExists(clazz)) {
                service.dropTable(clazz);
            }
        }
    }

    @Test
    public void testQueries() throws Exception {
        service.createTable(DummyClass.class);
        // Rows test = 1 to 4: the first three get testString "x" and the fourth "y", so the "x"
        // filter below matches 3 rows.
        for (int i = 1; i <= 4; i++) {
            DummyClass data = new DummyClass();
            data.setTest(i);
            data.setTestString(i < 4 ? "x" : "y");
            service.insertData(data);
        }
        DefaultDAOImpl<DummyClass> dao = new DefaultDAOImpl<DummyClass>(DummyClass.class, new MappingHandler(DummyClass.class));
        DBConnectionProvider provider = DBConnectionProvider.getService(registry);
        Connection connection = provider.getConnection();
        Statement statement = connection.createStatement();
        // as strict as databases that refuse an ORDER BY outside the columns of a count
        statement.execute("SET SESSION sql_mode = 'ONLY_FULL_GROUP_BY'");
        try {
            String[] properties = {"testString"};
            Object[] values = {"x"};
            assertEquals(3, dao.countDatas(connection, properties, values));
            // offset 1, limit 2
            assertEquals(2, dao.listDatas(connection, properties, values, 1, 2).size());
            // Sorted by test in descending order the "x" rows are 3, 2, 1, so the first page of 2
            // starts with test 3.
            List<DummyClass> page = dao.listDatas(connection, properties, values, "test", Order.DESC, 0, 2);
            assertEquals(2, page.size());
            assertEquals(3, page.get(0).getTest());

            // test > 1 matches the rows with test 2, 3 and 4, so the count is 3.
            CustomWhereClause where = CustomWhereClause.createWhereClause("WHERE test > ?", 1);
            assertEquals(3, dao.countDatas(connection, where));
            where.setOffset(1);
            // setOffset(1) makes the list skip one of the three matches, leaving 2.
            assertEquals(2, dao.listDatas(connection, where).size());
            // a clause without values, and a limit
            CustomWhereClause noValues = CustomWhereClause.createWhereClause("WHERE test > 1", (Object[]) null);
            // The (Object[]) cast above passes a null array as the varargs, not an array holding
            // one null element.
            noValues.setLimit(2);
            // The count stays 3 despite setLimit(2), while the list below returns 2, so counting
            // leaves the limit out and listing applies it.
            assertEquals(3, dao.countDatas(connection, noValues));
            assertEquals(2, dao.listDatas(connection, noValues).size());

            // a mapped class without that property
            try {
                // This class's table was never created in this test, yet the exact property
                // message is expected, so the unknown property must be reported as such.
                service.listDatas(DummyClassWithVersion.class, "colour", "red");
                fail("an unknown property was accepted");
            } catch (DAORTException e) {
                assertEquals("No property found with name colour", e.getMessage());
            }
        } finally {
            // Restoring the default mode keeps the strict setting from staying on the connection
            // once it goes back to the provider.
            statement.execute("SET SESSION sql_mode = DEFAULT");
            statement.close();
            provider.releaseConnection(connection);
        }
    }

    @Test
    public void testNullColumnsReadAsNull() throws Exception {
        service.createTable(DummyClassWithNullColumns.class);
        DummyClassWithNullColumns data = new DummyClassWithNullColumns();
        // Only the id is set, so day, moment and content are stored as null and must come back as
        // null.
        data.setId(1);
        service.insertData(data);
        DummyClassWithNullColumns read = service.readData(DummyClassWithNullColumns.class, 1);
        assertNull(read.getDay());
        assertNull(read.getMoment());
        assertNull(read.getContent());
    }

    private DummyClassWithVersion insertWithVersion() throws Exception {
        service.createTable(DummyClassWithVersion.class);
        DummyClassWithVersion data = new DummyClassWithVersion();
        data.setId(1);
        // A fixed instant that includes a time of day, so a column that kept only the date would
        // change getTime and fail the comparison in the read test.
        data.setDate(new Date(1234567890000L));
        data.setReadOnly("not stored");
        service.insertData(data);
        return data;
    }

    @Test
    public void testReadOnlyFieldAndTimeOfDay() throws Exception {
        DummyClassWithVersion data = insertWithVersion();
        assertEquals(data.getDate().getTime(), service.readData(DummyClassWithVersion.class, 1).getDate().getTime());
        service.deleteData(data);
        // After the delete, readData returns null for the missing row rather than throwing.
        assertNull(service.readData(DummyClassWithVersion.class, 1));
    }

    /**
     * An outdated copy is refused on the three paths that check the version; current copies pass.
     */
    @Test
    public void testStaleUpdate() throws Exception {
        DummyClassWithVersion data = insertWithVersion();
        DummyClassWithVersion stale = service.readData(DummyClassWithVersion.class, 1);
        DummyClassWithVersion next = service.readData(DummyClassWithVersion.class, 1);
        // next carries version 1 and is stored against the freshly inserted copy; after that,
        // stale, still at the version it was read with, is refused on each of the three paths.
        next.setVersion(1);
        service.updateData(data, next);

        stale.setDate(new Date());
        try {
            service.updateData(stale);
            fail("a stale update was accepted");
        } catch (StaleObjectException e) {
            // expected
        }
        try {
            service.updateData(stale, next);
            fail("a stale update was accepted");
        } catch (StaleObjectException e) {
            // expected
        }
        try {
            service.deleteData(stale);
            fail("a stale delete was accepted");
        } catch (StaleObjectException e) {
            // expected
        }
        // next still updates after the three refusals, which shows that the failed attempts
        // changed neither the row nor its version.
        service.updateData(next);
        service.deleteData(next);
        assertNull(service.readData(DummyClassWithVersion.class, 1));
    }
}
