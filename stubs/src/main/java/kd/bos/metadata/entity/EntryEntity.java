// Stand-in for the host's entry design element.
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<EntryEntity> {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
