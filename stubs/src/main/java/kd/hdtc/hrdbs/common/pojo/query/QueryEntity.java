// Stand-in for hrdbs's entity joined into a generated query.
package kd.hdtc.hrdbs.common.pojo.query;

import java.util.ArrayList;
import java.util.List;

public class QueryEntity {
    private String number;
    private String name;
    private String alias;
    private QueryEntity mainQueryEntity;
    private List<RelationCondition> relationConditionList = new ArrayList<>();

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public QueryEntity getMainQueryEntity() {
        return mainQueryEntity;
    }

    public void setMainQueryEntity(QueryEntity mainQueryEntity) {
        this.mainQueryEntity = mainQueryEntity;
    }

    public List<RelationCondition> getRelationConditionList() {
        return relationConditionList;
    }

    public void setRelationConditionList(List<RelationCondition> relationConditionList) {
        this.relationConditionList = relationConditionList == null ? new ArrayList<>() : relationConditionList;
    }
}
