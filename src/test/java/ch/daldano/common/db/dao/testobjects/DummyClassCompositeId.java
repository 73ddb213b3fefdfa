/*
 * Two-part key, an int and a String, used as the id type of the composite-id test beans. Its
 * fields and accessors are package-private, so only code in this package can read or set them.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.pojo.StringImageable;

import java.io.Serializable;

public class DummyClassCompositeId extends StringImageable implements Serializable {

    private static final long serialVersionUID = -5083414803057454923L;

    /**
     * Leaves test at 0 and otherTest null. The owning beans build their default id this way.
     */
    public DummyClassCompositeId() {}
    
    public DummyClassCompositeId(int test, String otherTest) {
        this.test = test;
        this.otherTest = otherTest;
    }
    
    int test;
    
    int getTest() {
        return test;
    }
    
    void setTest(int test) {
        this.test = test;
    }

    String otherTest;
    
    String getOtherTest() {
        return otherTest;
    }
    
    void setOtherTest(String otherTest) {
        this.otherTest = otherTest;
    }
    
}
