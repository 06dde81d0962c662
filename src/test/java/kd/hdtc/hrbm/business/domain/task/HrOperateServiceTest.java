/*
 * Exercises the HR operate services: person-file, employee-file and onboarding cases are built
 * with the shared test-data helpers and run through the task runner, with each case-rule handle
 * feeding the listed services in order. Earlier services put entity numbers (EmbedEntityNumber,
 * mPCLayoutNumber, employeeMobileLayoutNumber, editEntityNumber and others) into the run context,
 * and the context stored on the task record is read back to find the generated forms. The checks
 * then read those forms' schemas, fields and controls, and cover failures that leave a key unset,
 * regenerations that replace card entries, and one direct call outside a task.
 */
package kd.hdtc.hrbm.business.domain.task;

import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.ISV;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.assertDone;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.cardNumbers;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.caseManage;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.context;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.control;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.employeeTemplate;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.field;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.logicEntity;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.prop;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.run;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.save;
import static kd.hdtc.hrbm.business.domain.task.TaskCaseTestData.schema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.ErManFileCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.PersonFileCaseRuleNewHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.hr.OnBrdPersonCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.impl.EmpSingleLineCardMetadataNewServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErEmployeeFileMobEmbedOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErEmployeeFilePcEmbedOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErEmployeeMobileLayoutMetadataExtendServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErEmployeeMobileLayoutMetadataServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErManFileEmbedOperateServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.ErManPCLayoutMetadataServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdMultiCardEditMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdMultiCardShowMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdMultiCardViewMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdMultiTableEditMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdMultiTableViewMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdSingleLineMetaServiceImpl;
import kd.hdtc.hrbm.business.domain.task.impl.hr.OnBrdStandardMultiTableViewMetaServiceImpl;

/**
 * The operate services of task/impl/hr through the task runner, fed by their case-rule
 * handles, handing values on through the run context; then the rules and error paths they rest on.
 */
public class HrOperateServiceTest {

    @Before
    public void clear() {
        // Each test starts from empty stored data; the standard-table test also calls this midway
        // to build a second, unrelated case.
        BusinessDataServiceHelper.clearAll();
    }

    @Test
    public void employeeFileLayoutsAreLaidOverTheGeneratedEntity() {
        long le = logicEntity("hrpi_h6skill", "template_id", employeeTemplate());
        prop(le, "skill", "TextField", 10);

        // The single-line card service comes first because the two layout services lay their forms
        // over the entity it generates.
        DynamicObject task = run(caseManage(PersonFileCaseRuleNewHandle.class, le, null, EmpSingleLineCardMetadataNewServiceImpl.class,
                ErManPCLayoutMetadataServiceImpl.class, ErEmployeeMobileLayoutMetadataServiceImpl.class));

        assertDone(task);
        JSONObject ctx = context(task);
        // For hrpi_h6skill the embedded entity is hspm_h6skill_pref, its PC layout adds "_rf" and
        // the mobile layout is hspm_h6skill_fb.
        assertEquals("hspm_h6skill_pref", ctx.getString("EmbedEntityNumber"));
        assertEquals("hspm_h6skill_pref_rf", ctx.getString("mPCLayoutNumber"));
        assertEquals("hspm_h6skill_fb", ctx.getString("employeeMobileLayoutNumber"));
        assertEquals("hspm_h6skill_pref", schema("hspm_h6skill_pref_rf").getString("layoutOf"));
        assertEquals("hspm_h6skill_pref", schema("hspm_h6skill_fb").getString("layoutOf"));
        assertEquals("hrbm_emp_mob_layout_tpl", schema("hspm_h6skill_fb").getString("layoutTemplate"));
        assertNotNull(field("hspm_h6skill_fb", null, "skill"));
        // The mobile layout's card panel, whose key carries the ISV prefix, sits inside the
        // ISV-prefixed card row.
        assertEquals(ISV + "_cardviewrow", control("hspm_h6skill_fb", ISV + "_cardflexpanelap1").getString("parentKey"));
        // The mobile layout's operations include one named btn_deletehspm.
        assertTrue(schema("hspm_h6skill_fb").getJSONArray("operations").toJSONString().contains("btn_deletehspm"));

        // the embedded education form's mobile layout is extended over its own entity
        long edu = logicEntity("hrpi_pereduexp", "template_id", employeeTemplate());
        prop(edu, "h6school", "TextField", 10);
        // Run alone through the employee-file handle, the extend service lays a mobile layout over
        // the education form's existing hspm_pereduexp entity.
        assertDone(run(caseManage(ErManFileCaseRuleHandle.class, edu, null, ErEmployeeMobileLayoutMetadataExtendServiceImpl.class)));
        assertEquals("hspm_pereduexp", schema("hspm_pereduexp_rf").getString("layoutOf"));
    }

    @Test
    public void aLayoutStepWithoutItsEntityInTheContextFailsTheCase() {
        long le = logicEntity("hrpi_h6skill", "template_id", employeeTemplate());

        // The PC layout service runs without the single-line card service before it, so no
        // embedded entity number is in the context.
        DynamicObject task = run(caseManage(PersonFileCaseRuleNewHandle.class, le, null, ErManPCLayoutMetadataServiceImpl.class));

        assertEquals("E", task.getString("taskstatus"));
        // The failed step records no layout number in the context.
        assertFalse(context(task).containsKey("mPCLayoutNumber"));
    }

    @Test
    public void theGeneratedFormIsEmbeddedIntoThePersonFilePages() {
        long le = logicEntity("hrpi_h6lang", "template_id", employeeTemplate());
        prop(le, "level", "TextField", 10);

        // Six services run in order: each embed step follows the step that produced the form it
        // embeds.
        DynamicObject task = run(caseManage(ErManFileCaseRuleHandle.class, le, null, EmpSingleLineCardMetadataNewServiceImpl.class,
                ErManPCLayoutMetadataServiceImpl.class, ErManFileEmbedOperateServiceImpl.class,
                ErEmployeeFilePcEmbedOperateServiceImpl.class, ErEmployeeMobileLayoutMetadataServiceImpl.class,
                ErEmployeeFileMobEmbedOperateServiceImpl.class));

        assertDone(task);
        JSONObject ctx = context(task);
        JSONObject pc = control("hspm_ermanfilereform", "embedformap_h6lang");
        // The PC embed sits in a per-entity panel named n_extinfo_ plus the entity suffix, which
        // itself sits under flexpanelap.
        assertEquals("n_extinfo_h6lang", pc.getString("parentKey"));
        assertEquals("flexpanelap", control("hspm_ermanfilereform", "n_extinfo_h6lang").getString("parentKey"));
        assertEmbeds(pc, ctx.getString("mPCLayoutNumber"));
        // The embedded form is joined to the file page through the employee id on both sides.
        assertEquals("ermanfile.employee.id", showParam(pc).getString("LeftJoinField"));
        assertEquals("employee.id", showParam(pc).getString("RightJoinField"));
        // The personal file page embeds the generated entity itself rather than its PC layout.
        assertEmbeds(control("hspm_myermanfilereform", "embedformap_h6lang"), ctx.getString("EmbedEntityNumber"));
        JSONObject mobile = control("hspm_ermanfilemob", "embed_h6lang");
        // On the mobile file page the embed sits in a tab page named after the entity suffix.
        assertEquals("tabpage_h6lang", mobile.getString("parentKey"));
        assertEmbeds(mobile, ctx.getString("employeeMobileLayoutNumber"));
    }

    private static JSONObject showParam(JSONObject embedControl) {
        // Embed controls keep the form they show under rules.ShowParam.
        return embedControl.getJSONObject("rules").getJSONObject("ShowParam");
    }

    /** The embed shows the form by its form id, over the entity that form shows. */
    private static void assertEmbeds(JSONObject embedControl, String formNumber) {
        JSONObject showParam = showParam(embedControl);
        assertEquals(formNumber, showParam.getString("RefFormNumber"));
        assertEquals(MetadataDao.getIdByNumber(formNumber, MetaCategory.Form), showParam.getString("RefFormId"));
        JSONObject form = schema(formNumber);
        assertEquals(form.containsKey("layoutOf") ? form.getString("layoutOf") : formNumber, showParam.getString("RefEntityNumber"));
    }

    /** An onboarding logic entity over the candidate entity, with a field of this ISV and one of another. */
    private static long onBrdEntity(String extMetaNumber, String number) {
        long le = logicEntity(ISV + "_hom_" + number, "extmetanum", extMetaNumber);
        prop(le, "candidate", "BasedataField", 5);
        prop(le, "h6school", "TextField", 10);
        prop(le, "h6major", "TextField", 20, "isv", "maker");
        return le;
    }

    @Test
    public void onboardingCardPagesArePublishedAndTheEditPageGetsTheCards() {
        long le = onBrdEntity("hcf_caneduexp", "h6card");

        // ismul "1" with showtype "1" selects the card pages: edit, show and view.
        DynamicObject task = run(caseManage(OnBrdPersonCaseRuleHandle.class, le, "\"ismul\": \"1\", \"showtype\": \"1\"",
                OnBrdMultiCardEditMetaServiceImpl.class, OnBrdMultiCardShowMetaServiceImpl.class, OnBrdMultiCardViewMetaServiceImpl.class));

        assertDone(task);
        JSONObject ctx = context(task);
        assertEquals("hcf_caneduexp_cedit", ctx.getString("editEntityNumber"));
        assertEquals("hcf_caneduexp_cshow", ctx.getString("showEntityNumber"));
        assertEquals("hcf_caneduexp_cview", ctx.getString("viewEntityNumber"));
        // On a first run there is no previous edit page, so oldEditEntityNumber is absent.
        assertFalse(ctx.containsKey("oldEditEntityNumber"));
        assertEquals("hom_hcfinfo_edit_tpl", schema("hcf_caneduexp_cedit").getString("parent"));
        assertEquals("hom", schema("hcf_caneduexp_cedit").getString("app"));
        assertEquals("Candidate education", schema("hcf_caneduexp_cedit").getString("name"));
        assertNotNull(field("hcf_caneduexp_cedit", null, "h6school"));
        // h6major, which belongs to another ISV, is left off the edit page, and the view page does
        // not get h6school as a header field.
        assertNull(field("hcf_caneduexp_cedit", null, "h6major"));
        assertNull(field("hcf_caneduexp_cview", null, "h6school"));
        // Only the edit page is recorded as a card of the logic entity.
        assertEquals(Collections.singletonList("hcf_caneduexp_cedit"), cardNumbers(le));

        // directly, without a task context: generated and recorded, nothing published
        OnBrdMultiCardShowMetaServiceImpl show = new OnBrdMultiCardShowMetaServiceImpl();
        show.init(new OperateBo());
        // Called directly with just a model entity number, the show service still generates and
        // reports hcf_candidate_cshow under app hom.
        OperateResultBo result = show.operate(JSON.parseObject("{\"modelEntityNumber\": \"hcf_candidate\"}"));
        assertEquals("hcf_candidate_cshow", result.getDataResultBo().getMetadataResultBoList().get(0).getEntityNumber());
        assertEquals("hom", schema("hcf_candidate_cshow").getString("app"));
    }

    @Test
    public void onboardingTablePagesPutTheShownColumnsIntoTheEntry() {
        long le = onBrdEntity("hcf_caneduexp", "h6table");
        prop(le, "h6grade", "TextField", 30);

        // showtype "2" selects the table pages, and showcols lists the properties to show as
        // columns.
        DynamicObject task = run(caseManage(OnBrdPersonCaseRuleHandle.class, le,
                "\"ismul\": \"1\", \"showtype\": \"2\", \"showcols\": \"h6grade,h6school\"",
                OnBrdMultiTableEditMetaServiceImpl.class, OnBrdMultiTableViewMetaServiceImpl.class));

        assertDone(task);
        assertEquals("hcf_caneduexp_tedit", context(task).getString("editEntityNumber"));
        assertEquals("hcf_caneduexp_tview", context(task).getString("viewEntityNumber"));
        assertNotNull(field("hcf_caneduexp_tedit", null, "h6grade"));
        // Shown columns go into the view page's entryentity and not its header; h6grade gets the
        // text type.
        assertEquals("text", field("hcf_caneduexp_tview", "entryentity", "h6grade").getString("type"));
        assertNotNull(field("hcf_caneduexp_tview", "entryentity", "h6school"));
        assertNull(field("hcf_caneduexp_tview", null, "h6school"));
    }

    @Test
    public void theStandardTableViewExtendsItsPageAndFailsWithItsGeneration() {
        long le = onBrdEntity("hcf_caneduexp", "h6std");
        prop(le, "h6degree", "TextField", 30);
        // h6country's base-data config names no_such_entity, but it is not among the shown columns
        // here.
        prop(le, "h6country", "BasedataField", 40, "fieldconfig", "{\"id\": \"no_such_entity\"}");

        DynamicObject task = run(caseManage(OnBrdPersonCaseRuleHandle.class, le, "\"showcols\": \"h6degree\"",
                OnBrdStandardMultiTableViewMetaServiceImpl.class));

        // The run succeeds because only h6degree is shown, so the bad base-data field is never
        // generated.
        assertDone(task);
        // The standard table view extends the fixed page hom_onbrdeduexptable rather than creating
        // a new entity.
        assertEquals("hom_onbrdeduexptable", context(task).getString("viewEntityNumber"));
        assertNotNull(field("hom_onbrdeduexptable", "entryentity", "h6degree"));

        clear();
        le = onBrdEntity("hcf_caneduexp", "h6bad");
        prop(le, "h6country", "BasedataField", 40, "fieldconfig", "{\"id\": \"no_such_entity\"}");
        // Showing h6country forces generation of the bad base-data field.
        task = run(caseManage(OnBrdPersonCaseRuleHandle.class, le, "\"showcols\": \"h6country\"",
                OnBrdStandardMultiTableViewMetaServiceImpl.class));
        assertEquals("E", task.getString("taskstatus"));
        // The error message carries the generation failure prefixed with metadataGenError and
        // names the field.
        assertTrue(task.getString("errormsg_tag"), task.getString("errormsg_tag").contains("metadataGenError: Base data entity of field h6country"));
        assertFalse(context(task).containsKey("viewEntityNumber"));
    }

    @Test
    public void theSingleLinePagePublishesBothKeysAndItsRegenerationReplacesTheCards() {
        long le = onBrdEntity("hcf_candidate", "h6single");
        // A card entry for an older page is stored before the first run, so replacement can be
        // observed.
        save("hrbm_entitycardentry", "logicentity_id", le, "metadatanum", "hom_h6oldpage");
        // The same case-manage id is run twice so the second run sees the first run's output.
        long caseManageId = caseManage(OnBrdPersonCaseRuleHandle.class, le, null, OnBrdSingleLineMetaServiceImpl.class);

        DynamicObject first = run(caseManageId);
        assertDone(first);
        // The single-line page serves as both view and edit page, so both context keys hold
        // hcf_candidate_ledit.
        assertEquals("hcf_candidate_ledit", context(first).getString("viewEntityNumber"));
        assertEquals("hcf_candidate_ledit", context(first).getString("editEntityNumber"));
        assertFalse(context(first).containsKey("oldEditEntityNumber"));
        // The first run adds its page next to the existing card entry.
        assertEquals(new HashSet<>(Arrays.asList("hom_h6oldpage", "hcf_candidate_ledit")), new HashSet<>(cardNumbers(le)));

        DynamicObject second = run(caseManageId);
        assertDone(second);
        // On the second run the previous edit page is handed on as oldEditEntityNumber, and the
        // card entries are replaced by the regenerated page alone.
        assertEquals("hcf_candidate_ledit", context(second).getString("oldEditEntityNumber"));
        assertEquals(Collections.singletonList("hcf_candidate_ledit"), cardNumbers(le));
    }
}
