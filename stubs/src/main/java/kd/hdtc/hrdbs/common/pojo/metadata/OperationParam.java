// Stand-in for hrdbs's form operation of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationParam {
    private String id;
    private String key;
    private String name;
    private String type;
    private String operationType;
    private List<Map<String, Object>> pluginList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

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

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<Map<String, Object>> getPluginList() {
        return pluginList;
    }

    public void setPluginList(List<Map<String, Object>> pluginList) {
        this.pluginList = pluginList == null ? new ArrayList<>() : pluginList;
    }
}
