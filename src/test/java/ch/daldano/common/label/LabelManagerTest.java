/*
 * Tests LabelManager with a caller's LabelProvider that keeps labels in a labeltest (lang, code,
 * val) table of the test database. The provider is stored in the registry under
 * LabelProvider.SERVICE_APPLICATION_CONTEXT_KEY before LabelManager.getService is called.
 * LabelManager then writes dynamic labels through it and serves them along with static labels such
 * as greet, whose values this test does not store.
 */
package ch.daldano.common.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.daldano.common.db.DBConnectionProvider;
import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;

public class LabelManagerTest {

    /** The caller's provider: labels in a table of the test database. */
    static class TableLabelProvider implements LabelProvider {
        /**
         * Reads take their own connection from this provider and release it; writes use the
         * connection passed in and never close or release it.
         */
        private final DBConnectionProvider db;

        TableLabelProvider(DBConnectionProvider db) {
            this.db = db;
        }

        /**
         * Binds value, language, code in the SQL's order, which differs from the argument order.
         */
        public void insertLabel(Connection connection, Integer languageId, String labelCode, String labelValue) {
            update(connection, "INSERT INTO labeltest (val, lang, code) VALUES (?, ?, ?)", labelValue, languageId, labelCode);
        }

        public void updateLabel(Connection connection, Integer languageId, String labelCode, String labelValue) {
            update(connection, "UPDATE labeltest SET val = ? WHERE lang = ? AND code = ?", labelValue, languageId, labelCode);
        }

        /**
         * Returns executeUpdate's count of removed rows, 0 when the language has no such code.
         */
        public int deleteLabel(Connection connection, Integer languageId, String labelCode) {
            return update(connection, "DELETE FROM labeltest WHERE lang = ? AND code = ?", languageId, labelCode);
        }

        /**
         * Loads the language's whole set and picks one code; null when it is missing, which the
         * test checks after deleting.
         */
        public String loadLabelValue(Integer languageId, String labelCode) {
            return load(languageId).getProperty(labelCode);
        }

        /**
         * Replaces any earlier entry for this language in the caller's map with a fresh load.
         */
        public void loadAllLanguageLabels(Integer languageId, Map<Integer, Properties> labelsByLanguageMap) {
            labelsByLanguageMap.put(languageId, load(languageId));
        }

        /**
         * Each call reads all codes of one language into a new Properties; a language with no rows
         * gives an empty one.
         */
        private Properties load(Integer languageId) {
            try {
                Connection connection = db.getConnection();
                try (PreparedStatement stmt = connection.prepareStatement("SELECT code, val FROM labeltest WHERE lang = ?")) {
                    stmt.setInt(1, languageId);
                    ResultSet rs = stmt.executeQuery();
                    Properties labels = new Properties();
                    while (rs.next()) {
                        labels.setProperty(rs.getString(1), rs.getString(2));
                    }
                    return labels;
                } finally {
                    // Released even when the query fails; the SQLException is then wrapped
                    // unchecked, since these methods declare none.
                    db.releaseConnection(connection);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Binds values to placeholders 1 to n in the given order with setObject: for a delete,
         * languageId goes to 1 and labelCode to 2.
         */
        private static int update(Connection connection, String sql, Object... values) {
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    stmt.setObject(i + 1, values[i]);
                }
                return stmt.executeUpdate();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs one DDL statement and releases the connection even if it fails.
     */
    private static void execute(DBConnectionProvider db, String sql) throws SQLException {
        Connection connection = db.getConnection();
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } finally {
            db.releaseConnection(connection);
        }
    }

    /**
     * One value, or two when languageId2 is not null: label("c", 1, "c-en", 2, "c-fr") maps 1 to
     * c-en and 2 to c-fr.
     */
    private static Label label(String code, Integer languageId, String value, Integer languageId2, String value2) {
        Label label = new Label();
        label.setCode(code);
        label.setAllValuesMap(new HashMap<Integer, String>());
        label.getAllValuesMap().put(languageId, value);
        if (languageId2 != null) {
            label.getAllValuesMap().put(languageId2, value2);
        }
        return label;
    }

    @Test
    public void staticAndDynamicLabels() throws Exception {
        Registry registry = new WebRegistry(null);
        registry.storeService("ConfigurationManager", Registry.Scope.APPLICATION, new ConfigurationManager("testDB.properties"));
        DBConnectionProvider db = DBConnectionProvider.getService(registry);
        // Dropping first keeps a table left by an earlier run from making CREATE fail.
        execute(db, "DROP TABLE IF EXISTS labeltest");
        execute(db, "CREATE TABLE labeltest (lang INT, code VARCHAR(64), val VARCHAR(255))");
        TableLabelProvider provider = new TableLabelProvider(db);
        registry.storeService(LabelProvider.SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, provider);
        try {
            LabelManager labels = LabelManager.getService(registry);
            List<Language> languages = labels.getLanguages();
            // Below, language 1 is English and 2 is French, as the greet checks show.
            assertEquals(Arrays.asList("en", "fr"), languages.stream().map(Language::getCode).collect(Collectors.toList()));

            labels.saveLabel(label("a", 1, "a-en", null, null));
            labels.saveLabel(label("b", 1, "b-en", null, null));
            labels.saveLabel(label("c", 1, "c-en", 2, "c-fr"));
            // Read from the provider directly, showing the French value reached the table.
            assertEquals("c-fr", provider.loadLabelValue(2, "c"));
            assertEquals("Hello", labels.getLabel(1, "greet"));
            assertEquals("Bonjour", labels.getLabel(2, "greet"));
            assertEquals("a-en", labels.getLabel(1, "a"));
            // A code with no label comes back as the code itself.
            assertEquals("unknown", labels.getLabel(1, "unknown"));
            Properties english = labels.loadLabels(1);
            assertEquals("Hello", english.getProperty("greet"));
            assertEquals("a-en", english.getProperty("a"));
            assertEquals("c-fr", labels.getDynamicLabel("c").getAllValuesMap().get(2));
            // Counts the dynamic labels a, b and c; the static greet is not counted.
            assertEquals(3, labels.getDynamicLabelsCount(1));
            // page: offset 1, limit 2
            assertEquals(Arrays.asList("a", "b"),
                    labels.getDynamicLabels(1, 2, 1).stream().map(Label::getCode).collect(Collectors.toList()));

            // Saving an existing code again replaces its English value, read back here from the
            // table.
            labels.saveLabel(label("c", 1, "c-new", null, null));
            assertEquals("c-new", provider.loadLabelValue(1, "c"));
            // Deleting by code alone removes the label in every language, French row included.
            labels.deleteLabel("c");
            assertNull(labels.getDynamicLabel("c"));
            assertNull(provider.loadLabelValue(2, "c"));
        } finally {
            // Dropped even when an assertion fails.
            execute(db, "DROP TABLE labeltest");
        }
    }
}
