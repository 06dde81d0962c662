// Stand-in for hrdbs's container (panel) of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.HashMap;
import java.util.Map;

public class ContainerParam {
    private String number;
    private String name;
    private String type;
    private String parentNumber;
    private String location;
    private String suffix;
    private int index;
    private Boolean collapsible;
    private Map<String, Object> containerRuleMap = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Boolean getCollapsible() {
        return collapsible;
    }

    public void setCollapsible(Boolean collapsible) {
        this.collapsible = collapsible;
    }

    public Map<String, Object> getContainerRuleMap() {
        return containerRuleMap;
    }

    public void setContainerRuleMap(Map<String, Object> containerRuleMap) {
        this.containerRuleMap = containerRuleMap == null ? new HashMap<>() : containerRuleMap;
    }
}
