/*
 * Runs one extension case end to end through ExtCaseTaskRunner: the logic-entity case handle
 * writes its run parameters onto a task record, the single metadata-generation operation runs, and
 * the handle's callback then marks the case and the logic entity as done. Each run returns the id
 * of a task record whose status, error message, execution context and parameters are checked.
 * Failing runs are shown to stop before the callback, and the run context is checked to be removed
 * after every run.
 */
package kd.hdtc.hrbm.business.domain.task;

import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.LogicEntityCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrbm.business.domain.task.impl.MetadataGenOperateServiceImpl;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * An extension case through the task runner: the case-rule handle's run parameters on a task
 * record, the operate services in order sharing the run context, then the handle's callback, end
 * to end.
 */
public class ExtCaseTaskRunnerTest {

    @Before
    public void clear() {
        // Clears stored records before each test so the fixed numbers (runmain, runobj, CM1) are
        // created only once per test.
        BusinessDataServiceHelper.clearAll();
    }

    /** A logic entity with two props, its template and a case that generates it through one operation. */
    private static DynamicObject logicEntityCase(String number, String secondFieldType) {
        DynamicObject main = save("hrbm_logicentity", "number", "runmain", "name", "Main", "bizunit", "{\"id\":\"BU_RUN\"}");
        DynamicObject bizObj = save("hrbm_bizobj", "number", "runobj", "name", "Run object");
        save("bos_entityobject", "id", "test_crtpl", "number", "test_crtpl", "name", "Template");
        DynamicObject tpl = save("hrbm_tempmapping", "number", "runtpl", "template_id", "test_crtpl", "enable", "1");
        DynamicObject le = save("hrbm_logicentity", "number", number, "name", "Run entity", "bizobj_id", bizObj.getPkValue(),
                "pid_id", main.getPkValue(), "template_id", tpl.getPkValue(), "cusstatus", "0", "enable", "1");
        save("hrbm_prop", "logicentity_id", le.getPkValue(), "propkey", "runtext", "number", "runtext", "name", "Text",
                "fieldtype", "TextField", "index", 10, "cusstatus", "0");
        save("hrbm_prop", "logicentity_id", le.getPkValue(), "propkey", "runsecond", "number", "runsecond", "name", "Second",
                "fieldtype", secondFieldType, "index", 20, "cusstatus", "0", "fieldconfig", "{\"id\":\"no_such_entity\"}");
        DynamicObject operate = save("hrbm_operate", "number", "gen_metadata", "name", "Generate",
                "serviceclass", MetadataGenOperateServiceImpl.class.getName(), "enable", "1");
        DynamicObject extCase = save("hrbm_extcase", "number", "logic_entity_case", "name", "Logic entity",
                "casehandle", LogicEntityCaseRuleHandle.class.getName(), "enable", "1");
        extCase.getDynamicObjectCollection("opentry").addNew().set("operate_id", operate.getPkValue());
        // The operation row is added after the extension case was first saved, so it is saved
        // again to store the row.
        BusinessDataServiceHelper.save(extCase);
        return save("hrbm_extcasemanage", "number", "CM1", "extcase_id", extCase.getPkValue(), "bizmodel_id", le.getPkValue(),
                "caserule", "{\"primaryKey\": " + le.getPkValue() + "}", "cusstatus", "0");
    }

    @Test
    public void logicEntityCaseGeneratesTheEntityAndRecordsIt() {
        DynamicObject caseManage = logicEntityCase("test_rungen", "LargeTextField");

        // ExtCaseTaskRunner.run takes the case-manage id and returns the task record's id, which
        // is loaded to inspect the outcome.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run((Long) caseManage.getPkValue()), "hrbm_taskrecord");

        // The stored error message becomes the assertion message, so a failed run shows why it
        // failed.
        assertEquals(task.getString("errormsg_tag"), "C", task.getString("taskstatus"));
        assertEquals("test_rungen", JSON.parseObject(task.getString("execctx")).getString("resultEntityNumber"));
        // The handle records the generate_isv_entity mapping rule in the task's execution
        // parameters.
        assertEquals("generate_isv_entity", JSON.parseObject(task.getString("execparam")).getString("mappingRule"));
        assertTrue(MetadataUtils.isExist("test_rungen"));
        assertTrue(EntityMetadataCache.getDataEntityType("test_rungen").getAllFields().containsKey("runsecond"));
        long logicEntityId = caseManage.getLong("bizmodel_id");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(caseManage.getPkValue(), "hrbm_extcasemanage").getString("cusstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(logicEntityId, "hrbm_logicentity").getString("cusstatus"));
        DynamicObject[] rel = BusinessDataServiceHelper.load("hrbm_logicentityrel", "metadatanum,table",
                new QFilter("logicentity", "=", logicEntityId).toArray());
        assertEquals("test_rungen", rel[0].getString("metadatanum"));
        // Sorted by propkey, "runsecond" comes before "runtext", so the first row is the second
        // property; its column is "f" plus the key and its table is "tk_" plus the entity number.
        DynamicObject[] props = BusinessDataServiceHelper.load("hrbm_prop", "propkey,table,tablefield",
                new QFilter("logicentity", "=", logicEntityId).toArray(), "propkey");
        assertEquals("frunsecond", props[0].getString("tablefield"));
        assertEquals("tk_test_rungen", props[0].getString("table"));
        // The runner leaves no run context behind once it finishes.
        assertEquals(null, TaskRunContext.get());

        // run again after a property is added: the entity is updated in place and keeps its parent
        save("hrbm_prop", "logicentity_id", logicEntityId, "propkey", "runthird", "number", "runthird", "name", "Third",
                "fieldtype", "TextField", "index", 30, "cusstatus", "0");
        // Rerunning the same case after a third property is added updates the existing entity; it
        // keeps test_crtpl as its parent and gains runthird.
        task = BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run((Long) caseManage.getPkValue()), "hrbm_taskrecord");
        assertEquals(task.getString("errormsg_tag"), "C", task.getString("taskstatus"));
        assertEquals("test_crtpl", EntityMetadataCache.getSchema("test_rungen").getString("parent"));
        assertTrue(EntityMetadataCache.getDataEntityType("test_rungen").getAllFields().containsKey("runthird"));
    }

    @Test
    public void failingStepStopsTheRunBeforeTheCallback() {
        // With a BasedataField pointing at no_such_entity, generation fails inside the operation.
        DynamicObject caseManage = logicEntityCase("test_runfail", "BasedataField");

        DynamicObject task = BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run((Long) caseManage.getPkValue()), "hrbm_taskrecord");

        assertEquals("E", task.getString("taskstatus"));
        assertTrue(task.getString("errormsg_tag").contains("Base data entity of field runsecond"));
        assertFalse(MetadataUtils.isExist("test_runfail"));
        // cusstatus stays "0" and the entity was never created, which shows the callback did not
        // run after the failed step.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(caseManage.getPkValue(), "hrbm_extcasemanage").getString("cusstatus"));
        assertEquals(null, TaskRunContext.get());

        // the handle's own refusal ends the record E with its message too
        DynamicObject logicEntity = BusinessDataServiceHelper.loadSingle(caseManage.getLong("bizmodel_id"), "hrbm_logicentity");
        // Removing the logic entity's template makes the handle refuse the case before any
        // operation runs, and its message ends up in the record.
        logicEntity.set("template", null);
        BusinessDataServiceHelper.save(logicEntity);
        task = BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run((Long) caseManage.getPkValue()), "hrbm_taskrecord");
        assertEquals("E", task.getString("taskstatus"));
        assertTrue(task.getString("errormsg_tag").contains("未匹配到继承模版"));
    }

    @Test
    public void contextOfAMissingTaskRecordStartsEmpty() {
        // Creates a context for a task-record id with no stored record; init then yields an empty
        // parameter map and a case-manage id of 0 rather than failing.
        TaskRunContext context = TaskRunContext.create(404L);
        try {
            context.init();
            assertTrue(context.getRunParamMap().isEmpty());
            assertEquals(0L, context.getExtCaseManageId());
        } finally {
            // The context is removed in finally so it cannot leak into later tests on the same
            // thread, even when an assertion fails.
            TaskRunContext.remove();
        }
    }
}
