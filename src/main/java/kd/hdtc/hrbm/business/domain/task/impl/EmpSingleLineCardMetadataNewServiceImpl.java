/*
 * Builds the generation parameters for a single-line employee card form derived from a person-info
 * entity, as a variant of PersonInfoMetadataNewServiceImpl. The overridden hooks give the parent
 * class the business unit id, the context key and the target entity number. fillMetadataGenParam
 * fills one MetadataGenParam in place with form plugins, operations, toolbar buttons, per-state
 * button visibility, a permission dimension and a container setting, then passes it to the
 * parent's own filling. Button operation keys must match the keys registered in addOperation, so
 * the two lists change together.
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
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.OperationParam;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpSingleLineCardMetadataNewServiceImpl extends PersonInfoMetadataNewServiceImpl {

    @Override
    protected String getBizUnitId() {
        // Fixed business unit id; the multi-line management variant returns the same value.
        return "3AFH/LKOBE6L";
    }

    @Override
    protected String getAddContextKey() {
        return "empSingleEntityNumber";
    }

    /**
     * Employee-side form plugin class; addFormPlugin registers it first, ahead of the shared
     * EmployeeDataEdit plugin.
     */
    private static final String PLUGIN = "kd.hr.hspm.formplugin.web.reform.file.web.employee.MyFileCommonAttSingleReformPlugin";

    @Override
    protected String getMetaEntityNumber(String entityNumber) {
        // The number generator gets exactly one naming rule, stored under the empty key, which
        // appends _pref to the source number. Wrapping the rule in a Function of a code only lets
        // the anonymous subclass return it from getMulFunc.
        Function<String, Map<String, Function<String, String>>> mulFunc = code -> Collections.singletonMap("",
            s -> s + "_pref");
        // generateMulBySourceNumber is given a one-element set, so the outer map is read back by
        // that same source number and the inner map by the rule's empty key.
        Map<String, String> map =
            new NumberGenerateDomainServiceImpl() {
                @Override
                protected Map<String, Function<String, String>> getMulFunc() {
                    return mulFunc.apply("");
                }
            }.generateMulBySourceNumber(Collections.singleton(entityNumber))
                .get(entityNumber);
        return map.get("");
    }

    @Override
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {
        // Each add or handle step replaces one list or map on the param with a fresh value;
        // super.fillMetadataGenParam runs last on the same object.
        addFormPlugin(metadataGenParam);
        addOperation(metadataGenParam);
        addFormButton(metadataGenParam);
        addFormShowBtn(metadataGenParam);
        addPermission(metadataGenParam);
        handleContainer(metadataGenParam);
        super.fillMetadataGenParam(metadataGenParam);
    }

    private void handleContainer(MetadataGenParam metadataGenParam) {
        // The outer map is keyed by container key, and the inner map holds property overrides;
        // only fs_baseinfo gets one here, Collapsible set to false.
        Map<String, Map<String, Object>> containerHandleMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("Collapsible", false);
        containerHandleMap.put("fs_baseinfo", paramMap);
        metadataGenParam.setContainerHandleMap(containerHandleMap);
    }

    private void addOperation(MetadataGenParam metadataGenParam) {
        List<OperationParam> operationParamList = Lists.newArrayListWithExpectedSize(10);

        // The three hspm operations share EmployeeDataDealOP as their operation plugin and are
        // typed donothing; modify and cancel pass a null plugin, so they get no plugin list.
        operationParamList.add(initOprationParam("savehspm", SAVE_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP", "donothing"));
        operationParamList.add(initOprationParam("deletehspm", DEL_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP", "donothing"));
        operationParamList.add(initOprationParam("abandonhspm", ABANDON_OP_NAME,
                "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP", "donothing"));
        operationParamList.add(initOprationParam("modify", MODIFY_OP_NAME, null, "modify"));
        operationParamList.add(initOprationParam("cancel", CANCEL_OP_NAME, null, "donothing"));

        metadataGenParam.setOperationParamList(operationParamList);
    }

    /**
     * Builds one Operation entry with a freshly generated string id, so every call yields a
     * distinct id. A non-empty plugin class name is wrapped as a single enabled, inherited Plugin
     * map that uses the class name as its description as well; a null or empty name leaves the
     * plugin list unset.
     */
    private OperationParam initOprationParam(String key, String opName, String plugin, String operationType) {
        OperationParam operationParam = new OperationParam();
        operationParam.setId(ID.genStringId());
        operationParam.setKey(key);
        operationParam.setName(opName);
        operationParam.setOperationType(operationType);
        operationParam.setType("Operation");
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

    private void addFormButton(MetadataGenParam metadataGenParam) {
        List<ButtonParam> buttonParams = Lists.newArrayListWithExpectedSize(10);

        // Toolbar buttons whose operationKey must equal a key from addOperation; for example,
        // btnmodify triggers modify. Visibility is a comma-separated list of form states: modify
        // shows only in init and view, while save and cancel show in init, new and edit.
        buttonParams.add(initButtonParam("btnmodify", "modify",
                MODIFY_OP_NAME, "modify",
                "init,view"));

        buttonParams.add(initButtonParam("savehspm", "savehspm", SAVE_OP_NAME,
                "donothing", "init,new,edit"));

        buttonParams.add(initButtonParam("abandonhspm", "abandonhspm", ABANDON_OP_NAME,
                "donothing", "view,edit"));

        buttonParams.add(initButtonParam("btncancel", "cancel", CANCEL_OP_NAME,
                "donothing", "init,new,edit"));

        metadataGenParam.setButtonParamList(buttonParams);
    }

    private void addFormShowBtn(MetadataGenParam metadataGenParam) {
        List<ButtonParam> formShowBtnList = Lists.newArrayListWithExpectedSize(10);

        // Per-state visibility entries, keyed by button number. Only the modify and save entries
        // set commit validation; the cancel and abandon entries leave it at its default.
        ButtonParam modifyButtonParam = new ButtonParam();
        modifyButtonParam.setNumber("btnmodify");
        modifyButtonParam.setVisible("init,view");
        modifyButtonParam.setCommitValidate(true);
        formShowBtnList.add(modifyButtonParam);

        ButtonParam saveButtonParam = new ButtonParam();
        saveButtonParam.setNumber("savehspm");
        saveButtonParam.setVisible("init,new,edit");
        saveButtonParam.setCommitValidate(true);
        formShowBtnList.add(saveButtonParam);

        ButtonParam cancelButtonParam = new ButtonParam();
        cancelButtonParam.setNumber("btncancel");
        cancelButtonParam.setVisible("init,new,edit");
        formShowBtnList.add(cancelButtonParam);

        ButtonParam abandonButtonParam = new ButtonParam();
        abandonButtonParam.setNumber("abandonhspm");
        abandonButtonParam.setVisible("edit,view");
        formShowBtnList.add(abandonButtonParam);

        metadataGenParam.setFormShowBtnList(formShowBtnList);
    }

    /**
     * Shared toolbar-button builder: every button is a BarItemAp under tbmain and takes its name
     * from the operation name constant passed in. The arguments run key, operation key, name,
     * type, visibility, so the first two are easy to swap; savehspm passes the same string for
     * both.
     */
    private ButtonParam initButtonParam(String key, String operationKey, String buttonName, String operationType,
                                        String visible) {
        ButtonParam buttonParam = new ButtonParam();
        buttonParam.setNumber(key);
        buttonParam.setName(buttonName);
        buttonParam.setOperationKey(operationKey);
        buttonParam.setVisible(visible);
        buttonParam.setOperationType(operationType);
        buttonParam.setParentNumber("tbmain");
        buttonParam.setType("BarItemAp");
        return buttonParam;
    }

    private void addFormPlugin(MetadataGenParam metadataGenParam) {
        List<FormPluginParam> formPluginParamList = Lists.newArrayListWithExpectedSize(10);
        // PLUGIN comes first, then EmployeeDataEdit; each becomes an enabled FormPluginParam whose
        // description is its class name.
        List<String> plugins = Lists
            .newArrayList(PLUGIN, "kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit");

        for (String plugin : plugins) {
            FormPluginParam formPluginParam = new FormPluginParam();
            formPluginParam.setClassName(plugin);
            formPluginParam.setDescription(plugin);
            formPluginParam.setEnable(Boolean.TRUE);
            formPluginParamList.add(formPluginParam);
        }
        metadataGenParam.setFormPluginParamList(formPluginParamList);
    }

    private void addPermission(MetadataGenParam metadataGenParam) {
        Map<String, Object> permissionDimension = Maps.newHashMapWithExpectedSize(16);

        // PublishApps holds a JSON array string with one fixed app id, not a Java list.
        permissionDimension.put("PublishApps", "[\"2ZK3NJ2OQYKX\"]");
        metadataGenParam.setPermissionDimension(permissionDimension);
    }

}
