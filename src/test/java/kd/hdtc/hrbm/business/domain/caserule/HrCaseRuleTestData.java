package kd.hdtc.hrbm.business.domain.caserule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseManageEntityService;

/**
 * Seeds the business model a case-rule handle reads (logic entities, properties, template mappings,
 * business objects, extension-case management records) and reads back what the handles record.
 */
public final class HrCaseRuleTestData {

    public static final String ISV = ISVService.getISVInfo().getId();

    private HrCaseRuleTestData() {
    }

    public static long bizObj(String number) {
        DynamicObject bizObj = BusinessDataServiceHelper.newDynamicObject("hrbm_bizobj");
        bizObj.set("number", number);
        bizObj.set("name", number);
        return (Long) BusinessDataServiceHelper.save(bizObj);
    }

    /** A template mapping onto the platform template form of that number. */
    public static long tempMapping(String templateNumber, String mappingRule) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        template.set("id", templateNumber);
        template.set("number", templateNumber);
        BusinessDataServiceHelper.save(template);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("hrbm_tempmapping");
        mapping.set("number", "TM_" + templateNumber);
        mapping.set("template_id", templateNumber);
        mapping.set("mappingrule", mappingRule);
        mapping.set("enable", "1");
        return (Long) BusinessDataServiceHelper.save(mapping);
    }

    /** An unsaved logic entity of the current ISV, not yet modelled. */
    public static DynamicObject logicEntity(String number) {
        DynamicObject logicEntity = BusinessDataServiceHelper.newDynamicObject("hrbm_logicentity");
        logicEntity.set("number", number);
        logicEntity.set("name", number + " name");
        logicEntity.set("isv", ISV);
        logicEntity.set("cusstatus", "0");
        logicEntity.set("enable", "1");
        return logicEntity;
    }

    public static long save(DynamicObject obj) {
        return (Long) BusinessDataServiceHelper.save(obj);
    }

    /** A modelled property (proptype 10, cusstatus 1) of the logic entity. */
    public static DynamicObject prop(long logicEntityId, String propKey, String fieldType, int index, String isv) {
        DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("hrbm_prop");
        prop.set("number", propKey);
        prop.set("name", propKey + " name");
        prop.set("logicentity_id", logicEntityId);
        prop.set("propkey", propKey);
        prop.set("fieldtype", fieldType);
        prop.set("index", index);
        prop.set("proptype", "10");
        prop.set("cusstatus", "1");
        prop.set("deleted", false);
        prop.set("isv", isv);
        prop.set("enable", "1");
        return prop;
    }

    public static long saveProp(long logicEntityId, String propKey, String fieldType, int index, String isv) {
        return save(prop(logicEntityId, propKey, fieldType, index, isv));
    }

    /** An extension-case management record for the logic entity; the case rule holds primaryKey and extra JSON members. */
    public static long caseManage(long logicEntityId, String extraRule) {
        DynamicObject caseManage = BusinessDataServiceHelper.newDynamicObject("hrbm_extcasemanage");
        caseManage.set("number", "CM" + logicEntityId);
        caseManage.set("bizmodel_id", logicEntityId);
        caseManage.set("caserule", "{\"primaryKey\":" + logicEntityId + (extraRule == null ? "" : "," + extraRule) + "}");
        caseManage.set("cusstatus", "0");
        return save(caseManage);
    }

    /** The record as the task runner hands it to a handle. */
    public static DynamicObject loadCaseManage(long caseManageId) {
        return ServiceFactory.getService(IExtCaseManageEntityService.class).queryExtCaseManageById(caseManageId);
    }

    public static DynamicObject load(String entity, String fields, long id) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter("id", "=", id).toArray());
    }

    public static DynamicObject propByKey(long logicEntityId, String propKey) {
        return BusinessDataServiceHelper.loadSingle("hrbm_prop", "propkey,table,tablefield,cusstatus,multilang,coreprop",
                new QFilter("logicentity", "=", logicEntityId).and("propkey", "=", propKey).toArray());
    }

    /** The entity numbers of the logic entity's cards. */
    public static List<String> cardNumbers(long logicEntityId) {
        return Arrays.stream(BusinessDataServiceHelper.load("hrbm_entitycardentry", "metadatanum",
                new QFilter("logicentity", "=", logicEntityId).toArray()))
                .map(card -> card.getString("metadatanum")).collect(Collectors.toList());
    }

    /** The numbers of the fields in a JSON list of field parameters. */
    public static List<String> numbers(JSONArray fieldParams) {
        return fieldParams.stream().map(f -> ((JSONObject) f).getString("number")).collect(Collectors.toList());
    }

    public static JSONObject field(JSONArray fieldParams, String number) {
        return (JSONObject) fieldParams.stream().filter(f -> number.equals(((JSONObject) f).getString("number")))
                .findFirst().orElse(null);
    }

    /**
     * Plays the operate service that generated or extended a form: registers the form's schema
     * with an extra text field (in the entry, or on the header when entryKey is null).
     */
    public static void extendForm(String number, String baseNumber, String table, String entryKey, String fieldKey) {
        JSONObject schema = baseNumber == null ? new JSONObject()
                : JSON.parseObject(EntityMetadataCache.getSchema(baseNumber).toJSONString());
        schema.put("number", number);
        schema.putIfAbsent("name", number);
        schema.putIfAbsent("app", "hrbm");
        schema.putIfAbsent("modelType", "BaseFormModel");
        schema.putIfAbsent("table", table);
        JSONObject field = new JSONObject();
        field.put("key", fieldKey);
        field.put("type", "text");
        field.put("tableField", "fk_" + fieldKey);
        JSONArray fields = null;
        if (entryKey == null) {
            fields = schema.getJSONArray("fields");
            if (fields == null) {
                fields = new JSONArray();
                schema.put("fields", fields);
            }
        } else {
            for (Object entry : schema.getJSONArray("entries")) {
                if (entryKey.equals(((JSONObject) entry).getString("key"))) {
                    fields = ((JSONObject) entry).getJSONArray("fields");
                    if (fields == null) {
                        fields = new JSONArray();
                        ((JSONObject) entry).put("fields", fields);
                    }
                }
            }
        }
        fields.add(field);
        EntityMetadataCache.register(schema);
    }
}
