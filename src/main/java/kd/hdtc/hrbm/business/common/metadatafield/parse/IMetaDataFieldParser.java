/*
 * Contract for turning a field design element into the configuration text stored in a property
 * row's fieldconfig column, and for reading that text back. fieldConfigContent writes it,
 * parseAlias gives the display text kept in fieldextattrname, parseItems gives the structured
 * content. The BasedataField overload lets callers hand an org field over as a base data field;
 * by default it is read like any other element.
 */
package kd.hdtc.hrbm.business.common.metadatafield.parse;

import java.util.List;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * @desc: 字段配置解析器
 *
 * @param <T> 解析后的配置内容类型
 */
public interface IMetaDataFieldParser<T> {

    /**
     * 生成字段配置内容
     *
     * @param item  字段元素
     * @param items 实体全部元素，用于查找被引用的元素
     * @return 配置内容，无可配置内容时返回null
     */
    String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> items);

    /**
     * 生成基础资料字段配置内容
     *
     * @param item  基础资料字段元素
     * @param items 实体全部元素
     * @return 配置内容
     */
    default String fieldConfigContent(BasedataField item, List<EntityItem<?>> items) {
        return fieldConfigContent((EntityItem<?>) item, items);
    }

    /**
     * 解析配置内容的显示名称
     *
     * @param fieldConfig 配置内容
     * @return 显示名称，配置为空时返回null
     */
    String parseAlias(String fieldConfig);

    /**
     * 解析配置内容
     *
     * @param fieldConfig 配置内容
     * @return 解析结果，配置为空时返回空结果
     */
    T parseItems(String fieldConfig);
}
