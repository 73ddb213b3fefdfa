package ch.daldano.common.db.relation.testobjects;

/**
 * Holds the id of its parent; the parent is woven by a relation to Category itself, named with
 * its full class name in Category.map.xml. The relation of untyped has a composite reader
 * parameter without a type.
 */
public class Category {

    private Long id;
    private Long idParent;
    private Category parent;
    private Category untyped;

    public Category() {
    }

    public Category(Long id, Long idParent) {
        this.id = id;
        this.idParent = idParent;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdParent() {
        return idParent;
    }

    public void setIdParent(Long idParent) {
        this.idParent = idParent;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public Category getUntyped() {
        return untyped;
    }

    public void setUntyped(Category untyped) {
        this.untyped = untyped;
    }
}
