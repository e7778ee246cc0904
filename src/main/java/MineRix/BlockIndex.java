/*
 * Keeps a table of integer keys in insertion order, with a flag, label and name per slot.
 * findOrAddIndex or findIndex turns a key into its slot number, and every other method takes that
 * slot number.
 */
package MineRix;

public class BlockIndex {

    private class Block {

        int flag = 0;
        String label = "";
        int key = -1;
        String name = "";
    }
    public int count = 0;
    /**
     * Only slots 0 to count-1 are filled, and both lookups scan them in order.
     */
    private Block[] entries = new Block[8192];

    /**
     * Find/Add a index.
     * @param key : key to look up
     * @return : index
     */
    public int findOrAddIndex(int key) {
        for (int idx = 0; idx < count; idx++) {
            if (entries[idx].key == key) {
                return idx;
            }
        }
        // Reached only when no filled slot holds the key, so each key gets one slot: adding keys
        // 7, 3, 7 returns 0, 1, 0.
        entries[count] = new Block();
        entries[count].key = key;

        count++;
        return count - 1;
    }

    public int getKey(int indexNo) {
        return entries[indexNo].key;
    }

    public int findIndex(int key) {
        for (int idx = 0; idx < count; idx++) {
            if (entries[idx].key == key) {
                return idx;
            }
        }
        return -1;
    }

    public void setName(int indexNo, String name) {
        // The setters ignore a slot number at or past count; the getters have no such check.
        if (indexNo >= count) {
            return;
        }
        entries[indexNo].name = name;
    }

    public String getName(int indexNo) {
        return entries[indexNo].name;
    }

    public void setLabel(int indexNo, String label) {
        if (indexNo >= count) {
            return;
        }
        entries[indexNo].label = label;
    }

    public String getLabel(int indexNo) {
        return entries[indexNo].label;
    }

    public void setFlag(int indexNo, int flag) {
        if (indexNo >= count) {
            return;
        }
        entries[indexNo].flag = flag;
    }

    public int getFlag(int indexNo) {
        return entries[indexNo].flag;
    }
}
