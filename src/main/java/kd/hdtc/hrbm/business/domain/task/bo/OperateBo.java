/*
 * Holds one operation in memory, built either empty or from an operation row. The row constructor
 * copies id, number, name and service class, parses the opparam JSON text into an ordered
 * parameter map, and maps the existrule code to an enum. The parameter map is never null, because
 * it starts empty and its setter turns null into a new empty map.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.common.enums.OperateExistRuleEnum;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 扩展案例操作（hrbm_operate）：编码、名称、操作服务类、操作参数与已存在规则
 */
public class OperateBo {

    private long id;
    private String number;
    private String name;
    private String serviceClass;
    /**
     * Initial empty map kept when the row has no opparam text.
     */
    private Map<String, Object> operateParamMap = new LinkedHashMap<>(8);
    private OperateExistRuleEnum operateExistRuleEnum;

    public OperateBo() {
    }

    /**
     * 由操作记录构建（需含 number,name,serviceclass,opparam,existrule）
     *
     * @param operateDy hrbm_operate 记录
     */
    public OperateBo(DynamicObject operateDy) {
        this.id = operateDy.getLong("id");
        this.number = operateDy.getString("number");
        this.name = operateDy.getString("name");
        this.serviceClass = operateDy.getString("serviceclass");
        String opParam = operateDy.getString("opparam");
        if (!StringUtils.isEmpty(opParam)) {
            // Copies the parsed map into a LinkedHashMap, so the stored map is modifiable and
            // separate from what JsonUtils returned.
            this.operateParamMap = new LinkedHashMap<>(JsonUtils.castType(opParam, Map.class));
        }
        // The enum comes from the code in the row; OperateExistRuleEnum.getByCode decides what an
        // unknown code gives.
        this.operateExistRuleEnum = OperateExistRuleEnum.getByCode(operateDy.getString("existrule"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * @return 操作参数，未配置时为空map（不为null）
     */
    public Map<String, Object> getOperateParamMap() {
        return operateParamMap;
    }

    public void setOperateParamMap(Map<String, Object> operateParamMap) {
        // Stores the given map itself; only null is replaced.
        this.operateParamMap = operateParamMap == null ? new LinkedHashMap<>(8) : operateParamMap;
    }

    /**
     * @return 已存在规则，未配置时为null（预置数据按跳过处理）
     */
    public OperateExistRuleEnum getOperateExistRuleEnum() {
        return operateExistRuleEnum;
    }

    public void setOperateExistRuleEnum(OperateExistRuleEnum operateExistRuleEnum) {
        this.operateExistRuleEnum = operateExistRuleEnum;
    }
}
