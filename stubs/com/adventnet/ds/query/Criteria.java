// Stand-in for the query framework's Criteria: column = value conditions joined with AND.
// Comparator 0 (EQUAL) is the only one used.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * Ignores the comparator, so every condition renders as =, unlike the framework's Criteria,
     * which honours it.
     */
    public Criteria(Column column, Object value, int comparator) {
        columns.add(column);
        values.add(value);
    }

    public Criteria and(Criteria other) {
        columns.addAll(other.columns);
        values.addAll(other.values);
        return this;
    }

    /** The WHERE clause, with one ? per value. */
    public String toSQL() {
        StringBuilder sql = new StringBuilder();
        for (Column column : columns) {
            sql.append(sql.length() == 0 ? "" : " AND ").append(column.getColumnName()).append(" = ?");
        }
        return sql.toString();
    }

    public List<Object> getValues() {
        return values;
    }
}
