/*
 * Mapped example class with an int id and a title; extending StringImageable gives it the toString
 * that Example prints when it reads and lists books.
 */
package ch.daldano.common.example;

import ch.daldano.common.pojo.StringImageable;

/**
 * The example's mapped class, see Book.map.xml.
 */
public class Book extends StringImageable {

    private int id;
    private String title;

    public Book() {
    }

    public Book(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
