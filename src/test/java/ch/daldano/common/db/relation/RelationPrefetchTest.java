/*
 * Checks that reading one A's B inside an open DataSession also loads the other A's B. Two A rows
 * point at B ids 91 and 92, and after the first getter call the B with id 92 is already among the
 * session's loaded objects. The tables are created in the test and dropped in finally, after the
 * session is closed.
 */
package ch.daldano.common.db.relation;

import ch.daldano.common.db.dao.DataSession;
import ch.daldano.common.db.dao.PersistenceManager;
import ch.daldano.common.db.relation.testobjects.A;
import ch.daldano.common.db.relation.testobjects.B;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

/**
 * Reads A's relation, which has a prefetch method, inside a DataSession.
 */
public class RelationPrefetchTest extends TestCase {

    public void testPrefetchedRelationInDataSession() throws Exception {
        // The configuration is stored before PersistenceManager.getService is called on the same
        // registry.
        Registry registry = new WebRegistry((HttpSession) null);
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, new ConfigurationManager("testDB.properties"));
        PersistenceManager service = PersistenceManager.getService(registry);

        service.createTable(A.class);
        service.createTable(B.class);
        service.insertData(new A(1L, 91L));
        service.insertData(new A(2L, 92L));
        service.insertData(new B(91L, "VALA"));
        service.insertData(new B(92L, "VALB"));
        // Opened after the inserts and before the listing, so the relations registered by
        // listAllDatas belong to this session.
        DataSession session = new DataSession();
        try {
            // listing registers both relations; the first getter prefetches every waiting B
            A a = service.listAllDatas(A.class).get(0);
            assertEquals("VALA", a.getBInstance().getValue());
            // Id 92 belongs to the second A, whose getter is never called, so this value comes
            // from the prefetch.
            assertEquals("VALB", session.getLoadedObject(B.class, 92L).getValue());
        } finally {
            session.closeDataSession();
            service.dropTable(A.class);
            service.dropTable(B.class);
        }
    }
}
