// Stand-in for hrdbs' dynamic metadata generation: builds the new form, extension or layout from the parameter and registers it in the stand-in metadata.
package kd.hdtc.hrdbs.business.application.service.metadata;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ButtonParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

public class DynamicMetadataApplicationServiceImpl implements IDynamicMetadataApplicationService {

    @Override
    public MetadataGenResult generate(MetadataGenParam param) {
        MetadataGenResult result = new MetadataGenResult();
        try {
            BaseParam base = param.getBaseParam();
            if (base == null || base.getMetadataNumber() == null || base.getMetadataNumber().isEmpty()) {
                throw new IllegalArgumentException("Metadata generation needs a base parameter with a number");
            }
            MetadataGenTypeEnum type = base.getType() == null ? MetadataGenTypeEnum.NORMAL_METADATA : base.getType();
            String number = base.getMetadataNumber();
            switch (type) {
                case EXTEND_METADATA:
                case EXTEND_ENTRY_METADATA:
                    extend(param, number, type);
                    break;
                case PC_LAYOUT_METADATA:
                case MOBILE_LAYOUT_METADATA:
                case EXTEND_MOBILE_LAYOUT_METADATA:
                    layout(param, number);
                    break;
                default:
                    EntityMetadataCache.register(newForm(param, number));
            }
            result.setSuccess(true);
            result.setEntityNumber(number);
            result.setEntityId(MetadataDao.getIdByNumber(number, MetaCategory.Entity));
            result.setVersionNumber(String.valueOf(EntityMetadataCache.getVersion()));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setThrowable(e);
        }
        return result;
    }

    /** The number of a form/entity given by id or number; fails when it does not exist. */
    private static String existing(String idOrNumber, String what) {
        String number = MetadataDao.getNumberById(idOrNumber);
        if (number == null && idOrNumber != null && EntityMetadataCache.findSchema(idOrNumber) != null) {
            number = idOrNumber;
        }
        if (number == null) {
            throw new IllegalArgumentException(what + " '" + idOrNumber + "' does not exist");
        }
        return number;
    }

    private static JSONObject newForm(MetadataGenParam param, String number) {
        BaseParam base = param.getBaseParam();
        String parent = base.getParentId() == null ? null : existing(base.getParentId(), "Parent metadata");
        if (number.equals(parent)) {
            // regenerating an existing form of one's own updates it in place: it keeps its own parent
            JSONObject schema = copyOf(number);
            addContent(schema, param, number);
            return schema;
        }
        JSONObject schema = new JSONObject(true);
        schema.put("number", number);
        schema.put("name", base.getMetadataName() == null ? number : base.getMetadataName());
        schema.put("app", base.getAppId());
        schema.put("modelType", base.getModelType());
        schema.put("bizUnit", base.getBizUnitId());
        schema.put("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        schema.put("table", base.getTableName() != null ? base.getTableName() : "tk_" + number);
        if (parent != null) {
            schema.put("parent", parent);
        }
        schema.put("fields", new JSONArray());
        schema.put("entries", new JSONArray());
        addContent(schema, param, number);
        return schema;
    }

    /** Adds the new fields (and entries) to the extended form itself and registers the extension form over it. */
    private static void extend(MetadataGenParam param, String number, MetadataGenTypeEnum type) {
        BaseParam base = param.getBaseParam();
        String target = existing(base.getParentId() != null ? base.getParentId() : base.getRefEntityNumber(), "Extended metadata");
        JSONObject targetSchema = copyOf(target);
        if (type == MetadataGenTypeEnum.EXTEND_ENTRY_METADATA) {
            for (EntryParam entry : param.getEntryParamList()) {
                if (entryOf(targetSchema, entry.getEntryKey()) == null && !inherits(targetSchema, entry.getEntryKey())) {
                    throw new IllegalArgumentException("Entry '" + entry.getEntryKey() + "' does not exist on '" + target + "'");
                }
            }
        }
        addContent(targetSchema, param, target);
        EntityMetadataCache.register(targetSchema);
        if (!number.equals(target)) {
            JSONObject ext = new JSONObject(true);
            ext.put("number", number);
            ext.put("name", base.getMetadataName() == null ? targetSchema.getString("name") : base.getMetadataName());
            ext.put("app", base.getAppId() == null ? targetSchema.getString("app") : base.getAppId());
            ext.put("modelType", targetSchema.getString("modelType"));
            ext.put("bizUnit", base.getBizUnitId());
            ext.put("isv", kd.bos.isv.ISVService.getISVInfo().getId());
            ext.put("table", targetSchema.getString("table"));
            ext.put("parent", target);
            EntityMetadataCache.register(ext);
        }
    }

    /** A deep copy of a registered schema: the registered one stays as it is until the change is complete. */
    private static JSONObject copyOf(String number) {
        return JSON.parseObject(EntityMetadataCache.getSchema(number).toJSONString());
    }

    private static boolean inherits(JSONObject schema, String entryKey) {
        String parent = schema.getString("parent");
        while (parent != null) {
            JSONObject parentSchema = EntityMetadataCache.getSchema(parent);
            if (entryOf(parentSchema, entryKey) != null) {
                return true;
            }
            parent = parentSchema.getString("parent");
        }
        return false;
    }

    /** A layout form over an entity: it shows the entity's fields in its own containers. */
    private static void layout(MetadataGenParam param, String number) {
        BaseParam base = param.getBaseParam();
        String entity = existing(base.getEntityId() != null ? base.getEntityId() : base.getParentId(), "Layout entity");
        JSONObject entitySchema = EntityMetadataCache.getSchema(entity);
        JSONObject schema = new JSONObject(true);
        schema.put("number", number);
        schema.put("name", base.getMetadataName() == null ? number : base.getMetadataName());
        schema.put("app", base.getAppId() == null ? entitySchema.getString("app") : base.getAppId());
        schema.put("modelType", base.getModelType() == null ? entitySchema.getString("modelType") : base.getModelType());
        schema.put("bizUnit", base.getBizUnitId());
        schema.put("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        schema.put("table", entitySchema.getString("table"));
        schema.put("parent", entity);
        schema.put("layoutOf", entity);
        if (base.getParentId() != null) {
            schema.put("layoutTemplate", MetadataDao.getNumberById(base.getParentId()));
        }
        schema.put("fields", new JSONArray());
        addContent(schema, param, number);
        EntityMetadataCache.register(schema);
    }

    private static JSONObject entryOf(JSONObject schema, String key) {
        JSONArray entries = schema.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            if (entries.getJSONObject(i).getString("key").equals(key)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray array(JSONObject schema, String key) {
        JSONArray array = schema.getJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            schema.put(key, array);
        }
        return array;
    }

    /** Fields, entries, containers, buttons, operations, plugins and list settings into the schema. */
    private static void addContent(JSONObject schema, MetadataGenParam param, String formNumber) {
        JSONArray fields = array(schema, "fields");
        JSONArray entries = array(schema, "entries");
        for (EntryParam entry : param.getEntryParamList()) {
            JSONObject entrySchema = entryOf(schema, entry.getEntryKey());
            if (entrySchema == null && !inherits(schema, entry.getEntryKey())) {
                entrySchema = new JSONObject(true);
                entrySchema.put("key", entry.getEntryKey());
                entrySchema.put("name", entry.getEntryName());
                entrySchema.put("table", entry.getTableName() != null ? entry.getTableName() : schema.getString("table") + "_" + entry.getEntryKey());
                entrySchema.put("fields", new JSONArray());
                entries.add(entrySchema);
            }
            for (FieldParam field : entry.getFieldParamList()) {
                addField(schema, entry.getEntryKey(), field);
            }
        }
        for (FieldParam field : param.getFieldParamList()) {
            addField(schema, field.getEntryParam() == null ? null : field.getEntryParam().getEntryKey(), field);
        }
        JSONArray controls = schema.getJSONArray("controls");
        if (!param.getContainerParamList().isEmpty() || !param.getButtonParamList().isEmpty() || controls != null) {
            controls = controls == null ? new JSONArray() : controls;
            if (schema.getJSONArray("controls") == null) {
                controls.add(control(formNumber, null, "FormAp", 0));
            }
            for (ContainerParam c : param.getContainerParamList()) {
                JSONObject container = control(c.getNumber(), c.getParentNumber() == null ? formNumber : c.getParentNumber(), c.getType(), c.getIndex());
                if (c.getContainerRuleMap() != null && !c.getContainerRuleMap().isEmpty()) {
                    container.put("rules", JSONObject.toJSON(c.getContainerRuleMap()));
                }
                controls.add(container);
            }
            for (ButtonParam b : param.getButtonParamList()) {
                controls.add(control(b.getNumber(), formNumber, b.getType() == null ? "BarItemAp" : b.getType(), 0));
            }
            for (FieldParam f : param.getFieldParamList()) {
                if (!f.isDeleted()) {
                    controls.add(control(f.getNumber(), f.getContainerNumber() == null ? formNumber : f.getContainerNumber(), "FieldAp", f.getIndex()));
                }
            }
            schema.put("controls", controls);
        }
        if (!param.getOperationParamList().isEmpty()) {
            array(schema, "operations").addAll((JSONArray) JSONArray.toJSON(param.getOperationParamList()));
        }
        if (!param.getFormPluginParamList().isEmpty()) {
            array(schema, "plugins").addAll((JSONArray) JSONArray.toJSON(param.getFormPluginParamList()));
        }
        if (param.getListParam() != null) {
            schema.put("list", JSONObject.toJSON(param.getListParam()));
        }
    }

    private static JSONObject control(String key, String parentKey, String type, int index) {
        JSONObject c = new JSONObject(true);
        c.put("key", key);
        c.put("parentKey", parentKey);
        c.put("type", type);
        if (index > 0) {
            c.put("index", index);
        }
        return c;
    }

    private static void addField(JSONObject schema, String entryKey, FieldParam field) {
        JSONArray target;
        if (entryKey == null) {
            target = schema.getJSONArray("fields");
        } else {
            JSONObject entry = entryOf(schema, entryKey);
            if (entry == null) {
                throw new IllegalArgumentException("Entry '" + entryKey + "' does not exist on '" + schema.getString("number") + "'");
            }
            target = array(entry, "fields");
        }
        for (int i = 0; i < target.size(); i++) {
            if (target.getJSONObject(i).getString("key").equals(field.getNumber())) {
                target.remove(i);
                break;
            }
        }
        if (field.isDeleted()) {
            return;
        }
        target.add(fieldSchema(field));
    }

    private static JSONObject fieldSchema(FieldParam field) {
        if (field.getNumber() == null || field.getNumber().isEmpty()) {
            throw new IllegalArgumentException("A field needs a number");
        }
        Map<String, Object> rules = field.getFieldRuleMap();
        String kind = field.getType() == null ? "TextField" : field.getType();
        if (kind.endsWith("entry")) {
            kind = kind.substring(0, kind.length() - "entry".length());
        }
        JSONObject f = new JSONObject(true);
        f.put("key", field.getNumber());
        f.put("name", field.getName());
        f.put("fieldType", kind);
        if (field.getTableField() != null) {
            f.put("tableField", field.getTableField());
        }
        if (Boolean.TRUE.equals(rules.get("MustInput")) || "true".equals(String.valueOf(rules.get("MustInput")))) {
            f.put("mustInput", true);
        }
        switch (kind) {
            case "LargeTextField":
                f.put("type", "largetext");
                break;
            case "MuliLangTextField":
            case "I18NNameField":
                f.put("type", "mulilangtext");
                break;
            case "BigIntField":
                f.put("type", "long");
                break;
            case "IntegerField":
                f.put("type", "integer");
                break;
            case "DecimalField":
            case "AmountField":
                f.put("type", "decimal");
                break;
            case "DateTimeField":
            case "DateField":
            case "TimeField":
                f.put("type", "date");
                break;
            case "CheckBoxField":
                f.put("type", "boolean");
                break;
            case "ComboField":
            case "MulComboField":
                f.put("type", "combo");
                break;
            case "MulBasedataField":
            case "MulHisModelBasedataField":
                f.put("type", "mulbasedata");
                f.put("ref", existing(String.valueOf(rules.get("BaseEntityId")), "Base data entity of field " + field.getNumber()));
                break;
            case "BasedataPropField":
                f.put("type", "text");
                f.put("itemType", "BasedataPropField");
                f.put("refBaseField", rules.get("RefBaseFieldId"));
                f.put("refProp", rules.get("RefDisplayProp"));
                break;
            default:
                if (kind.contains("Basedata") || kind.equals("OrgField") || kind.equals("AssistantField") || kind.equals("UserField")) {
                    f.put("type", "basedata");
                    f.put("ref", existing(String.valueOf(rules.get("BaseEntityId")), "Base data entity of field " + field.getNumber()));
                    if (kind.equals("OrgField")) {
                        f.put("itemType", "OrgField");
                    }
                } else {
                    f.put("type", "text");
                }
        }
        return f;
    }
}
