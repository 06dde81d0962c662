/*
 * Tests the template-mapping lookups of ITempMappingDomainService: by rule string, by page id, by
 * id, by fixed base-data ids, and the person classification read from a mapping's rule JSON. Each
 * test seeds its own mappings through mapping, against three platform template entities created in
 * clear. The last two tests check the embedded-form lookup of the employee file form and the
 * developer-config value lookup by key.
 */
package kd.hdtc.hrbm.business.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.baseconfig.IHPFSDevConfigDomainService;
import kd.hdtc.hrbm.business.domain.model.bean.EmbedMetaDataBean;
import kd.hdtc.hrbm.common.constant.TempMappingConstants;
import kd.hdtc.hrbm.common.enums.PersonEmbedFormEnum;

/**
 * Template-mapping lookups, the embedded-form lookup and developer switch values.
 */
public class ModelLookupTest {

    /**
     * The service is fetched once per test instance from ServiceFactory.
     */
    private final ITempMappingDomainService tempMapping = ServiceFactory.getService(ITempMappingDomainService.class);

    @Before
    public void clear() {
        BusinessDataServiceHelper.clearAll();
        // Saves one bos_entityobject per HR entity, with id equal to number, so that template_id
        // strings on mappings resolve to a template.
        for (String entity : new String[] {"hrpi_person", "hrpi_employee", "hrpi_depemp"}) {
            DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            template.set("id", entity);
            template.set("number", entity);
            BusinessDataServiceHelper.save(template);
        }
    }

    /**
     * A null id lets the store assign one, while a fixed id places the mapping at a constant the
     * service looks up directly. rule is the raw mappingrule text, and enable "1" marks the
     * mapping as active.
     */
    private static long mapping(Long id, String number, String template, String rule, String enable) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("hrbm_tempmapping");
        if (id != null) {
            mapping.set("id", id);
        }
        mapping.set("number", number);
        mapping.set("template_id", template);
        mapping.set("mappingrule", rule);
        mapping.set("enable", enable);
        return (Long) BusinessDataServiceHelper.save(mapping);
    }

    @Test
    public void templateMappingIsFoundByRulePageAndIdAndClassifiesThePerson() {
        // Two employee mappings differ only by mulLine, 0 for 1030_S and 1 for 1040_S.
        long employee = mapping(null, "1030_S", "hrpi_employee", "{\"personType\":\"2\",\"mulLine\":\"0\"}", "1");
        mapping(null, "1040_S", "hrpi_employee", "{\"personType\":\"2\",\"mulLine\":\"1\"}", "1");

        // The rule string built from personType 2 and mulLine 0 finds the 1030_S mapping.
        String rule = tempMapping.generateRuleStr("2", "0");
        assertEquals(employee, tempMapping.getTempMappingByRule(rule).getLong("id"));
        assertEquals(employee, tempMapping.getTempMapping("hrpi_employee", false).getLong("id"));
        assertEquals("hrpi_employee", tempMapping.getTempMappingById(employee).getString("template.id"));
        assertEquals("hrpi_employee", tempMapping.getPlatTemplateIdByTempMappingId(employee));
        // personType 2 classifies the mapping as empattached.
        assertEquals("empattached", tempMapping.getPersonClassify(employee));
        // Rule lookups match on a fragment of the rule text: the personType fragment matches both
        // mappings, while the mulLine 1 fragment matches only 1040_S.
        assertEquals(2, tempMapping.getTempMappingByMappingRule("\"personType\":\"2\"").length);
        assertEquals(Collections.singletonList("hrpi_employee"), tempMapping.getTemplateByMappingRule("\"mulLine\":\"1\"")
                .stream().map(t -> t.getString("id")).collect(Collectors.toList()));
    }

    @Test
    public void ruleLookupSkipsDisabledAndUnmatchedMappings() {
        // The mulLine 0 person mapping is disabled, so the rule lookup for it gives null instead
        // of falling back to another mapping.
        mapping(null, "1010_S", "hrpi_person", "{\"personType\":\"1\",\"mulLine\":\"0\"}", "0");
        long multi = mapping(null, "1020_S", "hrpi_person", "{\"personType\":\"1\",\"mulLine\":\"1\"}", "1");
        mapping(null, "X", "hrpi_person", "", "1");

        assertNull(tempMapping.getTempMappingByRule(tempMapping.generateRuleStr("1", "0")));
        // The rule "1|1" finds the enabled multi-line mapping.
        assertEquals(multi, tempMapping.getTempMappingByRule("1|1").getLong("id"));
        // A personType that no rule contains gives an empty list.
        assertTrue(tempMapping.getTemplateByMappingRule("\"personType\":\"9\"").isEmpty());
    }

    @Test
    public void pageIdPicksTheFixedMappingNumberAndItsMultiLineVariant() {
        // Rules are empty JSON here, so the matching goes by the fixed mapping numbers alone.
        long single = mapping(null, "1010_S", "hrpi_person", "{}", "1");
        long multi = mapping(null, "1020_S", "hrpi_person", "{}", "1");
        long depEmp = mapping(null, "1050_S", "hrpi_depemp", "{}", "1");

        assertEquals(single, tempMapping.getTempMapping("hrpi_person", false).getLong("id"));
        assertEquals(multi, tempMapping.getTempMapping("hrpi_person", true).getLong("id"));
        // hrpi_depemp has the single mapping 1050_S, which is returned when the multi-line flag is
        // true.
        assertEquals(depEmp, tempMapping.getTempMapping("hrpi_depemp", true).getLong("id"));
        // Unknown and empty page ids give null.
        assertNull(tempMapping.getTempMapping("hrpi_unknown", false));
        assertNull(tempMapping.getTempMapping("", false));
    }

    @Test
    public void baseDataTemplateDependsOnOrgControlAndMissingIdsGiveNoTemplate() {
        // The mappings are placed at the two fixed ids the base-data lookup reads.
        mapping(TempMappingConstants.BASEDATA_TEMPLATE_ID, "1070_S", "hrpi_person", "{}", "1");
        mapping(TempMappingConstants.ORG_BASEDATA_TEMPLATE_ID, "1080_S", "hrpi_depemp", "{}", "1");

        // false gives the plain base-data mapping's template, and true gives the org-controlled
        // one.
        assertEquals("hrpi_person", tempMapping.getBaseDataPlatTemplateIdById(false));
        assertEquals("hrpi_depemp", tempMapping.getBaseDataPlatTemplateIdById(true));
        // A zero id and a null id both give an empty string, not null.
        assertEquals("", tempMapping.getPlatTemplateIdByTempMappingId(0L));
        assertEquals("", tempMapping.getPlatTemplateIdByTempMappingId(null));
    }

    @Test
    public void personClassifyFollowsTheRulePersonTypeAndDefaultsToPerson() {
        // Only a string personType of "3" or "2" is classified. The numeric 2, an empty rule and a
        // missing id all give the default perattached.
        long depEmp = mapping(null, "1050_S", "hrpi_depemp", "{\"personType\":\"3\"}", "1");
        long numeric = mapping(null, "N", "hrpi_employee", "{\"personType\":2}", "1");
        long empty = mapping(null, "E", "hrpi_person", "", "1");

        assertEquals("depempattached", tempMapping.getPersonClassify(depEmp));
        assertEquals("perattached", tempMapping.getPersonClassify(numeric));
        assertEquals("perattached", tempMapping.getPersonClassify(empty));
        assertEquals("perattached", tempMapping.getPersonClassify(424242L));
    }

    @Test
    public void embeddedFormOfAnEmployeeFileEntityIsResolved() {
        IMetaDataEmbedFormDomainService service = ServiceFactory.getService(IMetaDataEmbedFormDomainService.class);
        // Looks up by form number first and logic-entity number second.
        EmbedMetaDataBean bean = service.getEmbedFormMetaDataMap("hspm_ermanfilereform", "hrpi_pereduexp");
        assertTrue(bean.getIsEmbedForm());
        assertEquals("hspm_pereduexp_rf", bean.getRefFormNumber());
        assertEquals("hspm_pereduexp", bean.getRefEntityNumber());
        // The reference ids are the form and entity numbers prefixed with "F:".
        assertEquals("F:hspm_pereduexp_rf", bean.getRefFormId());

        // A logic entity without an embedded form, arguments given in reverse order, and an
        // unknown form all give no embedded form.
        assertFalse(service.getEmbedFormMetaDataMap("hspm_ermanfilereform", "hrpi_percre").getIsEmbedForm());
        assertFalse(service.getEmbedFormMetaDataMap("hrpi_pereduexp", "hspm_ermanfilereform").getIsEmbedForm());
        assertNull(service.getEmbedFormMetaDataMap("hspm_other", "hrpi_pereduexp").getRefFormNumber());
        // Every enum constant must resolve, and its reference ids are its numbers prefixed with
        // "F:".
        for (PersonEmbedFormEnum form : PersonEmbedFormEnum.values()) {
            EmbedMetaDataBean each = service.getEmbedFormMetaDataMap(form.getNumber(), form.getLogicEntity());
            assertEquals("F:" + form.getRefFormNumber(), each.getRefFormId());
            assertEquals("F:" + form.getRefEntityNumber(), each.getRefEntityId());
        }
    }

    @Test
    public void developerSwitchValueIsReadByItsKey() {
        // A config row stores a key in businesskey and its value in businessvalue.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hpfs_devconfig");
        config.set("businesskey", "hrbm_switch");
        config.set("businessvalue", "true");
        BusinessDataServiceHelper.save(config);
        IHPFSDevConfigDomainService service = ServiceFactory.getService(IHPFSDevConfigDomainService.class);

        assertEquals("true", service.getValueByKey("hrbm_switch"));
        // A missing key and an empty key both give an empty string.
        assertEquals("", service.getValueByKey("hrbm_missing"));
        assertEquals("", service.getValueByKey(""));
    }
}
