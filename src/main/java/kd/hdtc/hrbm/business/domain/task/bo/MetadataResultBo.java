/*
 * Holds one generated metadata entry as plain strings. It is built through the three-argument
 * constructor, which DataResultBo.addMetadataResultBo calls with entity number, entity id and
 * version number in that order, or filled through the setters.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

/**
 * 生成的元数据：实体编码、实体id、版本号
 */
public class MetadataResultBo {

    private String entityNumber;
    private String entityId;
    private String versionNumber;

    public MetadataResultBo() {
    }

    public MetadataResultBo(String entityNumber, String entityId, String versionNumber) {
        this.entityNumber = entityNumber;
        this.entityId = entityId;
        this.versionNumber = versionNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
}
