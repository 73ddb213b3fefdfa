/*
 * Contract for objects that expose a string code through getCode.
 */
package ch.daldano.common.db.dao;

public interface CodedEnum {
    public String getCode ();
}
