// Stand-in for hrdbs' common domain service implementation over the stand-in store.
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseCommonDomainServiceImpl implements IBaseCommonDomainService {
    @Override
    public DynamicObject[] queryByFilter(String entityNumber, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, fields, filters);
    }

    @Override
    public void save(List<DynamicObject> dynamicObjects) {
        save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    @Override
    public void save(DynamicObject[] dynamicObjects) {
        BusinessDataServiceHelper.save(dynamicObjects);
    }
}
