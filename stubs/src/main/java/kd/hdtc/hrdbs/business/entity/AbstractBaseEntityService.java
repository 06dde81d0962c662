// Stand-in for hrdbs' entity service base: a thin layer over the stand-in store for one entity.
package kd.hdtc.hrdbs.business.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractBaseEntityService implements IBaseEntityService {
    private final String entityName;

    protected AbstractBaseEntityService(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entityName).getProperties().get(entryName);
        return new DynamicObject(entry.getItemType());
    }

    @Override
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    @Override
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, fields, filters, orderBy);
    }

    @Override
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, fields, filters, orderBy, top);
    }

    @Override
    public DynamicObject[] queryPageCollection(String fields, QFilter[] filters, int pageIndex, int pageSize) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entityName, fields, filters, null, (pageIndex + 1) * pageSize);
        int from = Math.min(all.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(all, from, all.length);
    }

    @Override
    public DynamicObject query(String fields, Object pk) {
        return queryOne(fields, pk);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.loadAll(entityName, filters);
    }

    @Override
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
    }

    @Override
    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, new QFilter("id", "=", pk).toArray());
    }

    /** Single record; the stand-in has no cache, so this reads the store like queryOne. */
    protected DynamicObject getSingleFromCache(String fields, QFilter[] filters) {
        return queryOne(fields, filters);
    }

    @Override
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.queryPlain(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public DynamicObjectCollection queryOriginalList(String fields, QFilter[] filters) {
        return queryOriginalList(fields, filters, null);
    }

    @Override
    public DynamicObjectCollection queryOriginalList(String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.queryPlain(entityName, fields, filters, orderBy, -1);
    }

    @Override
    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    @Override
    public boolean isExists(QFilter[] filters) {
        return BusinessDataServiceHelper.exists(entityName, filters);
    }

    @Override
    public int count(QFilter[] filters) {
        return BusinessDataServiceHelper.count(entityName, filters);
    }

    @Override
    public Object save(DynamicObject dynamicObject) {
        return BusinessDataServiceHelper.save(dynamicObject);
    }

    @Override
    public Object[] save(DynamicObject[] dynamicObjects) {
        return BusinessDataServiceHelper.save(dynamicObjects);
    }

    @Override
    public Object[] save(List<DynamicObject> dynamicObjects) {
        return save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    @Override
    public int delete(QFilter[] filters) {
        return BusinessDataServiceHelper.delete(entityName, filters);
    }

    @Override
    public void deleteByIds(Object[] ids) {
        BusinessDataServiceHelper.delete(entityName, ids);
    }
}
