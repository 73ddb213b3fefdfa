/*
 * Checks the relation between A and B on a test database, plus a Category relation that points to
 * its own class. Before each test, setUp builds fresh tables with 13 A rows linking B ids 91 to
 * 98, and one extra B 99 that no row uses. Each test reads A row 1 and follows getBInstance:
 * directly, after persisting a switch to B 99, or after clearing the cached B and changing the id
 * in memory. tearDown drops both tables and then runs the TestCase teardown.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.PersistenceManager;
import ch.daldano.common.db.relation.testobjects.A;
import ch.daldano.common.db.relation.testobjects.B;
import ch.daldano.common.db.relation.testobjects.Category;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelationTest extends TestCase {

    private static Logger logger = Logger.getLogger (RelationTest.class);

    private PersistenceManager service = null;
    
    @Override
    @Before
    protected void setUp() throws Exception {
        
        super.setUp();
        
        // No session is given; the testDB.properties configuration is registered in application
        // scope before the registry is passed to PersistenceManager.getService.
        Registry registry = new WebRegistry((HttpSession)null);
        
        ConfigurationManager configMan = new ConfigurationManager("testDB.properties");
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, configMan);

        service = PersistenceManager.getService(registry);
        
        // Drops any tables left by an aborted run before they are created again; exceptions are
        // ignored.
        try {
            tearDown ();
        } catch (Exception uException) {}
        
        service.createTable(A.class);
        service.createTable(B.class);
        
        // Arguments are the A id and the B id it links to. Row 1 links B 91, whose value VALA
        // testGetter expects.
        service.insertData(new A(1L, 91L));
        service.insertData(new A(2L, 92L));
        service.insertData(new A(3L, 93L));
        service.insertData(new A(4L, 93L));
        service.insertData(new A(5L, 93L));
        service.insertData(new A(6L, 94L));
        service.insertData(new A(7L, 94L));
        service.insertData(new A(8L, 95L));
        service.insertData(new A(9L, 95L));
        service.insertData(new A(10L, 96L));
        service.insertData(new A(11L, 97L));
        service.insertData(new A(12L, 97L));
        service.insertData(new A(13L, 98L));
        
        service.insertData(new B(91L, "VALA"));
        service.insertData(new B(92L, "VALB"));
        service.insertData(new B(93L, "VALC"));
        service.insertData(new B(94L, "VALD"));
        service.insertData(new B(95L, "VALE"));
        service.insertData(new B(96L, "VALF"));
        service.insertData(new B(97L, "VALG"));
        service.insertData(new B(98L, "VALH"));
        // No A row links B 99, so reading VAL9 shows the link was switched.
        service.insertData(new B(99L, "VAL9"));
    }
    
    
    @Override
    @After
    protected void tearDown() throws Exception {
        try {
            service.dropTable(A.class);
        } catch (Exception uException) {logger.debug ("tearDown", uException);}
        
        try {
            service.dropTable(B.class);
        } catch (Exception uException) {logger.debug ("tearDown", uException);}
        
        // Runs after both drops, whose failures are caught, so the TestCase teardown is always
        // reached.
        super.tearDown ();
    }
    
    @Test
    public void testDummy () throws Exception {
        
        A a = service.readData(A.class, new Long(1));
        assertNotNull(a);
    }
 
    @Test
    public void testGetter () throws Exception {
        
        A a = service.readData(A.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VALA", b.getValue());
    }
 
    @Test
    public void testSetter () throws Exception {
        
        A a = service.readData(A.class, new Long(1));
        assertNotNull(a);
        
        B bOther = service.readData(B.class, new Long(99));
        
        a.setBInstance(bOther);
        
        // Persists the new link; the fresh read below checks the stored row rather than the object
        // in hand.
        service.updateData(a);
        
        a = service.readData(A.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VAL9", b.getValue());
    }
 
    @Test
    public void testRefetching () throws Exception {
        
        A a = service.readData(A.class, new Long(1));
        assertNotNull(a);
        
        B b = a.getBInstance();
        assertNotNull (b);
        assertEquals ("VALA", b.getValue());
        
        // Changes only the object in memory. Clearing the cached B and setting id 99 should make
        // the getter fetch B 99 instead of returning VALA.
        a.setBInstance(null);
        a.setIdB(new Long(99));
        
        B otherB = a.getBInstance();
        assertNotNull (otherB);
        assertEquals ("VAL9", otherB.getValue());
    }

    /**
     * Category relates to its own class, named in full: the getter reads the parent. Its relation
     * whose composite parameter has no type is refused.
     */
    @Test
    public void testRelationToItsOwnClass () throws Exception {
        // Category is created here rather than in setUp, and the finally block drops it even when
        // an assertion fails.
        service.createTable(Category.class);
        try {
            // The root, with a null parent, is inserted before child 2, which names it as parent.
            service.insertData(new Category(1L, null));
            service.insertData(new Category(2L, 1L));
            Category child = service.readData(Category.class, new Long(2));
            assertEquals (Long.valueOf(1), child.getParent().getId());
            try {
                // Expected to throw RelationRTException with exactly this message; reaching fail
                // means the getter built the parameter anyway.
                child.getUntyped();
                fail ("a composite parameter without a type was built");
            } catch (RelationRTException e) {
                assertEquals ("A composite reader parameter needs a type", e.getMessage());
            }
        } finally {
            service.dropTable(Category.class);
        }
    }
 
}
