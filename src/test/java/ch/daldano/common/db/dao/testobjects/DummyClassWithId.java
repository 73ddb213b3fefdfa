/*
 * Test bean with an int id starting at 0 and a testString property. Through OrderedData it names
 * testString as its ascending sort property.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.db.dao.OrderedData;
import ch.daldano.common.pojo.StringImageable;

public class DummyClassWithId extends StringImageable implements OrderedData {

    private static final long serialVersionUID = 3257074810520885895L;
    
    /**
     * Being a primitive, the id is never null; an unset id reads as 0.
     */
    private int id = 0;
    
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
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
