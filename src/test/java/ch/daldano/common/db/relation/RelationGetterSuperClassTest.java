/*
 * Checks the relation from ChildA to B on a test database. Before each test, setUp builds fresh
 * tables with 13 ChildA rows and 9 B rows; each test then reads row 1 and follows getBInstance.
 * The cases cover reading the linked B, persisting a new link through updateData, and loading
 * another B after the cached one is cleared and the id changed in memory. setUp calls tearDown
 * first, so tables left by an earlier run are dropped before they are created again.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.PersistenceManager;
import ch.daldano.common.db.relation.testobjects.A;
import ch.daldano.common.db.relation.testobjects.B;
import ch.daldano.common.db.relation.testobjects.ChildA;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelationGetterSuperClassTest extends TestCase {

    private static Logger logger = Logger.getLogger (RelationTest.class);

    private PersistenceManager service = null;
    
    @Override
    @Before
    protected void setUp() throws Exception {
        
        super.setUp();
        
        // The registry gets no session, and the configuration is stored in application scope
        // before the registry is handed to PersistenceManager.getService.
        Registry registry = new WebRegistry((HttpSession)null);
        
        ConfigurationManager configMan = new ConfigurationManager("testDB.properties");
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, configMan);

        service = PersistenceManager.getService(registry);
        
        // tearDown already catches each drop; this catch ignores anything else, so setup goes on.
        try {
            tearDown ();
        } catch (Exception uException) {}
        
        service.createTable(ChildA.class);
        service.createTable(B.class);
        
        // The second argument is the B id the row links to, as testGetter's VALA for row 1 relies
        // on. Rows 3 to 5 all share B 93.
        service.insertData(new ChildA(1L, 91L));
        service.insertData(new ChildA(2L, 92L));
        service.insertData(new ChildA(3L, 93L));
        service.insertData(new ChildA(4L, 93L));
        service.insertData(new ChildA(5L, 93L));
        service.insertData(new ChildA(6L, 94L));
        service.insertData(new ChildA(7L, 94L));
        service.insertData(new ChildA(8L, 95L));
        service.insertData(new ChildA(9L, 95L));
        service.insertData(new ChildA(10L, 96L));
        service.insertData(new ChildA(11L, 97L));
        service.insertData(new ChildA(12L, 97L));
        service.insertData(new ChildA(13L, 98L));
        
        service.insertData(new B(91L, "VALA"));
        service.insertData(new B(92L, "VALB"));
        service.insertData(new B(93L, "VALC"));
        service.insertData(new B(94L, "VALD"));
        service.insertData(new B(95L, "VALE"));
        service.insertData(new B(96L, "VALF"));
        service.insertData(new B(97L, "VALG"));
        service.insertData(new B(98L, "VALH"));
        // No ChildA row links B 99, so a VAL9 result can only come from the switch in testSetter
        // or testRefetching.
        service.insertData(new B(99L, "VAL9"));
    }
    
    
    @Override
    @After
    protected void tearDown() throws Exception {
        // Each drop is caught and logged at debug level, so a missing table does not stop the
        // other drop.
        try {
            service.dropTable(A.class);
        } catch (Exception uException) {logger.debug ("tearDown", uException);}
        
        try {
            service.dropTable(B.class);
        } catch (Exception uException) {logger.debug ("tearDown", uException);}
    }
    
    @Test
    public void testDummy () throws Exception {
        
        ChildA a = service.readData(ChildA.class, new Long(1));
        assertNotNull(a);
    }
 
    @Test
    public void testGetter () throws Exception {
        
        ChildA a = service.readData(ChildA.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VALA", b.getValue());
    }
 
    @Test
    public void testSetter () throws Exception {
        
        ChildA a = service.readData(ChildA.class, new Long(1));
        assertNotNull(a);
        
        B bOther = service.readData(B.class, new Long(99));
        
        a.setBInstance(bOther);
        
        // The link counts as stored only if it survives this update and the fresh read below.
        service.updateData(a);
        a = service.readData(ChildA.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VAL9", b.getValue());
    }
 
    @Test
    public void testRefetching () throws Exception {
        
        ChildA a = service.readData(ChildA.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VALA", b.getValue());
        
        // Only in-memory changes, with no update: after clearing the cached B and setting id 99,
        // the getter is expected to load B 99 instead of returning VALA.
        a.setBInstance(null);
        a.setIdB(new Long(99));
        
        B otherB = a.getBInstance();
        assertNotNull (otherB);
        assertEquals ("VAL9", otherB.getValue());
    }
 
}
