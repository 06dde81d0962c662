/*
 * Limited field-type configuration: only the plain types (text, multi-language text, integer,
 * decimal, date-time, check box, combo and base data). Subclasses widen it by returning further
 * types from getOtherSet; getFieldTypeSet gives the plain types followed by those.
 */
package kd.hdtc.hrbm.business.domain.model.bo.fieldtype;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrbm.business.domain.model.bo.IFieldTypeConfigBo;

/**
 * @desc: 有限字段配置
 */
public class LimitFieldTypeConfigBo implements IFieldTypeConfigBo {

    private static final Set<String> BASE_FIELD_TYPE_SET = ImmutableSet.of(
            FieldTypeEnum.TEXTFIELD.getType(),
            FieldTypeEnum.MULILANGTEXTFIELD.getType(),
            FieldTypeEnum.INTEGERFIELD.getType(),
            FieldTypeEnum.DECIMALFIELD.getType(),
            FieldTypeEnum.DATETIMEFIELD.getType(),
            FieldTypeEnum.CHECKBOXFIELD.getType(),
            FieldTypeEnum.COMBOFIELD.getType(),
            FieldTypeEnum.BASEDATAFIELD.getType());

    @Override
    public Set<String> getFieldTypeSet() {
        return ImmutableSet.<String>builder().addAll(BASE_FIELD_TYPE_SET).addAll(getOtherSet()).build();
    }

    /**
     * 基础字段类型之外的字段类型，默认没有
     *
     * @return 字段类型集合
     */
    protected Set<String> getOtherSet() {
        return Collections.emptySet();
    }
}
