/*
 * Maps design element classes to the field type stored on property rows, and field types to the
 * parser of their configuration. META_FIELD_MAP is keyed by the element's class name; a class not
 * in it has no field type. Only types that point at other data carry a configuration: the base
 * data family is read by BasedataMetaDataFieldParser, base data property fields by
 * AssistantMetaDataFieldParser. Every other type, and a null type, gets no parser (null). Parsers
 * hold no state, so one instance of each is shared.
 */
package kd.hdtc.hrbm.business.common.metadatafield.parse;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;

/**
 * @desc: 字段配置解析器工厂
 */
public class MetaDataFieldParserFactory {

    private static final String COMMON_FIELD_PACKAGE = "kd.bos.metadata.entity.commonfield.";

    private static final String BUSINESS_FIELD_PACKAGE = "kd.bos.metadata.entity.businessfield.";

    /**
     * 字段元素类名 -> 字段类型
     */
    public static final Map<String, String> META_FIELD_MAP = ImmutableMap.<String, String>builder()
            .put(COMMON_FIELD_PACKAGE + "TextField", FieldTypeEnum.TEXTFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "MuliLangTextField", FieldTypeEnum.MULILANGTEXTFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "LargeTextField", FieldTypeEnum.LARGETEXTFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "BigIntField", FieldTypeEnum.BIGINTFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "IntegerField", FieldTypeEnum.INTEGERFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "DecimalField", FieldTypeEnum.DECIMALFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "DateTimeField", FieldTypeEnum.DATETIMEFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "CheckBoxField", FieldTypeEnum.CHECKBOXFIELD.getType())
            .put(COMMON_FIELD_PACKAGE + "ComboField", FieldTypeEnum.COMBOFIELD.getType())
            .put(BUSINESS_FIELD_PACKAGE + "BasedataField", FieldTypeEnum.BASEDATAFIELD.getType())
            .put(BUSINESS_FIELD_PACKAGE + "MulBasedataField", FieldTypeEnum.MULBASEDATAFIELD.getType())
            .put(BUSINESS_FIELD_PACKAGE + "BasedataPropField", FieldTypeEnum.BASEDATAPROPFIELD.getType())
            .put(BUSINESS_FIELD_PACKAGE + "OrgField", FieldTypeEnum.ORGFIELD.getType())
            .build();

    private static final IMetaDataFieldParser<Map<String, Object>> BASEDATA_PARSER = new BasedataMetaDataFieldParser();

    private static final IMetaDataFieldParser<Map<String, Object>> ASSISTANT_PARSER = new AssistantMetaDataFieldParser();

    /**
     * 字段类型 -> 配置解析器
     */
    private static final Map<String, IMetaDataFieldParser<Map<String, Object>>> PARSER_MAP =
            ImmutableMap.<String, IMetaDataFieldParser<Map<String, Object>>>builder()
                    .put(FieldTypeEnum.BASEDATAFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.MULBASEDATAFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.ORGFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.ASSISTANTFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.HISMODELBASEDATAFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.MULHISMODELBASEDATAFIELD.getType(), BASEDATA_PARSER)
                    .put(FieldTypeEnum.BASEDATAPROPFIELD.getType(), ASSISTANT_PARSER)
                    .build();

    private MetaDataFieldParserFactory() {
    }

    /**
     * 获取字段类型对应的配置解析器
     *
     * @param fieldType 字段类型
     * @return 解析器，该类型无配置时返回null
     */
    public static IMetaDataFieldParser<Map<String, Object>> getMetaDataFieldParser(String fieldType) {
        return fieldType == null ? null : PARSER_MAP.get(fieldType);
    }
}
