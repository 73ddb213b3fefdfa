/*
 * Test bean with an int, a String and a third String named notPersisted, each a plain
 * getter/setter pair. Unlike the beans with ids, it does not implement OrderedData, so it supplies
 * no sort property.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.pojo.StringImageable;

public class DummyClassWithMapping extends StringImageable {

    private static final long serialVersionUID = -1395405783144401304L;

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

    private String notPersisted = null;
    
    public void setNotPersisted(String notPersisted) {
        this.notPersisted = notPersisted;
    }
    
    public String getNotPersisted() {
        return notPersisted;
    }

}
