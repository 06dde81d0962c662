// Stand-in for the host's metadata cache: runtime types read from metadata/<number>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> SCHEMAS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(getSchema(number));
            TYPES.put(number, type);
        }
        return type;
    }

    /** The schema JSON of an entity or form; fails when none exists. */
    public static JSONObject getSchema(String number) {
        JSONObject schema = findSchema(number);
        if (schema == null) {
            throw new IllegalArgumentException("Entity metadata '" + number + "' does not exist");
        }
        return schema;
    }

    /** The schema JSON of an entity or form, or null when none exists. */
    public static JSONObject findSchema(String number) {
        if (number == null) {
            return null;
        }
        JSONObject schema = SCHEMAS.get(number);
        if (schema == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
                if (in == null) {
                    return null;
                }
                byte[] bytes = readAll(in);
                schema = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            SCHEMAS.put(number, schema);
        }
        return schema;
    }

    private static volatile int version;

    /** Registers (or replaces) a schema at run time, e.g. a generated form; types built before are rebuilt. */
    public static synchronized void register(JSONObject schema) {
        SCHEMAS.put(schema.getString("number"), schema);
        TYPES.clear();
        version++;
    }

    /** Changes whenever a schema is registered, so callers can drop what they derived from older types. */
    public static int getVersion() {
        return version;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static MainEntityType build(JSONObject schema) {
        String number = schema.getString("number");
        MainEntityType type = "QueryListModel".equals(schema.getString("modelType"))
                ? new QueryEntityType(number, schema.getString("mainEntity")) : new MainEntityType(number);
        type.setAlias(schema.getString("table"));
        type.setDisplayName(new LocaleString(schema.getString("name")));
        type.setAppId(schema.getString("app"));
        String parent = schema.getString("parent");
        type.setInheritPath(parent);
        if ("text".equals(schema.getString("pkType"))) {
            TextProp id = new TextProp();
            id.setName("id");
            id.setTableField("fid");
            type.registerProperty(id);
        } else {
            type.registerProperty(idProp());
        }
        JSONArray fields = new JSONArray();
        JSONArray entries = new JSONArray();
        if (parent != null) {
            addInherited(fields, entries, parent);
            MainEntityType parentType = getDataEntityType(parent);
            if (parentType.getInheritPath() != null) {
                type.setInheritPath(parent + "," + parentType.getInheritPath());
            }
        }
        addAll(fields, schema.getJSONArray("fields"));
        addAll(entries, schema.getJSONArray("entries"));
        addFields(type, fields);
        addEntries(type, entries, false);
        return type;
    }

    /** Fields and entries of an entity and of its whole parent chain, a nearer entity's winning. */
    private static void addInherited(JSONArray fields, JSONArray entries, String number) {
        JSONObject schema = getSchema(number);
        if (schema.getString("parent") != null) {
            addInherited(fields, entries, schema.getString("parent"));
        }
        addAll(fields, schema.getJSONArray("fields"));
        addAll(entries, schema.getJSONArray("entries"));
    }

    /** Entries of a type; an entry may hold its own "entries" (sub-entries). */
    private static void addEntries(DynamicObjectType type, JSONArray entries, boolean sub) {
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            EntryType entryType = new EntryType(entry.getString("key"));
            entryType.setAlias(entry.getString("table"));
            entryType.setDisplayName(entry.containsKey("name") ? new LocaleString(entry.getString("name")) : null);
            entryType.setParent(type);
            entryType.registerProperty(idProp());
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            entryType.registerProperty(seq);
            addFields(entryType, entry.getJSONArray("fields"));
            addEntries(entryType, entry.getJSONArray("entries"), true);
            EntryProp prop = sub ? new SubEntryProp() : new EntryProp();
            prop.setName(entry.getString("key"));
            prop.setItemType(entryType);
            type.registerProperty(prop);
        }
    }

    private static void addAll(JSONArray to, JSONArray from) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.size(); i++) {
            JSONObject item = from.getJSONObject(i);
            for (int j = 0; j < to.size(); j++) {
                if (to.getJSONObject(j).getString("key").equals(item.getString("key"))) {
                    to.remove(j);
                    break;
                }
            }
            to.add(item);
        }
    }

    private static LongProp idProp() {
        LongProp id = new LongProp();
        id.setName("id");
        id.setTableField("fid");
        return id;
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String key = f.getString("key");
            String kind = f.getString("type");
            LocaleString display = new LocaleString(f.containsKey("name") ? f.getString("name") : key);
            DynamicProperty prop;
            switch (kind) {
                case "basedata":
                    BasedataProp ref = new BasedataProp();
                    ref.setBaseEntityId(f.getString("ref"));
                    ref.setDisplayName(display);
                    ref.setTableField(tableField(f));
                    prop = ref;
                    break;
                case "mulbasedata":
                    MulBasedataProp mul = new MulBasedataProp();
                    mul.setBaseEntityId(f.getString("ref"));
                    mul.setDisplayName(display);
                    mul.setAlias(tableField(f));
                    EntryType item = new EntryType(key);
                    LongProp pkid = idProp();
                    pkid.setName("pkid");
                    item.registerProperty(pkid);
                    BasedataProp inner = new BasedataProp();
                    inner.setName("fbasedataid");
                    inner.setBaseEntityId(f.getString("ref"));
                    item.registerProperty(inner);
                    mul.setItemType(item);
                    prop = mul;
                    break;
                default:
                    FieldProp field = fieldProp(kind);
                    field.setDisplayName(display);
                    field.setTableField(tableField(f));
                    prop = field;
            }
            prop.setName(key);
            type.registerProperty(prop);
            if ("largetext".equals(kind)) {
                TextProp tag = new TextProp();
                tag.setName(key + "_tag");
                type.registerProperty(tag);
            }
        }
    }

    /** The field's table column: "tableField" of the schema, else "f" + key. */
    public static String tableField(JSONObject field) {
        String tableField = field.getString("tableField");
        return tableField == null ? "f" + field.getString("key") : tableField;
    }

    private static FieldProp fieldProp(String kind) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "largetext":
                return new LargeTextProp();
            case "mulilangtext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateTimeProp();
            case "combo":
                return new ComboProp();
            default:
                throw new IllegalArgumentException("Unknown field type in schema: " + kind);
        }
    }
}
