/*
 * Replaces the four salary service methods on MSServiceHelper with handlers that record their
 * first argument by method name and return a canned answer. setUp registers each handler with a
 * success answer whose presetDataMap holds ids 7 and 8 under "hsas_" plus the method name, and
 * tearDown unregisters all of them. One test runs all four steps through
 * OperateServiceTest.runCase and checks each request. The other calls the steps directly, using
 * answer again to make a service refuse or return nothing.
 */
package kd.hdtc.hrbm.business.domain.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.PresetDataResultBo;
import kd.hdtc.hrbm.business.domain.task.impl.swc.SWCAddFieldRelConfForCalPerOpServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.swc.SWCEmployeeAddFieldOpServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.swc.SWCSalaryFileAddFieldOpServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.swc.SalaryFileAttachInfoOpServiceImpl;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * The four salary steps: what each sends to the salary apps' services (registered on the
 * service bus here), what it records from their answer, and how it fails.
 */
public class SalaryStepTest {

    /**
     * Each row is app, service interface, method; answer finds a row by the method name in the
     * third column.
     */
    private static final String[][] SERVICES = {
        {"hsas", "IPersonService", "syncEmployeeExtField"},
        {"hsas", "ISalaryFileService", "syncSalaryFileExtField"},
        {"hsas", "IHDTCSyncService", "syncRelExtPropForCalPerson"},
        {"hsbs", "IHSBSService", "genSalaryFileRelateSet"}};

    /**
     * An instance field, so JUnit's fresh instance per test method starts it empty.
     */
    private final Map<String, Map<String, Object>> received = new HashMap<>();

    private void answer(String method, Object response) {
        for (String[] service : SERVICES) {
            if (service[2].equals(method)) {
                // All four handlers are registered under "swc". A test calls answer again after
                // setUp to swap the response for one method.
                MSServiceHelper.register("swc", service[0], service[1], method, args -> {
                    // Only the first argument is kept, cast to a map, and a later call to the same
                    // method overwrites it.
                    received.put(method, (Map<String, Object>) args[0]);
                    return response;
                });
            }
        }
    }

    @Before
    public void setUp() {
        BusinessDataServiceHelper.clearAll();
        for (String[] service : SERVICES) {
            // E.g. syncSalaryFileExtField answers with presetDataMap
            // {"hsas_syncSalaryFileExtField": [7, 8]}, which the direct test expects back as
            // recorded preset data.
            answer(service[2], JSON.parseObject("{\"success\": true, \"data\": {\"presetDataMap\": {\"hsas_" + service[2] + "\": [7, 8]}}}"));
        }
    }

    @After
    public void tearDown() {
        for (String[] service : SERVICES) {
            MSServiceHelper.unregister("swc", service[0], service[1], service[2]);
        }
    }

    @Test
    public void salaryStepsSendTheCaseToTheSalaryApps() {
        DynamicObject le = TaskCaseTestData.save("hrbm_logicentity", "number", "test_salle", "name", "Salary ext", "cusstatus", "1");
        DynamicObject calProp = TaskCaseTestData.save("hrbm_prop", "logicentity_id", le.getPkValue(), "number", "calnum", "name", "Cal",
                "propkey", "calkey", "fieldtype", "TextField", "deleted", false);
        DynamicObject otherProp = TaskCaseTestData.save("hrbm_prop", "logicentity_id", le.getPkValue(), "number", "other", "name", "Other",
                "propkey", "other", "fieldtype", "TextField", "deleted", false);
        // Fixed id 1015 so that the first configuration entry below can reference this case before
        // anything is run.
        TaskCaseTestData.save("hrbm_extcase", "id", 1015L, "number", "calperson", "name", "Calculation person");
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("hrbm_swcrelextprop");
        conf.set("logicentity_id", le.getPkValue());
        DynamicObject calEntry = conf.getDynamicObjectCollection("entryentity").addNew();
        // Only this entry names an extension case, and its prop calkey is the only one the
        // calculation-person step is expected to send.
        calEntry.getDynamicObjectCollection("extappcase").addNew().set("fbasedataid_id", 1015L);
        calEntry.getDynamicObjectCollection("prop").addNew().set("fbasedataid_id", calProp.getPkValue());
        DynamicObject otherEntry = conf.getDynamicObjectCollection("entryentity").addNew();
        otherEntry.getDynamicObjectCollection("prop").addNew().set("fbasedataid_id", otherProp.getPkValue());
        BusinessDataServiceHelper.save(conf);

        // One run parameter serves all four steps; each takes the keys that its request is checked
        // for below.
        DynamicObject task = OperateServiceTest.runCase("{\"bizModelId\": " + le.getPkValue() + ", \"bizEntityNumber\": \"test_bmsalaryfile\", "
                        + "\"logicEntityNumber\": \"test_salle\", \"bizExtName\": \"Salary ext\", \"templateMappingRule\": {\"EntityType\": \"hsas_other\"}, "
                        + "\"data\": {\"fieldParamList\": [{\"number\": \"salnote\", \"type\": \"TextField\"}]}}",
                OperateServiceTest.op(SWCEmployeeAddFieldOpServiceImpl.class), OperateServiceTest.op(SWCSalaryFileAddFieldOpServiceImpl.class),
                OperateServiceTest.op(SWCAddFieldRelConfForCalPerOpServiceImpl.class), OperateServiceTest.op(SalaryFileAttachInfoOpServiceImpl.class));

        assertEquals(task.getString("errormsg_tag"), "C", task.getString("taskstatus"));
        for (String method : new String[] {"syncEmployeeExtField", "syncSalaryFileExtField"}) {
            assertEquals("test_bmsalaryfile", received.get(method).get("bizEntityNumber"));
            // The data sent is the list of field maps from fieldParamList, so its first element
            // keeps the number salnote.
            assertEquals("salnote", ((Map<String, Object>) ((List<?>) received.get(method).get("data")).get(0)).get("number"));
        }
        Map<String, Object> calPerson = received.get("syncRelExtPropForCalPerson");
        assertEquals("test_salle", calPerson.get("bizEntityNumber"));
        List<Map<String, Object>> calFields = (List<Map<String, Object>>) calPerson.get("data");
        // The entry without a case contributes nothing, so only the prop of the entry linked to
        // case 1015 is sent.
        assertEquals(1, calFields.size());
        assertEquals("calkey", calFields.get(0).get("number"));
        // The prop is stored not deleted, and delete is sent as FALSE.
        assertEquals(Boolean.FALSE, calFields.get(0).get("delete"));
        Map<String, Object> relateSet = received.get("genSalaryFileRelateSet");
        // entitytype comes from templateMappingRule.EntityType, pagenumber from logicEntityNumber,
        // and pageembedflexname from bizExtName.
        assertEquals("hsas_other", relateSet.get("entitytype"));
        assertEquals("test_salle", relateSet.get("pagenumber"));
        assertEquals("Salary ext", relateSet.get("pageembedflexname"));
    }

    private static AbstractOperateService step(AbstractOperateService service) {
        // Same setup as OperateServiceTest.operateDirectly, but returns the service itself for
        // chained calls.
        service.init(new OperateBo());
        return service;
    }

    @Test
    public void salaryStepRecordsThePresetDataAndFailsOnARefusalOrNoAnswer() {
        Map<String, Object> runParam = JSON.parseObject("{\"bizEntityNumber\": \"test_bmsalaryfile\", \"data\": {\"fieldParamList\": []}}");
        // An empty fieldParamList still calls the service, and its preset data is recorded under
        // the key from the answer.
        List<PresetDataResultBo> preset = step(new SWCSalaryFileAddFieldOpServiceImpl()).operate(runParam).getDataResultBo().getPresetDataResultBoList();
        assertEquals("hsas_syncSalaryFileExtField", preset.get(0).getEntityNumber());
        // The ids keep the order of the answer's array.
        assertEquals(Arrays.asList(7, 8), Arrays.asList(preset.get(0).getPresetDataBoList().get(0).getId(), preset.get(0).getPresetDataBoList().get(1).getId()));

        // without data the step asks nothing
        step(new SWCEmployeeAddFieldOpServiceImpl()).operate(new HashMap<>());
        assertFalse(received.containsKey("syncEmployeeExtField"));

        // Replaces the default success answer for this method only; the exception carries the
        // service's message unchanged.
        answer("syncSalaryFileExtField", JSON.parseObject("{\"success\": false, \"message\": \"field salnote taken\"}"));
        try {
            step(new SWCSalaryFileAddFieldOpServiceImpl()).operate(runParam);
            fail("a refusal must fail the step");
        } catch (HDTCBizException expected) {
            assertEquals("field salnote taken", expected.getMessage());
        }

        // A null answer fails the step, but only after the request was sent, as the check in the
        // catch block shows.
        answer("genSalaryFileRelateSet", null);
        try {
            step(new SalaryFileAttachInfoOpServiceImpl()).operate(runParam);
            fail("no answer must fail the step");
        } catch (HDTCBizException expected) {
            assertTrue(received.containsKey("genSalaryFileRelateSet"));
        }
    }
}
