/*
 * Tests three case-rule handles: the person-file handle, the embedded-form person-file handle and
 * the onboarding-person handle. Each test first clears saved records, then seeds a logic entity
 * with props through the static test-data helpers and builds a case-manage record for it. It
 * parses the JSON that generateRunParamStr returns and checks its keys and the order of its field
 * list. The callback tests then expect the case-manage cusstatus to become "1". For onboarding,
 * they also expect the old entity card to be replaced by the one named in the run context.
 */
package kd.hdtc.hrbm.business.domain.caserule;

import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.ISV;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.caseManage;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.cardNumbers;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.field;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.load;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.loadCaseManage;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.logicEntity;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.numbers;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.prop;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.save;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.saveProp;
import static kd.hdtc.hrbm.business.domain.caserule.HrCaseRuleTestData.tempMapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.ErManFileCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.PersonFileCaseRuleNewHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.hr.OnBrdPersonCaseRuleHandle;

/** Person-file entity (and its e-archive variant) and onboarding-person entity. */
public class PersonCaseRuleTest {

    /** A person-file logic entity over an existing model entity, with a template of person type 2. */
    private static long personFileEntity(String number) {
        // The template JSON gives personType "2" and mulLine "1", and the first test expects both
        // isEmployee and isSingleLineTable false for an entity built here.
        long templateId = tempMapping("hbp_common_tpl", "{\"personType\":\"2\",\"mulLine\":\"1\"}");
        DynamicObject logicEntity = logicEntity(number);
        logicEntity.set("template_id", templateId);
        long id = save(logicEntity);
        // The person basedata prop has the lowest sort index, 10, yet the expected field list
        // starts at bankcard, so the handle is expected to leave it out.
        saveProp(id, "person", "BasedataField", 10, ISV);
        saveProp(id, "bankcard", "TextField", 20, ISV);
        // Only banks gets a table field, so the test can check that tableField is passed through
        // for banks and stays null for bankcard.
        DynamicObject banks = prop(id, "banks", "MulBasedataField", 30, ISV);
        banks.set("tablefield", "t_bm_banks");
        save(banks);
        // A prop with cusstatus "0" never shows up in the expected field lists, so draft checks
        // that such props are dropped.
        DynamicObject notModelled = prop(id, "draft", "TextField", 40, ISV);
        notModelled.set("cusstatus", "0");
        save(notModelled);
        return id;
    }

    @Test
    public void personFileRunParamsAndCallback() {
        // Runs before any seeding so records saved by earlier tests cannot change ids or lookups
        // here.
        BusinessDataServiceHelper.clearAll();
        long logicEntityId = personFileEntity("test_bmperbank");
        // The null second argument adds no config fragment; the onboarding tests pass ismul and
        // showtype through this argument.
        long caseManageId = caseManage(logicEntityId, null);

        JSONObject params = JSON.parseObject(new PersonFileCaseRuleNewHandle().generateRunParamStr(loadCaseManage(caseManageId)));

        assertEquals("test_bmperbank", params.getString("modelEntityNumber"));
        // modelNumber is expected to be the entity number without its "test_" prefix:
        // "test_bmperbank" gives "bmperbank".
        assertEquals("bmperbank", params.getString("modelNumber"));
        assertEquals("hrpi", params.getString("appId"));
        assertFalse(params.getBooleanValue("isSingleLineTable"));
        assertFalse(params.getBooleanValue("isEmployee"));
        assertEquals("empattached", params.getString("classify"));
        // primaryKey and bizModelId are both expected to carry the logic-entity id.
        assertEquals(logicEntityId, params.getLongValue("primaryKey"));
        assertEquals(logicEntityId, params.getLongValue("bizModelId"));
        JSONArray fields = params.getJSONObject("sourceData").getJSONArray("fieldParamList");
        // The order follows the sort index (bankcard 20, banks 30); person (10) and draft (40,
        // cusstatus "0") are absent.
        assertEquals(Arrays.asList("bankcard", "banks"), numbers(fields));
        assertEquals("fs_baseinfo", field(fields, "bankcard").getString("containerNumber"));
        assertEquals("t_bm_banks", field(fields, "banks").getString("tableField"));
        assertNull(field(fields, "bankcard").getString("tableField"));

        // An empty run context is enough here; the only effect checked is the case-manage status.
        new PersonFileCaseRuleNewHandle().callback(caseManageId, new HashMap<>());
        assertEquals("1", load("hrbm_extcasemanage", "cusstatus", caseManageId).getString("cusstatus"));
    }

    @Test
    public void erManFileTellsTheEmbeddedForm() {
        BusinessDataServiceHelper.clearAll();
        // Only the entity number differs between the two case-manages, so the plain one shows what
        // the handle does for a non-embedded form.
        long embedded = caseManage(personFileEntity("hrpi_pereduexp"), null);
        long plain = caseManage(personFileEntity("test_bmperbank"), null);

        JSONObject params = JSON.parseObject(new ErManFileCaseRuleHandle().generateRunParamStr(loadCaseManage(embedded)));
        assertTrue(params.getBooleanValue("isEmbedForm"));
        // From "hrpi_pereduexp" the expected values are refEntityNumber "hspm_pereduexp",
        // refFormNumber with "_rf" appended, and refFormId with "F:" in front.
        assertEquals("hspm_pereduexp_rf", params.getString("refFormNumber"));
        assertEquals("F:hspm_pereduexp_rf", params.getString("refFormId"));
        assertEquals("hspm_pereduexp", params.getString("refEntityNumber"));
        assertEquals("hrpi", params.getString("appId"));
        assertEquals(Arrays.asList("bankcard", "banks"), numbers(params.getJSONObject("sourceData").getJSONArray("fieldParamList")));

        JSONObject plainParams = JSON.parseObject(new ErManFileCaseRuleHandle().generateRunParamStr(loadCaseManage(plain)));
        assertFalse(plainParams.getBooleanValue("isEmbedForm"));
        // containsKey checks that the key is omitted entirely for a plain form, not just left
        // empty.
        assertFalse(plainParams.containsKey("refFormNumber"));
    }

    /** An onboarding logic entity extending the given candidate entity, with props of this and another ISV. */
    private static long onBrdEntity(String extMetaNumber) {
        // The number is built from the ISV prefix, and extmetanum names the candidate entity the
        // run params report as modelEntityNumber.
        DynamicObject logicEntity = logicEntity(ISV + "_hom_bmedu");
        logicEntity.set("extmetanum", extMetaNumber);
        long id = save(logicEntity);
        saveProp(id, "candidate", "BasedataField", 10, ISV);
        saveProp(id, "bmschool", "TextField", 20, ISV);
        // bmmajor belongs to another ISV: the preset test expects only bmschool, while the
        // non-preset test expects both; candidate at index 10 is never listed.
        saveProp(id, "bmmajor", "TextField", 30, "maker");
        return id;
    }

    /**
     * Saves an enabled onboarding-info config for the object, with its multi-row flag and show
     * type.
     */
    private static void onBrdConfig(String obj, boolean mul, String showType) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hom_peronbrdinfoconf");
        config.set("obj", obj);
        config.set("enable", "1");
        config.set("ismul", mul);
        config.set("showtype", showType);
        BusinessDataServiceHelper.save(config);
    }

    @Test
    public void onBrdPersonRunParamsThenEntityCards() {
        BusinessDataServiceHelper.clearAll();
        long logicEntityId = onBrdEntity("hcf_caneduexp");
        onBrdConfig("hcf_caneduexp", true, "1");
        // The case-manage asks for show type "2" while the config says "1", and this test expects
        // showChange "1". The next test uses "2" in both places on a non-preset entity and expects
        // "0".
        long caseManageId = caseManage(logicEntityId, "\"ismul\":\"1\",\"showtype\":\"2\"");
        // An existing card under the old edit-entity number, which the callback is expected to
        // replace.
        DynamicObject oldCard = BusinessDataServiceHelper.newDynamicObject("hrbm_entitycardentry");
        oldCard.set("logicentity_id", logicEntityId);
        oldCard.set("metadatanum", "hom_bmeduold");
        save(oldCard);

        JSONObject params = JSON.parseObject(new OnBrdPersonCaseRuleHandle().generateRunParamStr(loadCaseManage(caseManageId)));

        assertEquals("hcf_caneduexp", params.getString("modelEntityNumber"));
        assertEquals("1", params.getString("isStandardPreset"));
        assertEquals("1", params.getString("showChange"));
        assertEquals("hom", params.getString("appId"));
        assertEquals("2", params.getString("showtype"));
        assertEquals(Collections.singletonList("bmschool"), numbers(params.getJSONObject("data").getJSONArray("fieldParamList")));
        // The single field is expected to keep its own name, with autoGenFieldName false.
        assertFalse(params.getJSONObject("data").getJSONArray("fieldParamList").getJSONObject(0).getBooleanValue("autoGenFieldName"));

        Map<String, Object> runContext = new HashMap<>();
        // The callback reads both edit-entity numbers from the run context; afterwards only the
        // new number's card remains for the logic entity.
        runContext.put("oldEditEntityNumber", "hom_bmeduold");
        runContext.put("editEntityNumber", "hom_bmeduedit");
        new OnBrdPersonCaseRuleHandle().callback(caseManageId, runContext);

        assertEquals(Collections.singletonList("hom_bmeduedit"), cardNumbers(logicEntityId));
        DynamicObject card = BusinessDataServiceHelper.loadSingle("hrbm_entitycardentry", "entryentity.propkey",
                new QFilter("logicentity", "=", logicEntityId).toArray());
        // Three rows are expected, the same count as the three props onBrdEntity saves.
        assertEquals(3, card.getDynamicObjectCollection("entryentity").size());
        assertEquals("1", load("hrbm_extcasemanage", "cusstatus", caseManageId).getString("cusstatus"));
    }

    @Test
    public void onBrdPersonOutsideThePresetsKeepsEveryIsvAndSameRuleIsNoChange() {
        BusinessDataServiceHelper.clearAll();
        long logicEntityId = onBrdEntity("test_bmcandidatebank");
        onBrdConfig("test_bmcandidatebank", true, "2");
        long caseManageId = caseManage(logicEntityId, "\"ismul\":\"1\",\"showtype\":\"2\"");

        JSONObject params = JSON.parseObject(new OnBrdPersonCaseRuleHandle().generateRunParamStr(loadCaseManage(caseManageId)));

        // An extension of test_bmcandidatebank is expected to be outside the standard presets, and
        // then the other ISV's bmmajor is kept in order after bmschool.
        assertEquals("0", params.getString("isStandardPreset"));
        assertEquals("0", params.getString("showChange"));
        assertEquals(Arrays.asList("bmschool", "bmmajor"), numbers(params.getJSONObject("data").getJSONArray("fieldParamList")));
    }
}
