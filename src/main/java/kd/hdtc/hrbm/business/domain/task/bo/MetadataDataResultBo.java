/*
 * Holds the id and number of one generated metadata data record, fillable through the two-argument
 * constructor or field by field through the setters.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

/**
 * 生成的元数据数据（页签表单、扩展查询等）：id 与编码
 */
public class MetadataDataResultBo {

    private String id;
    private String number;

    public MetadataDataResultBo() {
    }

    public MetadataDataResultBo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
