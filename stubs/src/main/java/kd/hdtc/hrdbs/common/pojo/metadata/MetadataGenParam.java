// Stand-in for hrdbs's parameter of a metadata generation: base info, fields, entries, containers, buttons, plugins, operations, list.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadataGenParam {
    private BaseParam baseParam;
    private List<FieldParam> fieldParamList = new ArrayList<>();
    private List<EntryParam> entryParamList = new ArrayList<>();
    private List<ContainerParam> containerParamList = new ArrayList<>();
    private List<ButtonParam> buttonParamList = new ArrayList<>();
    private List<ButtonParam> formShowBtnList = new ArrayList<>();
    private List<FormPluginParam> formPluginParamList = new ArrayList<>();
    private List<OperationParam> operationParamList = new ArrayList<>();
    private ListParam listParam;
    private List<String> mobileLayoutShowFieldList = new ArrayList<>();
    private Map<String, Map<String, Object>> containerHandleMap = new HashMap<>();
    private Map<String, Object> permissionDimension = new HashMap<>();

    public BaseParam getBaseParam() {
        return baseParam;
    }

    public void setBaseParam(BaseParam baseParam) {
        this.baseParam = baseParam;
    }

    public List<FieldParam> getFieldParamList() {
        return fieldParamList;
    }

    public void setFieldParamList(List<FieldParam> fieldParamList) {
        this.fieldParamList = fieldParamList == null ? new ArrayList<>() : fieldParamList;
    }

    public List<EntryParam> getEntryParamList() {
        return entryParamList;
    }

    public void setEntryParamList(List<EntryParam> entryParamList) {
        this.entryParamList = entryParamList == null ? new ArrayList<>() : entryParamList;
    }

    public List<ContainerParam> getContainerParamList() {
        return containerParamList;
    }

    public void setContainerParamList(List<ContainerParam> containerParamList) {
        this.containerParamList = containerParamList == null ? new ArrayList<>() : containerParamList;
    }

    public List<ButtonParam> getButtonParamList() {
        return buttonParamList;
    }

    public void setButtonParamList(List<ButtonParam> buttonParamList) {
        this.buttonParamList = buttonParamList == null ? new ArrayList<>() : buttonParamList;
    }

    public List<ButtonParam> getFormShowBtnList() {
        return formShowBtnList;
    }

    public void setFormShowBtnList(List<ButtonParam> formShowBtnList) {
        this.formShowBtnList = formShowBtnList == null ? new ArrayList<>() : formShowBtnList;
    }

    public List<FormPluginParam> getFormPluginParamList() {
        return formPluginParamList;
    }

    public void setFormPluginParamList(List<FormPluginParam> formPluginParamList) {
        this.formPluginParamList = formPluginParamList == null ? new ArrayList<>() : formPluginParamList;
    }

    public List<OperationParam> getOperationParamList() {
        return operationParamList;
    }

    public void setOperationParamList(List<OperationParam> operationParamList) {
        this.operationParamList = operationParamList == null ? new ArrayList<>() : operationParamList;
    }

    public ListParam getListParam() {
        return listParam;
    }

    public void setListParam(ListParam listParam) {
        this.listParam = listParam;
    }

    public List<String> getMobileLayoutShowFieldList() {
        return mobileLayoutShowFieldList;
    }

    public void setMobileLayoutShowFieldList(List<String> mobileLayoutShowFieldList) {
        this.mobileLayoutShowFieldList = mobileLayoutShowFieldList == null ? new ArrayList<>() : mobileLayoutShowFieldList;
    }

    public Map<String, Map<String, Object>> getContainerHandleMap() {
        return containerHandleMap;
    }

    public void setContainerHandleMap(Map<String, Map<String, Object>> containerHandleMap) {
        this.containerHandleMap = containerHandleMap == null ? new HashMap<>() : containerHandleMap;
    }

    public Map<String, Object> getPermissionDimension() {
        return permissionDimension;
    }

    public void setPermissionDimension(Map<String, Object> permissionDimension) {
        this.permissionDimension = permissionDimension == null ? new HashMap<>() : permissionDimension;
    }
}
