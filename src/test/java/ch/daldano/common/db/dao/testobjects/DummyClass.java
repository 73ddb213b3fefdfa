/*
 * Serialisable test bean with an int and a String property, starting as 0 and null. Through
 * OrderedData it names testString as its sort property, in ascending order.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.db.dao.OrderedData;
import ch.daldano.common.pojo.StringImageable;

public class DummyClass extends StringImageable implements OrderedData {

    private static final long serialVersionUID = 3257074810520885895L;
    
    private int test = 0;
    
    public void setTest(int test) {
        this.test = test;
    }
    public int getTest() {
        return test;
    }
    
    private String testString = null;
    
    public void setTestString(String testString) {
        this.testString = testString;
    }
    public String getTestString() {
        return testString;
    }

    /**
     * Both extract methods return constants, so every instance reports the same ordering whatever
     * its values.
     */
    public String extractOrderProperty() {
        return "testString";
    }

    public String extractDirection() {
        return "ASC";
    }

}
