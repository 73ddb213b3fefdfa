package ch.daldano.common.db.dao;

import ch.daldano.common.db.dao.testobjects.DummyClass;
import ch.daldano.common.db.dao.testobjects.DummyClassWithCompositeId;
import ch.daldano.common.db.dao.testobjects.DummyClassWithCompositeIdAndMapping;
import ch.daldano.common.db.dao.testobjects.DummyClassWithId;
import ch.daldano.common.db.dao.testobjects.DummyClassWithMapping;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Extends TestCase, so the runner calls setUp, tearDown and methods whose names start with "test";
 * keep that naming when adding tests.
 */
public class DataSessionTest extends TestCase {
    private static Logger logger = Logger.getLogger(DataSessionTest.class);

    private PersistenceManager service = null;
    private DataSession dataSession = null;

    @Before
    public void setUp() throws Exception {
        super.setUp();

        // Creating the config part of the registry
        Registry registry = new WebRegistry((HttpSession)null);
        ConfigurationManager configMan = new ConfigurationManager("testDB.properties");
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, configMan);

        // The configuration manager is stored in the registry before getService, so the
        // persistence manager is obtained from a registry that already holds it.
        this.service = PersistenceManager.getService(registry);
        
        // remove all database existent objects if any
        try {
        	// Drops tables left by an earlier aborted run. dataSession is still null at this
        	// point, so tearDown closes nothing.
        	this.tearDown();        
        } 
        catch (Exception e) {
        	// ignorable
        }

        // Created only after the cleanup above, because tearDown closes any existing dataSession.
        this.dataSession = new DataSession();
    }

    @After
    public void tearDown() throws Exception {
        // Null when setUp calls this method for its initial cleanup.
        if (dataSession != null) {
            dataSession.closeDataSession();
        }
        try {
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

    @Test
    public void testCreateStoresInSession() throws Exception {
        this.service.createTable(DummyClassWithId.class);

        // first add data to DB
        DummyClassWithId data1 = new DummyClassWithId();
        data1.setId(1);
        data1.setTestString("essai");
        // No read follows the insert. Here the insert alone must make id 1 visible through
        // dataSession, which is a separate instance from the service.
        this.service.insertData (data1);

        // data should now be in session
        DummyClassWithId storedData = dataSession.getLoadedObject(DummyClassWithId.class, 1);
        assertNotNull(storedData);
        assertEquals(storedData, data1);
    }

    @Test
    public void testReadStoresInSession() throws Exception {
        this.service.createTable(DummyClassWithId.class);

        // first add data to DB
        DummyClassWithId data1 = new DummyClassWithId();
        data1.setId(1);
        data1.setTestString("essai");
        // After this insert, the session entries for the class are cleared while the row stays in
        // the table. Finding id 1 below then shows that readData reloaded it.
        this.service.insertData (data1);

        // now clean the session
        dataSession.deleteAllDatas(DummyClassWithId.class);

        // now read the data in the DB to session
        this.service.readData(DummyClassWithId.class, 1);

        // now data should be in session
        DummyClassWithId storedData = dataSession.getLoadedObject(DummyClassWithId.class, 1);
        assertNotNull(storedData);
        assertEquals(storedData, data1);
    }

    @Test
    public void testListStoresInSession() throws Exception {
        this.service.createTable(DummyClassWithId.class);

        // first add data to DB
        DummyClassWithId data1 = new DummyClassWithId();
        data1.setId(1);
        data1.setTestString("essai");
        this.service.insertData (data1);

        // second add data to DB
        DummyClassWithId data2 = new DummyClassWithId();
        data2.setId(2);
        data2.setTestString("essai");
        // Both rows share "essai", so the single listDatas call below must load ids 1 and 2 into
        // the session.
        this.service.insertData (data2);

        // now clean the session
        dataSession.deleteAllDatas(DummyClassWithId.class);

        // now read the data in the DB to session
        this.service.listDatas(DummyClassWithId.class, "TestString", "essai");

        // now data should be in session
        DummyClassWithId storedData1 = dataSession.getLoadedObject(DummyClassWithId.class, 1);
        assertNotNull(storedData1);
        assertEquals(storedData1, data1);
        DummyClassWithId storedData2 = dataSession.getLoadedObject(DummyClassWithId.class, 2);
        assertNotNull(storedData2);
        assertEquals(storedData2, data2);
    }
}
