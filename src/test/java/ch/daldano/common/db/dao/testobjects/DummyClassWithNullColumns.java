/*
 * Test object whose id is an int starting at 0 and whose day, moment and content start as null, so
 * storing a fresh instance stores null for a java.sql.Date, a Timeshot and an InputStream.
 */
package ch.daldano.common.db.dao.testobjects;

import ch.daldano.common.date.Timeshot;

import java.io.InputStream;
import java.sql.Date;

/**
 * Its day, moment and content are left null when stored.
 */
public class DummyClassWithNullColumns {

    private int id = 0;
    /**
     * A java.sql.Date, unlike the java.util.Date of DummyClassWithVersion.
     */
    private Date day = null;
    private Timeshot moment = null;
    private InputStream content = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Timeshot getMoment() {
        return moment;
    }

    public void setMoment(Timeshot moment) {
        this.moment = moment;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }
}
