/*
 * Configuration of a base data property field, which shows one property of a base data field of
 * the same form. The text is a JSON object: "baseDataNumber" holds the key of that base data
 * field, "baseDataPropNumber" the property shown, and "caption" the base data field's name and
 * the property joined by a dot. A list column of such a field therefore reads
 * baseDataNumber + "." + baseDataPropNumber. An element of any other kind, or one whose base data
 * field is not among the items, still gets the property but no baseDataNumber.
 */
package kd.hdtc.hrbm.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataPropField;

/**
 * @desc: 基础资料属性字段配置解析器
 */
public class AssistantMetaDataFieldParser extends AbstractMapMetaDataFieldParser {

    /**
     * 基础资料字段标识
     */
    public static final String BASE_DATA_NUMBER = "baseDataNumber";

    /**
     * 基础资料属性标识
     */
    public static final String BASE_DATA_PROP_NUMBER = "baseDataPropNumber";

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> items) {
        if (!(item instanceof BasedataPropField)) {
            return null;
        }
        BasedataPropField propField = (BasedataPropField) item;
        String propNumber = propField.getRefDisplayProp();
        Map<String, Object> config = new HashMap<>(4);
        config.put(BASE_DATA_PROP_NUMBER, propNumber);
        Optional<EntityItem<?>> baseDataField = items.stream()
                .filter(other -> Objects.equals(other.getId(), propField.getRefBaseFieldId()))
                .findFirst();
        if (baseDataField.isPresent()) {
            config.put(BASE_DATA_NUMBER, baseDataField.get().getKey());
            String baseDataName = baseDataField.get().getName() == null
                    ? baseDataField.get().getKey() : baseDataField.get().getName().getLocaleValue();
            config.put(CAPTION, baseDataName + "." + propNumber);
        }
        return toConfig(config);
    }
}
