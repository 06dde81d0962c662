// Stand-in for hrdbs' business-app service over the stand-in store (bos_devportal_bizapp).
package kd.hdtc.hrdbs.business.application.external;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppDomainServiceImpl implements IBizAppDomainService {
    @Override
    public Map<String, DynamicObject> queryBizAppByBizAppNumberList(Set<String> bizAppNumbers) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        if (bizAppNumbers == null || bizAppNumbers.isEmpty()) {
            return result;
        }
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name",
                new QFilter("number", "in", bizAppNumbers).toArray())) {
            result.put(app.getString("number"), app);
        }
        return result;
    }
}
