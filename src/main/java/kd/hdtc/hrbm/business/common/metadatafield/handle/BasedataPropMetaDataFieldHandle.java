/*
 * Field showing a property of a base data field of the same form. Besides the common part, it
 * takes from the row's fieldconfig the key of that base data field as the RefBaseFieldId rule and
 * the property shown as the RefDisplayProp rule; a missing entry is left out.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.common.metadatafield.parse.AssistantMetaDataFieldParser;

/**
 * @desc: 基础资料属性字段处理器
 */
public class BasedataPropMetaDataFieldHandle extends CommonMetaDataFieldHandle {

    private final AssistantMetaDataFieldParser parser = new AssistantMetaDataFieldParser();

    @Override
    protected void fillFieldRule(Map<String, Object> fieldRuleMap, DynamicObject propDy) {
        Map<String, Object> config = parser.parseItems(propDy.getString("fieldconfig"));
        Object baseDataNumber = config.get(AssistantMetaDataFieldParser.BASE_DATA_NUMBER);
        if (baseDataNumber != null) {
            fieldRuleMap.put("RefBaseFieldId", baseDataNumber.toString());
        }
        Object baseDataPropNumber = config.get(AssistantMetaDataFieldParser.BASE_DATA_PROP_NUMBER);
        if (baseDataPropNumber != null) {
            fieldRuleMap.put("RefDisplayProp", baseDataPropNumber.toString());
        }
    }
}
