/*
 * Each test seeds rows through BusinessDataServiceHelper, calls a handle's generateRunParamStr on
 * an extension-case record and checks the JSON run parameters. It then registers a schema in
 * EntityMetadataCache as the generator's result and calls callback, checking the relation,
 * property, card and status rows written back. One test checks the refusals for a missing template
 * or business unit, and one checks how the new-file switch row adds list columns. The @Before hook
 * empties the store, so no rows carry over between tests.
 */
package kd.hdtc.hrbm.business.domain.caserule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.domain.caserule.handle.AbstractCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.CommonEntryCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.ICaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.LogicEntityCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.hrmp.ActivityLogicEntityCaseRuleHandle;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;

/**
 * Case-rule handles that generate from a logic entity: a whole ISV entity, an activity
 * entity and a child logic entity as an entry of its parent's form. Each builds the run
 * parameters, then (with the generated entity in place) records the outcome through callback.
 */
public class LogicEntityCaseRuleTest {

    /**
     * Runs before every test so row counts such as the single relation or card asserted later are
     * not inflated by earlier tests.
     */
    @Before
    public void clear() {
        BusinessDataServiceHelper.clearAll();
    }

    /**
     * keyValues alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the missing value. Pairs are set in order, so a later pair for the same field wins.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        BusinessDataServiceHelper.save(row);
        return row;
    }

    /**
     * Reads the id from the row object returned by save; callers use it for foreign keys and
     * filters.
     */
    private static long id(DynamicObject row) {
        return row.getLong("id");
    }

    /** A logic entity of a business object; further header values as key/value pairs. */
    private static DynamicObject logicEntity(String number, Object... keyValues) {
        // Every call saves another business object numbered crbizobj, which is why the run
        // parameters expect bizEntityNumber crbizobj.
        DynamicObject bizObj = save("hrbm_bizobj", "number", "crbizobj", "name", "Case rule object");
        // Arrays.copyOf pads the ten base values (five pairs) with nulls up to 10 plus the extras,
        // and arraycopy fills that tail; logicEntity("x", "pid_id", 5) gives twelve entries ending
        // in pid_id, 5. An extra pair naming a base field, such as cusstatus, overrides it because
        // it is set later.
        Object[] all = Arrays.copyOf(new Object[] {"number", number, "name", number + " name", "bizobj_id", id(bizObj),
                "cusstatus", "0", "enable", "1"}, 10 + keyValues.length);
        System.arraycopy(keyValues, 0, all, 10, keyValues.length);
        return save("hrbm_logicentity", all);
    }

    private static DynamicObject prop(DynamicObject logicEntity, String key, String fieldType, int index, Object... keyValues) {
        // Same padding scheme with fourteen base values (seven pairs); extras such as mustinput or
        // deleted land after them. Properties start with cusstatus 0 so the callback's switch to 1
        // is visible.
        Object[] all = Arrays.copyOf(new Object[] {"logicentity_id", id(logicEntity), "propkey", key, "number", key,
                "name", key + " name", "fieldtype", fieldType, "index", index, "cusstatus", "0"}, 14 + keyValues.length);
        System.arraycopy(keyValues, 0, all, 14, keyValues.length);
        return save("hrbm_prop", all);
    }

    /**
     * The case rule JSON carries only primaryKey, set to the logic entity's id.
     */
    private static DynamicObject caseManage(DynamicObject logicEntity) {
        return save("hrbm_extcasemanage", "number", "CM-" + logicEntity.getString("number"), "bizmodel_id", id(logicEntity),
                "caserule", "{\"primaryKey\": " + id(logicEntity) + "}", "cusstatus", "0");
    }

    private static DynamicObject templateMapping(String rule) {
        // Saves the platform form test_crtpl that the mapping points at; the run parameters then
        // expect parentId E:test_crtpl. Each call saves both rows again.
        save("bos_entityobject", "id", "test_crtpl", "number", "test_crtpl", "name", "Case rule template");
        return save("hrbm_tempmapping", "number", "crtpl", "template_id", "test_crtpl", "mappingrule", rule, "enable", "1");
    }

    private static MetadataGenParam data(JSONObject runParam) {
        // Only the data member of the run parameters is parsed into a MetadataGenParam; the flat
        // members are checked on the JSON itself.
        return JsonUtils.castType(runParam.getJSONObject("data").toJSONString(), MetadataGenParam.class);
    }

    private static List<String> numbers(List<FieldParam> fields) {
        return fields.stream().map(FieldParam::getNumber).collect(Collectors.toList());
    }

    /** The generator's output: an entity schema put into the metadata cache. */
    private static void generated(String json) {
        // Registering the parsed schema lets callback find the generated entity by number and read
        // its table and field columns.
        EntityMetadataCache.register(JSON.parseObject(json));
    }

    private static Map<String, Object> runContext(String resultEntityNumber) {
        Map<String, Object> context = new HashMap<>();
        // The only entry the callbacks receive here: the number of the generated or extended
        // entity.
        context.put("resultEntityNumber", resultEntityNumber);
        return context;
    }

    private static DynamicObject load(String entity, String fields, long logicEntityId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, new QFilter("logicentity", "=", logicEntityId).toArray());
        // Exactly one row per logic entity is required, so a duplicate row written by a repeated
        // callback fails here.
        assertEquals(entity + " rows of " + logicEntityId, 1, rows.length);
        return rows[0];
    }

    private static Map<String, DynamicObject> props(long logicEntityId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("hrbm_prop", "propkey,table,tablefield,cusstatus,multilang,coreprop",
                new QFilter("logicentity", "=", logicEntityId).toArray());
        // Keyed by propkey; Collectors.toMap throws IllegalStateException on a duplicate key, so
        // duplicated property rows also fail the test.
        return Arrays.stream(rows).collect(Collectors.toMap(p -> p.getString("propkey"), p -> p));
    }

    /**
     * Both records are seeded with cusstatus 0, so a 1 on each shows the callback finished the
     * case.
     */
    private static void assertCaseDone(long caseManageId, long logicEntityId) {
        assertEquals("1", BusinessDataServiceHelper.loadSingle(caseManageId, "hrbm_extcasemanage").getString("cusstatus"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(logicEntityId, "hrbm_logicentity").getString("cusstatus"));
    }

    @Test
    public void wholeEntityFromLogicEntityThenRecordedOnCallback() {
        // The parent logic entity's bizunit JSON supplies the expected business unit, BU_MAIN.
        DynamicObject main = logicEntity("crmain", "bizunit", "{\"id\":\"BU_MAIN\"}");
        save("bos_devportal_bizapp", "id", "APP:hrcr", "number", "hrcr", "name", "Case rule app");
        // App hrcr and its menu crmenu: the run parameters expect the app number as menuLocal and
        // the menu number as menuLocalNumber.
        save("bos_devportal_appmenu", "id", "crmenu", "number", "crmenu", "name", "Menu", "app_id", "APP:hrcr");
        DynamicObject tpl = templateMapping("{\"personType\":\"2\"}");
        DynamicObject le = logicEntity("test_crgen", "pid_id", id(main), "template_id", id(tpl), "menulocal_id", "crmenu",
                "pubmenulocal", true);
        // mustinput true is expected to appear as MustInput true in the first field's rule map.
        prop(le, "crtext", "TextField", 10, "mustinput", true);
        prop(le, "crtitle", "MuliLangTextField", 20);
        // The deleted property must be left out of the field list, which holds only crtext and
        // crtitle, and must keep cusstatus 0 after callback.
        prop(le, "crgone", "TextField", 30, "deleted", true);
        DynamicObject cm = caseManage(le);
        LogicEntityCaseRuleHandle handle = new LogicEntityCaseRuleHandle();

        JSONObject run = JSON.parseObject(handle.generateRunParamStr(cm));
        assertEquals("generate_isv_entity", run.getString("mappingRule"));
        assertEquals("hrbm", run.getString("appId"));
        assertEquals("crbizobj", run.getString("bizEntityNumber"));
        assertEquals("test_crgen", run.getString("logicEntityNumber"));
        assertEquals("empattached", run.getString("classify"));
        assertEquals("hrcr", run.getString("menuLocal"));
        assertEquals("crmenu", run.getString("menuLocalNumber"));
        assertTrue(run.getBooleanValue("pubMenuLocal"));
        assertEquals(id(le), run.getLongValue("bizModelId"));
        MetadataGenParam data = data(run);
        BaseParam base = data.getBaseParam();
        assertEquals("test_crgen", base.getMetadataNumber());
        assertEquals(MetadataGenTypeEnum.NORMAL_METADATA, base.getType());
        assertEquals("E:test_crtpl", base.getParentId());
        assertEquals("BU_MAIN", base.getBizUnitId());
        assertEquals("BaseFormModel", base.getModelType());
        assertEquals(Arrays.asList("crtext", "crtitle"), numbers(data.getFieldParamList()));
        assertEquals(Boolean.TRUE, data.getFieldParamList().get(0).getFieldRuleMap().get("MustInput"));
        // No list-column parameter is expected while the new-file switch row is absent.
        assertNull(data.getFieldParamList().get(0).getFieldListParam());

        // The table and tableField values in this schema are what callback is expected to copy
        // onto the relation and the properties.
        generated("{\"number\":\"test_crgen\",\"name\":\"Generated entity\",\"app\":\"hrbm\",\"modelType\":\"BaseFormModel\","
                + "\"parent\":\"test_crtpl\",\"table\":\"tk_isvdemo_crgen\",\"fields\":[{\"key\":\"crtext\",\"type\":\"text\","
                + "\"tableField\":\"fcrtext\"},{\"key\":\"crtitle\",\"type\":\"mulilangtext\",\"tableField\":\"fcrtitle\"}]}");
        handle.callback(id(cm), runContext("test_crgen"));
        // a second run (the task retried) updates the same relation instead of adding one
        handle.callback(id(cm), runContext("test_crgen"));

        assertCaseDone(id(cm), id(le));
        DynamicObject rel = load("hrbm_logicentityrel", "metadatanum,metadataname,table,creator,modifier", id(le));
        assertEquals("test_crgen", rel.getString("metadatanum"));
        assertEquals("Generated entity", rel.getString("metadataname"));
        assertEquals("tk_isvdemo_crgen", rel.getString("table"));
        // Both the creator and the modifier must be filled on the relation row.
        assertTrue(rel.getLong("creator_id") != 0L && rel.getLong("modifier_id") != 0L);
        Map<String, DynamicObject> props = props(id(le));
        assertEquals("fcrtext", props.get("crtext").getString("tablefield"));
        assertEquals("tk_isvdemo_crgen", props.get("crtext").getString("table"));
        assertEquals("1", props.get("crtext").getString("cusstatus"));
        // multilang follows the generated field type, false for text and true for mulilangtext.
        assertFalse(props.get("crtext").getBoolean("multilang"));
        assertTrue(props.get("crtitle").getBoolean("multilang"));
        assertEquals("0", props.get("crgone").getString("cusstatus"));
        DynamicObject card = load("hrbm_entitycardentry", "metadatanum,entryentity", id(le));
        assertEquals("test_crgen", card.getString("metadatanum"));
        // The card holds two entry rows, one for each property that is not deleted.
        assertEquals(2, card.getDynamicObjectCollection("entryentity").size());
        // A relation card is expected under the parent logic entity, pointing back at the
        // generated one.
        DynamicObject[] relCards = BusinessDataServiceHelper.load("hrbm_entityrelcard", "rellogicentity,metadatanum",
                new QFilter("logicentity", "=", id(main)).toArray());
        assertEquals(1, relCards.length);
        assertEquals(id(le), relCards[0].getLong("rellogicentity_id"));
    }

    @Test
    public void activityEntityTakesAppAndBusinessUnitFromItsNumber() {
        // An empty mapping rule is enough here; the app hrcr and business unit BU_HRCR are
        // expected from the number hrcr_crwork.
        DynamicObject le = logicEntity("hrcr_crwork", "template_id", id(templateMapping("")));
        // The generated schema below lists no id field, yet callback is expected to map this
        // property to fid and mark it as a core property.
        prop(le, "id", "BigIntField", 10);
        prop(le, "crtext", "TextField", 20);
        DynamicObject cm = caseManage(le);
        ActivityLogicEntityCaseRuleHandle handle = new ActivityLogicEntityCaseRuleHandle();

        JSONObject run = JSON.parseObject(handle.generateRunParamStr(cm));
        assertEquals("generate_isv_entity", run.getString("mappingRule"));
        assertEquals("hrcr", run.getString("appId"));
        assertEquals("hrcr_crwork", run.getString("bizEntityNumber"));
        // An activity entity carries no menu location in its run parameters.
        assertFalse(run.containsKey("menuLocal"));
        BaseParam base = data(run).getBaseParam();
        assertEquals("hrcr_crwork", base.getMetadataNumber());
        assertEquals("hrcr", base.getAppId());
        assertEquals("BU_HRCR", base.getBizUnitId());
        assertEquals("E:test_crtpl", base.getParentId());

        generated("{\"number\":\"hrcr_crwork\",\"name\":\"Activity entity\",\"app\":\"hrcr\",\"parent\":\"test_crtpl\","
                + "\"table\":\"tk_isvdemo_crwork\",\"fields\":[{\"key\":\"crtext\",\"type\":\"text\",\"tableField\":\"fcrtext\"}]}");
        handle.callback(id(cm), runContext("hrcr_crwork"));

        assertCaseDone(id(cm), id(le));
        DynamicObject rel = load("hrbm_logicentityrel", "metadatanum,table", id(le));
        assertEquals("hrcr_crwork", rel.getString("metadatanum"));
        assertEquals("tk_isvdemo_crwork", rel.getString("table"));
        Map<String, DynamicObject> props = props(id(le));
        assertEquals("fcrtext", props.get("crtext").getString("tablefield"));
        assertEquals("fid", props.get("id").getString("tablefield"));
        assertTrue(props.get("id").getBoolean("coreprop"));
        assertEquals("hrcr_crwork", load("hrbm_entitycardentry", "metadatanum", id(le)).getString("metadatanum"));
    }

    @Test
    public void childLogicEntityBecomesAnEntryOfItsParentsForm() {
        // The parent names the existing form test_crparent through extmetanum and belongs to
        // another ISV; the run extends that form instead of generating a new one.
        DynamicObject parent = logicEntity("isvdemo_crmain", "extmetanum", "test_crparent", "isv", "otherisv");
        // The part of the number after the dot, crfamily, is expected as the entry key, the entry
        // table tk_isvdemo_crfamily and the container advchdpl_crfamily.
        DynamicObject child = logicEntity("isvdemo_crmain.crfamily", "pid_id", id(parent), "maintitle", "Family");
        prop(child, "id", "BigIntField", 10);
        prop(child, "crrelation", "TextField", 20);
        prop(child, "crbirth", "DateTimeField", 30);
        DynamicObject cm = caseManage(child);
        CommonEntryCaseRuleHandle handle = new CommonEntryCaseRuleHandle();

        JSONObject run = JSON.parseObject(handle.generateRunParamStr(cm));
        assertEquals("extEntity", run.getString("mappingRule"));
        assertEquals("hrbm", run.getString("appId"));
        assertEquals("crfamily", run.getString("entryKey"));
        MetadataGenParam data = data(run);
        BaseParam base = data.getBaseParam();
        assertEquals("test_crparent", base.getMetadataNumber());
        assertEquals("Case rule parent", base.getMetadataName());
        assertEquals("E:test_crparent", base.getParentId());
        assertEquals("BU_PARENT", base.getBizUnitId());
        assertEquals(MetadataGenTypeEnum.EXTEND_METADATA, base.getType());
        assertEquals("contentpanel", data.getContainerParamList().get(0).getParentNumber());
        EntryParam entry = data.getEntryParamList().get(0);
        assertEquals("crfamily", entry.getEntryKey());
        assertEquals("tk_isvdemo_crfamily", entry.getTableName());
        assertEquals("advchdpl_crfamily", entry.getContainerNumber());
        // The id property is left out of the entry fields; only the two business fields remain, in
        // index order.
        assertEquals(Arrays.asList("crrelation", "crbirth"), numbers(entry.getFieldParamList()));
        // Entry fields carry the entry type suffix, so TextField becomes TextFieldentry, and they
        // sit in the entry's own container.
        assertEquals("TextFieldentry", entry.getFieldParamList().get(0).getType());
        assertEquals("crfamily", entry.getFieldParamList().get(0).getContainerNumber());

        // Works on a clone of the cached parent schema, adds the new entry and registers the
        // result as the extended form.
        JSONObject extended = (JSONObject) EntityMetadataCache.getSchema("test_crparent").clone();
        extended.put("entries", JSON.parseArray("[{\"key\":\"crfamily\",\"table\":\"tk_isvdemo_crfamily\",\"fields\":["
                + "{\"key\":\"crrelation\",\"type\":\"text\",\"tableField\":\"fcrrelation\"},{\"key\":\"crbirth\",\"type\":\"date\"}]}]"));
        EntityMetadataCache.register(extended);
        handle.callback(id(cm), runContext("test_crparent"));

        assertCaseDone(id(cm), id(child));
        DynamicObject rel = load("hrbm_logicentityrel", "metadatanum,metadataname,table", id(child));
        // The relation names the entry as form number plus entry key and takes the entry's table
        // rather than the form's.
        assertEquals("test_crparent.crfamily", rel.getString("metadatanum"));
        assertEquals("Case rule parent", rel.getString("metadataname"));
        assertEquals("tk_isvdemo_crfamily", rel.getString("table"));
        Map<String, DynamicObject> props = props(id(child));
        assertEquals("fcrrelation", props.get("crrelation").getString("tablefield"));
        assertEquals("tk_isvdemo_crfamily", props.get("crrelation").getString("table"));
        assertEquals("1", props.get("crbirth").getString("cusstatus"));
        assertEquals("test_crparent", load("hrbm_entitycardentry", "metadatanum", id(child)).getString("metadatanum"));
        DynamicObject[] relCards = BusinessDataServiceHelper.load("hrbm_entityrelcard", "rellogicentity,metadatanum",
                new QFilter("logicentity", "=", id(parent)).toArray());
        assertEquals(1, relCards.length);
        // The parent's relation card points at the extended form, not at a new entity.
        assertEquals("test_crparent", relCards[0].getString("metadatanum"));
    }

    /**
     * Each call saves a fresh case record; only an HDTCBizException whose message starts with the
     * given text passes, and any other exception propagates and fails the test.
     */
    private static void assertRefused(ICaseRuleHandle handle, DynamicObject logicEntity, String message) {
        try {
            handle.generateRunParamStr(caseManage(logicEntity));
            fail("expected a refusal for " + logicEntity.getString("number"));
        } catch (HDTCBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void noTemplateOrNoBusinessUnitIsRefused() {
        // The messages say that no inheritance template matched and that no function group was
        // found.
        String noTemplate = "未匹配到继承模版";
        String noBizUnit = "未找到功能分组";
        // neither existing metadata nor a template mapping
        assertRefused(new LogicEntityCaseRuleHandle(), logicEntity("test_crnone"), noTemplate);
        assertRefused(new ActivityLogicEntityCaseRuleHandle(), logicEntity("hrcr_crnone"), noTemplate);
        // One template mapping is shared by the remaining cases, so they reach the business-unit
        // check instead of failing for lack of a template.
        long tpl = id(templateMapping(""));
        // template branch: the parent logic entity has no business unit, or there is no parent
        DynamicObject bare = logicEntity("crbare");
        assertRefused(new LogicEntityCaseRuleHandle(), logicEntity("test_crnobu1", "pid_id", id(bare), "template_id", tpl), noBizUnit);
        assertRefused(new LogicEntityCaseRuleHandle(), logicEntity("test_crnobu2", "template_id", tpl), noBizUnit);
        // existing-metadata branch: the form has no business unit
        assertRefused(new LogicEntityCaseRuleHandle(), logicEntity("test_crnobu3", "extmetanum", "crnobu_apphome"), noBizUnit);
        // activity: the app home form has no business unit
        assertRefused(new ActivityLogicEntityCaseRuleHandle(), logicEntity("crnobu_work", "template_id", tpl), noBizUnit);
        // activity: no app home form at all
        assertRefused(new ActivityLogicEntityCaseRuleHandle(), logicEntity("crnohome_work", "template_id", tpl), noBizUnit);
    }

    /**
     * mulline marks a multi-line case; its fields get list-column parameters only after the
     * hpfs_devconfig switch row is saved.
     */
    @Test
    public void multiLineCaseGetsListColumnsOnlyWithTheNewFileSwitch() {
        DynamicObject le = logicEntity("test_crmulti", "extmetanum", "test_crparent", "mulline", true);
        prop(le, "crtext", "TextField", 10);
        prop(le, "crdept", "BasedataField", 20, "fieldconfig", "{\"id\":\"test_dfdept\"}");
        prop(le, "crdeptnum", "BasedataPropField", 30, "fieldconfig", "{\"baseDataNumber\":\"crdept\",\"baseDataPropNumber\":\"number\"}");
        DynamicObject cm = caseManage(le);

        // The business unit BU_PARENT comes from the existing form test_crparent named by
        // extmetanum.
        MetadataGenParam off = data(JSON.parseObject(new LogicEntityCaseRuleHandle().generateRunParamStr(cm)));
        assertEquals("BU_PARENT", off.getBaseParam().getBizUnitId());
        assertEquals(3, off.getFieldParamList().size());
        assertTrue(off.getFieldParamList().stream().allMatch(f -> f.getFieldListParam() == null));

        // Saving this row with value 1 turns the switch on; the same case record is then run
        // through a new handle.
        save("hpfs_devconfig", "businesskey", AbstractCaseRuleHandle.HPFS_SWITCH_NEW_FILE, "businessvalue", "1");
        List<FieldParam> on = data(JSON.parseObject(new LogicEntityCaseRuleHandle().generateRunParamStr(cm))).getFieldParamList();
        // Basedata fields are listed by their name column, crdept.name, and a basedata property
        // field by its source field plus property, crdept.number.
        assertEquals(Arrays.asList("crtext", "crdept.name", "crdept.number"),
                on.stream().map(f -> f.getFieldListParam().getFieldListNumber()).collect(Collectors.toList()));
        // Only the first column, the plain text field, is a hyperlink.
        assertEquals(Arrays.asList(true, false, false),
                on.stream().map(f -> f.getFieldListParam().isHyperLink()).collect(Collectors.toList()));
        assertTrue(on.get(1).getFieldListParam().isTableHeader());
    }
}
