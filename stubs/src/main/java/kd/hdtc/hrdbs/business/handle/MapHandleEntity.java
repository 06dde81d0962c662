// Stand-in for hrdbs' map-to-record handler: turns maps of field values (as read from JSON) into records of one entity.
package kd.hdtc.hrdbs.business.handle;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class MapHandleEntity {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final String entityCode;
    private final String businessKey;
    private final MainEntityType dataEntityType;

    /**
     * @param entityCode     the entity the records belong to
     * @param businessKey    the field every map must give a value for (the row's business identity)
     * @param dataEntityType the entity's runtime type
     */
    public MapHandleEntity(String entityCode, String businessKey, MainEntityType dataEntityType) {
        this.entityCode = entityCode;
        this.businessKey = businessKey;
        this.dataEntityType = dataEntityType;
    }

    /**
     * One new record per map, in order. A key names a field of the entity (or "&lt;ref&gt;_id"):
     * a reference takes an id or a map holding "id"; localised text a string or a map of language
     * to text; an entry a list of maps; multi base data a list of ids; dates epoch millis or
     * "yyyy-MM-dd[ HH:mm:ss]". A key the entity lacks, or a map without a business key value,
     * fails.
     */
    public List<DynamicObject> handleData(List<Map<String, Object>> dataMapList) {
        List<DynamicObject> result = new ArrayList<>(dataMapList.size());
        int rowNo = 0;
        for (Map<String, Object> map : dataMapList) {
            rowNo++;
            if (businessKey != null && !businessKey.isEmpty()) {
                Object key = map.get(businessKey);
                if (key == null || String.valueOf(key).trim().isEmpty()) {
                    throw new HDTCBizException(entityCode + ": row " + rowNo + " has no value for " + businessKey);
                }
            }
            DynamicObject obj = new DynamicObject(dataEntityType);
            fill(obj, map);
            result.add(obj);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void fill(DynamicObject obj, Map<String, Object> map) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty p = type.getProperties().get(key);
            if (p == null && key.endsWith("_id")
                    && type.getProperties().get(key.substring(0, key.length() - 3)) instanceof DynamicComplexProperty) {
                obj.set(key, refId(value));
                continue;
            }
            if (p == null) {
                throw new HDTCBizException("Field '" + key + "' does not exist on entity '" + entityCode + "'");
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object id : asList(key, value)) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("fbasedataid_id", refId(id));
                    rows.add(row);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object item : asList(key, value)) {
                    if (!(item instanceof Map)) {
                        throw new HDTCBizException("Entry '" + key + "' of '" + entityCode + "' takes objects, not " + item);
                    }
                    DynamicObject row = new DynamicObject(((DynamicCollectionProperty) p).getItemType());
                    fill(row, (Map<String, Object>) item);
                    rows.add(row);
                }
            } else if (p instanceof DynamicComplexProperty) {
                obj.set(key + "_id", refId(value));
            } else if (p instanceof MuliLangTextProp) {
                if (value instanceof Map) {
                    obj.set(key, LocaleString.fromMap((Map<String, String>) value));
                } else if (value != null) {
                    obj.set(key, String.valueOf(value));
                }
            } else {
                obj.set(key, convert(p, key, value));
            }
        }
    }

    private Collection<?> asList(String key, Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (!(value instanceof Collection)) {
            throw new HDTCBizException("Field '" + key + "' of '" + entityCode + "' takes a list, not " + value);
        }
        return (Collection<?>) value;
    }

    private static Object refId(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get("id");
        }
        return value;
    }

    private Object convert(IDataEntityProperty p, String key, Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (p instanceof LongProp) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
            }
            if (p instanceof IntegerProp) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
            }
            if (p instanceof DecimalProp) {
                return new BigDecimal(String.valueOf(value));
            }
            if (p instanceof BooleanProp) {
                return value instanceof Boolean ? value
                        : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
            }
            if (p instanceof DateTimeProp) {
                return toDate(String.valueOf(value), value);
            }
        } catch (NumberFormatException | ParseException exp) {
            throw new HDTCBizException("Field '" + key + "' of '" + entityCode + "' cannot take " + value);
        }
        return value instanceof String ? value : String.valueOf(value);
    }

    private static Date toDate(String text, Object value) throws ParseException {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        ParseException last = null;
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException exp) {
                last = exp;
            }
        }
        throw last;
    }
}
