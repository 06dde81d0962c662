/*
 * Splits a link condition read from the config's "condition" field on " and " into one
 * QueryConditionFieldExplainBo per clause, and turns them into a QFilter array. Linked clauses
 * need fillParam before buildQFilterArray, because filters are built from each clause's current
 * value.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;

public class QueryConditionBo implements Cloneable {
    private DynamicObject bloodRelationDy;
    private String conditionStr;
    private DataFixParam dataFixParam;
    private List<QueryConditionFieldExplainBo> fieldExplainBoList = Lists.newArrayList();

    public QueryConditionBo(DynamicObject bloodRelationDy, DataFixParam dataFixParam) {
        this.bloodRelationDy = bloodRelationDy;
        // Read once at construction; the clauses are parsed immediately by init, and malformed
        // clauses throw from the clause constructor.
        this.conditionStr = bloodRelationDy.getString("condition");
        this.dataFixParam = dataFixParam;
        init();
    }

    private void init() {
        // 根据and拆分
        List<String> singleConditionList = Splitter.on(" and ").trimResults().splitToList(conditionStr);
        // 拆分单个条件
        for (String singleCondition : singleConditionList) {
            // Every clause gets the same config number; trimmed clauses are parsed exactly as
            // written.
            fieldExplainBoList.add(new QueryConditionFieldExplainBo(singleCondition, bloodRelationDy.getString("number")));
        }
    }

    public List<QueryConditionFieldExplainBo> getFieldExplainBoList() {
        return fieldExplainBoList;
    }

    /**
     * Builds a new array from each clause's current field, symbol and value, so calling it again
     * after fillParam reflects the new values.
     */
    public QFilter[] buildQFilterArray() {
        List<QFilter> qFilterList = fieldExplainBoList.stream().map(it -> it.buildQFilter()).collect(Collectors.toList());
        return qFilterList.toArray(new QFilter[0]);
    }

    public DataFixParam getDataFixParam() {
        return dataFixParam;
    }

    public void setDataFixParam(DataFixParam dataFixParam) {
        this.dataFixParam = dataFixParam;
    }
}
