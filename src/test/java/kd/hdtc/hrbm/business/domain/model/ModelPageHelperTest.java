/*
 * Tests the page helpers that fill a logic entity's property rows. A fresh hrbm_logicentity object
 * stands for the page data, reached through an anonymous IDataModel in each parameter.
 * ExtBillImportHandleDataModelBizBo and SalaryFileAttInfoHandleDataModelBizBo write rows into the
 * object's entryentity, and ExtTemplateUtils fills a row collection directly. The factory tests
 * read only the extension-case string and the business object set on the page. Each test starts
 * from a cleared store and a new page object.
 */
package kd.hdtc.hrbm.business.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.metadatafield.parse.AssistantMetaDataFieldParser;
import kd.hdtc.hrbm.business.common.metadatafield.parse.BasedataMetaDataFieldParser;
import kd.hdtc.hrbm.business.common.util.ExtTemplateUtils;
import kd.hdtc.hrbm.business.domain.model.bo.biz.ExtBillImportHandleDataModelBizBo;
import kd.hdtc.hrbm.business.domain.model.bo.biz.SalaryFileAttInfoHandleDataModelBizBo;
import kd.hdtc.hrbm.business.domain.model.factory.FieldTypeConfigFactory;
import kd.hdtc.hrbm.business.domain.model.factory.FromOtherEntityNameFactory;
import kd.hdtc.hrbm.common.enums.ExtCaseEnum;
import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;

/**
 * The logic-entity page helpers, on a hrbm_logicentity record standing for the page's
 * data model. The extension bill test_extbill inherits billno from test_extbase and has header
 * fields of each kind plus an entry.
 */
public class ModelPageHelperTest {

    /**
     * Reset before each test; the data model in a parameter reads this field when called, so
     * assigning a new object is seen by a parameter built earlier.
     */
    private DynamicObject page;

    @Before
    public void clear() {
        BusinessDataServiceHelper.clearAll();
        page = BusinessDataServiceHelper.newDynamicObject("hrbm_logicentity");
    }

    private LogicEntityPageSourceParam param(String extCase) {
        LogicEntityPageSourceParam param = new LogicEntityPageSourceParam();
        // Both getDataEntity variants return the current page object, whatever includeEntry is.
        param.setDataModel(new IDataModel() {
            @Override
            public DynamicObject getDataEntity() {
                return page;
            }

            @Override
            public DynamicObject getDataEntity(boolean includeEntry) {
                return page;
            }
        });
        param.setFormShowParameter(new FormShowParameter());
        // extCase may be null; the factory tests show null leads to the default field-type set and
        // label.
        param.setExtCaseStrValue(extCase);
        return param;
    }

    /**
     * Returns the first property row whose epropkey matches, or null when no row has it.
     */
    private DynamicObject row(String propKey) {
        for (DynamicObject row : page.getDynamicObjectCollection("entryentity")) {
            if (propKey.equals(row.getString("epropkey"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void extensionBillHeaderFieldsBecomePropertyRows() {
        // The value "secret, " lists the blacklisted field, and "secret" is indeed absent from the
        // rows produced below.
        DynamicObject blackList = BusinessDataServiceHelper.newDynamicObject("hpfs_devconfig");
        blackList.set("businesskey", "hrbm_prop_blacklist");
        blackList.set("businessvalue", "secret, ");
        BusinessDataServiceHelper.save(blackList);
        LogicEntityPageSourceParam param = param(ExtCaseEnum.BIZ_BILL_IMPORT_EXT.getStrId());
        param.getCustomParamMap().put("selectedExtBillNumber", "test_extbill");

        // handle reads the selected bill number from the custom parameter map and writes rows into
        // the page.
        new ExtBillImportHandleDataModelBizBo(param).handle();

        DynamicObjectCollection rows = page.getDynamicObjectCollection("entryentity");
        // The key field comes first, then header fields in order; the entry field and the
        // blacklisted field are left out.
        assertEquals(Arrays.asList("id", "billno", "remark", "dept", "org", "deptnumber", "depts"),
                Arrays.asList(rows.stream().map(r -> r.getString("epropkey")).toArray()));
        // The key row is a primary BigIntField with index 1.
        DynamicObject key = row("id");
        assertEquals("BigIntField", key.getString("fieldtype"));
        assertTrue(key.getBoolean("primary"));
        assertEquals(1, key.getInt("eindex"));
        // The bill's own required field gets must, the ISV isvdemo, proptype "10" and index 20.
        DynamicObject remark = row("remark");
        assertTrue(remark.getBoolean("must"));
        assertEquals("isvdemo", remark.getString("eisv"));
        assertEquals("10", remark.getString("proptype"));
        assertEquals(20, remark.getInt("eindex"));
        for (DynamicObject row : rows) {
            assertEquals("1", row.getString("ecusstatus"));
        }
        // own header fields with a column are the bill's own; inherited ones stay extended
        assertFalse(remark.getBoolean("extend"));
        assertTrue(row("billno").getBoolean("extend"));
        // A base-data field shows the referenced entity's name as its extra attribute.
        assertEquals("Test department", row("dept").getString("fieldextattrname"));
    }

    @Test
    public void templateFieldsGetTypeConfigAndIndexByKind() {
        DynamicObjectCollection rows = page.getDynamicObjectCollection("entryentity");
        Set<String> excluded = new HashSet<>(Arrays.asList("secret", "billno"));
        // Fields named in the set keep proptype "20" and get indexes 10 and 20. The other header
        // fields take indexes from the front of the queue in turn: remark 100, then dept 110.
        ExtTemplateUtils.handleExtTemplateField(false, excluded, "test_extbill", rows, new LinkedList<>(Arrays.asList(100, 110)));

        // The key field and the entry field "line" get no row.
        assertNull(row("id"));
        assertNull(row("line"));
        assertEquals("20", row("billno").getString("proptype"));
        assertEquals(10, row("billno").getInt("eindex"));
        assertEquals(20, row("secret").getInt("eindex"));
        assertEquals("10", row("remark").getString("proptype"));
        assertEquals(100, row("remark").getInt("eindex"));
        assertEquals(110, row("dept").getInt("eindex"));

        DynamicObject org = row("org");
        assertEquals("OrgField", org.getString("fieldtype"));
        // The org field's config names test_dfdept as its base data.
        Map<String, Object> orgConfig = new BasedataMetaDataFieldParser().parseItems(org.getString("fieldconfig"));
        assertEquals("test_dfdept", orgConfig.get(BasedataMetaDataFieldParser.ID));
        assertEquals("MulBasedataField", row("depts").getString("fieldtype"));
        assertEquals("Test department", row("depts").getString("fieldextattrname"));
        // A base-data property field shows "Department.number" and records in its config the key
        // of the base-data field it reads from, "dept".
        DynamicObject prop = row("deptnumber");
        assertEquals("BasedataPropField", prop.getString("fieldtype"));
        assertEquals("Department.number", prop.getString("fieldextattrname"));
        assertEquals("dept", new AssistantMetaDataFieldParser().parseItems(prop.getString("fieldconfig"))
                .get(AssistantMetaDataFieldParser.BASE_DATA_NUMBER));
        // A plain text field gets no field config.
        assertNull(row("remark").getString("fieldconfig"));
    }

    @Test
    public void salaryFileAttachedInfoGetsItsMandatoryBaseDataRow() {
        // The existing row's index of 23 makes the added row take 30, and an empty entry gives 10,
        // as traced below.
        page.getDynamicObjectCollection("entryentity").addNew().set("eindex", 23);
        LogicEntityPageSourceParam param = param(null);
        param.getFormShowParameter().setCustomParam("entityType", "test_salaryfileatt_longer_name");

        new SalaryFileAttInfoHandleDataModelBizBo(param).handle();

        DynamicObject row = page.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(30, row.getInt("eindex"));
        // The key is "isvdemo_" plus the entity name without "test_", cut to 30 characters, which
        // leaves "salaryfileatt_longer_name" as "salaryfileatt_longer_n".
        assertEquals("isvdemo_salaryfileatt_longer_n", row.getString("epropkey"));
        assertEquals("BasedataField", row.getString("fieldtype"));
        assertTrue(row.getBoolean("must"));
        assertEquals("0", row.getString("ecusstatus"));
        BasedataMetaDataFieldParser parser = new BasedataMetaDataFieldParser();
        // The base-data config refers to the full entity name, and its alias is the fixed label.
        assertEquals("test_salaryfileatt_longer_name", parser.parseItems(row.getString("fieldconfig")).get("id"));
        assertEquals("Salary file attached information", parser.parseAlias(row.getString("fieldconfig")));

        // The new page object has no rows, and the earlier parameter's model now reads it.
        page = BusinessDataServiceHelper.newDynamicObject("hrbm_logicentity");
        new SalaryFileAttInfoHandleDataModelBizBo(param).handle();
        assertEquals(10, page.getDynamicObjectCollection("entryentity").get(0).getInt("eindex"));
    }

    @Test
    public void fieldTypesOfferedFollowTheExtensionCase() {
        // Each extension case yields its own set of offered field types.
        Set<String> limited = FieldTypeConfigFactory.generate(param(ExtCaseEnum.PERSON_BILL_ADD_ENTRY.getStrId())).getFieldTypeSet();
        Set<String> all = FieldTypeConfigFactory.generate(param(ExtCaseEnum.PERSON_BILL_EXT_FIELD.getStrId())).getFieldTypeSet();
        Set<String> noAttach = FieldTypeConfigFactory.generate(param(ExtCaseEnum.POSITIONHR_EXT_FIELD.getStrId())).getFieldTypeSet();

        // Adding an entry offers 8 types and no OrgField. Person-bill field extension offers all
        // of them plus both attachment types, and the position case offers exactly those two
        // fewer.
        assertEquals(8, limited.size());
        assertFalse(limited.contains("OrgField"));
        assertTrue(all.containsAll(limited) && all.contains("AttachmentField") && all.contains("AttachmentPanelAp"));
        assertEquals(all.size() - 2, noAttach.size());
        assertFalse(noAttach.contains("AttachmentField") || noAttach.contains("AttachmentPanelAp"));
        // A null case gives the same full set as person-bill field extension.
        assertEquals(all, FieldTypeConfigFactory.generate(param(null)).getFieldTypeSet());
    }

    @Test
    public void importActionLabelFollowsTheExtensionCaseAndBusinessObject() {
        // The organization and candidate cases each have a fixed label, and the position field
        // case has none.
        assertEquals("从行政组织引入", FromOtherEntityNameFactory.generate(param(ExtCaseEnum.ORG_BILL_EXT_FIELD.getStrId())).getName());
        assertEquals("从人员信息引入", FromOtherEntityNameFactory.generate(param(ExtCaseEnum.CANDIDATE_EXT_ENTITY.getStrId())).getName());
        assertEquals("", FromOtherEntityNameFactory.generate(param(ExtCaseEnum.POSITIONHR_EXT_FIELD.getStrId())).getName());

        DynamicObject positionBill = BusinessDataServiceHelper.newDynamicObject("hrbm_bizobj");
        positionBill.set("number", "homs_positionbill");
        BusinessDataServiceHelper.save(positionBill);
        // For the generic field case, the label depends on the business object's number on the
        // page.
        page.set("bizobj", positionBill);
        assertEquals("从岗位引入", FromOtherEntityNameFactory.generate(param(ExtCaseEnum.EXT_FIELD.getStrId())).getName());
        // The number is changed only in memory, and with the contract case no label is given.
        positionBill.set("number", "other_bill");
        assertEquals("", FromOtherEntityNameFactory.generate(param(ExtCaseEnum.CONTRACT_APPLY_FILED.getStrId())).getName());
    }
}
