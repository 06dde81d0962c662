/*
 * Mutable holder for the form id, form number, entity number and entity id of an embedded form,
 * plus a flag saying whether it is one. The fields have no access modifier, so classes in this
 * package can read and write them without the accessors.
 */
package kd.hdtc.hrbm.business.domain.model.bean;

/**
 * @desc: 逻辑实体对应的内嵌单据元数据数据包
 */
public class EmbedMetaDataBean {
    /**
     * 内嵌主表formId
     */
    String refFormId;
    /**
     * 内嵌主表formNumber
     */
    String refFormNumber;
    /**
     * 内嵌主表对应的主实体编码
     */
    String refEntityNumber;
    /**
     * 内嵌主表对应的主实体Id
     */
    String refEntityId;
    /**
     * 是否内嵌单据
     */
    Boolean isEmbedForm;

    public String getRefFormId() {
        return refFormId;
    }

    public void setRefFormId(String refFormId) {
        this.refFormId = refFormId;
    }

    public String getRefFormNumber() {
        return refFormNumber;
    }

    public void setRefFormNumber(String refFormNumber) {
        this.refFormNumber = refFormNumber;
    }

    public String getRefEntityNumber() {
        return refEntityNumber;
    }

    public void setRefEntityNumber(String refEntityNumber) {
        this.refEntityNumber = refEntityNumber;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    /**
     * The flag is a boxed Boolean and stays null until it is set, so a caller that unboxes it
     * directly gets a NullPointerException.
     */
    public Boolean getIsEmbedForm() {
        return isEmbedForm;
    }

    /**
     * The parameter is named embedForm but is stored in the isEmbedForm field.
     */
    public void setIsEmbedForm(Boolean embedForm) {
        isEmbedForm = embedForm;
    }
}
