// Stand-in for hrdbs's base part of a metadata generation parameter (what is generated, where, from which parent).
package kd.hdtc.hrdbs.common.pojo.metadata;

import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;

public class BaseParam {
    private MetadataGenTypeEnum type;
    private String entityId;
    private String appId;
    private String bizUnitId;
    private String metadataNumber;
    private String metadataName;
    private String modelType;
    private String parentId;
    private String refEntityNumber;
    private String tableName;
    private boolean autoTableName = true;

    public MetadataGenTypeEnum getType() {
        return type;
    }

    public void setType(MetadataGenTypeEnum type) {
        this.type = type;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getMetadataNumber() {
        return metadataNumber;
    }

    public void setMetadataNumber(String metadataNumber) {
        this.metadataNumber = metadataNumber;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRefEntityNumber() {
        return refEntityNumber;
    }

    public void setRefEntityNumber(String refEntityNumber) {
        this.refEntityNumber = refEntityNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isAutoTableName() {
        return autoTableName;
    }

    public void setAutoTableName(boolean autoTableName) {
        this.autoTableName = autoTableName;
    }

    /** The generator then keeps the given table name instead of deriving one. */
    public void cancelAutoTableName() {
        this.autoTableName = false;
    }
}
