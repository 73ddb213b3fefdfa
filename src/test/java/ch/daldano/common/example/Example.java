/*
 * Runs the library end to end with the settings in example.properties. It creates the Book table,
 * inserts two books, reads one by id, lists all, deletes both by id, lists again, drops the table
 * and prints whether it still exists. The connection provider from the same registry is stopped
 * last, after every PersistenceManager call.
 */
package ch.daldano.common.example;

import javax.servlet.http.HttpSession;

import ch.daldano.common.db.DBConnectionProvider;
import ch.daldano.common.db.dao.PersistenceManager;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

/**
 * Uses the library as a caller would: settings in a registry, a mapped class, and its objects
 * stored, read, listed and deleted through the PersistenceManager.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Registry registry = new WebRegistry((HttpSession) null);
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION,
                new ConfigurationManager("example.properties"));
        PersistenceManager persistenceManager = PersistenceManager.getService(registry);

        persistenceManager.createTable(Book.class);
        persistenceManager.insertData(new Book(1, "Dune"));
        persistenceManager.insertData(new Book(2, "Solaris"));
        // Reads by the int id passed to the constructor, so this is the book titled Solaris.
        System.out.println("read by id 2: " + persistenceManager.readData(Book.class, 2));
        System.out.println("listed: " + persistenceManager.listAllDatas(Book.class));
        persistenceManager.deleteDataById(Book.class, 1);
        persistenceManager.deleteDataById(Book.class, 2);
        // Both rows were deleted by id, so this listing is expected to be empty.
        System.out.println("after delete: " + persistenceManager.listAllDatas(Book.class));
        persistenceManager.dropTable(Book.class);
        // Negated, so true means the table no longer exists.
        System.out.println("table dropped: " + !persistenceManager.doesTableExists(Book.class));
        // Stopped only after the last database call.
        DBConnectionProvider.getService(registry).stop();
    }
}
