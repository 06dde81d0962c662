// Stand-in for hrdbs's join condition between a sub entity and the main entity of a query.
package kd.hdtc.hrdbs.common.pojo.query;

public class RelationCondition {
    private String mainEntityProp;
    private String mainEntityPropName;
    private String subEntityProp;
    private String subEntityPropName;
    private String condition = "=";

    public String getMainEntityProp() {
        return mainEntityProp;
    }

    public void setMainEntityProp(String mainEntityProp) {
        this.mainEntityProp = mainEntityProp;
    }

    public String getMainEntityPropName() {
        return mainEntityPropName;
    }

    public void setMainEntityPropName(String mainEntityPropName) {
        this.mainEntityPropName = mainEntityPropName;
    }

    public String getSubEntityProp() {
        return subEntityProp;
    }

    public void setSubEntityProp(String subEntityProp) {
        this.subEntityProp = subEntityProp;
    }

    public String getSubEntityPropName() {
        return subEntityPropName;
    }

    public void setSubEntityPropName(String subEntityPropName) {
        this.subEntityPropName = subEntityPropName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
