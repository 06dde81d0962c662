/*
 * Configuration of the base data family (base data, multi base data, org and the other fields
 * that point at a base data entity). The text is a JSON object: "id" holds the referenced
 * entity's number, "value" its metadata id as the element gives it, and "caption" the referenced
 * form's name. An element that names no referenced entity has no configuration. When the id is
 * unknown to the metadata store, only "value" is written.
 */
package kd.hdtc.hrbm.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 基础资料字段配置解析器
 */
public class BasedataMetaDataFieldParser extends AbstractMapMetaDataFieldParser {

    /**
     * 引用实体编码
     */
    public static final String ID = "id";

    /**
     * 引用实体元数据id
     */
    public static final String VALUE = "value";

    @Override
    public String fieldConfigContent(EntityItem<?> item, List<EntityItem<?>> items) {
        String baseEntityId = null;
        if (item instanceof BasedataField) {
            baseEntityId = ((BasedataField) item).getBaseEntityId();
        } else if (item instanceof MulBasedataField) {
            baseEntityId = ((MulBasedataField) item).getBaseEntityId();
        }
        if (HRStringUtils.isEmpty(baseEntityId)) {
            return null;
        }
        Map<String, Object> config = new HashMap<>(4);
        config.put(VALUE, baseEntityId);
        String baseEntityNumber = MetadataDao.getNumberById(baseEntityId);
        if (HRStringUtils.isNotEmpty(baseEntityNumber)) {
            config.put(ID, baseEntityNumber);
            config.put(CAPTION, MetadataUtils.getFormMetadataByNumber(baseEntityNumber).getName().getLocaleValue());
        }
        return toConfig(config);
    }
}
