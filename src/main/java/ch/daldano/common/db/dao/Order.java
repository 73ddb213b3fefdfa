package ch.daldano.common.db.dao;

import ch.daldano.common.pojo.Coded;

/**
 * Sort direction of an ordered listing; the code is the SQL keyword.
 */
public enum Order implements Coded {
    ASC, DESC;

    public String getCode() {
        return name();
    }
}
