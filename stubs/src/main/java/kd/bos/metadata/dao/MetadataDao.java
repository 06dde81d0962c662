// Stand-in for the host's design-metadata store: forms and entities built from metadata/<number>.json, ids "F:<number>" / "E:<number>".
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final String FORM_PREFIX = "F:";
    private static final String ENTITY_PREFIX = "E:";

    private MetadataDao() {
    }

    /** The metadata id of a form or entity number, or null when no such metadata exists. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (EntityMetadataCache.findSchema(number) == null) {
            return null;
        }
        return (category == MetaCategory.Entity ? ENTITY_PREFIX : FORM_PREFIX) + number;
    }

    /** The number of a form or entity metadata id, or null for an unknown id. */
    public static String getNumberById(String id) {
        if (id == null || !(id.startsWith(FORM_PREFIX) || id.startsWith(ENTITY_PREFIX))) {
            return null;
        }
        String number = id.substring(2);
        return EntityMetadataCache.findSchema(number) == null ? null : number;
    }

    /** The app id of an app number. */
    public static String getAppId(String appNumber) {
        return appNumber == null ? null : "APP:" + appNumber;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            throw new IllegalArgumentException("Metadata '" + id + "' does not exist");
        }
        JSONObject schema = EntityMetadataCache.getSchema(number);
        return category == MetaCategory.Entity ? entityMetadata(number, schema) : formMetadata(number, schema);
    }

    private static void fill(AbstractMetadata meta, String id, String number, JSONObject schema) {
        meta.setId(id);
        meta.setKey(number);
        meta.setName(new LocaleString(schema.getString("name")));
        meta.setBizappId(getAppId(schema.getString("app")));
        meta.setIsv(schema.getString("isv"));
    }

    private static FormMetadata formMetadata(String number, JSONObject schema) {
        FormMetadata form = new FormMetadata();
        fill(form, FORM_PREFIX + number, number, schema);
        form.setEntityId(ENTITY_PREFIX + (schema.containsKey("entity") ? schema.getString("entity") : number));
        form.setBizappNumber(schema.getString("app"));
        form.setModelType(schema.getString("modelType"));
        JSONArray controls = schema.getJSONArray("controls");
        if (controls == null) {
            controls = defaultControls(number, schema);
        }
        Map<String, Integer> nextIndex = new HashMap<>();
        for (int i = 0; i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            ControlAp<Object> ap = new ControlAp<>();
            ap.setKey(c.getString("key"));
            ap.setId(c.getString("key"));
            ap.setParentId(c.getString("parentKey"));
            ap.setType(c.getString("type"));
            ap.setName(new LocaleString(c.containsKey("name") ? c.getString("name") : c.getString("key")));
            int index = c.containsKey("index") ? c.getIntValue("index") : nextIndex.getOrDefault(ap.getParentId(), 0) + 1;
            nextIndex.put(ap.getParentId(), index);
            ap.setIndex(index);
            form.getItems().add(ap);
        }
        return form;
    }

    /** Layout of a form whose schema lists no controls: the form, its header fields, its entries and their fields. */
    private static JSONArray defaultControls(String number, JSONObject schema) {
        JSONArray controls = new JSONArray();
        controls.add(control(number, null, "FormAp"));
        for (JSONObject f : allOf(schema, "fields")) {
            controls.add(control(f.getString("key"), number, "FieldAp"));
        }
        for (JSONObject e : allOf(schema, "entries")) {
            controls.add(control(e.getString("key"), number, "EntryAp"));
            JSONArray fields = e.getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                controls.add(control(fields.getJSONObject(i).getString("key"), e.getString("key"), "FieldAp"));
            }
        }
        return controls;
    }

    private static JSONObject control(String key, String parentKey, String type) {
        JSONObject c = new JSONObject();
        c.put("key", key);
        c.put("parentKey", parentKey);
        c.put("type", type);
        return c;
    }

    /** The schema's items of one kind, parents' first (an own item of the same key replaces the parent's). */
    private static List<JSONObject> allOf(JSONObject schema, String kind) {
        List<JSONObject> result = new ArrayList<>();
        String parent = schema.getString("parent");
        if (parent != null) {
            for (JSONObject item : allOf(EntityMetadataCache.getSchema(parent), kind)) {
                JSONObject copy = (JSONObject) item.clone();
                copy.put("inherit", true);
                result.add(copy);
            }
        }
        JSONArray own = schema.getJSONArray(kind);
        for (int i = 0; own != null && i < own.size(); i++) {
            JSONObject item = own.getJSONObject(i);
            result.removeIf(r -> r.getString("key").equals(item.getString("key")));
            result.add(item);
        }
        return result;
    }

    private static EntityMetadata entityMetadata(String number, JSONObject schema) {
        EntityMetadata entity = new EntityMetadata();
        fill(entity, ENTITY_PREFIX + number, number, schema);
        MainEntity main = new MainEntity();
        main.setId(number);
        main.setKey(number);
        main.setName(new LocaleString(schema.getString("name")));
        main.setTableName(schema.getString("table"));
        entity.getItems().add(main);
        for (JSONObject f : allOf(schema, "fields")) {
            entity.getItems().add(field(f, number, schema.getString("table")));
        }
        for (JSONObject e : allOf(schema, "entries")) {
            EntryEntity entry = new EntryEntity();
            entry.setId(e.getString("key"));
            entry.setKey(e.getString("key"));
            entry.setParentId(number);
            entry.setName(new LocaleString(e.containsKey("name") ? e.getString("name") : e.getString("key")));
            entry.setTableName(e.getString("table"));
            entry.setInherit(e.getBooleanValue("inherit"));
            entity.getItems().add(entry);
            JSONArray fields = e.getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                EntityItem<?> item = field(fields.getJSONObject(i), e.getString("key"), e.getString("table"));
                item.setInherit(entry.isInherit());
                entity.getItems().add(item);
            }
        }
        return entity;
    }

    private static EntityItem<?> field(JSONObject f, String parentId, String table) {
        String itemType = f.getString("itemType");
        Field<?> field;
        switch (itemType != null ? itemType : f.getString("type")) {
            case "OrgField":
                field = new OrgField();
                ((BasedataField) field).setBaseEntityId(getIdByNumber(f.getString("ref"), MetaCategory.Entity));
                break;
            case "BasedataPropField":
                field = new BasedataPropField();
                ((BasedataPropField) field).setRefBaseFieldId(f.getString("refBaseField"));
                ((BasedataPropField) field).setRefDisplayProp(f.getString("refProp"));
                break;
            case "basedata":
                field = new BasedataField();
                ((BasedataField) field).setBaseEntityId(getIdByNumber(f.getString("ref"), MetaCategory.Entity));
                break;
            case "mulbasedata":
                field = new MulBasedataField();
                ((MulBasedataField) field).setBaseEntityId(getIdByNumber(f.getString("ref"), MetaCategory.Entity));
                ((MulBasedataField) field).setTableName(f.containsKey("tableName") ? f.getString("tableName") : table + "_" + f.getString("key"));
                break;
            case "largetext":
                field = new LargeTextField();
                break;
            case "mulilangtext":
                field = new MuliLangTextField();
                break;
            case "long":
                field = new BigIntField();
                break;
            case "integer":
                field = new IntegerField();
                break;
            case "decimal":
                field = new DecimalField();
                break;
            case "boolean":
                field = new CheckBoxField();
                break;
            case "date":
                field = new DateTimeField();
                break;
            case "combo":
                field = new ComboField();
                break;
            default:
                field = new TextField();
        }
        field.setId(f.getString("key"));
        field.setKey(f.getString("key"));
        field.setParentId(parentId);
        field.setName(new LocaleString(f.containsKey("name") ? f.getString("name") : f.getString("key")));
        field.setInherit(f.getBooleanValue("inherit"));
        field.setMustInput(f.getBooleanValue("mustInput"));
        field.setFieldName("BasedataPropField".equals(itemType) || "mulbasedata".equals(f.getString("type"))
                ? null : EntityMetadataCache.tableField(f));
        return field;
    }
}
