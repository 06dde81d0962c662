/*
 * Field of a plain type. The field takes the row's name, propkey (as number), fieldtype (as
 * type), isv and index, and a MustInput rule from the row's mustinput flag. The table field is
 * left to the generator and to the case-rule handles. Subclasses add the rules of their type
 * through fillFieldRule, which runs last.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;

/**
 * @desc: 普通字段处理器
 */
public class CommonMetaDataFieldHandle implements IMetaDataFieldHandle {

    @Override
    public FieldParam initBaseParam(DynamicObject propDy) {
        FieldParam fieldParam = new FieldParam();
        fieldParam.setName(propDy.getString("name"));
        fieldParam.setNumber(propDy.getString("propkey"));
        fieldParam.setType(propDy.getString("fieldtype"));
        fieldParam.setIsv(propDy.getString("isv"));
        fieldParam.setIndex(propDy.getInt("index"));
        Map<String, Object> fieldRuleMap = fieldParam.getFieldRuleMap();
        if (fieldRuleMap == null) {
            fieldRuleMap = new HashMap<>(8);
            fieldParam.setFieldRuleMap(fieldRuleMap);
        }
        fieldRuleMap.put("MustInput", propDy.getBoolean("mustinput"));
        fillFieldRule(fieldRuleMap, propDy);
        return fieldParam;
    }

    /**
     * 补充字段类型特有的规则，默认不处理
     *
     * @param fieldRuleMap 字段规则
     * @param propDy       模型属性
     */
    protected void fillFieldRule(Map<String, Object> fieldRuleMap, DynamicObject propDy) {
    }
}
