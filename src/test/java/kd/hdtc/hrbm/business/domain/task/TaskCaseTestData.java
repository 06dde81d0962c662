package kd.hdtc.hrbm.business.domain.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Seeds extension cases (logic entity, props, template, case and operations in order) for the operate
 * service tests and reads back what a run left: the task record, its run context, generated schemas.
 */
final class TaskCaseTestData {

    static final String ISV = ISVService.getISVInfo().getId();

    private TaskCaseTestData() {
    }

    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(row);
        return row;
    }

    static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    /** A logic entity of the current ISV; extra key/values are set on it. */
    static long logicEntity(String number, Object... keyValues) {
        DynamicObject le = save("hrbm_logicentity", "number", number, "name", number + " name", "isv", ISV,
                "cusstatus", "0", "enable", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            le.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(le);
        return id(le);
    }

    /** A modelled property (proptype 10, cusstatus 1) of the current ISV. */
    static long prop(long logicEntityId, String propKey, String fieldType, int index, Object... keyValues) {
        DynamicObject prop = save("hrbm_prop", "number", propKey, "name", propKey + " name", "logicentity_id", logicEntityId,
                "propkey", propKey, "fieldtype", fieldType, "index", index, "proptype", "10", "cusstatus", "1",
                "deleted", false, "isv", ISV, "enable", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            prop.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(prop);
        return id(prop);
    }

    /** A template mapping of person type 2 (attached to the enterprise person). */
    static long employeeTemplate() {
        save("bos_entityobject", "id", "hbp_common_tpl", "number", "hbp_common_tpl", "name", "Template");
        return id(save("hrbm_tempmapping", "number", "TM_h6", "template_id", "hbp_common_tpl",
                "mappingrule", "{\"personType\":\"2\",\"mulLine\":\"1\"}", "enable", "1"));
    }

    /** A case of the handle running the operate services in this order, managed for the logic entity. */
    static long caseManage(Class<?> handle, long logicEntityId, String extraRule, Class<?>... services) {
        DynamicObject extCase = save("hrbm_extcase", "number", "case_" + handle.getSimpleName(), "name", "Case",
                "casehandle", handle.getName(), "enable", "1");
        for (Class<?> service : services) {
            DynamicObject operate = save("hrbm_operate", "number", service.getSimpleName(), "name", service.getSimpleName(),
                    "serviceclass", service.getName(), "enable", "1");
            extCase.getDynamicObjectCollection("opentry").addNew().set("operate_id", operate.getPkValue());
        }
        BusinessDataServiceHelper.save(extCase);
        return id(save("hrbm_extcasemanage", "number", "CM" + logicEntityId, "extcase_id", extCase.getPkValue(),
                "bizmodel_id", logicEntityId, "caserule",
                "{\"primaryKey\": " + logicEntityId + (extraRule == null ? "" : ", " + extraRule) + "}", "cusstatus", "0"));
    }

    /** Runs the case through the task runner; returns the finished task record. */
    static DynamicObject run(long caseManageId) {
        return BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run(caseManageId), "hrbm_taskrecord");
    }

    static void assertDone(DynamicObject task) {
        assertEquals(task.getString("errormsg_tag"), "C", task.getString("taskstatus"));
    }

    static JSONObject context(DynamicObject task) {
        String ctx = task.getString("execctx");
        return ctx == null || ctx.isEmpty() ? new JSONObject() : JSON.parseObject(ctx);
    }

    static JSONObject schema(String number) {
        return EntityMetadataCache.getSchema(number);
    }

    /** The field of the schema (header, or the entry when entryKey is given); null if absent. */
    static JSONObject field(String number, String entryKey, String key) {
        JSONArray fields = schema(number).getJSONArray("fields");
        if (entryKey != null) {
            fields = null;
            for (Object e : schema(number).getJSONArray("entries")) {
                if (entryKey.equals(((JSONObject) e).getString("key"))) {
                    fields = ((JSONObject) e).getJSONArray("fields");
                }
            }
        }
        for (Object f : fields) {
            if (key.equals(((JSONObject) f).getString("key"))) {
                return (JSONObject) f;
            }
        }
        return null;
    }

    /** The control of the schema's layout; null if absent. */
    static JSONObject control(String number, String key) {
        JSONArray controls = schema(number).getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if (key.equals(controls.getJSONObject(i).getString("key"))) {
                return controls.getJSONObject(i);
            }
        }
        return null;
    }

    static List<String> cardNumbers(long logicEntityId) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject card : BusinessDataServiceHelper.load("hrbm_entitycardentry", "metadatanum",
                new QFilter("logicentity", "=", logicEntityId).toArray())) {
            numbers.add(card.getString("metadatanum"));
        }
        return numbers;
    }
}
