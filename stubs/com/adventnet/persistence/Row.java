// Stand-in for the persistence framework's Row: one row of a named table, columns kept in the
// order they are set.
package com.adventnet.persistence;

import java.util.LinkedHashMap;

public class Row {
    private final String tableName;
    private final LinkedHashMap<String, Object> columns = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String column, Object value) {
        columns.put(column, value);
    }

    /** Columns are numbered from 1, in the order they were set. */
    public Object get(int index) {
        return columns.values().toArray()[index - 1];
    }

    public LinkedHashMap<String, Object> getColumns() {
        return columns;
    }
}
