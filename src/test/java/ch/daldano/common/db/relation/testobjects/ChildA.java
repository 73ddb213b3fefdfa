package ch.daldano.common.db.relation.testobjects;

/**
 * Declares nothing of its own: the woven getter and setter of its B come from A. Its mapping
 * has no relation and uses A's table.
 */
public class ChildA extends A {

    public ChildA() {
    }

    public ChildA(Long id, Long idB) {
        super(id, idB);
    }
}
