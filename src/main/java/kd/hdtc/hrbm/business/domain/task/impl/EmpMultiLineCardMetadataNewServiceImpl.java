/*
 * Builds the generation parameters for an employee multi-line card form, on top of
 * PersonInfoMetadataNewServiceImpl. fillMetadataGenParam adds form plugins, four operations, a
 * save button, list settings, a permission dimension and the buttons shown on the form. It then
 * hands the same parameter object to the parent's fill. Operation keys tie the parts together:
 * savehspm, deletehspm, abandonhspm and modify are declared as operations and then referenced by
 * buttons and list operation columns. The overridden hooks supply a fixed biz unit id, the context
 * key empMultiEntityNumber and the rule for naming the generated entity.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.id.ID;
import kd.hdtc.hrbm.business.domain.task.tools.impl.NumberGenerateDomainServiceImpl;
import kd.hdtc.hrdbs.common.pojo.metadata.ButtonParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FormPluginParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ListOperationColItemParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ListParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.OperationParam;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpMultiLineCardMetadataNewServiceImpl extends PersonInfoMetadataNewServiceImpl {
    /**
     * Fully qualified plugin class names written into the metadata as strings; they are not loaded
     * by this class.
     */
    private static final String PLUGIN = "kd.hr.hspm.formplugin.web.reform.file.web.employee.MyFileCommonAttMultiReformPlugin";
    private static final String LIST_PLUGIN =
            "kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeDataCommonAttListReformPlugin";

    @Override
    protected String getBizUnitId() {
        // Fixed biz unit id string, returned unchanged for every generated form.
        return "3AFH/LKOBE6L";
    }

    @Override
    protected String getAddContextKey() {
        return "empMultiEntityNumber";
    }

    @Override
    protected String getMetaEntityNumber(String entityNumber) {
        // An anonymous generator is given a single naming function under the empty key, which maps
        // a number such as abc to abc_pref. The result map for entityNumber is then read under
        // that same empty key. If the generator returns no entry for entityNumber, the get call on
        // the next line throws a NullPointerException.
        Map<String, String> map = new NumberGenerateDomainServiceImpl() {
            @Override
            protected Map<String, Function<String, String>> getMulFunc() {
                return Collections.singletonMap("", number -> number + "_pref");
            }
        }.generateMulBySourceNumber(Collections.singleton(entityNumber)).get(entityNumber);
        return map.get("");
    }

    @Override
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {
        // The parameters from this class are set first and the parent's fill runs last, on the
        // same object.
        addFormPlugin(metadataGenParam);
        addOperation(metadataGenParam);
        addFormButton(metadataGenParam);
        addListInfo(metadataGenParam);
        addPermission(metadataGenParam);
        addFormShowBtn(metadataGenParam);
        super.fillMetadataGenParam(metadataGenParam);
    }

    /**
     * The three hspm operations share the EmployeeDataDealOP plugin with operation type donothing;
     * modify uses the platform's modify type with no plugin.
     */
    private void addOperation(MetadataGenParam metadataGenParam) {
        List<OperationParam> operationParamList = Lists.newArrayListWithExpectedSize(10);
        operationParamList.add(initOprationParam("savehspm", SAVE_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP",
                "donothing"));
        operationParamList.add(initOprationParam("deletehspm", DEL_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP",
                "donothing"));
        operationParamList.add(initOprationParam("abandonhspm", ABANDON_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP",
                "donothing"));
        operationParamList.add(initOprationParam("modify", MODIFY_OP_NAME,
                null,
                "modify"));
        metadataGenParam.setOperationParamList(operationParamList);
    }

    /**
     * Each call generates a new string id, so every run of this generator produces fresh operation
     * ids.
     */
    private OperationParam initOprationParam(String key, String opName, String plugin, String operationType) {
        OperationParam operationParam = new OperationParam();
        operationParam.setId(ID.genStringId());
        operationParam.setKey(key);
        operationParam.setName(opName);
        operationParam.setOperationType(operationType);
        operationParam.setType("Operation");
        // The plugin map is attached only for a non-empty class name; with null, as for modify, no
        // plugin list is set at all.
        if (HRStringUtils.isNotEmpty(plugin)) {
            Map<String, Object> pluginMap = new HashMap<>();
            pluginMap.put("_Type_", "Plugin");
            pluginMap.put("Inherit", Boolean.TRUE);
            pluginMap.put("ClassName", plugin);
            pluginMap.put("Description", plugin);
            pluginMap.put("Enabled", Boolean.TRUE);
            operationParam.setPluginList(Lists.newArrayList(pluginMap));
        }
        return operationParam;
    }

    private void addPermission(MetadataGenParam metadataGenParam) {
        Map<String, Object> permissionDimension = Maps.newHashMapWithExpectedSize(16);
        // PublishApps is stored as a JSON array text containing one app id, not as a Java list.
        permissionDimension.put("PublishApps", "[\"2ZK3NJ2OQYKX\"]");
        metadataGenParam.setPermissionDimension(permissionDimension);
    }

    /**
     * Visible holds comma-separated form states: save shows in init, new and edit, while close
     * also shows in view, submit and audit.
     */
    private void addFormShowBtn(MetadataGenParam metadataGenParam) {
        List<ButtonParam> formShowBtnList = Lists.newArrayListWithExpectedSize(10);
        ButtonParam saveButtonParam = new ButtonParam();
        saveButtonParam.setNumber("savehspm");
        saveButtonParam.setCommitValidate(true);
        saveButtonParam.setVisible("init,new,edit");
        formShowBtnList.add(saveButtonParam);
        ButtonParam closeButtonParam = new ButtonParam();
        closeButtonParam.setNumber("bar_close");
        closeButtonParam.setVisible("init,new,edit,view,submit,audit");
        formShowBtnList.add(closeButtonParam);
        metadataGenParam.setFormShowBtnList(formShowBtnList);
    }

    /**
     * The list uses the hspm_listtpl_hrmanfile template with one list plugin. The list buttons
     * come from the overridable getListButton.
     */
    private void addListInfo(MetadataGenParam metadataGenParam) {
        ListParam listParam = new ListParam();
        listParam.setListFormId("hspm_listtpl_hrmanfile");
        FormPluginParam formPluginParam = new FormPluginParam();
        formPluginParam.setClassName(LIST_PLUGIN);
        formPluginParam.setDescription(LIST_PLUGIN);
        formPluginParam.setEnable(true);
        listParam.setListPluginParamList(Lists.newArrayList(formPluginParam));
        listParam.setListButtonParamList(getListButton());
        // Only these toolbar buttons are shown; deletehspm matches the button key added by
        // getListButton.
        listParam.setNeedShowBtnList(Lists.newArrayList("tblnew", "deletehspm", "tblrefresh"));
        listParam.setListOperationColItemParamList(getListOperationColItemParamList());
        metadataGenParam.setListParam(listParam);
    }

    /**
     * Adds modify and abandonhspm as per-row operation columns, both keyed to operations declared
     * in addOperation.
     */
    private List<ListOperationColItemParam> getListOperationColItemParamList() {
        List<ListOperationColItemParam> listOperationColItemParamList = Lists.newArrayListWithExpectedSize(10);
        listOperationColItemParamList.add(structOperationColItem("modify", MODIFY_OP_NAME));
        listOperationColItemParamList.add(structOperationColItem("abandonhspm", ABANDON_OP_NAME));
        return listOperationColItemParamList;
    }

    /**
     * Every column item is placed under the gridview list operation column; only the operation key
     * and display name vary.
     */
    private ListOperationColItemParam structOperationColItem(String operetionKey, String operationName) {
        ListOperationColItemParam listOperationColItemParam = new ListOperationColItemParam();
        listOperationColItemParam.setParentId("gridview");
        listOperationColItemParam.setParentKey("listoperationcolumnap");
        listOperationColItemParam.setParentType("ListOperationColumnAp");
        listOperationColItemParam.setOperationKey(operetionKey);
        listOperationColItemParam.setOperationName(operationName);
        listOperationColItemParam.setType("OperationColItem");
        return listOperationColItemParam;
    }

    /**
     * Protected so that subclasses can change the list toolbar; the default adds one delete button
     * bound to the deletehspm operation.
     */
    protected List<ButtonParam> getListButton() {
        List<ButtonParam> buttonParams = Lists.newArrayListWithExpectedSize(10);
        ButtonParam buttonParam = new ButtonParam();
        buttonParam.setNumber("deletehspm");
        buttonParam.setName(DEL_OP_NAME);
        buttonParam.setOperationKey("deletehspm");
        buttonParam.setParentNumber("_toolbar_");
        buttonParam.setType("BarItemAp");
        buttonParams.add(buttonParam);
        return buttonParams;
    }

    /**
     * The form toolbar gets one save button under tbmain, shown in the same states as the save
     * entry in addFormShowBtn.
     */
    private void addFormButton(MetadataGenParam metadataGenParam) {
        List<ButtonParam> buttonParams = Lists.newArrayListWithExpectedSize(10);
        ButtonParam buttonParam = new ButtonParam();
        buttonParam.setNumber("savehspm");
        buttonParam.setName(SAVE_OP_NAME);
        buttonParam.setOperationKey("savehspm");
        buttonParam.setOperationType("donothing");
        buttonParam.setParentNumber("tbmain");
        buttonParam.setType("BarItemAp");
        buttonParam.setVisible("init,new,edit");
        buttonParams.add(buttonParam);
        metadataGenParam.setButtonParamList(buttonParams);
    }

    /**
     * Registers the multi-line reform plugin and EmployeeDataEdit as enabled form plugins, in that
     * order, using each class name as its description too.
     */
    private void addFormPlugin(MetadataGenParam metadataGenParam) {
        List<FormPluginParam> formPluginParamList = Lists.newArrayListWithExpectedSize(10);
        for (String plugin : Lists.newArrayList(PLUGIN, "kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit")) {
            FormPluginParam formPluginParam = new FormPluginParam();
            formPluginParam.setClassName(plugin);
            formPluginParam.setDescription(plugin);
            formPluginParam.setEnable(Boolean.TRUE);
            formPluginParamList.add(formPluginParam);
        }
        metadataGenParam.setFormPluginParamList(formPluginParamList);
    }
}
