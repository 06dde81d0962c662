// Stand-in for hrdbs's entry (grid) of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryParam {
    private String entryKey;
    private String entryName;
    private String type;
    private String containerNumber;
    private String tableName;
    private boolean useSplitTable;
    private List<FieldParam> fieldParamList = new ArrayList<>();
    private Map<String, Object> fieldRuleMap = new HashMap<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isUseSplitTable() {
        return useSplitTable;
    }

    public void setUseSplitTable(boolean useSplitTable) {
        this.useSplitTable = useSplitTable;
    }

    public List<FieldParam> getFieldParamList() {
        return fieldParamList;
    }

    public void setFieldParamList(List<FieldParam> fieldParamList) {
        this.fieldParamList = fieldParamList == null ? new ArrayList<>() : fieldParamList;
    }

    public Map<String, Object> getFieldRuleMap() {
        return fieldRuleMap;
    }

    public void setFieldRuleMap(Map<String, Object> fieldRuleMap) {
        this.fieldRuleMap = fieldRuleMap == null ? new HashMap<>() : fieldRuleMap;
    }

    public void addFieldRule(String key, Object value) {
        fieldRuleMap.put(key, value);
    }
}
