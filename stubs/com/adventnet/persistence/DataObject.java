// Stand-in for the persistence framework's DataObject: the rows of one unit of work.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** The first row of the table, or null. */
    public Row getRow(String tableName) throws DataAccessException {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                return row;
            }
        }
        return null;
    }

    public List<Row> getRows() {
        return rows;
    }
}
