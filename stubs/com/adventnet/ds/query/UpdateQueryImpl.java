// Stand-in for the query framework's UpdateQueryImpl: an UPDATE of one table.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;

public class UpdateQueryImpl {
    private final String tableName;
    private final LinkedHashMap<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String column, Object value) {
        updateColumns.put(column, value);
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public LinkedHashMap<String, Object> getUpdateColumns() {
        return updateColumns;
    }
}
