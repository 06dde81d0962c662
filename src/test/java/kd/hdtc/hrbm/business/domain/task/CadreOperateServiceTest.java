/*
 * Exercises the cadre operate services end to end: each test clears the stored business data,
 * builds logic entities, properties, report configurations and case records through the shared
 * test-data helpers, and then either runs a case through the task runner or calls one service
 * directly. Services given to caseManage run in the order listed, and the task record's context is
 * read back for the entity number they produced. Direct calls go through operateDirectly, which
 * skips the runner and hands the service a parsed run parameter. Checks then read generated
 * schemas, fields, controls and query joins back by number.
 */
package kd.hdtc.hrbm.business.domain.task;

import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.ISV;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.assertDone;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.cardNumbers;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.caseManage;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.context;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.control;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.field;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.id;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.logicEntity;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.prop;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.run;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.save;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.schema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.sihc.AppRemRegRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.sihc.SnapCadreRosterRuleHandle;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IRosterCnfEntityService;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.impl.MetadataGenOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.AppRemMetaGenOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.CadreReportQueryExtServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SIHCCollAffairsAddFieldOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SIHCInpAppAddFieldOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SIHCInpCollAddFieldOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SIHCInpRemMainAddFieldOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SnapCadreReportQueryExtServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SnapCadreRosterEntityGenOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SnapCadreRosterHelper;

/**
 * The operate services of task/impl/sihc through the task runner and directly; then the
 * rules and error paths they rest on.
 */
public class CadreOperateServiceTest {

    @Before
    public void clear() {
        // Runs before every test so records from one test never reach the next; the file-report
        // test and the ISV test both create a logic entity numbered hrpi_empcadre, and without
        // this the second one would find two.
        BusinessDataServiceHelper.clearAll();
    }

    /**
     * Calls init with an empty OperateBo before operate because the service is used outside the
     * task runner; the run parameter string is parsed with fastjson into the JSONObject that
     * operate receives, so "{}" gives an empty parameter.
     */
    private static OperateResultBo operateDirectly(AbstractOperateService service, String runParam) {
        service.init(new OperateBo());
        return service.operate(JSON.parseObject(runParam));
    }

    @Test
    public void theCadreFormsGetTheRegistrationFields() {
        // The logic entity is keyed by the registration form's number and linked to a freshly
        // saved business object; id(save(...)) hands the saved record's primary key to
        // logicEntity.
        long le = logicEntity("soecadm_appremreg", "bizobj_id", id(save("hrbm_bizobj", "number", "bo_h6cadre", "name", "Cadre")));
        // The indices 10 and 20 give the two properties distinct sort positions within the logic
        // entity.
        prop(le, "h6rank", "TextField", 10);
        prop(le, "h6since", "DateTimeField", 20);

        // Six services run in the listed order inside one task, so a failure in any of them keeps
        // assertDone from passing.
        DynamicObject task = run(caseManage(AppRemRegRuleHandle.class, le, null, MetadataGenOperateServiceImpl.class,
                SIHCCollAffairsAddFieldOperateServiceImpl.class, AppRemMetaGenOperateServiceImpl.class,
                SIHCInpAppAddFieldOperateServiceImpl.class, SIHCInpRemMainAddFieldOperateServiceImpl.class,
                SIHCInpCollAddFieldOperateServiceImpl.class));

        assertDone(task);
        assertEquals("soecadm_appremreg", context(task).getString("resultEntityNumber"));
        assertNotNull(field("soecadm_appremreg", null, "h6rank"));
        // Each target form puts the new field under its own container: h6rank sits under
        // appointflex on the affairs form, and h6since sits under positioninfoflex on the
        // appointment form.
        assertEquals("appointflex", control("soecadm_appremaffairs", "h6rank").getString("parentKey"));
        assertEquals("positioninfoflex", control("soecadm_apprem", "h6since").getString("parentKey"));
        assertNotNull(field("soecadm_inpapp", null, "h6rank"));
        assertNotNull(field("soecadm_inpremmain", null, "h6since"));
        // On the input-collection form the field is placed in entryentity with the date type, and
        // the following check shows it is not also added to the header.
        assertEquals("date", field("soecadm_inputcoll", "entryentity", "h6since").getString("type"));
        assertNull(field("soecadm_inputcoll", null, "h6since"));
        // Only the registration form is recorded as a card of the logic entity, even though
        // several other forms received fields.
        assertEquals(Collections.singletonList("soecadm_appremreg"), cardNumbers(le));
    }

    @Test
    public void entryRegistrationFieldsBecomeHeaderFieldsAndOtherFormsAreLeftAlone() {
        // The ".centryentity" suffix in the logic entity number points the case at an entry of the
        // registration form rather than its header.
        long le = logicEntity("soecadm_appremreg.centryentity", "bizobj_id", id(save("hrbm_bizobj", "number", "bo_h6cadre", "name", "Cadre")));
        prop(le, "h6post", "TextField", 10);

        assertDone(run(caseManage(AppRemRegRuleHandle.class, le, null, MetadataGenOperateServiceImpl.class,
                SIHCCollAffairsAddFieldOperateServiceImpl.class, AppRemMetaGenOperateServiceImpl.class)));
        // The field goes into the registration form's entry, but on the affairs form it becomes a
        // header field of type text.
        assertNotNull(field("soecadm_appremreg", "centryentity", "h6post"));
        assertEquals("text", field("soecadm_appremaffairs", null, "h6post").getString("type"));
        assertEquals("positioninfoflex", control("soecadm_apprem", "h6post").getString("parentKey"));

        // A direct call naming soecadm_inpapp as its metadata shows that the affairs-field service
        // returns no metadata results for another form and adds nothing to the affairs form.
        OperateResultBo ignored = operateDirectly(new SIHCCollAffairsAddFieldOperateServiceImpl(),
                "{\"data\": {\"baseParam\": {\"metadataNumber\": \"soecadm_inpapp\"}, \"fieldParamList\": ["
                        + "{\"number\": \"h6other\", \"name\": \"Other\", \"type\": \"TextField\"}]}}");
        assertTrue(ignored.getDataResultBo().getMetadataResultBoList().isEmpty());
        assertNull(field("soecadm_appremaffairs", null, "h6other"));
    }

    /** A cadre report configuration of the business model with a property on the snapshot (or file) report. */
    private static long report(long logicEntityId, long propId, boolean snapshot) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("hrbm_modcadrereport");
        report.set("number", "R" + logicEntityId);
        report.set("name", "Report");
        report.set("bizmodel_id", logicEntityId);
        report.set("enable", "1");
        report.getDynamicObjectCollection(snapshot ? "entryentity_snap" : "entryentity").addNew()
                .set(snapshot ? "snapprop_id" : "cadreprop_id", propId);
        return (Long) BusinessDataServiceHelper.save(report);
    }

    /** Runs the roster entity generation (and what follows) for the report through a case whose rule names the report. */
    private static DynamicObject runRosterCase(long logicEntityId, long reportId, Class<?>... services) {
        DynamicObject manage = BusinessDataServiceHelper.loadSingle(
                caseManage(SnapCadreRosterRuleHandle.class, logicEntityId, null, services), "hrbm_extcasemanage");
        manage.set("caserule", "{\"primaryKey\": " + reportId + "}");
        BusinessDataServiceHelper.save(manage);
        return run(id(manage));
    }

    @Test
    public void theRosterRelationEntityIsGeneratedFromTheTemplateAndConfigured() {
        long le = logicEntity("hrpi_h6snapa");
        long reportId = report(le, prop(le, "cadretype", "TextField", 10), true);

        DynamicObject task = runRosterCase(le, reportId, SnapCadreRosterEntityGenOperateServiceImpl.class);

        assertDone(task);
        String roster = context(task).getString("resultEntityNumber");
        // The roster number is derived from the business entity number: hrpi_h6snapa gives
        // soebs_rosth6snapa.
        assertEquals("soebs_rosth6snapa", roster);
        // After the run the case record's cusstatus reads "1".
        assertEquals("1", task.getString("extcasemanage.cusstatus"));
        assertEquals("soebs_rostercadresnaptpl", schema(roster).getString("parent"));
        // The generated roster inherits the snapshot roster template, and its name ends with the
        // business entity's display name.
        assertTrue(schema(roster).getString("name"), schema(roster).getString("name").endsWith("hrpi_h6snapa name"));
        assertNotNull(field(roster, null, "cadretype"));
        assertEquals("soebs_rosterentitycnf", field(roster, null, "extentity").getString("ref"));
        // The roster configuration service and SnapCadreRosterHelper both map the business entity
        // to the same roster number.
        assertEquals(roster, ServiceFactory.getService(IRosterCnfEntityService.class).queryAllRosterConfig().get("hrpi_h6snapa"));
        assertEquals(roster, SnapCadreRosterHelper.getSnapCadreRosterEntityNumber("hrpi_h6snapa"));
    }

    @Test
    public void theSnapshotReportQueryJoinsTheRosterEntity() {
        long le = logicEntity("hrpi_h6snapb");
        long reportId = report(le, prop(le, "cadretype", "TextField", 10), true);
        // The roster number is asked of the helper before any case runs, so the join can be looked
        // up under that alias afterwards.
        String roster = SnapCadreRosterHelper.getSnapCadreRosterEntityNumber("hrpi_h6snapb");

        assertDone(runRosterCase(le, reportId, SnapCadreRosterEntityGenOperateServiceImpl.class,
                SnapCadreReportQueryExtServiceImpl.class));

        JSONObject query = schema("soebs_cadrefilesnapreportquery");
        // The first join ties the snapshot query's id to the roster's cadrefilesnap property.
        JSONObject join = entity(query, roster).getJSONArray("joins").getJSONObject(0);
        assertEquals("id", join.getString("mainEntityProp"));
        assertEquals(roster + ".cadrefilesnap", join.getString("subEntityProp"));
        JSONObject queryField = queryField(query, roster, "cadretype");
        // The query field's display name joins the entity's display name and the property's with a
        // dot.
        assertEquals("hrpi_h6snapb name.cadretype name", queryField.getString("fieldName"));
    }

    @Test
    public void theFileReportQueryJoinsTheCurrentVersionOfTheBusinessEntity() {
        long le = logicEntity("hrpi_empcadre");
        report(le, prop(le, "cadretype", "TextField", 10), false);
        // Registers hrpi_empcadre as an empattached person entity; this test expects the file
        // report query to join it by employee and to filter it on its current version.
        save("hrpi_personentityconf", "entity", "hrpi_empcadre", "classify", "empattached");

        OperateResultBo result = operateDirectly(new CadreReportQueryExtServiceImpl(), "{}");

        // With an empty run parameter the service still reports the file report query as its first
        // metadata data result.
        assertEquals("soebs_cadrefilereportquery", result.getDataResultBo().getMetadataDataResultBoList().get(0).getNumber());
        JSONArray joins = entity(schema("soebs_cadrefilereportquery"), "hrpi_empcadre").getJSONArray("joins");
        assertEquals("employee", joins.getJSONObject(0).getString("mainEntityProp"));
        assertEquals("hrpi_empcadre.employee", joins.getJSONObject(0).getString("subEntityProp"));
        assertEquals("hrpi_empcadre.iscurrentversion", joins.getJSONObject(1).getString("mainEntityProp"));
        // The third join compares with the literal '1', which together with iscurrentversion in
        // the second join keeps only the current version of each employee's record.
        assertEquals("'1'", joins.getJSONObject(2).getString("subEntityProp"));
        assertEquals("hrpi_empcadre name.cadretype name",
                queryField(schema("soebs_cadrefilereportquery"), "hrpi_empcadre", "cadretype").getString("fieldName"));
    }

    @Test
    public void aReportOnAnEntityTheFileReportQueryAlreadyJoinsKeepsItsJoins() {
        long le = logicEntity("hrpi_pereduexp");
        // hrpi_pereduexp is already an entity of the file report query, and person is a base-data
        // property.
        report(le, prop(le, "person", "BasedataField", 10), false);

        operateDirectly(new CadreReportQueryExtServiceImpl(), "{}");

        JSONObject query = schema("soebs_cadrefilereportquery");
        assertEquals("hrpi_pereduexp.person",
                entity(query, "hrpi_pereduexp").getJSONArray("joins").getJSONObject(0).getString("subEntityProp"));
        // A base-data property is queried through its name, as person.name.
        assertNotNull(queryField(query, "hrpi_pereduexp", "person.name"));
    }

    @Test
    public void anIsvEntityKeepsItsRosterEntityAndAFailedQueryFailsTheOperation() {
        // Prefixing the business entity with the ISV still gives the roster number without the
        // prefix (soebs_rosth6snapc).
        String bizNumber = ISV + "_hrpi_h6snapc";
        long le = logicEntity(bizNumber);
        long reportId = report(le, prop(le, "cadretype", "TextField", 10), true);
        String roster = SnapCadreRosterHelper.getSnapCadreRosterEntityNumber(bizNumber);

        assertDone(runRosterCase(le, reportId, SnapCadreRosterEntityGenOperateServiceImpl.class,
                SnapCadreReportQueryExtServiceImpl.class));
        assertEquals("soebs_rosth6snapc", roster);
        // Asking the helper again after the run returns the same roster number.
        assertEquals(roster, SnapCadreRosterHelper.getSnapCadreRosterEntityNumber(bizNumber));
        assertNotNull(entity(schema("soebs_cadrefilesnapreportquery"), roster));

        // a report property the business entity lacks: the query cannot be generated
        long other = logicEntity("hrpi_empcadre");
        // A property missing from the business entity makes generating the file report query
        // impossible.
        report(other, prop(other, "h6nosuchfield", "TextField", 10), false);
        save("hrpi_personentityconf", "entity", "hrpi_empcadre", "classify", "perattached");
        try {
            operateDirectly(new CadreReportQueryExtServiceImpl(), "{}");
            // AssertionError is an Error and not a RuntimeException, so the catch below does not
            // swallow it when the operation wrongly succeeds.
            throw new AssertionError("a failed query generation must fail the operation");
        } catch (RuntimeException expected) {
            // The service wraps the failure, and the cause's text names the missing property.
            assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("h6nosuchfield"));
        }
    }

    /**
     * Linear scan of the query's entities by alias; it returns null when no entity matches, which
     * makes a caller's following getJSONArray throw and fail the test.
     */
    private static JSONObject entity(JSONObject query, String alias) {
        for (Object e : query.getJSONArray("entities")) {
            if (alias.equals(((JSONObject) e).getString("alias"))) {
                return (JSONObject) e;
            }
        }
        return null;
    }

    /**
     * Both alias and field number must match, because the same field number can appear under
     * several entity aliases.
     */
    private static JSONObject queryField(JSONObject query, String alias, String fieldNumber) {
        for (Object f : query.getJSONArray("queryFields")) {
            JSONObject field = (JSONObject) f;
            if (alias.equals(field.getString("alias")) && fieldNumber.equals(field.getString("fieldNumber"))) {
                return field;
            }
        }
        return null;
    }
}
