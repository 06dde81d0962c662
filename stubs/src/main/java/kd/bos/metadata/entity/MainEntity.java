// Stand-in for the host's main-entity design element.
package kd.bos.metadata.entity;

public class MainEntity extends EntityItem<MainEntity> {
    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
