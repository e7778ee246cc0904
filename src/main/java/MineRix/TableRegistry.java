/*
 * Holds tables in slot order, each with attributes and up to 1024 columns. getOrAddTable and
 * Table.indexOfColumn create a slot the first time they see a table key or column number, and most
 * accessors then take those slot numbers. setColumnNameForId and setColumnEnabledForId instead
 * match a table's id field, and they update every table that carries it.
 */
package MineRix;

public class TableRegistry {

    /**
     * Scans the filled slots and appends only on a miss, so keys a, b, a return 0, 1, 0.
     */
    public int getOrAddTable(int tableKey) {
        for (int idx = 0; idx < tableCount; idx++) {
            if (tables[idx].key == tableKey) {
                return idx;
            }
        }
        tables[tableCount] = new Table();
        tables[tableCount].key = tableKey;

        tableCount++;
        return tableCount - 1;
    }

    public int getTableKey(int tableID) {
        return tables[tableID].key;
    }

    /**
     * Returns -1 on a miss and adds nothing.
     */
    public int findTableIndex(int tableKey) {
        for (int idx = 0; idx < tableCount; idx++) {
            if (tables[idx].key == tableKey) {
                return idx;
            }
        }
        return -1;
    }

    public void setTableName(int tableID, String tableName) {
        tables[tableID].name = tableName;
    }

    public String getTableName(int tableID) {
        return tables[tableID].name;
    }

    public void setTablePosition(int tableID, int position) {
        tables[tableID].position = position;
    }

    public int getTablePosition(int tableID) {
        return tables[tableID].position;
    }

    public void setTableLength(int tableID, int length) {
        tables[tableID].length = length;
    }

    public int getTableLength(int tableID) {
        return tables[tableID].length;
    }

    public void setTableSchema(int tableID, String schema) {
        tables[tableID].schema = schema;
    }

    public String getTableSchema(int tableID) {
        return tables[tableID].schema;
    }

    public void setTableOwner(int tableID, String owner) {
        tables[tableID].owner = owner;
    }

    public String getTableOwner(int tableID) {
        return tables[tableID].owner;
    }

    public void setTableId(int tableID, int id) {
        tables[tableID].id = id;
    }

    public int getTableId(int tableID) {
        return tables[tableID].id;
    }

    public void setTableComment(int tableID, String comment) {
        tables[tableID].comment = comment;
    }

    public String getTableComment(int tableID) {
        return tables[tableID].comment;
    }

    public void setTablePrimaryKey(int tableID, boolean primarykey) {
        tables[tableID].primaryKey = primarykey;
    }

    public boolean isTablePrimaryKey(int tableID) {
        return tables[tableID].primaryKey;
    }

    public void setTableIndexed(int tableID, boolean indexed) {
        tables[tableID].indexed = indexed;
    }

    public boolean isTableIndexed(int tableID) {
        return tables[tableID].indexed;
    }

    public void setTableNullable(int tableID, boolean nullable) {
        tables[tableID].nullable = nullable;
    }

    public boolean isTableNullable(int tableID) {
        return tables[tableID].nullable;
    }

    /**
     * Adds the column when its number is absent, unlike findColumnIndexByNumber, which returns -1.
     */
    public int findColumnIndex(int tableID, int columnOrdinal) {
        return tables[tableID].indexOfColumn(columnOrdinal);
    }

    public int getColumnCount(int tableID) {
        return tables[tableID].columnCount;
    }

    public int findColumnIndexByNumber(int tableID, int columnNumber) {
        for (int idx = 0; idx < tables[tableID].columnCount; idx++) {
            if (tables[tableID].columns[idx].number == columnNumber) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Matches the id field set by setTableId, not the slot number. Every matching table and column
     * is updated, and no match changes nothing.
     */
    public void setColumnNameForId(int tableID, int columnNumber, String columnName) {
        for (int idx = 0; idx < tableCount; idx++) {
            if (tables[idx].id == tableID) {
                for (int idx2 = 0; idx2 < tables[idx].columnCount; idx2++) {
                    if (tables[idx].columns[idx2].number == columnNumber) {
                        tables[idx].columns[idx2].columnName = columnName;
                    }
                }
            }
        }
    }

    public void setColumnEnabledForId(int tableID, int columnNumber, boolean enabled) {
        for (int idx = 0; idx < tableCount; idx++) {
            if (tables[idx].id == tableID) {
                for (int idx2 = 0; idx2 < tables[idx].columnCount; idx2++) {
                    if (tables[idx].columns[idx2].number == columnNumber) {
                        tables[idx].columns[idx2].enabled = enabled;
                    }
                }
            }
        }
    }

    public void setColumnName(int tableID, int columnIndex, String columnName) {
        tables[tableID].columns[columnIndex].columnName = columnName;
    }

    public String getColumnName(int tableID, int columnIndex) {
        return tables[tableID].columns[columnIndex].columnName;
    }

    public void setColumnType(int tableID, int columnIndex, int type) {
        tables[tableID].columns[columnIndex].type = type;
    }

    public int getColumnType(int tableID, int columnIndex) {
        return tables[tableID].columns[columnIndex].type;
    }

    public void setColumnEnabled(int tableID, int columnIndex, boolean enabled) {
        tables[tableID].columns[columnIndex].enabled = enabled;
    }

    public boolean isColumnEnabled(int tableID, int columnIndex) {
        return tables[tableID].columns[columnIndex].enabled;
    }

    /**
     * Returns the first column in slot order with that type, or -1.
     */
    public int findColumnIndexByType(int tableID, int type) {
        for (int idx = 0; idx < tables[tableID].columnCount; idx++) {
            if (tables[tableID].columns[idx].type == type) {
                return idx;
            }
        }
        return -1;
    }

    public class Table {

        public class Column {

            /**
             * The column number that lookups match on. A new column's name is empty and it stays
             * disabled until set.
             */
            int number = 0;
            public String columnName = "";
            int type = 0;
            public boolean enabled = false;
        }
        public int key = 0;
        public String name = new String();
        public String schema = new String();
        /**
         * Stays -1 until setTableId runs, so the ...ForId methods reach this table before then
         * only when given -1.
         */
        public int id = -1;
        public String owner = new String();
        public String comment = new String();
        public int columnCount = 0;
        public boolean primaryKey = false;
        public boolean indexed = false;
        public boolean nullable = false;
        public int position = 0;
        public int length = 0;
        /**
         * Column slots are filled from 0 as indexOfColumn creates them.
         */
        public Column[] columns = new Column[1024];

        /**
         * Returns the existing slot or appends one: numbers 5, 2, 5 give 0, 1, 0.
         */
        public int indexOfColumn(int columnOrdinal) {
            for (int idx = 0; idx < columnCount; idx++) {
                if (columns[idx].number == columnOrdinal) {
                    return idx;
                }
            }
            columns[columnCount] = new Column();
            columns[columnCount].number = columnOrdinal;

            columnCount++;
            return columnCount - 1;
        }
    }
    /**
     * Number of filled table slots; getOrAddTable increases it.
     */
    public int tableCount = 0;
    private Table[] tables = new Table[8192];
}
