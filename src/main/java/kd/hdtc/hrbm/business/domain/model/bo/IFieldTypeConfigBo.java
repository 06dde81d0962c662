/*
 * Field-type configuration of an extension case: the field types the logic entity page offers
 * for new properties. FieldTypeConfigFactory picks the configuration from the page's extension
 * case.
 */
package kd.hdtc.hrbm.business.domain.model.bo;

import java.util.Set;

/**
 * @desc: 字段类型配置
 */
public interface IFieldTypeConfigBo {

    /**
     * 获取可选的字段类型
     *
     * @return 字段类型集合，不可修改
     */
    Set<String> getFieldTypeSet();
}
