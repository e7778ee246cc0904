/*
 * Keeps a registry of entries (Column objects) in a fixed 8192-slot array, each holding up to 1024
 * Cell objects that describe its fields. Entries are appended by addOrFindIndex, keyed on a
 * parentKey and subKey pair, and columnCount marks the slots in use; every lookup scans those
 * slots linearly. Many cell accessors take a key that is first redirected through
 * getCellColumnIndex, the columnIndex stored in the cell at that position, while others such as
 * the Raw and At variants use the position directly. Cells must exist before use: ensureCellCount,
 * setSizeIfUnset and extendSize create them through ensureCells.
 */
package MineRix;

import java.util.BitSet;

public class SegmentRegistry {
  /**
   * Only slots below this count are scanned by lookups, and addOrFindIndex writes the next entry
   * at this slot.
   */
  public int columnCount = 0;
  private Column columns[] = new Column[8192];

  /**
   * Fills slots 0 to 2047 without touching columnCount, so these entries stay hidden from lookups,
   * and addOrFindIndex still puts a fresh Column into a slot when registering there.
   */
  public void initColumns() {
    for (int i = 0; i < 2048; i++) {
      this.columns[i] = new Column();
    }
  }

  /**
   * Rebuilds the statement on every call and caches it on the entry.
   */
  public String getInsertSql(int id) {
    return this.columns[id].buildInsertSql();
  }

  /**
   * Returns the text cached by the last getInsertSql call for this id, or an empty string before
   * any such call.
   */
  public String getSqlText(int id) {
    return this.columns[id].sqlText;
  }

  /**
   * key starts as parentKey in addOrFindIndex, so unless setKey changed it, entries sharing a
   * parentKey all match and the earliest registered wins; -1 when none match.
   */
  public int findIndexByKey(int key) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if (this.columns[idx].key == key) { return this.columns[idx].index; }
    }
    return -1;
  }
  
  public void setKey(int id, int key) {
    this.columns[id].key=key;
  }
  
  public int getKey(int id){
    return this.columns[id].key;
  }
  
  public void setStep(int id, int val){
    this.columns[id].step = val;
  }
  
  public int getStep(int id){
    return this.columns[id].step;
  }
  
  public void setAnchor(int id, int val){
    this.columns[id].anchor = val;
  }
  
  public int getAnchor(int id){
    return this.columns[id].anchor;
  }
  
  public void setEndIndex(int id, int val){
    this.columns[id].endIndex = val;
  }
  
  public int getEndIndex(int id){
    return this.columns[id].endIndex;
  }
  
  public void setPrimary(int id, boolean val){
    this.columns[id].primary = val;
  }
  
  public boolean isPrimary(int id){
    return this.columns[id].primary;
  }
  
  public void setOwner(int id, String val){
    this.columns[id].owner = val;
  }
  
  public String getOwner(int id){
    return this.columns[id].owner;
  }
  
  public void setTableName(int id,  String val){
    this.columns[id].tableName = val;
  }
  
  public void setSuffix(int id, String val){
    this.columns[id].suffix = val;
  }
  
  public String getTableName(int id){
    return this.columns[id].tableName;
  }
  
  public void setNumeric(int id, long val){
    this.columns[id].numeric=val;
  }
  
  public long getNumeric(int id){
    return this.columns[id].numeric;
  }
  
  public void setOrdinal(int id, int val){
    this.columns[id].ordinal=val;
  }
  
  public int getOrdinal(int id){
    return this.columns[id].ordinal;
  }

  /**
   * Returns the stored index, which addOrFindIndex makes equal to the slot; -1 when the pair is
   * not registered.
   */
  public int lookupIndex(int parentKey, int subKey) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if ((this.columns[idx].parentKey == parentKey) && (this.columns[idx].subKey == subKey)) { return this.columns[idx].index; }
    }
    return -1;
  }

  /**
   * Registering (7, 2) on an empty registry appends slot 0 with key 7 and table name T_7.2, and a
   * repeat call returns 0 again. A new entry has no cells, so its size or cell count must be set
   * before any cell accessor is used.
   */
  public int addOrFindIndex(int parentKey, int subKey) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if ((this.columns[idx].parentKey == parentKey) && (this.columns[idx].subKey == subKey)) { return this.columns[idx].index; }
    }
    this.columns[this.columnCount] = new Column();

    this.columns[this.columnCount].parentKey = parentKey;
    this.columns[this.columnCount].subKey = subKey;
    this.columns[this.columnCount].key = parentKey;
    setTableName(this.columnCount, "T_" + parentKey + "." + subKey);
    this.columns[this.columnCount].index = this.columnCount;

    this.columnCount++;
    return this.columnCount - 1;
  }

  public int getParentKey(int id) {
    return this.columns[id].parentKey;
  }

  public int findIndexByParentAndSub(int parentKey, int subKey) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if ((this.columns[idx].parentKey == parentKey) && (this.columns[idx].subKey == subKey)) { return this.columns[idx].index; }
    }
    return -1;
  }

  /**
   * Both names match case-sensitively and columns with a null owner are skipped. A null owner
   * argument throws once any column has an owner.
   */
  public int findIndexByNames(String owner, String tableName) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if (this.columns[idx].owner == null) continue;
      if ((this.columns[idx].owner.compareTo(owner) != 0) || (this.columns[idx].tableName == null) || (this.columns[idx].tableName.compareTo(tableName) != 0)) continue;
      return this.columns[idx].index;
    }

    return -1;
  }

  public int getSubKey(int id) {
    return this.columns[id].subKey;
  }

  public void setRequiredAndMode(int id, boolean required, int mode) {
    this.columns[id].required = required;
    this.columns[id].mode = mode;
  }

  public boolean isRequired(int id) {
    return this.columns[id].required;
  }

  public int getMode(int id) {
    return this.columns[id].mode;
  }

  /**
   * Returns the slot position of the entry with subKey 0 for this parentKey, rather than its
   * stored index.
   */
  public int findRootIndex(int parentKey) {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if ((this.columns[idx].parentKey == parentKey) && (this.columns[idx].subKey == 0)) { return idx; }
    }
    return -1;
  }

  /**
   * total, sum and accumulator are running counters: each add method returns the new value.
   */
  public int addToTotal(int id, int amount) {
    this.columns[id].total += amount;
    return this.columns[id].total;
  }

  public int getTotal(int id) {
    return this.columns[id].total;
  }

  public int getSize(int id) {
    return this.columns[id].size;
  }

  public int getCellCount(int id) {
    return this.columns[id].cellCount;
  }

  /**
   * Creates cells 0 to count-1 where missing and raises cellCount to count but never lowers it;
   * size is left as it was.
   */
  public int ensureCellCount(int id, int count) {
    this.columns[id].ensureCells(0, count);
    if (this.columns[id].cellCount < count) {
      this.columns[id].cellCount = count;
    }
    return this.columns[id].cellCount;
  }

  /**
   * Only the first call sets size; later calls succeed for the same size and return false,
   * changing nothing, for a different one. From size 0, a call with 5 creates cells 0 to 4 and
   * makes cellCount at least 5.
   */
  public boolean setSizeIfUnset(int id, int size) {
    if (this.columns[id].size == 0) {
      this.columns[id].size = size;
      this.columns[id].ensureCells(0, size);
      if (this.columns[id].cellCount < this.columns[id].size)
        this.columns[id].cellCount = this.columns[id].size;
    } else if (this.columns[id].size != size) {
      return false;
    }
    return true;
  }

  public int addToSum(int id, int amount) {
    this.columns[id].sum += amount;
    return this.columns[id].sum;
  }

  public int getSum(int id) {
    return this.columns[id].sum;
  }

  /**
   * New cells are created from the current size onward before size grows: size 3 plus 2 creates
   * cells 3 and 4 and returns 5. All positions must stay below 1024, the cell array length.
   */
  public int extendSize(int id, int amount) {
    this.columns[id].ensureCells(this.columns[id].size, amount);
    this.columns[id].size += amount;
    if (this.columns[id].cellCount < this.columns[id].size) {
      this.columns[id].cellCount = this.columns[id].size;
    }
    return this.columns[id].size;
  }

  /**
   * Only size is cleared; cells, cellCount and names stay, so a later setSizeIfUnset accepts any
   * size and reuses existing cells.
   */
  public void resetSize(int id) {
    this.columns[id].size = 0;
  }

  public int addToAccumulator(int id, int amount) {
    this.columns[id].accumulator += amount;
    return this.columns[id].accumulator;
  }

  public int getAccumulator(int id) {
    return this.columns[id].accumulator;
  }

  /**
   * The position is redirected through that cell's columnIndex, and the target cell's bit set is
   * intersected in place.
   */
  public void andCellBits(int id, int position, BitSet set) {
    int cellIndex = getCellColumnIndex(id,position);
    this.columns[id].cells[cellIndex].bits.and(set);
  }

  public void orCellBits(int id, int position, BitSet set) {
    int cellIndex = getCellColumnIndex(id,position);
    this.columns[id].cells[cellIndex].bits.or(set);
  }

  /**
   * Uses the position directly, unlike setCellEnabledByKey, which goes through columnIndex.
   */
  public void setCellEnabled(int id, int position, boolean flag) {
    this.columns[id].cells[position].enabled = flag;
  }

  public void setCellEnabledByKey(int id, int key, boolean flag) {
    int cellIndex = getCellColumnIndex(id,key);
    this.columns[id].cells[cellIndex].enabled = flag;
  }

  public boolean isCellEnabled(int id, int key) {
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].enabled;
  }

  /**
   * Changes the redirection that every key-based accessor uses for this position; ensureCells
   * first points each cell at itself.
   */
  public void setCellColumnIndex(int id, int position, int value) {
    this.columns[id].cells[position].columnIndex = value;
  }

  public int getCellColumnIndex(int id, int position) {
    return this.columns[id].cells[position].columnIndex;
  }

  /**
   * Reverse of getCellColumnIndex: finds, among the first cellCount cells, the position whose
   * columnIndex equals the given value, or -1. getCellTypeByPosition uses the result as an array
   * index directly.
   */
  public int findCellPosition(int id, int position) {
    for (int cellIndex = 0; cellIndex < this.columns[id].cellCount; cellIndex++) {
      if (this.columns[id].cells[cellIndex].columnIndex == position) {
        return cellIndex;
      }
    }
    return -1;
  }

  /**
   * Returns the cell's own BitSet, so changes the caller makes alter the stored mask.
   */
  public BitSet getCellBits(int id, int key) {
    int cellIndex = getCellColumnIndex(id,key);
     return this.columns[id].cells[cellIndex].bits;
  }

  public void setCellOrder(int id, int position, int value) {
    this.columns[id].cells[position].order = value;
  }

  public void setCellOrderByKey(int id, int key, int value) {
    int cellIndex = getCellColumnIndex(id, key);
    this.columns[id].cells[cellIndex].order = value;
  }

  public int getCellOrder(int id, int key) {
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].order;
  }

  /**
   * Writes only when overwrite is set or the current type is empty. Types are stored in lower
   * case, and a null type throws.
   */
  public void setCellTypeRaw(int tid, int cid, String type, boolean overwrite) {
    if (overwrite || this.columns[tid].cells[cid].type.length() == 0) {
      this.columns[tid].cells[cid].type = type.toLowerCase();
    }
  }

  /**
   * Same as setCellTypeRaw, but the position is redirected through columnIndex first.
   */
  public void setCellType(int tid, int key, String type, boolean overwrite) {
    int cid = getCellColumnIndex(tid, key);
    if (overwrite || this.columns[tid].cells[cid].type.length() == 0) {
      this.columns[tid].cells[cid].type = type.toLowerCase();
    }
  }

  public String getCellName(int id, int key) {
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].name;
  }

  /**
   * Matches case-insensitively over cellCount cells, while the rename checks below compare
   * case-sensitively over size cells.
   */
  public int findCellByName(int id, String name) {
    for (int idx = 0; idx < this.columns[id].cellCount; idx++) {
      if (this.columns[id].cells[idx].name.equalsIgnoreCase(name)) return idx;
    }
    return -1;
  }

  public String getCellNameAt(int id, int position) {
    return this.columns[id].cells[position].name;
  }

  /**
   * Fails when another cell among the first size cells already has the name, compared
   * case-sensitively. Giving a cell its current name succeeds, and cells at or beyond size are not
   * checked.
   */
  public boolean renameCellIfUnique(int id, int position, String name) {
    for (int idx = 0; idx < this.columns[id].size; idx++) {
      if ((this.columns[id].cells[idx].name != null) && (this.columns[id].cells[idx].name.compareTo(name) == 0) && (idx != position)) {
        return false;
      }
    }
    this.columns[id].cells[position].name = name;
    return true;
  }

  /**
   * The duplicate check excludes the redirected cell, not the position passed in, and the name is
   * written to that redirected cell.
   */
  public boolean renameCellByKey(int id, int key, String name) {
    int cellIndex = getCellColumnIndex(id, key);
    for (int idx = 0; idx < this.columns[id].size; idx++) {
      if ((this.columns[id].cells[idx].name != null) && (this.columns[id].cells[idx].name.compareTo(name) == 0) && (idx != cellIndex)) {
        return false;
      }
    }
    this.columns[id].cells[cellIndex].name = name;
    return true;
  }

  public String getCellTypeByPosition(int id, int position) {
    int cellIndex = findCellPosition(id, position);
    return this.columns[id].cells[cellIndex].type;
  }

  public String getCellTypeAt(int id, int position) {
    return this.columns[id].cells[position].type;
  }

  /**
   * Null or whitespace-only types return the fixed hint text instead.
   */
  public String getCellDisplayType(int id, int key) {
    int cellIndex = getCellColumnIndex(id, key);
    if ((this.columns[id].cells[cellIndex].type != null) && (this.columns[id].cells[cellIndex].type.trim().compareTo("") != 0)) {
      return this.columns[id].cells[cellIndex].type;
    }
    return "-- This Column can be any data type, please set larger detective row number";
  }

  /**
   * Writes the cell's visible field; isCellFlagged reads it back through the same redirection.
   */
  public void setCellFlag(int id, int key, boolean flag) {
    int cellIndex = getCellColumnIndex(id, key);
    this.columns[id].cells[cellIndex].visible = flag;
  }

  public boolean isCellFlagged(int id, int key) {
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].visible;
  }

  public void setCellWidthRaw(int id, int position, int value) {
    this.columns[id].cells[position].width = value;
  }

  public void setCellWidth(int id, int key, int value){
    int cellIndex = getCellColumnIndex(id, key);
    this.columns[id].cells[cellIndex].width=value;
  }

  public int getCellWidth(int id, int key){
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].width;
  }

  public void setCellLabel(int id, int key, String value){
    int cellIndex = getCellColumnIndex(id, key);
    this.columns[id].cells[cellIndex].label=value;
  }

  public String getCellLabel(int id, int key){
    int cellIndex = getCellColumnIndex(id, key);
    return this.columns[id].cells[cellIndex].label;
  }

  /**
   * Scans the first size cells and returns the first match's columnIndex rather than its position,
   * or -1 when no width matches.
   */
  public int findCellWithWidth(int id, int width) {
    for (int idx = 0; idx < this.columns[id].size; idx++) {
      if (this.columns[id].cells[idx].width == width) {
        return getCellColumnIndex(id, idx);
      }
    }
    return -1;
  }

  /**
   * One registered entry: identity keys, names, counters, a size, a cellCount that never drops
   * below size once set, and its cells.
   */
  public class Column {
    public int index = 0;
    public int anchor = -1;
    public int endIndex=-1;
    public int key = 0;
    public int subKey = 0;
    public int parentKey = 0;
    public boolean required = false;
    public boolean primary=false;
    public int ordinal = 0;
    /**
     * Owner and table name start empty rather than null, so findIndexByNames compares them unless
     * a caller stores null.
     */
    public String tableName = new String();
    public String owner = new String();
    public int size = 0;
    public int cellCount = 0;
    public int total = 0;
    public int accumulator = 0;
    public int sum = 0;
    public long numeric=0;
    public int mode = 0;
    public String sqlText = "";
    public int step=1;
    public String suffix="";
    /**
     * Slots stay null until ensureCells fills them; the accessors do not create cells.
     */
    public Cell cells[] = new Cell[1024];

    // Creates any missing cells in [start, start + count) with default bit masks.
    public void ensureCells(int start, int count) {
      for (int i = start; i < start + count; i++)
        if (this.cells[i] == null) {
          this.cells[i] = new Cell();
          this.cells[i].bits = new BitSet(24);
          // set(0, 23, true) sets bits 0 through 22 because the end bound is exclusive; the 24
          // given to the constructor is only an initial size.
          this.cells[i].bits.set(0, 23, true);
          this.cells[i].order=0;
          // Pointing each new cell at its own position makes key and position the same until
          // setCellColumnIndex changes it.
          this.cells[i].columnIndex=i;
        }
    }

    /**
     * Joins the names of the first cellCount cells, unquoted, after the double-quoted table name,
     * and caches the result in sqlText. Table T_7.2 with cells a and b gives insert into
     * "T_7.2"(a, b) plus a trailing space.
     */
    public String buildInsertSql() {
      String s = "insert into \"" + this.tableName + "\"(";
      for (int i = 0; i < cellCount; i++) {
        s += this.cells[i].name;
        if (i < this.cellCount - 1) s += ", ";
      }
      s += ") ";
      this.sqlText = s;
      return s;
    }

    /**
     * Per-field settings of an entry; a cell's columnIndex redirects key-based lookups to another
     * cell.
     */
    public class Cell {
      public BitSet bits;
      public String name="";
      public String type = "";
      public String label;
      public int order=0;
      public boolean visible=false;
      public int columnIndex=0;
      public boolean enabled=true;
      public int width = 0;
    }
  }
}
