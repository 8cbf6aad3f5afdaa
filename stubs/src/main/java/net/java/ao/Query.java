/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao;

/**
 * A selection of rows by an SQL where clause and its parameters.
 */
public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];

    public static Query select() {
        return new Query();
    }

    public Query from(final Class<? extends Entity> type) {
        return this;
    }

    public Query where(final String clause, final Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    String getWhereClause() {
        return whereClause;
    }

    Object[] getWhereParams() {
        return whereParams;
    }
}
