/*
 * Builds the generation parameters for a new person-info form whose number is derived from the
 * model entity's number. It adds a modify, save and cancel toolbar workflow to what the base class
 * sets up. The base doOperate calls getMetaEntityNumber first and then fillMetadataGenParam, which
 * here adds a form plugin, operations, toolbar buttons, button display rules and a container
 * setting. The operation keys, button keys and visibility strings are set in separate methods but
 * refer to one another, so they must be changed together.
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

public class MgmtSingleLineCardMetadataNewServiceImpl extends PersonInfoMetadataNewServiceImpl {
    /**
     * Form plugin class name that addFormPlugin registers, enabled, on the generated form.
     */
    private static final String PLUGIN = "kd.hr.hspm.formplugin.web.reform.file.web.manage.ERManFileCommonAttSingleReformPlugin";

    @Override
    protected String getBizUnitId() {
        // Business unit id that BaseParamInit stores for the generated metadata.
        return "3AFH/LKOBE6L";
    }

    @Override
    protected String getAddContextKey() {
        // Because this key is non-empty, the base doOperate stores the generated entity number in
        // the task context under this key as well as under EmbedEntityNumber.
        return "mgmtSingleEntityNumber";
    }

    @Override
    protected String getMetaEntityNumber(String entityNumber) {
        // Uses an anonymous generator with a single naming function that appends "new" to the
        // source number. The result for entityNumber is read back under the same key the function
        // was registered with.
        Map<String, String> map = new NumberGenerateDomainServiceImpl() {
            @Override
            protected Map<String, Function<String, String>> getMulFunc() {
                return Collections.singletonMap("", number -> number + "new");
            }
        }.generateMulBySourceNumber(Collections.singleton(entityNumber)).get(entityNumber);
        return map.get("");
    }

    @Override
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {
        // Each call below replaces its own list or map on the parameter, so their order among
        // themselves does not matter. super runs last, and in the base class it adds nothing.
        addFormPlugin(metadataGenParam);
        addOperation(metadataGenParam);
        addFormButton(metadataGenParam);
        addFormShowBtn(metadataGenParam);
        handleContainer(metadataGenParam);
        super.fillMetadataGenParam(metadataGenParam);
    }

    /**
     * Only the fs_baseinfo container is adjusted, with its Collapsible property forced to false.
     */
    private void handleContainer(MetadataGenParam metadataGenParam) {
        Map<String, Map<String, Object>> containerHandleMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("Collapsible", false);
        containerHandleMap.put("fs_baseinfo", paramMap);
        metadataGenParam.setContainerHandleMap(containerHandleMap);
    }

    /**
     * modify, cancel and update are the operationKey values that the buttons in addFormButton
     * point to. Only update carries an operation plugin.
     */
    private void addOperation(MetadataGenParam metadataGenParam) {
        List<OperationParam> operationParamList = Lists.newArrayListWithExpectedSize(10);
        operationParamList.add(initOprationParam("modify", MODIFY_OP_NAME, null, "modify"));
        operationParamList.add(initOprationParam("cancel", CANCEL_OP_NAME, null, "donothing"));
        operationParamList.add(
                initOprationParam("update", SAVE_OP_NAME, "kd.sdk.hr.hspm.opplugin.ext.InfoClassifySingleExtSaveOp",
                        "donothing"));
        metadataGenParam.setOperationParamList(operationParamList);
    }

    /**
     * Each call draws a fresh id from ID.genStringId. A plugin entry is built only for a non-empty
     * class name, so with null, as for modify and cancel, no plugin list is set.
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

    /**
     * btnmodify runs modify and is visible in init,view. hissave runs update and btncancel runs
     * cancel, and both are visible in init,new,edit, so the modify button and the editing buttons
     * show in different states.
     */
    private void addFormButton(MetadataGenParam metadataGenParam) {

        List<ButtonParam> buttonParams = Lists.newArrayListWithExpectedSize(10);
        buttonParams.add(initButtonParam("btnmodify", "modify", MODIFY_OP_NAME, "modify", "init,view"));
        buttonParams.add(
                initButtonParam("hissave", "update", SAVE_OP_NAME, "donothing", "init,new,edit"));
        buttonParams.add(
                initButtonParam("btncancel", "cancel", CANCEL_OP_NAME, "donothing", "init,new,edit"));
        metadataGenParam.setButtonParamList(buttonParams);
    }

    /**
     * These display rules are keyed by button number and repeat the visibility strings from
     * addFormButton. btnmodify and hissave also turn on commit validation, while btncancel does
     * not.
     */
    private void addFormShowBtn(MetadataGenParam metadataGenParam) {
        List<ButtonParam> formShowBtnList = Lists.newArrayListWithExpectedSize(10);
        ButtonParam modifyButtonParam = new ButtonParam();
        modifyButtonParam.setNumber("btnmodify");
        modifyButtonParam.setVisible("init,view");
        modifyButtonParam.setCommitValidate(true);
        formShowBtnList.add(modifyButtonParam);

        ButtonParam hisSaveButtonParam = new ButtonParam();
        hisSaveButtonParam.setNumber("hissave");
        hisSaveButtonParam.setVisible("init,new,edit");
        hisSaveButtonParam.setCommitValidate(true);
        formShowBtnList.add(hisSaveButtonParam);

        ButtonParam cancelButtonParam = new ButtonParam();
        cancelButtonParam.setNumber("btncancel");
        cancelButtonParam.setVisible("init,new,edit");
        formShowBtnList.add(cancelButtonParam);

        metadataGenParam.setFormShowBtnList(formShowBtnList);
    }

    /**
     * Every button is a BarItemAp under the tbmain toolbar. key becomes the button number, and
     * operationKey links the button to an operation from addOperation.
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

        // The loop runs over a one-element list, so exactly one form plugin entry, for PLUGIN, is
        // produced.
        for (String plugin : Lists.newArrayList(PLUGIN)) {
            FormPluginParam formPluginParam = new FormPluginParam();
            formPluginParam.setClassName(plugin);
            formPluginParam.setDescription(plugin);
            formPluginParam.setEnable(Boolean.TRUE);
            formPluginParamList.add(formPluginParam);
        }
        metadataGenParam.setFormPluginParamList(formPluginParamList);
    }

}
