// Stand-in for the host's database helper: ids for a table from the stand-in id counter.
package kd.bos.db;

import kd.bos.id.ID;

public class DB {
    private DB() {
    }

    /** A new long id for a row of the given table (the stand-in keeps one counter for all tables). */
    public static long genLongId(String tableName) {
        return ID.genLongId();
    }
}
