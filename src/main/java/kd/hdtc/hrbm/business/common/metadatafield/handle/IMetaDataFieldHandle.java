/*
 * Contract for turning one property row of a logic entity (hrbm_prop) into what the metadata
 * generator builds from it. initBaseParam gives the field, or null when the row is not a field
 * (a panel, or a type no handle knows); the two-argument form also places the field in the named
 * container. initBasePanel adds what the row needs besides a field, such as a panel; it runs for
 * every row, whether or not a field came back.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;

/**
 * @desc: 模型属性转元数据字段处理器
 */
public interface IMetaDataFieldHandle {

    /**
     * 初始化字段参数，不指定所在容器
     *
     * @param propDy 模型属性
     * @return 字段参数，非字段属性返回null
     */
    FieldParam initBaseParam(DynamicObject propDy);

    /**
     * 初始化字段参数，并放入指定容器
     *
     * @param propDy        模型属性
     * @param containNumber 字段所在容器标识
     * @return 字段参数，非字段属性返回null
     */
    default FieldParam initBaseParam(DynamicObject propDy, String containNumber) {
        FieldParam fieldParam = initBaseParam(propDy);
        if (fieldParam != null) {
            fieldParam.setContainerNumber(containNumber);
        }
        return fieldParam;
    }

    /**
     * 初始化属性需要的面板，默认不处理
     *
     * @param propDy           模型属性
     * @param metadataGenParam 元数据创建参数
     */
    default void initBasePanel(DynamicObject propDy, MetadataGenParam metadataGenParam) {
    }
}
