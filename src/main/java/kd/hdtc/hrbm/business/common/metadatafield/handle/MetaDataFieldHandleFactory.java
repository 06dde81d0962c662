/*
 * Picks the handle that turns a property row into a field, by the row's field type. Base data
 * family types get BasedataMetaDataFieldHandle, base data property fields
 * BasedataPropMetaDataFieldHandle, attachment panels AttachmentPanelMetaDataFieldHandle, every
 * other FieldTypeEnum type CommonMetaDataFieldHandle. A type outside these (or none) gets a handle
 * that logs the row and yields no field, so the caller drops it. Never returns null; handles hold
 * no state, so one instance of each is shared.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;

/**
 * @desc: 模型属性字段处理器工厂
 */
public class MetaDataFieldHandleFactory {

    private static final Log LOG = LogFactory.getLog(MetaDataFieldHandleFactory.class);

    private static final IMetaDataFieldHandle COMMON_HANDLE = new CommonMetaDataFieldHandle();

    private static final IMetaDataFieldHandle BASEDATA_HANDLE = new BasedataMetaDataFieldHandle();

    private static final Map<String, IMetaDataFieldHandle> HANDLE_MAP = ImmutableMap.<String, IMetaDataFieldHandle>builder()
            .put(FieldTypeEnum.BASEDATAFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.MULBASEDATAFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.ORGFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.ASSISTANTFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.HISMODELBASEDATAFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.MULHISMODELBASEDATAFIELD.getType(), BASEDATA_HANDLE)
            .put(FieldTypeEnum.BASEDATAPROPFIELD.getType(), new BasedataPropMetaDataFieldHandle())
            .put(AttachmentPanelMetaDataFieldHandle.ATTACHMENT_PANEL_TYPE, new AttachmentPanelMetaDataFieldHandle())
            .build();

    /**
     * 未知类型：不生成字段
     */
    private static final IMetaDataFieldHandle UNKNOWN_HANDLE = propDy -> {
        LOG.warn("MetaDataFieldHandleFactory: no field for prop {} of unknown field type {}",
                propDy.getString("propkey"), propDy.getString("fieldtype"));
        return null;
    };

    private MetaDataFieldHandleFactory() {
    }

    /**
     * 获取字段类型对应的处理器
     *
     * @param fieldType 字段类型
     * @return 处理器，不为null
     */
    public static IMetaDataFieldHandle getMetaDataFieldHandle(String fieldType) {
        if (fieldType == null) {
            return UNKNOWN_HANDLE;
        }
        IMetaDataFieldHandle handle = HANDLE_MAP.get(fieldType);
        if (handle != null) {
            return handle;
        }
        return FieldTypeEnum.getByType(fieldType) == null ? UNKNOWN_HANDLE : COMMON_HANDLE;
    }
}
