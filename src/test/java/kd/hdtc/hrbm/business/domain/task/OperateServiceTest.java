/*
 * Runs the task operate services against the platform's data and metadata helpers and checks what
 * they leave behind. Each test seeds records with save. It then builds an extension case through
 * runCase and runs it with ExtCaseTaskRunner. Finally it checks the task record's status and the
 * generated fields, forms or rows. ParamHandle's static runParam feeds every case its run
 * parameters, and its static context keeps the runner's callback map for the assertions. clear
 * resets the stored data and that context before each test. operateDirectly skips the runner by
 * initialising a service with an empty OperateBo, for tests that need the returned
 * OperateResultBo.
 */
package kd.hdtc.hrbm.business.domain.task;

import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.ICaseRuleHandle;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.bo.PresetDataBo;
import kd.hdtc.hrbm.business.domain.task.impl.ContractFieldMapConfigServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.EmpMultiLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.EmpSingleLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.InfoCollectionConfigServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.MgmtMultiLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.MgmtSingleLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.OnbrdPersonExtOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.PersonMassMaintPresetServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.PresetDataOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.StandMgmtMultiLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.StandMgmtSingleLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.AdminorgHrExtOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.BatchOrgAddEntryExtOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.BatchOrgInfoEntryExtOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.BatchOrgParentEntryExtOperateServiceImpl;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * The operate services of task/impl, each run through the task runner on an extension case
 * whose case-rule handle hands over prepared run parameters, and directly where the result matters.
 */
public class OperateServiceTest {

    /** Case-rule handle of the test cases: hands over the prepared run parameters, keeps the context of the callback. */
    public static class ParamHandle implements ICaseRuleHandle {
        /**
         * The case stores only the handle's class name, so the value is static to reach whatever
         * instance the runner uses; runCase sets it before each run.
         */
        static String runParam;
        /**
         * Null until a run reaches callback; clear resets it so a test never reads a map left by
         * an earlier test.
         */
        static Map<String, Object> context;

        @Override
        public String generateRunParamStr(DynamicObject caseManageData) {
            // Every case manage record gets the same string, whatever it holds.
            return runParam;
        }

        @Override
        public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
        }

        @Override
        public void callback(long extCaseManageId, Map<String, Object> runContextMap) {
            // Keeps the map itself, so a later callback replaces it; tests read it only after the
            // run has returned.
            context = runContextMap;
        }
    }

    /** A caller of the preset data service: run parameter presets (number -> name) into test_oppreset, keyed by number. */
    public static class NumberPreset extends PresetDataOperateServiceImpl {
        /**
         * Static for the same reason as ParamHandle.runParam. It is not reset by clear, so it
         * holds the ids of the last preset operation.
         */
        static List<Object> keptIds;

        @Override
        protected String entityName() {
            return "test_oppreset";
        }

        @Override
        protected List<DynamicObject> getDataEntityList() {
            List<DynamicObject> rows = new ArrayList<>();
            ((Map<String, Object>) getRunParamMap().get("presets")).forEach((number, name) -> {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("test_oppreset");
                row.set("number", number);
                row.set("name", name);
                rows.add(row);
            });
            return rows;
        }

        @Override
        protected Map<String, DynamicObject> existDyMap(List<DynamicObject> dyList) {
            // The keys of the incoming rows select the stored rows that count as already existing.
            List<String> numbers = dyList.stream().map(this::dyKey).collect(Collectors.toList());
            DynamicObject[] stored = BusinessDataServiceHelper.load("test_oppreset", "number,name",
                    new QFilter("number", "in", numbers).toArray());
            // Collectors.toMap throws on a duplicate key, so two stored rows with one number make
            // this lookup fail.
            return Arrays.stream(stored).collect(Collectors.toMap(this::dyKey, dy -> dy));
        }

        @Override
        protected String dyKey(DynamicObject dy) {
            return dy.getString("number");
        }

        @Override
        protected void afterOperate(List<Object> changedIdList, List<Object> idList) {
            // Only the full id list is kept, and changedIdList is dropped; the skip test checks
            // that an existing row that was skipped still appears here.
            keptIds = idList;
        }
    }

    @Before
    public void clear() {
        // Every test starts from empty stored data, so the fixed ids and numbers used below cannot
        // collide with earlier tests.
        BusinessDataServiceHelper.clearAll();
        ParamHandle.context = null;
    }

    /**
     * Runs an extension case of the given operations ({service class, opparam, existrule}) through
     * the runner, its handle handing over runParam; returns the finished task record.
     */
    static DynamicObject runCase(String runParam, String[]... operates) {
        // Set before the run because the handle returns it when the runner asks for the run
        // parameters.
        ParamHandle.runParam = runParam;
        // The save helper takes field-name and value pairs after the entity name; the case points
        // at ParamHandle so the runner uses it.
        DynamicObject extCase = save("hrbm_extcase", "number", "opcase", "name", "Case",
                "casehandle", ParamHandle.class.getName(), "enable", "1");
        for (int i = 0; i < operates.length; i++) {
            // Operations are numbered op0, op1, … in argument order. A missing opparam or
            // existrule is stored as "", e.g. op(NumberPreset.class, "", "1") stores opparam ""
            // and existrule "1".
            DynamicObject operate = save("hrbm_operate", "number", "op" + i, "name", "Op " + i, "serviceclass", operates[i][0],
                    "opparam", operates[i].length > 1 ? operates[i][1] : "", "existrule", operates[i].length > 2 ? operates[i][2] : "",
                    "enable", "1");
            // Entry rows are added in argument order, which is the order the runner is expected to
            // run them in.
            extCase.getDynamicObjectCollection("opentry").addNew().set("operate_id", operate.getPkValue());
        }
        // Saved again because the entry rows were added after the first save.
        BusinessDataServiceHelper.save(extCase);
        DynamicObject caseManage = save("hrbm_extcasemanage", "number", "OPCM", "extcase_id", extCase.getPkValue(),
                "caserule", "{\"primaryKey\": 1}", "cusstatus", "0");
        // The runner returns the id of the task record it wrote; loading that record gives the
        // status and error message to assert on.
        return BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run((Long) caseManage.getPkValue()), "hrbm_taskrecord");
    }

    static String[] op(Class<?> serviceClass, String... opParamAndExistRule) {
        // The class name goes first and the rest follow unchanged, so op(X.class) gives a
        // one-element array.
        String[] result = new String[1 + opParamAndExistRule.length];
        result[0] = serviceClass.getName();
        System.arraycopy(opParamAndExistRule, 0, result, 1, opParamAndExistRule.length);
        return result;
    }

    static void assertDone(DynamicObject task) {
        // When the status is not "C", the failure message shows the task's errormsg_tag.
        assertEquals(task.getString("errormsg_tag"), "C", task.getString("taskstatus"));
    }

    static OperateResultBo operateDirectly(AbstractOperateService service, String runParam) {
        // An empty OperateBo gives the service no task context and no exist rule of its own.
        service.init(new OperateBo());
        return service.operate(JSON.parseObject(runParam));
    }

    static ControlAp<?> control(String form, String key) {
        // A linear search over the form's items, which returns null when no control has the key.
        for (ControlAp<?> ap : MetadataUtils.getFormMetadataByNumber(form).getItems()) {
            if (key.equals(ap.getKey())) {
                return ap;
            }
        }
        return null;
    }

    @Test
    public void entryExtensionsAddTheFieldsToTheirEntries() {
        // One case runs all three entry services on the same run parameters, so each adds the same
        // two fields to its own tab of the batch change bill.
        DynamicObject task = runCase("{\"data\": {\"baseParam\": {\"metadataNumber\": \"haos_adminorgdetail\"}, \"fieldParamList\": ["
                + "{\"number\": \"note\", \"name\": \"Note\", \"type\": \"TextField\"},"
                + "{\"number\": \"orgtags\", \"name\": \"Tags\", \"type\": \"MulBasedataField\", \"fieldRuleMap\": {\"BaseEntityId\": \"E:bos_user\"}}]}}",
                op(BatchOrgAddEntryExtOperateServiceImpl.class), op(BatchOrgInfoEntryExtOperateServiceImpl.class),
                op(BatchOrgParentEntryExtOperateServiceImpl.class));

        assertDone(task);
        Map<String, kd.bos.entity.EntityType> entries = EntityMetadataCache.getDataEntityType("homs_orgbatchchgbill").getAllEntities();
        for (String tab : new String[] {"add", "info", "parent"}) {
            // Each service prefixes the field number with its tab name, e.g. note becomes add_note
            // in entryentity_add.
            assertTrue(tab, entries.get("entryentity_" + tab).getProperties().containsKey(tab + "_note"));
        }
        // a multi-value field takes the column of the referenced entity's property of that number
        assertEquals("forgtags", entries.get("entryentity_add").getProperties().get("add_orgtags").getAlias());

        // one instance, two generations: the second takes the columns of its own referenced entity
        BatchOrgInfoEntryExtOperateServiceImpl again = new BatchOrgInfoEntryExtOperateServiceImpl();
        // The first call references bos_user, so a column kept from it would make the alias check
        // below fail.
        operateDirectly(again, "{\"data\": {\"baseParam\": {\"metadataNumber\": \"bos_user\"}, \"fieldParamList\": ["
                + "{\"number\": \"memo\", \"name\": \"Memo\", \"type\": \"TextField\"}]}}");
        operateDirectly(again, "{\"data\": {\"baseParam\": {\"metadataNumber\": \"haos_adminorgdetail\"}, \"fieldParamList\": ["
                + "{\"number\": \"orgtags\", \"name\": \"Tags\", \"type\": \"MulBasedataField\", \"fieldRuleMap\": {\"BaseEntityId\": \"E:bos_user\"}}]}}");
        // The second call must give forgtags, the alias taken from haos_adminorgdetail, not a
        // column left from the bos_user call.
        assertEquals("forgtags", EntityMetadataCache.getDataEntityType("homs_orgbatchchgbill").getAllEntities()
                .get("entryentity_info").getProperties().get("info_orgtags").getAlias());
    }

    @Test
    public void adminOrgExtensionPlacesTheFieldsAfterTheBaseInfoFields() {
        OperateResultBo result = operateDirectly(new AdminorgHrExtOperateServiceImpl(), "{\"data\": {\"fieldParamList\": ["
                + "{\"number\": \"orgmotto\", \"name\": \"Motto\", \"type\": \"TextField\"},"
                + "{\"number\": \"orgtags\", \"name\": \"Tags\", \"type\": \"MulBasedataField\", \"fieldRuleMap\": {\"BaseEntityId\": \"E:bos_user\"}}]}}");

        // The run parameter names no metadataNumber, yet the result reports haos_adminorghr as the
        // extended entity.
        assertEquals("haos_adminorghr", result.getDataResultBo().getMetadataResultBoList().get(0).getEntityNumber());
        assertEquals("forgtags", EntityMetadataCache.getDataEntityType("haos_adminorghr").getAllFields().get("orgtags").getAlias());
        ControlAp<?> ap = control("haos_adminorghr", "orgmotto");
        assertEquals("fs_baseinfo", ap.getParentId());
        // The two new fields take consecutive indexes in fs_baseinfo in the order of
        // fieldParamList, motto at 6 and tags at 7.
        assertEquals(6, ap.getIndex());
        assertEquals(7, control("haos_adminorghr", "orgtags").getIndex());
    }

    private static long logicEntity(String number) {
        // Saved enabled and with cusstatus "1", and the returned id links the props and the run
        // parameter's bizModelId.
        return (Long) save("hrbm_logicentity", "number", number, "name", number, "cusstatus", "1", "enable", "1").getPkValue();
    }

    private static long prop(long logicEntityId, String propKey, boolean deleted) {
        // The prop's number and propkey are the same string, so the relation and map assertions
        // can compare against that one value.
        return (Long) save("hrbm_prop", "logicentity_id", logicEntityId, "number", propKey, "name", propKey, "propkey", propKey,
                "fieldtype", "TextField", "deleted", deleted).getPkValue();
    }

    private static List<String> mapRows() {
        // The map record is read at its fixed id 1010, and each row is turned into
        // "billfield>contractfield" in entry order.
        return BusinessDataServiceHelper.loadSingle(1010L, "hlcm_contractfieldmap").getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("billfield") + ">" + row.getString("contractfield")).collect(Collectors.toList());
    }

    @Test
    public void contractFieldMapFollowsThePropertyRelations() {
        long le = logicEntity("test_contractbill");
        long contract = logicEntity("test_contract");
        // billa to contracta with relation type B1, both props live: expected to be added to the
        // map.
        save("hrbm_proprel", "sourceprop_id", prop(le, "billa", false), "targetprop_id", prop(contract, "contracta", false), "reltype", "B1");
        // billb is a deleted prop, so its existing row billb>contractb is expected to be removed.
        save("hrbm_proprel", "sourceprop_id", prop(le, "billb", true), "targetprop_id", prop(contract, "contractb", false), "reltype", "B1");
        // Relation type A1 is expected to be ignored, so billc never appears.
        save("hrbm_proprel", "sourceprop_id", prop(le, "billc", false), "targetprop_id", prop(contract, "contractc", false), "reltype", "A1");
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("hlcm_contractfieldmap");
        map.set("id", 1010L);
        map.set("number", "MAP");
        // billz>contractz has no relation at all and is expected to stay untouched.
        for (String pair : new String[] {"billb>contractb", "billz>contractz"}) {
            DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
            row.set("billfield", pair.split(">")[0]);
            row.set("contractfield", pair.split(">")[1]);
        }
        BusinessDataServiceHelper.save(map);
        String runParam = "{\"bizModelId\": " + le + "}";

        assertDone(runCase(runParam, op(ContractFieldMapConfigServiceImpl.class)));
        // The result shows the kept row first and the new one appended: billz stays, billb is
        // gone, billa is added.
        assertEquals(Arrays.asList("billz>contractz", "billa>contracta"), mapRows());

        // a second run adds no duplicate
        assertDone(runCase(runParam, op(ContractFieldMapConfigServiceImpl.class)));
        // Run on the already updated map, which checks that a row that is present is not appended
        // again.
        assertEquals(Arrays.asList("billz>contractz", "billa>contracta"), mapRows());
    }

    private static List<Long> configFieldIds(Object configId) {
        List<Long> ids = new ArrayList<>();
        // Field ids are flattened group by group in entry order, so the assertions also check the
        // order of the rows.
        for (DynamicObject group : BusinessDataServiceHelper.loadSingle(configId, "hom_infocollectconfig").getDynamicObjectCollection("infogroupentity")) {
            for (DynamicObject field : group.getDynamicObjectCollection("infofieldentity")) {
                ids.add(field.getLong("field_id"));
            }
        }
        return ids;
    }

    @Test
    public void infoCollectionConfigLosesTheDeletedFieldsOnlyWithL4Number() {
        long le = logicEntity("test_infopage");
        prop(le, "delf", true);
        prop(le, "keepf", false);
        // The collection fields match the props through the logic entity's number as pageid and
        // the prop key as fieldnumber.
        long deleted = (Long) save("hom_bdfield", "pageid", "test_infopage", "fieldnumber", "delf").getPkValue();
        long kept = (Long) save("hom_bdfield", "pageid", "test_infopage", "fieldnumber", "keepf").getPkValue();
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_infocollectconfig");
        config.set("number", "CFG");
        DynamicObject group = config.getDynamicObjectCollection("infogroupentity").addNew();
        group.set("infogroup", "base");
        group.getDynamicObjectCollection("infofieldentity").addNew().set("field_id", deleted);
        group.getDynamicObjectCollection("infofieldentity").addNew().set("field_id", kept);
        Object configId = BusinessDataServiceHelper.save(config);
        String runParam = "{\"bizModelId\": " + le + "}";

        assertDone(runCase(runParam, op(InfoCollectionConfigServiceImpl.class)));
        // Without an opparam, even the field of the deleted prop delf keeps its row.
        assertEquals(Arrays.asList(deleted, kept), configFieldIds(configId));

        assertDone(runCase(runParam, op(InfoCollectionConfigServiceImpl.class, "{\"l4Number\": \"hom\"}")));
        // With l4Number "hom" in the opparam, only the field of the deleted prop is dropped.
        assertEquals(Arrays.asList(kept), configFieldIds(configId));
    }

    @Test
    public void personInfoFormsAreGeneratedAndHandedOnInOrder() {
        // The four services run in this order in one case, so each can read numbers that earlier
        // steps put into the shared context.
        DynamicObject task = runCase("{\"modelEntityNumber\": \"hrpi_pereduexp\"}",
                op(EmpSingleLineCardMetadataNewServiceImpl.class), op(EmpMultiLineCardMetadataNewServiceImpl.class),
                op(MgmtMultiLineCardMetadataNewServiceImpl.class), op(MgmtSingleLineCardMetadataNewServiceImpl.class));

        assertDone(task);
        Map<String, Object> context = ParamHandle.context;
        // Both employee card services report the same entity number.
        assertEquals("hspm_pereduexp_pref", context.get("empSingleEntityNumber"));
        assertEquals("hspm_pereduexp_pref", context.get("empMultiEntityNumber"));
        assertEquals("hspm_pereduexpnew", context.get("mgmtSingleEntityNumber"));
        // EmbedEntityNumber ends up equal to the management single-line number even though the
        // multi-line service runs before it.
        assertEquals(context.get("mgmtSingleEntityNumber"), context.get("EmbedEntityNumber"));
        assertTrue(MetadataUtils.isExist((String) context.get("mgmtMultiEntityNumber")));
        // The management form's schema names the model entity as parent, and the employee form's
        // schema keeps the model's table.
        assertEquals("hrpi_pereduexp", EntityMetadataCache.getSchema("hspm_pereduexpnew").getString("parent"));
        assertEquals("t_hrpi_pereduexp", EntityMetadataCache.getSchema("hspm_pereduexp_pref").getString("table"));
    }

    @Test
    public void standardManagementExtendsTheReferencedForm() {
        String runParam = "{\"modelEntityNumber\": \"hrpi_pereduexp\", \"refEntityNumber\": \"test_opstdmgmt\", \"sourceData\": {\"fieldParamList\": ["
                + "{\"number\": \"stdnote\", \"name\": \"Note\", \"type\": \"TextField\", \"isv\": \"isvdemo\"}]}}";

        // The referenced form is extended in place, and the context names it as the embedded
        // entity.
        assertDone(runCase(runParam, op(StandMgmtSingleLineCardMetadataNewServiceImpl.class)));
        assertEquals("test_opstdmgmt", ParamHandle.context.get("EmbedEntityNumber"));
        assertTrue(EntityMetadataCache.getDataEntityType("test_opstdmgmt").getAllFields().containsKey("stdnote"));
        // The new field is placed in the fs_forminfo container.
        assertEquals("fs_forminfo", control("test_opstdmgmt", "stdnote").getParentId());
        // the person-file forms that the employee file embeds are extended alike
        for (String form : new String[] {"perprotitle", "perocpqual"}) {
            // The replacements turn the run parameter into one for hrpi_perprotitle with reference
            // hspm_perprotitle, and the same again for perocpqual.
            assertDone(runCase(runParam.replace("pereduexp", form).replace("test_opstdmgmt", "hspm_" + form),
                    op(StandMgmtSingleLineCardMetadataNewServiceImpl.class)));
            assertTrue(EntityMetadataCache.getDataEntityType("hspm_" + form).getAllFields().containsKey("stdnote"));
        }

        // without a task context the result still records the extension
        OperateResultBo result = operateDirectly(new StandMgmtMultiLineCardMetadataNewServiceImpl(), runParam);
        // The multi-line service runs without an init from the runner and still lists the
        // referenced form first in its result.
        assertEquals("test_opstdmgmt", result.getDataResultBo().getMetadataResultBoList().get(0).getEntityNumber());
    }

    @Test
    public void onboardingPersonPageGetsTheFieldsAndAFailedGenerationFails() {
        DynamicObject task = runCase("{\"modelEntityNumber\": \"hcf_candidate\", \"data\": {\"fieldParamList\": "
                + "[{\"number\": \"onbnote\", \"name\": \"Note\", \"type\": \"TextField\"}]}}", op(OnbrdPersonExtOperateServiceImpl.class));

        assertDone(task);
        // The candidate model's fields land on the onboarding person page in fs_baseinfo.
        assertTrue(EntityMetadataCache.getDataEntityType("hom_onbrdpersonhome").getAllFields().containsKey("onbnote"));
        assertEquals("fs_baseinfo", control("hom_onbrdpersonhome", "onbnote").getParentId());

        // The field references a base entity that does not exist, so the generation is expected to
        // fail.
        String badField = "{\"modelEntityNumber\": \"hcf_candidate\", \"data\": {\"fieldParamList\": [{\"number\": \"onbref\", "
                + "\"type\": \"BasedataField\", \"fieldRuleMap\": {\"BaseEntityId\": \"E:no_such_base\"}}]}}";
        task = runCase(badField, op(OnbrdPersonExtOperateServiceImpl.class));
        // Through the runner the failure becomes status "E", and the error message names the
        // missing entity.
        assertEquals("E", task.getString("taskstatus"));
        assertTrue(task.getString("errormsg_tag"), task.getString("errormsg_tag").contains("no_such_base"));
        OnbrdPersonExtOperateServiceImpl failing = new OnbrdPersonExtOperateServiceImpl();
        try {
            // Called directly, the same failure surfaces as a RuntimeException.
            operateDirectly(failing, badField);
            fail("a failed generation must fail the step");
        } catch (RuntimeException expected) {
            // The service's result lists no metadata after the failure, so nothing is reported for
            // the failed step.
            assertTrue(failing.getOperateResultBo().getDataResultBo().getMetadataResultBoList().isEmpty());
        }
    }

    @Test
    public void massMaintenanceTabIsGeneratedAndHandedOn() {
        // The tab number is derived from the model number, e.g. hrpi_pereduexp gives
        // hspm_pereduexp_tab.
        assertDone(runCase("{\"modelEntityNumber\": \"hrpi_pereduexp\"}", op(PersonMassMaintPresetServiceImpl.class)));

        assertEquals("hspm_pereduexp_tab", ParamHandle.context.get("massMaintenanceTabNumber"));
        // The tab's schema parent must equal the given fixed id.
        assertEquals("5/BZ3XAODGA9", EntityMetadataCache.getSchema("hspm_pereduexp_tab").getString("parent"));
    }

    private static long presetRow(String number, String name) {
        // Writes the row directly, bypassing the service, to act as the data that already exists.
        return (Long) save("test_oppreset", "number", number, "name", name).getPkValue();
    }

    private static Map<String, String> presetRows() {
        Map<String, String> rows = new HashMap<>();
        // Reads every stored row into number to name; if two rows shared a number, the last one
        // read would win.
        for (DynamicObject row : BusinessDataServiceHelper.load("test_oppreset", "number,name", new QFilter[0])) {
            rows.put(row.getString("number"), row.getString("name"));
        }
        return rows;
    }

    private static final String PRESETS = "{\"presets\": {\"a\": \"new a\", \"b\": \"new b\"}}";

    @Test
    public void presetDataFollowsTheExistsRule() {
        long oldA = presetRow("a", "old a");
        // With existrule "1", a has the new name, there are still only two rows, and the old a's
        // id no longer loads, so the old row was replaced.
        assertDone(runCase(PRESETS, op(NumberPreset.class, "", "1")));
        assertEquals("new a", presetRows().get("a"));
        assertEquals(2, presetRows().size());
        assertNull(BusinessDataServiceHelper.loadSingle(oldA, "test_oppreset"));

        // clearAll is needed because @Before runs only once per test method, not once per
        // scenario.
        BusinessDataServiceHelper.clearAll();
        oldA = presetRow("a", "old a");
        assertDone(runCase(PRESETS, op(NumberPreset.class, "", "2")));
        // With existrule "2", the old row keeps its id and only its name changes.
        assertEquals("new a", BusinessDataServiceHelper.loadSingle(oldA, "test_oppreset").getString("name"));
        assertEquals(2, presetRows().size());

        BusinessDataServiceHelper.clearAll();
        oldA = presetRow("a", "old a");
        NumberPreset skip = new NumberPreset();
        OperateBo operateBo = new OperateBo();
        // The exist rule is set on the OperateBo directly here, because this scenario runs without
        // the runner.
        operateBo.setOperateExistRuleEnum(kd.hdtc.hrbm.common.enums.OperateExistRuleEnum.EXIST_SKIP);
        skip.init(operateBo);
        // Run directly so that both the returned result and afterOperate's id list can be checked.
        OperateResultBo result = skip.operate(JSON.parseObject(PRESETS));
        assertEquals("old a", presetRows().get("a"));
        assertEquals("new b", presetRows().get("b"));
        List<PresetDataBo> reported = result.getDataResultBo().getPresetDataResultBoList().get(0).getPresetDataBoList();
        // Only the newly written b is reported, while keptIds still holds both ids, the old a's
        // included.
        assertEquals(1, reported.size());
        assertEquals(2, NumberPreset.keptIds.size());
        assertTrue(NumberPreset.keptIds.contains(oldA));
    }
}
