/*
 * Holds a query result as a table: column types and names in parallel arrays, and rows appended in
 * order, each an array of values meant to follow the columns.
 */
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.List;

public class TabularQueryResultData {
    public enum ColumnType {
        STRING, INTEGER, DATE, STRING_ARRAY, MAP_ARRAY
    }

    private final ColumnType[] types;
    private final String[] names;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public TabularQueryResultData(ColumnType[] types, String[] names) {
        this.types = types;
        this.names = names;
    }

    /**
     * The row is stored as given, with no check of its length or types against the columns.
     */
    public void addRow(Object[] values) {
        rows.add(values);
    }

    public ColumnType[] getTypes() {
        return types;
    }

    public String[] getNames() {
        return names;
    }

    /**
     * Returns the live list, so rows added later show through.
     */
    public List<Object[]> getRows() {
        return rows;
    }
}
