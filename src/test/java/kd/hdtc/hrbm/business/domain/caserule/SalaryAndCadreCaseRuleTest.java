/*
 * Tests the case-rule handles for appointment/removal registration (as an entry extension or a
 * header extension), for a salary-file entry extension and for salary-file attached information.
 * Each positive test seeds a logic entity and its props through entityWithProps or
 * attachInfoEntity, parses the JSON that generateRunParamStr returns, and then registers the
 * extended form with extendForm. Only after that does it call the callback. The checks after the
 * callback cover the table and tablefield written back onto each prop, the logic-entity and
 * case-manage cusstatus, and the entity-card numbers. The salary-file entry callback runs through
 * callbackInTask inside a task context, which is always removed afterwards. The negative tests
 * loop over broken setups and expect each one to throw the handle's exception type.
 */
package kd.hdtc.hrbm.business.domain.caserule;

import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.ISV;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.bizObj;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.cardNumbers;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.caseManage;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.extendForm;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.field;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.load;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.loadCaseManage;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.logicEntity;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.numbers;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.prop;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.propByKey;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.save;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.saveProp;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.tempMapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.sihc.AppRemRegRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.swc.SalaryFileAttachInfoRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.swc.SalaryFileEntryRuleHandle;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/** Appointment/removal registration, entry extension and salary-file attached information. */
public class SalaryAndCadreCaseRuleTest {

    /**
     * Builds a one-entry, unmodifiable run context for callbacks that take only a result entity
     * number.
     */
    private static Map<String, Object> runContext(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    /** A logic entity with props of this ISV (one multi-language, one deleted) and one of another ISV. */
    private static long entityWithProps(DynamicObject logicEntity) {
        // Saves the entity first because every prop needs its id as owner.
        long id = save(logicEntity);
        // Sort indexes 3 to 6 fix the expected order. The registration handle is expected to list
        // bmrank and bmnote only, leaving out the deleted prop and the other ISV's prop. The
        // salary entry handle also lists the deleted bmold, but marks it invisible.
        saveProp(id, "bmrank", "TextField", 3, ISV);
        saveProp(id, "bmnote", "MuliLangTextField", 4, ISV);
        DynamicObject deleted = prop(id, "bmold", "TextField", 5, ISV);
        deleted.set("deleted", true);
        save(deleted);
        saveProp(id, "bmother", "TextField", 6, "maker");
        return id;
    }

    @Test
    public void appRemRegEntryExtensionRunParamsAndCallback() {
        BusinessDataServiceHelper.clearAll();
        // The ".aentryentity" suffix makes this an entry extension: the test expects the fields
        // under entryParamList and an empty top-level fieldParamList.
        DynamicObject logicEntity = logicEntity("soecadm_appremreg.aentryentity");
        logicEntity.set("bizobj_id", bizObj("bo_cadre"));
        long logicEntityId = entityWithProps(logicEntity);
        long caseManageId = caseManage(logicEntityId, null);

        JSONObject params = JSON.parseObject(new AppRemRegRuleHandle().generateRunParamStr(loadCaseManage(caseManageId)));

        // bizEntityNumber and metadataNumber are the logic-entity number without its entry suffix.
        assertEquals("soecadm_appremreg", params.getString("bizEntityNumber"));
        assertEquals("bo_cadre", params.getString("bizObjNumber"));
        assertEquals("extEntity", params.getString("mappingRule"));
        assertEquals("soecadm", params.getString("appId"));
        JSONObject data = params.getJSONObject("data");
        JSONObject base = data.getJSONObject("baseParam");
        assertEquals("soecadm_appremreg", base.getString("metadataNumber"));
        assertEquals("Appointment and removal registration", base.getString("metadataName"));
        // The expected type is EXTEND_METADATA for the whole registration form; the salary entry
        // test expects EXTEND_ENTRY_METADATA instead.
        assertEquals("EXTEND_METADATA", base.getString("type"));
        assertEquals("soecadm_cadreunit", base.getString("bizUnitId"));
        assertEquals("soecadm", base.getString("appId"));
        assertTrue(data.getJSONArray("fieldParamList").isEmpty());
        JSONObject entry = data.getJSONArray("entryParamList").getJSONObject(0);
        assertEquals("aentryentity", entry.getString("entryKey"));
        assertEquals("flexpanelap1", entry.getString("containerNumber"));
        assertEquals("t_soecadm_appentry", entry.getString("tableName"));
        JSONArray fields = entry.getJSONArray("fieldParamList");
        assertEquals(Arrays.asList("bmrank", "bmnote"), numbers(fields));
        // Fields inside an entry get "entry" appended to their type ("TextField" becomes
        // "TextFieldentry"); the header test expects plain "TextField".
        assertEquals("TextFieldentry", field(fields, "bmrank").getString("type"));
        assertEquals("aentryentity", field(fields, "bmrank").getString("containerNumber"));
        // The expected form index 102 is set by the handle's layout and does not match the prop's
        // sort index 3.
        assertEquals(102, field(fields, "bmrank").getIntValue("index"));

        // Registers the extended form with entry aentryentity and field bmrank so the callback can
        // read back what was generated.
        extendForm("soecadm_appremreg", "soecadm_appremreg", null, "aentryentity", "bmrank");
        // resultEntityNumber names the form the callback reads the generated fields from.
        new AppRemRegRuleHandle().callback(caseManageId, runContext("resultEntityNumber", "soecadm_appremreg"));

        assertEquals("1", load("hrbm_logicentity", "cusstatus", logicEntityId).getString("cusstatus"));
        DynamicObject rank = propByKey(logicEntityId, "bmrank");
        // The column is named "fk_" plus the prop key, so bmrank gets fk_bmrank.
        assertEquals("fk_bmrank", rank.getString("tablefield"));
        assertEquals("1", rank.getString("cusstatus"));
        // bmnote was not passed to extendForm, yet the callback is expected to flag it multilang
        // because its type is MuliLangTextField.
        assertTrue(propByKey(logicEntityId, "bmnote").getBoolean("multilang"));
        // The other ISV's prop is left without a table.
        assertTrue(StringUtils.isEmpty(propByKey(logicEntityId, "bmother").getString("table")));
        // The card is named after the form without the entry suffix.
        assertEquals(Collections.singletonList("soecadm_appremreg"), cardNumbers(logicEntityId));
        assertEquals("1", load("hrbm_extcasemanage", "cusstatus", caseManageId).getString("cusstatus"));
    }

    @Test
    public void appRemRegHeaderExtensionKeepsFieldsOnTheForm() {
        BusinessDataServiceHelper.clearAll();
        // With no entry suffix the same props are expected to stay on the header in
        // fieldsetpanelap.
        long logicEntityId = entityWithProps(logicEntity("soecadm_appremreg"));
        long caseManageId = caseManage(logicEntityId, null);

        JSONObject data = JSON.parseObject(new AppRemRegRuleHandle().generateRunParamStr(loadCaseManage(caseManageId)))
                .getJSONObject("data");

        assertTrue(data.getJSONArray("entryParamList").isEmpty());
        JSONArray fields = data.getJSONArray("fieldParamList");
        assertEquals(Arrays.asList("bmrank", "bmnote"), numbers(fields));
        assertEquals("fieldsetpanelap", field(fields, "bmrank").getString("containerNumber"));
        assertEquals("TextField", field(fields, "bmrank").getString("type"));
    }

    /** Runs the callback the way the task runner does: inside a task context over a task record. */
    private static void callbackInTask(SalaryFileEntryRuleHandle handle, long caseManageId, String runParams) {
        // The task record links the case-manage to the run params that were generated. Its execctx
        // JSON is what TaskRunContext.get() exposes to the callback as the run-context map.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hrbm_taskrecord");
        task.set("number", "T" + caseManageId);
        task.set("extcasemanage_id", caseManageId);
        task.set("execparam", runParams);
        task.set("execctx", "{\"step\":\"done\"}");
        // init must run before the callback, because the callback's run context is read from
        // TaskRunContext.get().
        TaskRunContext.create(save(task)).init();
        try {
            handle.callback(caseManageId, TaskRunContext.get().getRunContextMap());
        } finally {
            // Removed in finally so a failing callback does not leave the task context set for
            // later tests.
            TaskRunContext.remove();
        }
    }

    @Test
    public void salaryFileEntryRunParamsAndCallback() {
        BusinessDataServiceHelper.clearAll();
        DynamicObject logicEntity = logicEntity("test_bmsalaryfile");
        // extmetanum joins form and entry as "form.entry"; the test expects entryKey "bmentry"
        // split from it.
        logicEntity.set("extmetanum", "test_bmsalaryfile.bmentry");
        long logicEntityId = entityWithProps(logicEntity);
        // The id prop is not expected in the field list, but the callback is expected to put it on
        // the header table.
        saveProp(logicEntityId, "id", "BigIntField", 1, ISV);
        long caseManageId = caseManage(logicEntityId, null);
        SalaryFileEntryRuleHandle handle = new SalaryFileEntryRuleHandle();

        String runParams = handle.generateRunParamStr(loadCaseManage(caseManageId));
        JSONObject params = JSON.parseObject(runParams);

        assertEquals("bmentry", params.getString("entryKey"));
        assertEquals("generate_isv_entry", params.getString("mappingRule"));
        assertEquals("hsas", params.getString("appId"));
        JSONObject base = params.getJSONObject("data").getJSONObject("baseParam");
        assertEquals("test_bmsalaryfile", base.getString("metadataNumber"));
        // parentId is expected as "F:" plus the form number.
        assertEquals("F:test_bmsalaryfile", base.getString("parentId"));
        assertEquals("EXTEND_ENTRY_METADATA", base.getString("type"));
        assertEquals("hsas_fileunit", base.getString("bizUnitId"));
        JSONObject entry = params.getJSONObject("data").getJSONArray("entryParamList").getJSONObject(0);
        assertEquals("entrypanel", entry.getString("containerNumber"));
        // The expected entry table is "t_" plus the form number plus "entry", i.e.
        // t_test_bmsalaryfileentry.
        assertEquals("t_test_bmsalaryfileentry", entry.getString("tableName"));
        assertEquals("Bank entry", entry.getString("entryName"));
        JSONArray fields = entry.getJSONArray("fieldParamList");
        assertEquals(Arrays.asList("bmrank", "bmnote", "bmold"), numbers(fields));
        // The three listed fields take consecutive form indexes 6, 7 and 8 in sort order.
        assertEquals(Arrays.asList(6, 7, 8), Arrays.asList(field(fields, "bmrank").getIntValue("index"),
                field(fields, "bmnote").getIntValue("index"), field(fields, "bmold").getIntValue("index")));
        assertEquals("MuliLangTextFieldentry", field(fields, "bmnote").getString("type"));
        // Unlike the registration handle, the deleted prop is kept but hidden.
        assertTrue(field(fields, "bmold").getBooleanValue("invisible"));

        extendForm("test_bmsalaryfile", "test_bmsalaryfile", null, "bmentry", "bmrank");
        callbackInTask(handle, caseManageId, runParams);

        assertEquals("1", load("hrbm_logicentity", "cusstatus", logicEntityId).getString("cusstatus"));
        DynamicObject rank = propByKey(logicEntityId, "bmrank");
        // Props of this ISV land on the entry table, while id and the other ISV's bmother are
        // expected on the header table t_test_bmsalaryfile.
        assertEquals("t_test_bmsalaryfileentry", rank.getString("table"));
        assertEquals("fk_bmrank", rank.getString("tablefield"));
        assertEquals("t_test_bmsalaryfile", propByKey(logicEntityId, "id").getString("table"));
        assertEquals("t_test_bmsalaryfile", propByKey(logicEntityId, "bmother").getString("table"));
        assertEquals(Collections.singletonList("test_bmsalaryfile"), cardNumbers(logicEntityId));
        assertEquals("1", load("hrbm_extcasemanage", "cusstatus", caseManageId).getString("cusstatus"));
    }

    @Test
    public void salaryFileEntryOfAnEntryLogicEntityUsesTheParentForm() {
        BusinessDataServiceHelper.clearAll();
        long parentId = entityWithProps(logicEntity("test_bmsalaryfile"));
        // This time the logic entity is the entry itself, with the salary file as its parent
        // through pid.
        DynamicObject entryEntity = logicEntity("test_bmsalaryfile.bmentry");
        entryEntity.set("pid_id", parentId);
        long entryEntityId = save(entryEntity);
        saveProp(entryEntityId, "bmgrade", "TextField", 3, ISV);
        long caseManageId = caseManage(entryEntityId, null);
        SalaryFileEntryRuleHandle handle = new SalaryFileEntryRuleHandle();

        String runParams = handle.generateRunParamStr(loadCaseManage(caseManageId));
        JSONObject data = JSON.parseObject(runParams).getJSONObject("data");
        // The base metadata is expected to be the parent's form, and the field list to hold only
        // the entry entity's own prop, not the parent's.
        assertEquals("test_bmsalaryfile", data.getJSONObject("baseParam").getString("metadataNumber"));
        JSONArray fields = data.getJSONArray("entryParamList").getJSONObject(0).getJSONArray("fieldParamList");
        assertEquals(Collections.singletonList("bmgrade"), numbers(fields));

        // Registers the extended form with the one field name the run params produced.
        extendForm("test_bmsalaryfile", "test_bmsalaryfile", null, "bmentry", numbers(fields).get(0));
        callbackInTask(handle, caseManageId, runParams);

        DynamicObject grade = propByKey(entryEntityId, "bmgrade");
        assertEquals("t_test_bmsalaryfileentry", grade.getString("table"));
        assertEquals("fk_bmgrade", grade.getString("tablefield"));
        // The card is expected under the parent form number, not the entry entity's "form.entry"
        // number.
        assertEquals(Collections.singletonList("test_bmsalaryfile"), cardNumbers(entryEntityId));
    }

    @Test
    public void salaryFileEntryRejectsAnEntryThatIsNotOnTheLogicEntitysForm() {
        BusinessDataServiceHelper.clearAll();
        // Three broken setups: no extmetanum at all, an entry belonging to another form
        // (test_bmattinfotpl), and an entry name the form lacks.
        long noEntry = caseManage(save(logicEntity("test_bmsalaryfile")), null);
        DynamicObject other = logicEntity("test_bmsalaryfile");
        other.set("extmetanum", "test_bmattinfotpl.bmentry");
        long otherForm = caseManage(save(other), null);
        DynamicObject unknown = logicEntity("test_bmsalaryfile");
        unknown.set("extmetanum", "test_bmsalaryfile.nosuchentry");
        long unknownEntry = caseManage(save(unknown), null);

        for (long caseManageId : new long[] {noEntry, otherForm, unknownEntry}) {
            try {
                new SalaryFileEntryRuleHandle().generateRunParamStr(loadCaseManage(caseManageId));
                // fail throws an AssertionError, which the catch below does not match, so a setup
                // that generates params without throwing fails the test.
                fail("an entry extension needs an existing entry of the logic entity's own form");
            } catch (KDBizException expected) {
                // rejected
            }
        }
    }

    /** An attached-information logic entity under the salary file, from a template that names its container. */
    private static long attachInfoEntity(String number, String extMetaNumber, boolean withTemplate) {
        // The parent salary file carries the business unit JSON that the test expects to appear as
        // bizUnitId hsas_fileunit.
        DynamicObject salaryFile = logicEntity("test_bmsalaryfile");
        salaryFile.set("bizunit", "{\"id\":\"hsas_fileunit\"}");
        DynamicObject logicEntity = logicEntity(number);
        logicEntity.set("pid_id", save(salaryFile));
        logicEntity.set("extmetanum", extMetaNumber);
        logicEntity.set("bizobj_id", bizObj("bo_salary"));
        if (withTemplate) {
            // The template's containNumber "attpanel" is expected to become the container of
            // ordinary fields and the templateMappingRule.
            logicEntity.set("template_id", tempMapping("test_bmattinfotpl", "{\"containNumber\":\"attpanel\",\"personType\":\"2\"}"));
        }
        long id = save(logicEntity);
        saveProp(id, "bmcity", "TextField", 10, ISV);
        DynamicObject standard = prop(id, "bmsalarystd", "BasedataField", 20, ISV);
        // The test expects this basedata prop, with its value-style fieldconfig, in fs_hideninfo
        // rather than the template container.
        standard.set("fieldconfig", "{\"value\":\"03C2PLSXOEZS\"}");
        save(standard);
        DynamicObject grade = prop(id, "bmgrade", "BasedataField", 30, ISV);
        // A fieldconfig id of test_bmattinfotpl is expected to come out as BaseEntityId
        // "E:test_bmattinfotpl" in the field rule map.
        grade.set("fieldconfig", "{\"id\":\"test_bmattinfotpl\"}");
        save(grade);
        return id;
    }

    @Test
    public void salaryFileAttachInfoRunParamsAndCallback() {
        BusinessDataServiceHelper.clearAll();
        String number = ISV + "_bmattinfo";
        long logicEntityId = attachInfoEntity(number, null, true);
        long caseManageId = caseManage(logicEntityId, null);

        JSONObject params = JSON.parseObject(new SalaryFileAttachInfoRuleHandle().generateRunParamStr(loadCaseManage(caseManageId)));

        // For attached information the rule is generate_isv_entity, and bizEntityNumber is the
        // business object number rather than a form number.
        assertEquals("generate_isv_entity", params.getString("mappingRule"));
        assertEquals("hsas", params.getString("appId"));
        assertEquals("bo_salary", params.getString("bizEntityNumber"));
        assertEquals(number, params.getString("bizExtNumber"));
        assertEquals("empattached", params.getString("classify"));
        assertEquals("attpanel", params.getJSONObject("templateMappingRule").getString("containNumber"));
        JSONObject base = params.getJSONObject("data").getJSONObject("baseParam");
        // parentId uses "E:" with the template entity, unlike "F:" with a form in the entry
        // extension.
        assertEquals("E:test_bmattinfotpl", base.getString("parentId"));
        assertEquals("hsas_fileunit", base.getString("bizUnitId"));
        JSONArray fields = params.getJSONObject("data").getJSONArray("fieldParamList");
        assertEquals("attpanel", field(fields, "bmcity").getString("containerNumber"));
        assertEquals("fs_hideninfo", field(fields, "bmsalarystd").getString("containerNumber"));
        assertEquals("attpanel", field(fields, "bmgrade").getString("containerNumber"));
        assertEquals("E:test_bmattinfotpl", field(fields, "bmgrade").getJSONObject("fieldRuleMap").getString("BaseEntityId"));

        // Registers the generated entity with table "tk_" plus its number and no entry.
        extendForm(number, null, "tk_" + number, null, "bmcity");
        new SalaryFileAttachInfoRuleHandle().callback(caseManageId, runContext("resultEntityNumber", number));

        assertEquals("1", load("hrbm_logicentity", "cusstatus", logicEntityId).getString("cusstatus"));
        // The callback is expected to record the generated metadata and table in a logic-entity
        // relation row.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle("hrbm_logicentityrel", "metadatanum,table",
                new QFilter("logicentity", "=", logicEntityId).toArray());
        assertEquals(number, rel.getString("metadatanum"));
        assertEquals("tk_" + number, rel.getString("table"));
        DynamicObject city = propByKey(logicEntityId, "bmcity");
        assertEquals("tk_" + number, city.getString("table"));
        assertEquals("fk_bmcity", city.getString("tablefield"));
        // The card is named after the generated entity number itself.
        assertEquals(Collections.singletonList(number), cardNumbers(logicEntityId));
        assertEquals("1", load("hrbm_extcasemanage", "cusstatus", caseManageId).getString("cusstatus"));
    }

    @Test
    public void salaryFileAttachInfoNeedsATemplateOrABusinessUnit() {
        BusinessDataServiceHelper.clearAll();
        // One setup lacks the template mapping, and the other sets extmetanum to
        // test_bmattinfotpl; both are expected to throw HDTCBizException.
        long noTemplate = caseManage(attachInfoEntity(ISV + "_bmnotpl", null, false), null);
        long noUnit = caseManage(attachInfoEntity(ISV + "_bmnounit", "test_bmattinfotpl", true), null);

        for (long caseManageId : new long[] {noTemplate, noUnit}) {
            try {
                new SalaryFileAttachInfoRuleHandle().generateRunParamStr(loadCaseManage(caseManageId));
                fail("no template mapping or business unit to generate from");
            } catch (HDTCBizException expected) {
                // rejected with the handle's own message
            }
        }
    }
}
