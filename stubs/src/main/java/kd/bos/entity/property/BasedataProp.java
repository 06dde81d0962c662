// Stand-in for the host's base data (reference) property: holds the referenced record or null.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    protected String baseEntityId;
    protected String tableField;

    public BasedataProp() {
        this.propertyType = kd.bos.dataentity.entity.DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    /** The "<key>_id" property that holds the referenced id. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getRefIdProp() {
        kd.bos.dataentity.metadata.IDataEntityProperty pk = getComplexType().getPrimaryKey();
        FieldProp idProp = pk instanceof LongProp ? new LongProp() : new TextProp();
        idProp.setName(name + "_id");
        idProp.setParent(parent);
        return idProp;
    }

    public String getTableField() {
        return tableField;
    }

    public void setTableField(String tableField) {
        this.tableField = tableField;
        this.alias = tableField;
    }
}
