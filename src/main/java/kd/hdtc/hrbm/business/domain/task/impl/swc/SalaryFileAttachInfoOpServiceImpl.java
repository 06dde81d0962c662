/*
 * Asks the hsbs salary service, through genSalaryFileRelateSet, to build the salary-file related
 * setting for an extension page. It copies the run parameters' entity number, logic entity number
 * and extension name into the service's lower-case keys. It then adds any template mapping rule
 * entries and returns the response to doOperate.
 */
package kd.hdtc.hrbm.business.domain.task.impl.swc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

import org.apache.commons.collections.MapUtils;

public class SalaryFileAttachInfoOpServiceImpl extends AbstractSwcOperateService {

    @Override
    protected Map<String, Object> doBizOperate(Map<String, Object> runParamMap) {
        //组织参数
        Map<String, Object> param = new HashMap<>(4);
        param.put("issyspreset", false);
        String bizEntity = MapUtils.getString(runParamMap, "bizEntityNumber");
        param.put("entitytype", bizEntity);
        param.put("pagenumber", runParamMap.get("logicEntityNumber"));
        param.put("pageembedflexname", runParamMap.get("bizExtName"));
        Map<String, Object> templateMappingRule = (Map<String, Object>) runParamMap.get("templateMappingRule");
        if (templateMappingRule != null) {
            // key转小写
            for (Map.Entry<String, Object> entry : templateMappingRule.entrySet()) {
                // Lowercasing with Locale.ROOT keeps keys stable across default locales; a rule
                // key such as entitytype, in any case, overwrites the value set above.
                param.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
            }
        }
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsbs", "IHSBSService", "genSalaryFileRelateSet", new Object[]{param});
    }

}
