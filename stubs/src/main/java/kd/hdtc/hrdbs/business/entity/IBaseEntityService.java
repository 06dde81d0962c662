// Stand-in for hrdbs' entity service contract: CRUD of one entity over the stand-in store.
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IBaseEntityService {
    String getEntityName();

    DynamicObject generateEmptyDynamicObject();

    DynamicObject generateEmptyEntryDynamicObject(String entryName);

    DynamicObject[] query(String fields, QFilter[] filters);

    DynamicObject[] query(String fields, QFilter[] filters, String orderBy);

    DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top);

    /** One page (pageIndex from 0) of the matching records, in stored order. */
    DynamicObject[] queryPageCollection(String fields, QFilter[] filters, int pageIndex, int pageSize);

    DynamicObject query(String fields, Object pk);

    DynamicObject queryOne(String fields, QFilter[] filters);

    /** Whole records (every field and entry) matching the filters. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    DynamicObject queryOne(String fields, Object pk);

    DynamicObject queryOriginalOne(String fields, QFilter[] filters);

    DynamicObjectCollection queryOriginalList(String fields, QFilter[] filters);

    DynamicObjectCollection queryOriginalList(String fields, QFilter[] filters, String orderBy);

    boolean isExists(QFilter filter);

    boolean isExists(QFilter[] filters);

    int count(QFilter[] filters);

    Object save(DynamicObject dynamicObject);

    Object[] save(DynamicObject[] dynamicObjects);

    Object[] save(List<DynamicObject> dynamicObjects);

    int delete(QFilter[] filters);

    void deleteByIds(Object[] ids);
}
