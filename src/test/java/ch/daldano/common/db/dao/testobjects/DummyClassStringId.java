/*
 * Test bean keyed by a String id, with id and testString both starting as null. Like the other
 * OrderedData beans here, it orders by testString ascending. DummyClassWithMappingAndRelation
 * holds one as its otherDummy.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.db.dao.OrderedData;
import ch.daldano.common.pojo.StringImageable;

public class DummyClassStringId extends StringImageable implements OrderedData {

    private static final long serialVersionUID = 3257074810520885895L;
    
    private String id = null;
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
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
