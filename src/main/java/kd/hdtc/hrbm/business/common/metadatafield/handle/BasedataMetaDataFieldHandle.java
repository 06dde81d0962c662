/*
 * Field of the base data family. Besides the common part, it takes the referenced entity from the
 * row's fieldconfig as the BaseEntityId rule: the configured metadata id ("value"), or, when only
 * the entity number ("id") is configured, that entity's metadata id. A row without configuration
 * gets no BaseEntityId, which suits types whose referenced entity is fixed.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrbm.business.common.metadatafield.parse.BasedataMetaDataFieldParser;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 基础资料类字段处理器
 */
public class BasedataMetaDataFieldHandle extends CommonMetaDataFieldHandle {

    private final BasedataMetaDataFieldParser parser = new BasedataMetaDataFieldParser();

    @Override
    protected void fillFieldRule(Map<String, Object> fieldRuleMap, DynamicObject propDy) {
        Map<String, Object> config = parser.parseItems(propDy.getString("fieldconfig"));
        Object baseEntityId = config.get(BasedataMetaDataFieldParser.VALUE);
        if (baseEntityId == null || HRStringUtils.isEmpty(baseEntityId.toString())) {
            Object baseEntityNumber = config.get(BasedataMetaDataFieldParser.ID);
            baseEntityId = baseEntityNumber == null ? null : MetadataDao.getIdByNumber(baseEntityNumber.toString(), MetaCategory.Entity);
        }
        if (baseEntityId != null) {
            fieldRuleMap.put("BaseEntityId", baseEntityId.toString());
        }
    }
}
