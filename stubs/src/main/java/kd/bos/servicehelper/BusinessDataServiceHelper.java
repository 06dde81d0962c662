// Stand-in for the host's business data service: the in-memory record store (query, save, delete) behind every entity service.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every record in a static in-memory map, from entity number to rows keyed by primary key,
 * instead of the database the platform helper reads and writes, so stored data lasts only as long
 * as the JVM. Each row is a plain map with lower-cased field names as keys. In a row, a reference
 * is kept as its id and an entry as a list of row maps. Loads rebuild DynamicObjects from these
 * maps, and saves flatten objects back into them.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, Map<String, Object>>> STORE = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> SUB_TYPES = new ConcurrentHashMap<>();
    private static final int MAX_REF_DEPTH = 3;

    private BusinessDataServiceHelper() {
    }

    private static Map<Object, Map<String, Object>> table(String number) {
        return STORE.computeIfAbsent(number, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Empties the store (for a caller that seeds its own data, such as a test). */
    public static void clearAll() {
        STORE.clear();
    }

    public static DynamicObject newDynamicObject(String number) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(number));
    }

    public static DynamicObject[] load(String number, String selectFields, QFilter[] filters) {
        return load(number, selectFields, filters, null);
    }

    public static DynamicObject[] load(String number, String selectFields, QFilter[] filters, String orderBy) {
        return load(number, selectFields, filters, orderBy, -1);
    }

    /** Records matching the filters, holding only the selected fields (plus id), in the given order. */
    public static DynamicObject[] load(String number, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        MainEntityType type = subType(full, selectFields);
        List<Map<String, Object>> rows = matching(full, filters);
        sort(full, rows, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(toObject(type, row, 0));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Whole records (every field and entry) matching the filters. */
    public static DynamicObject[] loadAll(String number, QFilter[] filters) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        return matching(full, filters).stream().map(row -> toObject(full, row, 0)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String number) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        Map<String, Object> row = table(number).get(normalizePk(full, pk));
        return row == null ? null : toObject(full, row, 0);
    }

    public static DynamicObject loadSingle(String number, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(number, selectFields, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static int count(String number, QFilter[] filters) {
        return matching(EntityMetadataCache.getDataEntityType(number), filters).size();
    }

    public static boolean exists(String number, QFilter[] filters) {
        return count(number, filters) > 0;
    }

    /** The referenced record with its header fields, or a record holding only the id when none is stored. */
    public static DynamicObject loadReference(DynamicComplexProperty prop, Object pk) {
        return reference((BasedataProp) prop, pk, 1);
    }

    private static DynamicObject reference(BasedataProp prop, Object pk, int depth) {
        String number = prop.getBaseEntityId();
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        MainEntityType header = SUB_TYPES.computeIfAbsent(number + "#" + EntityMetadataCache.getVersion() + "#header", k -> {
            Set<String> fields = new LinkedHashSet<>();
            for (IDataEntityProperty p : full.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    fields.add(p.getName().toLowerCase());
                }
            }
            return full.subType(fields);
        });
        Object id = normalizePk(full, pk);
        Map<String, Object> row = table(number).get(id);
        if (row == null || depth > MAX_REF_DEPTH) {
            DynamicObject bare = new DynamicObject(header);
            bare.setPkValue(id);
            return bare;
        }
        return toObject(header, row, depth);
    }

    public static Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objects) {
            pks.add(save(obj));
        }
        return pks.toArray();
    }

    /** Writes back the fields the record holds, keeps the stored rest, assigns ids; returns the pk. */
    public static Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        MainEntityType full = EntityMetadataCache.getDataEntityType(type.getName());
        Object pk = obj.getPkValue();
        if (isEmptyPk(pk)) {
            pk = full.getPrimaryKey() instanceof LongProp ? (Object) ID.genLongId() : ID.genStringId();
            obj.setPkValue(pk);
        }
        pk = normalizePk(full, pk);
        Map<Object, Map<String, Object>> table = table(type.getName());
        synchronized (table) {
            Map<String, Object> stored = table.get(pk);
            Map<String, Object> merged = stored == null ? new HashMap<>() : new HashMap<>(stored);
            write(obj, merged);
            merged.put("id", pk);
            table.put(pk, merged);
            Object key = pk;
            kd.bos.db.tx.TXHandle.recordUndo(() -> {
                if (stored == null) {
                    table.remove(key);
                } else {
                    table.put(key, stored);
                }
            });
        }
        return pk;
    }

    public static int delete(String number, QFilter[] filters) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        List<Map<String, Object>> rows = matching(full, filters);
        Map<Object, Map<String, Object>> table = table(number);
        for (Map<String, Object> row : rows) {
            table.remove(row.get("id"));
            kd.bos.db.tx.TXHandle.recordUndo(() -> table.put(row.get("id"), row));
        }
        return rows.size();
    }

    public static void delete(String number, Object[] pks) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        for (Object pk : pks) {
            table(number).remove(normalizePk(full, pk));
        }
    }

    /**
     * Plain rows as the host's query service gives them: one column per selected path ("a.b" or
     * "a.b alias"), references as their id, and one row per entry row when a path enters an entry.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection queryPlain(String number, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(number);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(number);
        String entry = null;
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("\\s+");
            String path = parts[0].toLowerCase();
            String alias = parts.length > 1 ? parts[parts.length - 1] : parts[0];
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (full.getProperties().get(head) instanceof EntryProp) {
                entry = head;
            } else {
                values(full, new HashMap<>(), path);
            }
            columns.add(new String[] {path, alias});
            rowType.registerProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(alias, Object.class));
        }
        List<Map<String, Object>> rows = matching(full, filters);
        sort(full, rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows) {
            List<Map<String, Object>> entryRows = entry == null ? null : (List<Map<String, Object>>) row.get(entry);
            int n = entry == null || entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
            for (int i = 0; i < n; i++) {
                if (top >= 0 && result.size() >= top) {
                    return result;
                }
                DynamicObject plain = new DynamicObject(rowType);
                for (String[] c : columns) {
                    Object v;
                    if (entry != null && c[0].startsWith(entry + ".")) {
                        Map<String, Object> entryRow = entryRows == null || entryRows.isEmpty() ? new HashMap<>() : entryRows.get(i);
                        DynamicObjectType item = ((EntryProp) full.getProperties().get(entry)).getItemType();
                        v = entryRow.isEmpty() ? null : values(item, entryRow, c[0].substring(entry.length() + 1)).get(0);
                    } else {
                        v = values(full, row, c[0]).get(0);
                    }
                    plain.heldValues().put(c[1].toLowerCase(), v);
                }
                result.add(plain);
            }
        }
        return result;
    }

    // ---- internals -------------------------------------------------------------------------

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static Object normalizePk(MainEntityType full, Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (full.getPrimaryKey() instanceof LongProp) {
            return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk).trim());
        }
        return String.valueOf(pk);
    }

    private static MainEntityType subType(MainEntityType full, String selectFields) {
        Set<String> fields = new TreeSet<>();
        if (selectFields != null) {
            for (String f : selectFields.split(",")) {
                f = f.trim().toLowerCase();
                if (f.isEmpty()) {
                    continue;
                }
                String head = f.contains(".") ? f.substring(0, f.indexOf('.')) : f;
                IDataEntityProperty p = full.getProperties().get(head);
                if (p == null && head.endsWith("_id") && full.getProperties().get(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
                    head = head.substring(0, head.length() - 3);
                    p = full.getProperties().get(head);
                }
                if (p == null) {
                    throw new IllegalArgumentException("Field '" + f + "' does not exist on entity '" + full.getName() + "'");
                }
                if (p instanceof EntryProp && f.contains(".")) {
                    String sub = f.substring(head.length() + 1);
                    sub = sub.contains(".") ? sub.substring(0, sub.indexOf('.')) : sub;
                    if (((EntryProp) p).getItemType().getProperties().get(sub) == null) {
                        throw new IllegalArgumentException("Field '" + f + "' does not exist on entity '" + full.getName() + "'");
                    }
                    fields.add(head + "." + sub);
                } else {
                    fields.add(head);
                }
            }
        }
        String key = full.getName() + "#" + EntityMetadataCache.getVersion() + "#" + fields;
        return SUB_TYPES.computeIfAbsent(key, k -> full.subType(fields));
    }

    private static void write(DynamicObject obj, Map<String, Object> target) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String key = p.getName().toLowerCase();
            if ("id".equals(key)) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                target.put(key, writeRows((DynamicObjectCollection) v, p instanceof MulBasedataProp,
                        (List<Map<String, Object>>) target.get(key)));
            } else if (p instanceof DynamicComplexProperty) {
                target.put(key, v == null || isEmptyPk(((DynamicObject) v).getPkValue()) ? null : ((DynamicObject) v).getPkValue());
            } else if (v instanceof LocaleString) {
                target.put(key, new HashMap<>((LocaleString) v));
            } else if (v != null && !(v instanceof String) && p instanceof kd.bos.entity.property.TextProp) {
                target.put(key, String.valueOf(v));
            } else {
                target.put(key, v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> writeRows(DynamicObjectCollection rows, boolean mulBasedata, List<Map<String, Object>> old) {
        Map<Object, Map<String, Object>> oldById = new HashMap<>();
        if (old != null) {
            for (Map<String, Object> r : old) {
                oldById.put(r.get("id"), r);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        int seq = 1;
        for (DynamicObject row : rows) {
            Object id = row.getPkValue();
            if (isEmptyPk(id)) {
                id = ID.genLongId();
                row.setPkValue(id);
            }
            Map<String, Object> stored = oldById.get(id);
            Map<String, Object> target = stored == null ? new HashMap<>() : new HashMap<>(stored);
            write(row, target);
            target.put("id", id);
            if (!mulBasedata && row.containsProperty("seq")) {
                Object s = row.get("seq");
                target.put("seq", s == null || ((Number) s).intValue() == 0 ? seq : s);
            }
            seq++;
            result.add(target);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName().toLowerCase();
            Object v = row.get(key);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (v != null) {
                    for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                        rows.add(toObject(item, r, depth));
                    }
                }
            } else if (p instanceof BasedataProp) {
                obj.heldValues().put(key, v == null ? null : reference((BasedataProp) p, v, depth + 1));
            } else if (v instanceof Map) {
                OrmLocaleValue localeValue = new OrmLocaleValue();
                localeValue.putAll((Map<String, String>) v);
                obj.heldValues().put(key, localeValue);
            } else {
                obj.heldValues().put(key, v);
            }
        }
        return obj;
    }

    private static List<Map<String, Object>> matching(MainEntityType full, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Object, Map<String, Object>> table = table(full.getName());
        List<Map<String, Object>> rows;
        synchronized (table) {
            rows = new ArrayList<>(table.values());
        }
        for (Map<String, Object> row : rows) {
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !matches(full, row, f)) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                result.add(row);
            }
        }
        return result;
    }

    /** Whether a stored row satisfies a filter (with its and/or nests) of the given entity (stand-in internal). */
    public static boolean matches(DynamicObjectType type, Map<String, Object> row, QFilter f) {
        boolean result = matchSelf(type, row, f);
        for (Object[] nest : f.getNests()) {
            boolean other = matches(type, row, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean matchSelf(DynamicObjectType type, Map<String, Object> row, QFilter f) {
        String property = f.getProperty().trim();
        List<Object> values;
        if (property.matches("-?\\d+")) {
            values = Collections.singletonList(Long.valueOf(property));
        } else {
            values = values(type, row, property.toLowerCase());
        }
        String cp = f.getCP();
        Object expected = f.getValue();
        if (cp.equals("not in") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null") || cp.equals("not like")) {
            String positive = cp.equals("not in") ? "in" : cp.equals("is not null") ? "is null" : cp.equals("not like") ? "like" : "=";
            for (Object v : values) {
                if (!compare(v, positive, expected)) {
                    return true;
                }
            }
            return false;
        }
        for (Object v : values) {
            if (compare(v, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNullValue(Object v) {
        return v == null || "".equals(v) || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static boolean compare(Object v, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return isNullValue(v);
            case "=":
                if (expected == null) {
                    return isNullValue(v);
                }
                return v != null && compareTo(v, expected) == 0;
            case ">":
                return v != null && expected != null && compareTo(v, expected) > 0;
            case ">=":
                return v != null && expected != null && compareTo(v, expected) >= 0;
            case "<":
                return v != null && expected != null && compareTo(v, expected) < 0;
            case "<=":
                return v != null && expected != null && compareTo(v, expected) <= 0;
            case "in":
                for (Object e : asCollection(expected)) {
                    if (v != null && e != null && compareTo(v, e) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
                if (v == null || expected == null) {
                    return false;
                }
                String regex = Pattern.quote(String.valueOf(expected)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private static Collection<?> asCollection(Object expected) {
        if (expected == null) {
            return Collections.emptyList();
        }
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            return list;
        }
        return Collections.singletonList(expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareTo(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truthy(a), truthy(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truthy(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Every value a dotted path reaches in a stored row (references followed, entries expanded). */
    @SuppressWarnings("unchecked")
    private static List<Object> values(DynamicObjectType type, Map<String, Object> row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? "" : path.substring(dot + 1);
        IDataEntityProperty p = type.getProperties().get(head);
        if (p == null && head.endsWith("_id")) {
            p = type.getProperties().get(head.substring(0, head.length() - 3));
            if (!(p instanceof BasedataProp)) {
                p = null;
            }
            rest = "id";
        }
        if (p == null) {
            throw new IllegalArgumentException("Filter field '" + path + "' does not exist on entity '" + type.getName() + "'");
        }
        Object v = row.get(p.getName().toLowerCase());
        List<Object> result = new ArrayList<>();
        if (p instanceof MulBasedataProp) {
            BasedataProp inner = (BasedataProp) ((MulBasedataProp) p).getItemType().getProperties().get("fbasedataid");
            String sub = rest.startsWith("fbasedataid") ? rest.substring("fbasedataid".length()).replaceFirst("^\\.", "") : rest;
            for (Map<String, Object> r : v == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v) {
                result.addAll(refValues(inner, r.get("fbasedataid"), sub));
            }
            if (result.isEmpty()) {
                result.add(null);
            }
            return result;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            for (Map<String, Object> r : v == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) v) {
                result.addAll(values(item, r, rest.isEmpty() ? "id" : rest));
            }
            if (result.isEmpty()) {
                result.add(null);
            }
            return result;
        }
        if (p instanceof BasedataProp) {
            return refValues((BasedataProp) p, v, rest);
        }
        if (!rest.isEmpty()) {
            if (v instanceof Map) {
                return Collections.singletonList(((Map<String, Object>) v).get(rest.replace('-', '_')));
            }
            throw new IllegalArgumentException("Filter field '" + path + "' does not exist on entity '" + type.getName() + "'");
        }
        if (v instanceof Map) {
            return Collections.singletonList(((Map<String, Object>) v).get(LocaleString.DEFAULT_LANG));
        }
        return Collections.singletonList(v);
    }

    private static List<Object> refValues(BasedataProp p, Object pk, String rest) {
        if (rest.isEmpty() || "id".equals(rest)) {
            return Collections.singletonList(pk == null ? 0L : pk);
        }
        Map<String, Object> target = pk == null ? null : table(p.getBaseEntityId()).get(pk);
        if (target == null) {
            return Collections.singletonList(null);
        }
        return values(EntityMetadataCache.getDataEntityType(p.getBaseEntityId()), target, rest);
    }

    private static void sort(MainEntityType full, List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            String field = tokens[0].toLowerCase();
            boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
            Comparator<Map<String, Object>> c = (x, y) -> {
                Object a = values(full, x, field).get(0);
                Object b = values(full, y, field).get(0);
                if (a == null || b == null) {
                    return a == b ? 0 : a == null ? -1 : 1;
                }
                return compareTo(a, b);
            };
            if (desc) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }
}
