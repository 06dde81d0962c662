/*
 * Sends the additional properties configured for calculation persons to the salary service for one
 * business model. It reads the relation-extension config for the model's logic entity and picks
 * the target entity number. It collects property ids from entries whose application cases include
 * CALPERSON_CASEID. It then loads those properties and posts their key, name, field type and
 * deleted flag through syncRelExtPropForCalPerson. The inherited doOperate handles the returned
 * map.
 */
package kd.hdtc.hrbm.business.domain.task.impl.swc;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.common.constant.swc.SWCRelExtPropRuleConstants;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 核算人员附加属性映射
 */
public class SWCAddFieldRelConfForCalPerOpServiceImpl extends AbstractSwcOperateService implements SWCRelExtPropRuleConstants {

    private final IBaseEntityService iRelExtEntityService = CommonEntityServiceFactory.getEntityService("hrbm_swcrelextprop");

    private final IBaseEntityService iPropEntityService = CommonEntityServiceFactory.getEntityService("hrbm_prop");

    @Override
    protected Map<String, Object> doBizOperate(Map<String, Object> runParamMap) {
        // The id is read through getRunParamMap(); when doOperate is the caller, this is the same
        // map as the argument.
        Object logicEntityId = getRunParamMap().get("bizModelId");
        Map<String, Object> param = new HashMap<>(5);
        param.put("bizModelId", logicEntityId);
        QFilter bizModelFilter = new QFilter("logicentity", "=", logicEntityId);
        DynamicObject[] confArr = iRelExtEntityService.query("logicentity.number,logicentity.extmetanum,entryentity,entryentity.extappcase,entryentity.prop", bizModelFilter.toArray());
        // No config for the model yields the empty success result, so no remote call is made and
        // no preset data is recorded.
        if (confArr == null || confArr.length == 0) {
            return emptySuccessResult();
        }
        // Only the first config row is used; any further rows for the same logic entity are
        // ignored.
        String extMetaNum = confArr[0].getString("logicentity.extmetanum");
        // A null or empty extension metadata number falls back to the logic entity's own number.
        if (extMetaNum == null || HRStringUtils.isEmpty(extMetaNum)) {
            param.put("bizEntityNumber", confArr[0].get("logicentity.number"));
        } else {
            param.put("bizEntityNumber", extMetaNum);
        }
        // 对于应用案例是核算人员的分录,取其中属性的id集合
        DynamicObjectCollection entryentitys = confArr[0].getDynamicObjectCollection("entryentity");
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject entry : entryentitys) {
            DynamicObjectCollection extappcases = entry.getDynamicObjectCollection("extappcase");
            // An entry qualifies if any one of its application cases matches; the inner loop stops
            // at the first match.
            boolean isContain = false;
            for (DynamicObject extappcase : extappcases) {
                Long caseId = extappcase.getLong("fbasedataid_id");
                if (CALPERSON_CASEID.compareTo(caseId) == 0) {
                    isContain = true;
                    break;
                }
            }
            if (isContain) {
                DynamicObjectCollection props = entry.getDynamicObjectCollection("prop");
                for (DynamicObject prop : props) {
                    // A set is used so a property listed in several qualifying entries is queried
                    // and sent once.
                    ids.add(prop.getLong("fbasedataid_id"));
                }
            }
        }
        // 按id查询上述附加属性
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] propArr = iPropEntityService.query("number,name,propkey,fieldtype,deleted", idFilter.toArray());
        List<Map<String, Object>> fieldParamList = new ArrayList<>(10);
        for (DynamicObject prop : propArr) {
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            // The property's propkey, not its number, is sent as the field number, and its deleted
            // flag is passed on as delete.
            paramMap.put("number", prop.get("propkey"));
            paramMap.put("name", prop.get("name"));
            paramMap.put("type", prop.get("fieldtype"));
            paramMap.put("delete", prop.get("deleted"));
            fieldParamList.add(paramMap);
        }
        param.put("data", fieldParamList);

        // The salary service's response is returned unchanged, so doOperate can check success and
        // read preset data.
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsas", "IHDTCSyncService", "syncRelExtPropForCalPerson", new Object[]{param});
    }
}
