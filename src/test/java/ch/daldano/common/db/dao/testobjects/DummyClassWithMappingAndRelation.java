/*
 * Test bean with the same three properties as DummyClassWithMapping plus two more: a String code
 * and a DummyClassStringId object, both null at start. It does not implement OrderedData.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.pojo.StringImageable;

public class DummyClassWithMappingAndRelation extends StringImageable {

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

    /**
     * These accessors and those for otherDummy are independent. Setting one leaves the other
     * unchanged, so nothing in this class keeps the code and the object in agreement.
     */
    private String codeOtherDummy = null;
    
    public String getCodeOtherDummy() {
        return codeOtherDummy;
    }
    
    public void setCodeOtherDummy(String codeOtherDummy) {
        this.codeOtherDummy = codeOtherDummy;
    }

    private DummyClassStringId otherDummy = null;
    
    public DummyClassStringId getOtherDummy() {
        return otherDummy;
    }
    
    public void setOtherDummy(DummyClassStringId otherDummy) {
        this.otherDummy = otherDummy;
    }

}
