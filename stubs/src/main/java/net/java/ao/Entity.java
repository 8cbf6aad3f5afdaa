/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao;

/**
 * A row of a table, handed out by the EntityManager as a proxy of its interface. Getters read the
 * row as it was loaded; setters are written to the database on save().
 */
public interface Entity {
    int getID();

    void save();
}
