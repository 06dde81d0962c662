// Stand-in for the host's DynamicObject: a record typed by its DynamicObjectType; unknown properties fail.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        Object id = pk == null ? null : values.get(pk.getName().toLowerCase());
        return id == null ? 0L : id;
    }

    public void setPkValue(Object pk) {
        set(type.getPrimaryKey().getName(), pk);
    }

    private IDataEntityProperty prop(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException("Property '" + name + "' does not exist on entity '" + type.getName() + "'");
        }
        return p;
    }

    private DynamicComplexProperty refOfIdKey(String name) {
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !type.getProperties().containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
            throw new IllegalArgumentException("Property path '" + name + "' cannot be read on entity '" + type.getName() + "'");
        }
        DynamicComplexProperty ref = refOfIdKey(name);
        if (ref != null) {
            DynamicObject r = (DynamicObject) get(ref.getName());
            return r == null ? 0L : r.getPkValue();
        }
        IDataEntityProperty p = prop(name);
        String key = p.getName().toLowerCase();
        Object v = values.get(key);
        if (v == null && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                rows = new MulBasedataDynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            }
            values.put(key, rows);
            return rows;
        }
        if (v == null && p instanceof MuliLangTextProp) {
            OrmLocaleValue localeValue = new OrmLocaleValue();
            values.put(key, localeValue);
            return localeValue;
        }
        if (v == null) {
            return defaultValue(p);
        }
        return v;
    }

    private static Object defaultValue(IDataEntityProperty p) {
        if (p instanceof kd.bos.entity.property.LongProp) {
            return 0L;
        }
        if (p instanceof kd.bos.entity.property.IntegerProp) {
            return 0;
        }
        if (p instanceof kd.bos.entity.property.BooleanProp) {
            return Boolean.FALSE;
        }
        if (p instanceof kd.bos.entity.property.DecimalProp) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !type.getProperties().containsKey(name)) {
            DynamicObject head = getDynamicObject(name.substring(0, dot));
            if (head == null) {
                throw new NullPointerException("Property path '" + name + "' has no record at '" + name.substring(0, dot) + "'");
            }
            head.set(name.substring(dot + 1), value);
            return;
        }
        DynamicComplexProperty ref = refOfIdKey(name);
        if (ref != null) {
            boolean empty = value == null || String.valueOf(value).trim().isEmpty()
                    || (value instanceof Number && ((Number) value).longValue() == 0L);
            set(ref.getName(), empty ? null : BusinessDataServiceHelper.loadReference(ref, value));
            return;
        }
        IDataEntityProperty p = prop(name);
        String key = p.getName().toLowerCase();
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            throw new ClassCastException("Reference property '" + name + "' of '" + type.getName()
                    + "' takes a DynamicObject, not " + value.getClass().getName() + " (set '" + name + "_id' for an id)");
        }
        if (p instanceof DynamicCollectionProperty) {
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                throw new ClassCastException("Collection property '" + name + "' takes a DynamicObjectCollection");
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        }
        // A plain String fills only the zh_CN text here, because LocaleString fixes that language,
        // unlike the host, which writes the current user's language.
        if (p instanceof MuliLangTextProp && value instanceof String) {
            OrmLocaleValue localeValue = (OrmLocaleValue) get(name);
            localeValue.setLocaleValue((String) value);
            return;
        }
        if (p instanceof MuliLangTextProp && value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue localeValue = new OrmLocaleValue();
            localeValue.putAll((LocaleString) value);
            value = localeValue;
        }
        if (("id".equals(key) || "pkid".equals(key)) && value != null && !(value instanceof Long) && p instanceof kd.bos.entity.property.LongProp) {
            value = Long.valueOf(String.valueOf(value));
        }
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            return ((String) v).isEmpty() ? 0L : Long.parseLong((String) v);
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be read as long: " + name);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return false;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    /** Values held by this record, keyed by lower-case property name (stand-in internal). */
    public Map<String, Object> heldValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
