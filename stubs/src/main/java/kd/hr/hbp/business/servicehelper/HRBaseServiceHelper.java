// Stand-in for hbp's per-entity data helper: queries of one entity over the stand-in store.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** Records matching the filters, holding only the selected fields (plus id). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** The first record matching the filters with the selected fields, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /** Whole records (every field and entry) matching the filters. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.loadAll(entityName, filters);
    }
}
