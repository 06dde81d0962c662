// Stand-in for hrdbs' common domain service: query and save records of any entity.
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IBaseCommonDomainService {
    DynamicObject[] queryByFilter(String entityNumber, String fields, QFilter[] filters);

    void save(List<DynamicObject> dynamicObjects);

    void save(DynamicObject[] dynamicObjects);
}
