// Stand-in for hrdbs's field of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.HashMap;
import java.util.Map;

import kd.hdtc.hrdbs.common.pojo.NodeParam;

public class FieldParam extends NodeParam {
    private String name;
    private String type;
    private String isv;
    private String containerNumber;
    private String tableField;
    private int index;
    private boolean basedata;
    private boolean invisible;
    private Map<String, Object> fieldRuleMap = new HashMap<>();
    private FieldListParam fieldListParam;
    private EntryParam entryParam;
    private boolean autoGenFieldName = true;
    private boolean deleted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    public String getTableField() {
        return tableField;
    }

    public void setTableField(String tableField) {
        this.tableField = tableField;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isBasedata() {
        return basedata;
    }

    public void setBasedata(boolean basedata) {
        this.basedata = basedata;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public Map<String, Object> getFieldRuleMap() {
        return fieldRuleMap;
    }

    public void setFieldRuleMap(Map<String, Object> fieldRuleMap) {
        this.fieldRuleMap = fieldRuleMap == null ? new HashMap<>() : fieldRuleMap;
    }

    public FieldListParam getFieldListParam() {
        return fieldListParam;
    }

    public void setFieldListParam(FieldListParam fieldListParam) {
        this.fieldListParam = fieldListParam;
    }

    public EntryParam getEntryParam() {
        return entryParam;
    }

    public void setEntryParam(EntryParam entryParam) {
        this.entryParam = entryParam;
    }

    public boolean isAutoGenFieldName() {
        return autoGenFieldName;
    }

    public void setAutoGenFieldName(boolean autoGenFieldName) {
        this.autoGenFieldName = autoGenFieldName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** The generator then keeps the given table field instead of deriving one. */
    public void cancelAutoGenFieldName() {
        this.autoGenFieldName = false;
    }

    /** Marks the field to be removed from the generated form. */
    public void delete() {
        this.deleted = true;
    }
}
