/*
 * Builds the generation parameters for a management-side multi-line card form and its list view,
 * as a variant of PersonInfoMetadataNewServiceImpl. The hooks give the parent class the business
 * unit id, the context key and a target entity number formed from the source number with a new
 * suffix. fillMetadataGenParam fills one MetadataGenParam in place before the parent's own filling
 * runs. The form gets one plugin, one save button and a modify operation, which the list exposes
 * as an operation-column item, so operation keys, button keys and list column keys must stay in
 * step.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import com.google.common.collect.Lists;

import java.util.Collections;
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

public class MgmtMultiLineCardMetadataNewServiceImpl extends PersonInfoMetadataNewServiceImpl {

    @Override
    protected String getBizUnitId() {
        // Same business unit id as the single-line employee variant.
        return "3AFH/LKOBE6L";
    }

    @Override
    protected String getMetaEntityNumber(String entityNumber) {
        // The generator gets one rule under the empty key that appends new with no separator,
        // unlike the employee variant's _pref. The result is read back first by the source number,
        // then by the empty key.
        Function<String, Map<String, Function<String, String>>> mulFunc = code -> Collections.singletonMap("",
                s -> s + "new");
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
    protected String getAddContextKey() {
        // This context key differs from the employee variant's empSingleEntityNumber.
        return "mgmtMultiEntityNumber";
    }

    @Override
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {
        // Plugins, operations, buttons, visibility and list settings are placed on the param
        // first; super.fillMetadataGenParam is called last on the same object.
        addFormPlugin(metadataGenParam);
        addOperation(metadataGenParam);
        addFormButton(metadataGenParam);
        addFormShowBtn(metadataGenParam);
        addListInfo(metadataGenParam);
        super.fillMetadataGenParam(metadataGenParam);
    }

    private void addFormButton(MetadataGenParam metadataGenParam) {
        List<ButtonParam> buttonParams = Lists.newArrayListWithExpectedSize(10);

        // btnsave is the only toolbar button built here; it is bound to the save operation key and
        // type and shown in init, new and edit.
        buttonParams
            .add(initButtonParam("btnsave", "save", SAVE_OP_NAME, "save", "init,new,edit"));

        metadataGenParam.setButtonParamList(buttonParams);
    }

    /**
     * Management-side form plugin; it is the only class addFormPlugin registers.
     */
    private static final String PLUGIN = "kd.hr.hspm.formplugin.web.reform.file.web.manage.ERManFileCommonAttMultiReformPlugin";

    private void addFormShowBtn(MetadataGenParam metadataGenParam) {
        List<ButtonParam> formShowBtnList = Lists.newArrayListWithExpectedSize(10);

        // btnsave validates on commit. bar_close is not built in addFormButton but is listed here
        // as visible in every state named, including submit and audit.
        ButtonParam saveButtonParam = new ButtonParam();
        saveButtonParam.setNumber("btnsave");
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
     * Same builder as the employee variant: a BarItemAp under tbmain that takes its name,
     * operation key, type and visibility as given.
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

    private void addListInfo(MetadataGenParam metadataGenParam) {
        // The list uses the hspm_listtpl_hrmanfile list form, shows only tblnew, tbldel and
        // tblrefresh, and takes its operation column from getListOperationColItemParamList.
        ListParam listParam = new ListParam();

        listParam.setListFormId("hspm_listtpl_hrmanfile");
        listParam.setListOperationColItemParamList(getListOperationColItemParamList());
        listParam.setNeedShowBtnList(Lists.newArrayList("tblnew", "tbldel", "tblrefresh"));
        metadataGenParam.setListParam(listParam);
    }

    private List<ListOperationColItemParam> getListOperationColItemParamList() {
        List<ListOperationColItemParam> listOperationColItemParamList = Lists.newArrayListWithExpectedSize(10);
        // One OperationColItem under the grid's ListOperationColumnAp; its operation key modify
        // must match the operation added in addOperation, which is the only operation this class
        // defines.
        ListOperationColItemParam listOperationColItemParam = new ListOperationColItemParam();
        listOperationColItemParam.setParentId("gridview");
        listOperationColItemParam.setParentKey("listoperationcolumnap");
        listOperationColItemParam.setParentType("ListOperationColumnAp");
        listOperationColItemParam.setOperationKey("modify");
        listOperationColItemParam.setOperationName(MODIFY_OP_NAME);
        listOperationColItemParam.setType("OperationColItem");
        listOperationColItemParamList.add(listOperationColItemParam);
        return listOperationColItemParamList;
    }

    private void addOperation(MetadataGenParam metadataGenParam) {
        List<OperationParam> operationParamList = Lists.newArrayListWithExpectedSize(10);

        // modify gets no plugin list and a freshly generated string id, so each generation
        // produces a new id.
        OperationParam operationParam = new OperationParam();
        operationParam.setId(ID.genStringId());
        operationParam.setKey("modify");
        operationParam.setName(MODIFY_OP_NAME);
        operationParam.setOperationType("modify");
        operationParam.setType("Operation");
        operationParamList.add(operationParam);
        metadataGenParam.setOperationParamList(operationParamList);
    }

    private void addFormPlugin(MetadataGenParam metadataGenParam) {
        List<FormPluginParam> formPluginParamList = Lists.newArrayListWithExpectedSize(10);
        // The loop builds each entry as in the employee variant, enabled and described by its
        // class name, even though the list holds one class.
        List<String> plugins = Lists.newArrayList(PLUGIN);

        for (String plugin : plugins) {
            FormPluginParam formPluginParam = new FormPluginParam();
            formPluginParam.setClassName(plugin);
            formPluginParam.setDescription(plugin);
            formPluginParam.setEnable(Boolean.TRUE);
            formPluginParamList.add(formPluginParam);
        }
        metadataGenParam.setFormPluginParamList(formPluginParamList);
    }

}
