/*
 * Test bean with a DummyClassCompositeId key and a testString property ordered ascending. Its
 * members match DummyClassWithCompositeId one for one, so only the class itself tells the two
 * apart.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.db.dao.OrderedData;
import ch.daldano.common.pojo.StringImageable;

public class DummyClassWithCompositeIdAndMapping extends StringImageable implements OrderedData {

    private static final long serialVersionUID = 3257074810520885895L;
    
    /**
     * Defaults to an empty key rather than null, as in the sibling class.
     */
    private DummyClassCompositeId id = new DummyClassCompositeId();
    
    public void setId(DummyClassCompositeId id) {
        this.id = id;
    }
    
    public DummyClassCompositeId getId() {
        return id;
    }

    private String testString = null;
    
    public void setTestString(String testString) {
        this.testString = testString;
    }
    public String getTestString() {
        return testString;
    }

    public String extractOrderProperty() {
        return "testString";
    }

    public String extractDirection() {
        return "ASC";
    }

}
