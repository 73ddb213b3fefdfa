package ch.daldano.common.db.relation.testobjects;

/**
 * Holds the id of a B; its B property is woven by the relation in A.map.xml.
 */
public class A {

    private Long id;
    private Long idB;
    private B bInstance;

    public A() {
    }

    public A(Long id, Long idB) {
        this.id = id;
        this.idB = idB;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdB() {
        return idB;
    }

    public void setIdB(Long idB) {
        this.idB = idB;
    }

    public B getBInstance() {
        return bInstance;
    }

    public void setBInstance(B bInstance) {
        this.bInstance = bInstance;
    }
}
