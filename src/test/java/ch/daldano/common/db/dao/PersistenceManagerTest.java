/*
 * Runs the persistence service against the database that testDB.properties configures, one entity
 * class per test: each test creates that class's table, inserts rows, queries them by a property,
 * updates and deletes them, drops the table and asserts the row count or table state after each
 * step. setUp puts a ConfigurationManager into a registry at application scope, gets the service
 * from that registry, and then calls tearDown so that tables left by an earlier aborted run are
 * dropped first. tearDown drops all five entity tables, each in its own try block, so one missing
 * table does not stop the rest from being dropped. The tests share only the service field and the
 * database tables.
 */
package ch.daldano.common.db.dao;

import ch.daldano.common.db.dao.testobjects.DummyClass;
import ch.daldano.common.db.dao.testobjects.DummyClassCompositeId;
import ch.daldano.common.db.dao.testobjects.DummyClassWithCompositeId;
import ch.daldano.common.db.dao.testobjects.DummyClassWithCompositeIdAndMapping;
import ch.daldano.common.db.dao.testobjects.DummyClassWithId;
import ch.daldano.common.db.dao.testobjects.DummyClassWithMapping;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * This objects gathers some JUnit tests in order to check proper behaviour of
 * the persistence layer.
 */
public class PersistenceManagerTest extends TestCase {
    /**
     * Used only by tearDown, to record at debug level the exceptions it swallows while dropping
     * tables.
     */
    private static Logger logger = Logger.getLogger(PersistenceManagerTest.class);

    /**
     * Assigned in setUp before the cleanup call, and used by every test and by tearDown; any
     * exception from tearDown's drop calls, a null service included, is caught and logged there.
     */
    private PersistenceManager service = null;

    public PersistenceManagerTest() {
        super();
    }

    /**
     * The order matters: the configuration must be in the registry before getService reads from
     * it, and the cleanup needs the service to be set.
     */
    @Before
    public void setUp() throws Exception {
        super.setUp();

        // Creating the config part of the registry
        Registry registry = new WebRegistry((HttpSession)null);
        ConfigurationManager configMan = new ConfigurationManager("testDB.properties");
        // Stored under the key "ConfigurationManager" at application scope before getService is
        // called, so the service can look the configuration up in this registry.
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, configMan);

        this.service = PersistenceManager.getService(registry);
        
        // remove all database existent objects if any
        try {
        	// Drops leftover tables so each test starts from a database without them; tearDown
        	// already catches each drop failure, and this outer catch lets setUp go on even if
        	// tearDown throws anything else.
        	this.tearDown();        
        } 
        catch (Exception e) {
        	// ignorable
        }
    }

    /**
     * Runs after each test and also from setUp; the separate try blocks mean a table that was
     * never created, or was already dropped by the test itself, only produces a debug log entry.
     */
    @After
    public void tearDown() throws Exception {
        try {
            // Most tests drop their own table at the end, so this drop usually fails on a missing
            // table and is ignored.
            service.dropTable(DummyClass.class);
        }
        catch (Exception e) {
            // ignore this one
            logger.debug ("tearDown", e);
        }
        try {
            service.dropTable(DummyClassWithMapping.class);
        }
        catch (Exception e) {
            // ignore this one
            logger.debug ("tearDown", e);
        }
        try {
            service.dropTable(DummyClassWithId.class);
        }
        catch (Exception e) {
            // ignore this one
            logger.debug ("tearDown", e);
        }
        try {
            service.dropTable(DummyClassWithCompositeId.class);
        }
        catch (Exception e) {
            // ignore this one
            logger.debug ("tearDown", e);
        }
        try {
            service.dropTable(DummyClassWithCompositeIdAndMapping.class);
        }
        catch (Exception e) {
            // ignore this one
            logger.debug ("tearDown", e);
        }
    }
    
    /**
     * Full lifecycle for the plain class: two rows with test values 1 and 2 share the string
     * "essai", so a query on test finds one row each and a query on testString finds both.
     */
    @Test
    public void testCRUD () throws Exception {
        service.createTable(DummyClass.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClass.class));

        DummyClass data1 = new DummyClass();
        data1.setTest(1);
        data1.setTestString("essai");
        DummyClass data2 = new DummyClass();
        data2.setTest(2);
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // first search
        List<DummyClass> testsList = service.listDatas (DummyClass.class, "test", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        // Queries go by property name and value; the Integer boxes the int key for the generic
        // value argument.
        testsList = service.listDatas (DummyClass.class, "test", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClass.class, "testString", "essai");
        // A count of 2 shows that the filter on a non-key property returns every matching row, not
        // just the first.
        assertTrue ("both datas are found", testsList.size() == 2);
        
        // update data
        DummyClass updatedData1 = new DummyClass();
        // A fresh object with the same key 1 and a new string; updateData receives the old and the
        // new state, and afterwards exactly one row should carry "truc".
        updatedData1.setTest (1);
        updatedData1.setTestString ("truc");
        service.updateData (data1, updatedData1);
        testsList = service.listDatas (DummyClass.class, "testString", "truc");
        assertTrue ("first data is updated", testsList.size() == 1);

        // deletion tests
        service.deleteData(updatedData1);
        // The delete uses the updated object, so the row is expected to be found by its current
        // values; a query for test 1 must now return 0 rows.
        testsList = service.listDatas (DummyClass.class, "test", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClass.class, "test", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        // Row 1 already read "truc", and row 2 is now gone, so "essai" must match 0 rows.
        testsList = service.listDatas (DummyClass.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClass.class);
        // doesTableExists must turn false once dropTable has run, and tearDown later tolerates the
        // table being absent.
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClass.class));
    }

    /**
     * Same scenario as testCRUD, for a class whose mapping also holds a notPersisted field that
     * the table is expected to leave out.
     */
    @Test
    public void testCRUDWithMapping () throws Exception {
        service.createTable(DummyClassWithMapping.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithMapping.class));
        
        DummyClassWithMapping data1 = new DummyClassWithMapping();
        data1.setTest(1);
        data1.setTestString("essai");
        // Set on both inserted rows so that a value read back later can only come from the
        // database, not from the object.
        data1.setNotPersisted("notPersisted");
        DummyClassWithMapping data2 = new DummyClassWithMapping();
        data2.setTest(2);
        data2.setTestString("essai");
        data2.setNotPersisted("notPersisted");
        
        // first insert
        service.insertData (data1);
        service.insertData (data2);
        
        // first search
        List<DummyClassWithMapping> testsList = service.listDatas (DummyClassWithMapping.class, "test", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithMapping.class, "test", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithMapping.class, "testString", "essai");
        assertTrue ("both datas are found", testsList.size() == 2);

        // update data
        DummyClassWithMapping updatedData1 = new DummyClassWithMapping();
        updatedData1.setTest (1);
        updatedData1.setTestString ("truc");
        updatedData1.setNotPersisted("notPersisted");
        // The new state also sets notPersisted, yet the row read back below must not contain it.
        service.updateData (data1, updatedData1);
        testsList = service.listDatas (DummyClassWithMapping.class, "testString", "truc");
        assertTrue ("first data is updated", testsList.size() == 1);
        DummyClassWithMapping readenData = testsList.iterator().next();
        // Accepts either null or an empty string, since the test only requires that the
        // "notPersisted" value was not stored.
        assertTrue ("field was not peristed", readenData.getNotPersisted() == null || readenData.getNotPersisted().equals(""));

        // deletion tests
        service.deleteData(updatedData1);
        testsList = service.listDatas (DummyClassWithMapping.class, "test", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClassWithMapping.class, "test", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithMapping.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClassWithMapping.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithMapping.class));
    }

    /**
     * Same lifecycle as testCRUD, but the class has an id property, and the key queries use the
     * property name "id".
     */
    @Test
    public void testCRUDWithId () throws Exception {
        service.createTable(DummyClassWithId.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithId.class));

        DummyClassWithId data1 = new DummyClassWithId();
        data1.setId(1);
        data1.setTestString("essai");
        DummyClassWithId data2 = new DummyClassWithId();
        data2.setId(2);
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // first search
        List<DummyClassWithId> testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithId.class, "testString", "essai");
        // Both rows were given "essai", so the count is 2, while each id query above returns one
        // row.
        assertTrue ("both datas are found", testsList.size() == 2);
        
        // update data
        DummyClassWithId updatedData1 = new DummyClassWithId();
        updatedData1.setId (1);
        updatedData1.setTestString ("truc");
        // updatedData1 keeps id 1 and changes only testString to "truc", so exactly one row should
        // match "truc" afterwards.
        service.updateData (data1, updatedData1);
        testsList = service.listDatas (DummyClassWithId.class, "testString", "truc");
        assertTrue ("first data is updated", testsList.size() == 1);

        // deletion tests
        service.deleteData(updatedData1);
        testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithId.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClassWithId.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithId.class));
    }

    /**
     * Test the methods related to object read.
     * @throws Exception
     */
    @Test
    public void testReadWithId () throws Exception {
        // Creates the table and inserts ids 1 and 2, then reads each back by primary key before
        // deleting both and dropping the table.
        service.createTable(DummyClassWithId.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithId.class));

        DummyClassWithId data1 = new DummyClassWithId();
        data1.setId(1);
        data1.setTestString("essai");
        DummyClassWithId data2 = new DummyClassWithId();
        data2.setId(2);
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // readData fetches a single object by its key; comparing getId with 1 checks that the row
        // for that key came back, not just any row.
        DummyClassWithId readData1 = service.readData (DummyClassWithId.class, data1.getId());
        assertNotNull(readData1);
        assertEquals (1, readData1.getId());

        DummyClassWithId readData2 = service.readData (DummyClassWithId.class, data2.getId());
        assertNotNull(readData2);
        assertEquals (2, readData2.getId());

        // deletion tests
        service.deleteData(data1);
        // Deletion is checked with listDatas on "id", so the result is an empty list rather than a
        // single object.
        List<DummyClassWithId> testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClassWithId.class, "id", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithId.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClassWithId.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithId.class));
    }

    /**
     * Test ordering of datas.
     * @throws Exception
     */
    @Test
    public void testOrderedData () throws Exception {
        // Inserts rows whose test values 1 to 4 carry the strings "d", "a", "c" and "b", in that
        // insertion order.
        service.createTable(DummyClass.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClass.class));

        DummyClass data1 = new DummyClass();
        data1.setTest(1);
        data1.setTestString("d");
        service.insertData (data1);

        DummyClass data2 = new DummyClass();
        data2.setTest(2);
        data2.setTestString("a");
        service.insertData (data2);

        DummyClass data3 = new DummyClass();
        data3.setTest(3);
        data3.setTestString("c");
        service.insertData (data3);

        DummyClass data4 = new DummyClass();
        data4.setTest(4);
        data4.setTestString("b");
        service.insertData (data4);

        // The expected sequence is test 2, 4, 3, 1, which is "a", "b", "c", "d": the list must
        // come back sorted by ascending testString, not in insertion order or by test.
        List<DummyClass> testsList = service.listAllDatas (DummyClass.class);
        assertTrue ("first data is OK", testsList.get(0).getTest() == data2.getTest());
        assertTrue ("second data is OK", testsList.get(1).getTest() == data4.getTest());
        assertTrue ("third data is OK", testsList.get(2).getTest() == data3.getTest());
        assertTrue ("fourst data is OK", testsList.get(3).getTest() == data1.getTest());

        // deletion tests
        service.deleteData(data4);
        // Rows are removed one by one without checks; the drop below also runs without an
        // existence assertion.
        service.deleteData(data3);
        service.deleteData(data2);
        service.deleteData(data1);

        // table deletion
        service.dropTable(DummyClass.class);
    }
    
    /**
     * The key is a DummyClassCompositeId made of an int and a String; queries reach its int part
     * through the dotted property path "id.test".
     */
    @Test
    public void testCompositeId () throws Exception {
        service.createTable(DummyClassWithCompositeId.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithCompositeId.class));

        DummyClassWithCompositeId data1 = new DummyClassWithCompositeId();
        // The two keys differ in both parts: (1, "1") and (2, "2").
        data1.setId(new DummyClassCompositeId (1, "1"));
        data1.setTestString("essai");
        DummyClassWithCompositeId data2 = new DummyClassWithCompositeId();
        data2.setId(new DummyClassCompositeId (2, "2"));
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // first search
        List<DummyClassWithCompositeId> testsList = service.listDatas (DummyClassWithCompositeId.class, "id.test", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "id.test", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "testString", "essai");
        // The non-key property still matches both rows, so the count is 2.
        assertTrue ("both datas are found", testsList.size() == 2);
        
        // update data
        DummyClassWithCompositeId updatedData1 = new DummyClassWithCompositeId();
        // A new key instance with the same values (1, "1"); the update and delete below expect the
        // stored row to be found by those values, not by object identity.
        updatedData1.setId (new DummyClassCompositeId (1, "1"));
        updatedData1.setTestString ("truc");
        service.updateData (data1, updatedData1);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "testString", "truc");
        // Only the updated row holds "truc", so the count is 1.
        assertTrue ("first data is updated", testsList.size() == 1);

        // deletion tests
        service.deleteData(updatedData1);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "id.test", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "id.test", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithCompositeId.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClassWithCompositeId.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithCompositeId.class));
    }

    /**
     * Repeats testCompositeId with the class that combines a composite key with a mapping, and
     * checks the same counts at each step.
     */
    @Test
    public void testCompositeIdWithMapping () throws Exception {
        service.createTable(DummyClassWithCompositeIdAndMapping.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));
        
        DummyClassWithCompositeIdAndMapping data1 = new DummyClassWithCompositeIdAndMapping();
        data1.setId(new DummyClassCompositeId (1, "1"));
        data1.setTestString("essai");
        DummyClassWithCompositeIdAndMapping data2 = new DummyClassWithCompositeIdAndMapping();
        data2.setId(new DummyClassCompositeId (2, "2"));
        data2.setTestString("essai");
        
        // first insert
        service.insertData (data1);
        service.insertData (data2);
        
        // first search
        List<DummyClassWithCompositeIdAndMapping> testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "testString", "essai");
        assertTrue ("both datas are found", testsList.size() == 2);
        
        // update data
        DummyClassWithCompositeIdAndMapping updatedData1 = new DummyClassWithCompositeIdAndMapping();
        updatedData1.setId (new DummyClassCompositeId (1, "1"));
        updatedData1.setTestString ("truc");
        // data1 carries the old state and updatedData1 the new one, both with key values (1, "1").
        service.updateData (data1, updatedData1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "testString", "truc");
        assertTrue ("first data is updated", testsList.size() == 1);
        
        // deletion tests
        service.deleteData(updatedData1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        service.deleteData(data2);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);
        
        // table deletion
        service.dropTable(DummyClassWithCompositeIdAndMapping.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));
    }

    /**
     * Deletes by class and key through deleteDataById instead of passing an entity, and then
     * checks that both rows are gone.
     */
    @Test
    public void testDeleteById () throws Exception {
        service.createTable(DummyClassWithCompositeIdAndMapping.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));

        DummyClassWithCompositeIdAndMapping data1 = new DummyClassWithCompositeIdAndMapping();
        data1.setId(new DummyClassCompositeId (1, "1"));
        data1.setTestString("essai");
        DummyClassWithCompositeIdAndMapping data2 = new DummyClassWithCompositeIdAndMapping();
        data2.setId(new DummyClassCompositeId (2, "2"));
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // first search
        List<DummyClassWithCompositeIdAndMapping> testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(1));
        assertTrue ("first data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(2));
        assertTrue ("second data is found", testsList.size() == 1);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "testString", "essai");
        assertTrue ("both datas are found", testsList.size() == 2);

        // deletion tests
        service.deleteDataById (data1.getClass(), data1.getId());
        // After deleting key (1, "1"), a query on its int part 1 must return no rows, while row 2
        // stays.
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(1));
        assertTrue ("first data is deleted", testsList.size() == 0);
        // data2.getClass() gives the runtime class, which here is the same entity class the table
        // was created for.
        service.deleteDataById (data2.getClass(), data2.getId());
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "id.test", new Integer(2));
        assertTrue ("second data is deleted", testsList.size() == 0);
        testsList = service.listDatas (DummyClassWithCompositeIdAndMapping.class, "testString", "essai");
        assertTrue ("both datas are deleted", testsList.size() == 0);

        // table deletion
        service.dropTable(DummyClassWithCompositeIdAndMapping.class);
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));
    }

    /**
     * Test the method readAllData
     * @throws Exception
     */
    @Test
    public void testReadAll () throws Exception {
        // Inserts two rows, then fetches both in a single readAllData call with a list of freshly
        // built keys; casting the key array to Serializable[] makes Arrays.asList return a
        // List<Serializable>.
        service.createTable(DummyClassWithCompositeIdAndMapping.class);
        assertTrue ("table does exist", service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));

        DummyClassWithCompositeIdAndMapping data1 = new DummyClassWithCompositeIdAndMapping();
        data1.setId(new DummyClassCompositeId (1, "1"));
        data1.setTestString("essai");
        DummyClassWithCompositeIdAndMapping data2 = new DummyClassWithCompositeIdAndMapping();
        data2.setId(new DummyClassCompositeId (2, "2"));
        data2.setTestString("essai");

        // first insert
        service.insertData (data1);
        service.insertData (data2);

        // first search
        List<DummyClassWithCompositeIdAndMapping> testsList = service.readAllData (DummyClassWithCompositeIdAndMapping.class,
                Arrays.asList((Serializable[]) new DummyClassCompositeId[] {new DummyClassCompositeId (1, "1"),
                new DummyClassCompositeId (2, "2")}));
        // Both keys exist, so the call must return exactly 2 objects.
        assertTrue ("both data found", testsList.size() == 2);

        // table deletion
        service.dropTable(DummyClassWithCompositeIdAndMapping.class);
        // The rows are not deleted one by one first; dropping the table removes them along with
        // it.
        assertTrue ("table is deleted exist", !service.doesTableExists(DummyClassWithCompositeIdAndMapping.class));
    }
    
    @Ignore
    @Test
    public void testStaleCheckable() throws Exception {
        // TODO
    }

    @Ignore
    @Test
    public void testCustomWhereClause() throws Exception {
        // TODO
    }

    @Ignore
    @Test
    public void testPrimaryKeys() throws Exception {
        // TODO
    }

    @Ignore
    @Test
    public void testTransactions() throws Exception {
        // TODO
    }

}
