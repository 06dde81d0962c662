/*
 * Common part of the parsers whose configuration is a JSON object: parseItems reads the object
 * into a mutable map (blank text gives an empty map), and parseAlias returns its "caption" entry.
 * A caption stored as localised text (a language-to-text object) yields its text in the default
 * language, or the first non-empty one.
 */
package kd.hdtc.hrbm.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: JSON对象配置解析器
 */
public abstract class AbstractMapMetaDataFieldParser implements IMetaDataFieldParser<Map<String, Object>> {

    /**
     * 显示名称
     */
    public static final String CAPTION = "caption";

    @Override
    public String parseAlias(String fieldConfig) {
        Object caption = parseItems(fieldConfig).get(CAPTION);
        if (caption instanceof Map) {
            Map<?, ?> localeMap = (Map<?, ?>) caption;
            Object defaultValue = localeMap.get(LocaleString.DEFAULT_LANG);
            if (defaultValue != null && HRStringUtils.isNotEmpty(defaultValue.toString())) {
                return defaultValue.toString();
            }
            return localeMap.values().stream()
                    .filter(value -> value != null && HRStringUtils.isNotEmpty(value.toString()))
                    .map(Object::toString)
                    .findFirst()
                    .orElse(null);
        }
        return caption == null ? null : caption.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> parseItems(String fieldConfig) {
        if (HRStringUtils.isEmpty(fieldConfig)) {
            return new HashMap<>(4);
        }
        Map<String, Object> items = JsonUtils.castType(fieldConfig, Map.class);
        return items == null ? new HashMap<>(4) : new HashMap<>(items);
    }

    /**
     * 配置内容序列化
     *
     * @param items 配置内容
     * @return JSON文本
     */
    protected String toConfig(Map<String, Object> items) {
        return JsonUtils.toStr(items);
    }
}
