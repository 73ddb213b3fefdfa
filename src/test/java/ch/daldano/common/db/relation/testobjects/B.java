/*
 * Target of A's relation: a Long id, which A holds as idB, and a string value that the relation
 * test reads after loading.
 */
package ch.daldano.common.db.relation.testobjects;

public class B {

    private Long id;
    private String value;

    public B() {
    }

    public B(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
