/*
 * Tests the data-fix pieces around the main flow, one area per test: scene validators, linked
 * versions in history-model entities, scene page parameters, business-model lookups, stored source
 * files and base-data relation lookups. Each test reseeds the store through
 * `DataFixTestData.seed()` and then adds only the records its area needs. The `validator` helper
 * writes validator records that `submit` applies to the rows. `currentVersionFixCarriesLinked`
 * reseeds and runs a complete submit once for each entity it is given.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.bo.BasedataRelQueryBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.exec.DataFixUtils;
import kd.hdtc.hrbm.business.domain.datafix.bo.validator.BizRuleDataFixValidatorBo;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFValidatorEntityService;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

/**
 * The rest of data fix from their entry points: validators, history entities, scene pages,
 * business-model lookups, source files and base-data lookups.
 */
public class DataFixPartsTest {

    /**
     * Numbers each validator as "V" plus its type, so each type gets a distinct number within one
     * seed. Type "1" takes its rule as an entry row, and type "2" takes a JSON service reference
     * in `validator`. A null rule adds no entry row. The saved record is returned so the caller
     * can change and save it again.
     */
    private static DynamicObject validator(long sceneId, String type, String param, String rule) {
        DynamicObject validator = BusinessDataServiceHelper.newDynamicObject("hrbm_dfvalidator");
        validator.set("number", "V" + type);
        validator.set("dfsceneinfo_id", sceneId);
        validator.set("enable", "1");
        validator.set("validatortype", type);
        validator.set("validator", param);
        if (rule != null) {
            validator.getDynamicObjectCollection("validatorentryentity").addNew().set("validatorrule", rule);
        }
        BusinessDataServiceHelper.save(validator);
        return validator;
    }

    @Test
    public void validatorsTakeFailingRowsOffTheSuccessList() {
        DataFixTestData data = DataFixTestData.seed();
        // The rule type's expression tests the stored `age`. Its message is what the submit
        // reports for any row that fails it.
        validator(data.sceneId, "1", null,
                "{\"id\":\"age_rule\",\"expression\":\"age < 100\",\"message\":\"Age must be under 100\",\"enabled\":true}");
        validator(data.sceneId, "2", "{\"cloudId\":\"hr\",\"appId\":\"hies\",\"service\":\"PersonCheck\"}", null);
        // Registers a handler under the cloud, app and service named in the type-2 validator. It
        // is called with a `DataFixValidateBean` and flags the row whose number is P1, which is
        // person 1.
        MSServiceHelper.register("hr", "hies", "PersonCheck", "validate", args -> {
            DataFixValidateResult result = new DataFixValidateResult();
            for (DynamicObject row : ((DataFixValidateBean) args[0]).getFixDynamicObjectList()) {
                if ("P1".equals(row.getString("number"))) {
                    result.addErrorInfo(row.getPkValue(), "P1 is locked");
                }
            }
            return result;
        });
        DynamicObject[] persons = data.persons();
        // The age of 150 is saved before the nicknames change, so the rule sees it on the stored
        // record. The nickname edits stay unsaved so that they form the submitted change.
        persons[0].set("age", 150L);
        BusinessDataServiceHelper.save(persons[0]);
        persons[0].set("nickname", "new0");
        persons[1].set("nickname", "new1");
        persons[2].set("nickname", "new2");

        OperationResult result = DataFixTestData.submit(data.sceneId, persons, "V1", "nickname");

        // Person 0 fails the age rule and person 1 fails the service check, so only person 2
        // succeeds. The rule error is listed before the service error.
        assertEquals(Collections.singletonList(data.personIds[2]), result.getSuccessPkIds());
        assertEquals("Age must be under 100", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("P1 is locked", result.getAllErrorInfo().get(1).getMessage());
        assertTrue(DataFixFormPageDealUtil.getOperations("test_dfperson").isEmpty());
        assertEquals(1, DataFixTestData.tasks("V1")[0].getDynamicObjectCollection("entryentity").size());
        // The condition field set is the field used in the rule expression, so it is `age` alone.
        assertEquals(Collections.singleton("age"), BizRuleDataFixValidatorBo.getConditionFieldSetBySceneId(data.sceneId));
        DynamicObject disabled = validator(data.sceneId, "3", null, null);
        disabled.set("enable", "0");
        BusinessDataServiceHelper.save(disabled);
        // The type-3 validator is saved disabled, so only the two enabled validators are returned.
        assertEquals(2, ServiceFactory.getService(IDFValidatorEntityService.class)
                .getAllEnableByDfsceneInfo(String.valueOf(data.sceneId)).length);
    }

    @Test
    public void currentHistoryVersionFixCarriesItsLinkedVersion() {
        currentVersionFixCarriesLinked("test_dfhisperson");
        // its parent's parent is the history template
        currentVersionFixCarriesLinked("test_dfhissubperson");
        assertFalse(DataFixUtils.isHisModelEntity("test_dfhisperson", "firstbsed"));
        assertFalse(DataFixUtils.isHisModelEntity("test_dfperson", "nickname"));
    }

    /**
     * Reseeds, registers the given entity and points scene S1 at it. It then writes a linked
     * record and a current version whose `sourcevid` points at that linked record. Submitting a
     * change to the current version must also put the linked record into the root task with the
     * same new value, which gives two entry rows.
     */
    private static void currentVersionFixCarriesLinked(String entityNumber) {
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", entityNumber);
        entity.set("number", entityNumber);
        BusinessDataServiceHelper.save(entity);
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(data.sceneId, "hrbm_dfsceneinfo");
        scene.set("entity_id", entityNumber);
        BusinessDataServiceHelper.save(scene);
        DataFixTestData.relation("RH", entityNumber, "nickname", 0L, null);
        DynamicObject linked = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        linked.set("nickname", "old");
        long linkedId = (Long) BusinessDataServiceHelper.save(linked);
        DynamicObject current = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        current.set("nickname", "old");
        current.set("iscurrentversion", true);
        current.set("sourcevid", linkedId);
        BusinessDataServiceHelper.save(current);
        current.set("nickname", "new");

        DataFixTestData.submit(data.sceneId, new DynamicObject[] {current}, "H1", "nickname");

        DynamicObject[] tasks = DataFixTestData.tasks("H1");
        assertEquals(2, tasks[0].getDynamicObjectCollection("entryentity").size());
        assertTrue(tasks[0].getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getLong("bizid") == linkedId && "new".equals(row.getString("newvalue_tag"))));
        assertTrue(DataFixUtils.isHisModelEntity(entityNumber, "nickname"));
    }

    @Test
    public void scenePageParameters() {
        DataFixTestData data = DataFixTestData.seed();
        IDFSceneDomainService sceneService = ServiceFactory.getService(IDFSceneDomainService.class);

        ListShowParameter list = sceneService.getListShowParameterBySceneId(data.sceneId);
        assertEquals("test_dfperson", list.getBillFormId());
        // By default the list carries app id "hrbm" and the scene number S1 as custom parameters.
        assertEquals("hrbm", list.getCustomParam("appId"));
        assertEquals("S1", list.getCustomParam("sceneNumber"));
        DynamicObject scene = sceneService.getInfoById(data.sceneId);
        // `param_cfg` replaces the form id. Its `appId` is passed on as `checkRightAppId`, not as
        // the list's own app id.
        scene.set("param_cfg", "{\"formId\":\"hrbm_dflist\",\"appId\":\"hspm\"}");
        BusinessDataServiceHelper.save(scene);
        ListShowParameter configured = sceneService.getAndDealFormInfoBySceneId(data.sceneId);
        assertEquals("hrbm_dflist", configured.getFormId());
        assertEquals("hspm", configured.getCustomParam("checkRightAppId"));

        ListShowParameter tasks = sceneService.getTaskListShowParameterByScene("p1", data.sceneId, "Persons");
        // The page id is the caller's page id plus `hrbm_dftask_batch` plus the scene id, for
        // example "p1hrbm_dftask_batch" followed by the id. The list gets exactly one filter, and
        // its caption ends with the given name.
        assertEquals("p1hrbm_dftask_batch" + data.sceneId, tasks.getPageId());
        assertEquals(1, tasks.getListFilterParameter().getQFilters().size());
        assertTrue(tasks.getCaption().endsWith("Persons"));
        // With scene 0 and a null argument, the dialog still opens modally under the page id
        // "p1hrbm_dftask".
        FormShowParameter dialog = sceneService.getBatchDfPageShowParameterByScene("p1", 0L, null);
        assertEquals("p1hrbm_dftask", dialog.getPageId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        // An unknown scene id gives null instead of a list parameter.
        assertNull(sceneService.getListShowParameterBySceneId(999L));
    }

    @Test
    public void businessModelSceneLookups() {
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(data.sceneId, "hrbm_dfsceneinfo");
        scene.set("bizmodel", 77L);
        DynamicObject row = scene.getDynamicObjectCollection("dffientryentity").addNew();
        row.set("isdatafix", true);
        row.set("fieldremark", "Nickname");
        scene.getDynamicObjectCollection("dffientryentity").addNew().set("fieldremark", "Age");
        BusinessDataServiceHelper.save(scene);
        IDFBMSceneDomainService service = ServiceFactory.getService(IDFBMSceneDomainService.class);

        assertTrue(service.isExistsByBM(77L));
        assertFalse(service.isExistsByBM(78L));
        Map<Long, String> exists = service.getExistsByBMIdList(Arrays.asList(77L, 78L));
        // The existence map uses the strings "1" and "0", not booleans.
        assertEquals("1", exists.get(77L));
        assertEquals("0", exists.get(78L));
        // Only rows marked for data fix are returned, so 77 maps to "Nickname" without "Age".
        assertEquals("Nickname", service.getDFDataByBMIdList(Arrays.asList(77L, 78L)).get(77L));
        assertEquals(Long.valueOf(data.sceneId), service.getIdLogicEntityId(77L));
    }

    @Test
    public void sourceFileIsStoredAndServedBack() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        byte[] content = "id,nickname\n1,new".getBytes(StandardCharsets.UTF_8);
        String sourcePath = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("persons.csv", "/import/persons.csv", new ByteArrayInputStream(content)));
        IDFFileTmpDomainService service = ServiceFactory.getService(IDFFileTmpDomainService.class);

        service.uploadFileBySceneIdAndBatchNumber(data.sceneId, "F1", sourcePath);

        assertEquals("persons.csv", service.getFileInfoByByBatchNumber("F1").getString("fattachmentname"));
        String url = service.getFileUrlByByBatchNumber("F1");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            byte[] buffer = new byte[256];
            // Reads in 256-byte chunks until `read` returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        assertArrayEquals(content, read.toByteArray());
        // A batch with no stored file gives a null URL.
        assertNull(service.getFileUrlByByBatchNumber("F2"));
    }

    @Test
    public void basedataLookupFollowsTheRelationTree() {
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject deptDef = BusinessDataServiceHelper.newDynamicObject("hrbm_dffielddef");
        deptDef.set("number", "test_dfdept");
        deptDef.set("enable", "1");
        long deptDefId = (Long) BusinessDataServiceHelper.save(deptDef);
        DynamicObject personDef = BusinessDataServiceHelper.newDynamicObject("hrbm_dffielddef");
        personDef.set("number", "test_dfperson");
        personDef.set("enable", "1");
        DynamicObject rel = personDef.getDynamicObjectCollection("entryentity_rel").addNew();
        rel.set("relfieldkey", "dept");
        rel.set("relfield_id", deptDefId);
        BusinessDataServiceHelper.save(personDef);
        DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("test_dfdept");
        dept.set("number", "D9");
        long deptId = (Long) BusinessDataServiceHelper.save(dept);
        DynamicObject person = BusinessDataServiceHelper.loadSingle(data.personIds[0], "test_dfperson");
        person.set("dept_id", deptId);
        BusinessDataServiceHelper.save(person);

        BasedataRelQueryBo query = new BasedataRelQueryBo("test_dfcontract", "person",
                new HashSet<>(Arrays.asList(data.personIds[0], data.personIds[1])), personDef);
        query.init();

        assertEquals(deptId, query.getBasedataValue("test_dfperson", data.personIds[0]).getLong("dept_id"));
        assertEquals("D9", query.getBasedataValue("test_dfdept", deptId).getString("number"));
        // An id the query did not load returns null instead of failing.
        assertNull(query.getBasedataValue("test_dfdept", 1L));
        // a department's parent is a department: the lookup stops where no record has a parent
        DynamicObject parentRel = deptDef.getDynamicObjectCollection("entryentity_rel").addNew();
        parentRel.set("relfieldkey", "parent");
        parentRel.set("relfield_id", deptDefId);
        // The department definition is saved again, now with a relation from `parent` back to
        // itself.
        BusinessDataServiceHelper.save(deptDef);
        DynamicObject subDept = BusinessDataServiceHelper.newDynamicObject("test_dfdept");
        subDept.set("parent_id", deptId);
        long subDeptId = (Long) BusinessDataServiceHelper.save(subDept);
        BasedataRelQueryBo deptQuery = new BasedataRelQueryBo("test_dfperson", "dept", Collections.singleton(subDeptId), deptDef);
        deptQuery.init();
        assertEquals(deptId, deptQuery.getBasedataValue("test_dfdept", subDeptId).getLong("parent_id"));
        // Starting from the sub-department, its parent department is loaded one level up, and it
        // is found by its own id.
        assertEquals(deptId, deptQuery.getBasedataValue("test_dfdept", deptId).getPkValue());
    }
}
