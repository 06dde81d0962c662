/*
 * Appends one mandatory BasedataField row to the entryentity collection of the logic entity page.
 * The row points to the form named by the custom parameter entityType. It takes its caption from
 * that form's metadata and builds its property key from the ISV id. Its sequence number is placed
 * on the next multiple of PROP_SEQ_STEP after the last row.
 */
package kd.hdtc.hrbm.business.domain.model.bo.biz;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @desc: 薪资档案处理数据包
 */
public class SalaryFileAttInfoHandleDataModelBizBo extends AbstractHandleDataModelBizCaseBo {

    /**
     * Gap between sequence numbers of property rows.
     */
    private static final int PROP_SEQ_STEP = 10;

    public SalaryFileAttInfoHandleDataModelBizBo(LogicEntityPageSourceParam logicEntityPageSourceParam) {
        super(logicEntityPageSourceParam);
    }

    @Override
    public void handle() {
        DynamicObjectCollection propEntry = logicEntityPageSourceParam.getDataModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int index;
        if (propEntry.isEmpty()) {
            index = PROP_SEQ_STEP;
        } else {
            // Only the last row is read, not the highest eindex. Example: a last eindex of 23
            // gives 23 / 10 * 10 + 10 = 30, and a last eindex of 30 gives 40. An empty collection
            // gives 10.
            index = (propEntry.get(propEntry.size() - 1).getInt("eindex") / PROP_SEQ_STEP) * PROP_SEQ_STEP + PROP_SEQ_STEP;
        }
        // The row is added first and filled in afterwards, so it already sits in the collection
        // when its values are set.
        DynamicObject propDyc = propEntry.addNew();
        String entityType = (String) logicEntityPageSourceParam.getFormShowParameter().getCustomParam("entityType");
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(entityType);
        LocaleString name = formMetadata.getName();
        propDyc.set("ename", name);
        propDyc.set("fieldtype", "BasedataField");
        propDyc.set("must", true);
        propDyc.set("ecusstatus", "0");
        String propName = entityType;
        String appId = formMetadata.getBizappNumber();
        String isvInfo = ISVService.getISVInfo().getId();
        // 去掉应用前缀，换成开发商前缀，最长30位
        if (propName.startsWith(appId + "_")) {
            propName = propName.substring(appId.length() + 1);
        }
        propName = isvInfo + "_" + propName;
        // The cut is applied after the ISV prefix is added, so a long name loses characters from
        // its end while the prefix stays.
        if (propName.length() > 30) {
            propName = propName.substring(0, 30);
        }
        propDyc.set("epropkey", propName);
        // The field config is serialized as JSON: id holds the form number, value holds the form
        // metadata id, and caption holds the form name.
        Map<String, Object> aliasMap = new HashMap<>(8);
        aliasMap.put("id", entityType);
        aliasMap.put("value", formMetadata.getId());
        aliasMap.put("caption", name);
        String alias = SerializationUtils.toJsonString(aliasMap);
        propDyc.set("fieldconfig", alias);
        propDyc.set("fieldextattrname", name);
        propDyc.set("eisv", isvInfo);
        propDyc.set("extend", false);
        propDyc.set("proptype", "10");
        // 处理序号
        propDyc.set("eindex", index);
    }
}
