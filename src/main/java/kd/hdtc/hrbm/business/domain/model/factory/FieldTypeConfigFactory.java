/*
 * Chooses a field type configuration from the page's extension case string id. Most person,
 * candidate and bill cases get AllFieldTypeConfigBo. PERSON_BILL_ADD_ENTRY gets
 * LimitFieldTypeConfigBo. The admin org and position cases get AllFieldTypeExcludeAttachConfigBo.
 * Every unmapped case falls back to a shared AllFieldTypeConfigBo. All instances are created once
 * when the class loads and are reused for every call, so any state they hold is shared.
 */
package kd.hdtc.hrbm.business.domain.model.factory;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.domain.model.bo.IFieldTypeConfigBo;
import kd.hdtc.hrbm.business.domain.model.bo.fieldtype.AllFieldTypeConfigBo;
import kd.hdtc.hrbm.business.domain.model.bo.fieldtype.AllFieldTypeExcludeAttachConfigBo;
import kd.hdtc.hrbm.business.domain.model.bo.fieldtype.LimitFieldTypeConfigBo;
import kd.hdtc.hrbm.common.enums.ExtCaseEnum;
import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;

/**
 * @desc: 字段类型配置
 */
public class FieldTypeConfigFactory {

    private static final Log LOG = LogFactory.getLog(FieldTypeConfigFactory.class);

    /**
     * Guava's ImmutableMap builder throws on duplicate keys when build runs. If two enum values
     * shared a strId, loading this class would fail.
     */
    private static Map<String, IFieldTypeConfigBo> FIELD_TYPE_BO_MAP = ImmutableMap.<String, IFieldTypeConfigBo>builder()
            .put(ExtCaseEnum.PERSON_BILL_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.TRANSFERBLL_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.PARTTIMEAPPLYBILL_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.REGBASEBILL_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.PERSON_BILL_ADD_ENTRY.getStrId(), new LimitFieldTypeConfigBo())
            .put(ExtCaseEnum.PERSON_ATTACH_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.PERSON_ATTACH_EXT_ENTITY.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.CANDIDATE_EXT_FIELD.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.CANDIDATE_EXT_ENTITY.getStrId(), new AllFieldTypeConfigBo())
            .put(ExtCaseEnum.ADMINORG_DETAIL_EXT_FIELD.getStrId(), new AllFieldTypeExcludeAttachConfigBo())
            .put(ExtCaseEnum.POSITIONHR_EXT_FIELD.getStrId(), new AllFieldTypeExcludeAttachConfigBo())
            .build();
    private static final IFieldTypeConfigBo DEFAULT_CONFIG_BO = new AllFieldTypeConfigBo();

    public static IFieldTypeConfigBo generate(LogicEntityPageSourceParam logicEntityPageSourceParam) {
        // Guava's ImmutableMap answers false to containsKey for a null key, so a null extension
        // case also falls through to the default.
        if (FIELD_TYPE_BO_MAP.containsKey(logicEntityPageSourceParam.getExtCaseStrValue())) {
            return FIELD_TYPE_BO_MAP.get(logicEntityPageSourceParam.getExtCaseStrValue());
        }
        return DEFAULT_CONFIG_BO;
    }


}
