/*
 * Test object implementing StaleCheckable with an id, a version starting at 0, a java.util.Date
 * and a readOnly string. Every accessor is plain field access, so any version check or read-only
 * handling happens in the code that stores it.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.db.dao.StaleCheckable;

import java.util.Date;

/**
 * A versioned object whose mapping has a read-only field.
 */
public class DummyClassWithVersion implements StaleCheckable {

    private int id = 0;
    /**
     * Only setVersion changes this; nothing in the class increments it.
     */
    private int version = 0;
    private Date date = null;
    private String readOnly = null;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public String getReadOnly() {
        return readOnly;
    }
    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }
}
