/*
 * Holds one field entry of a data-fix configuration: the field key, its remark, and a data-fix
 * flag kept as a String. The constructor sets all three, and the setters can change them later.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

public class DFFieldEntryBo {

    String fieldKey;
    String fieldRemark;
    String isDataFix;

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldRemark() {
        return fieldRemark;
    }

    public String getIsDataFix() {
        return isDataFix;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldRemark(String fieldRemark) {
        this.fieldRemark = fieldRemark;
    }

    public void setIsDataFix(String isDataFix) {
        this.isDataFix = isDataFix;
    }

    public DFFieldEntryBo(String fieldKey, String fieldRemark, String isDataFix) {
        this.fieldKey = fieldKey;
        this.fieldRemark = fieldRemark;
        this.isDataFix = isDataFix;
    }
}
