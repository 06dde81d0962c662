/*
 * What the logic entity page hands to its helpers: its data model, its show parameter, custom
 * parameters it received (for example from a child page it opened), and the id of its extension
 * case as a string (see ExtCaseEnum). The custom parameter map starts empty and mutable.
 */
package kd.hdtc.hrbm.common.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

/**
 * @desc: 逻辑实体页面来源参数
 */
public class LogicEntityPageSourceParam {

    /**
     * 页面数据模型
     */
    private IDataModel dataModel;

    /**
     * 页面显示参数
     */
    private FormShowParameter formShowParameter;

    /**
     * 自定义参数
     */
    private Map<String, Object> customParamMap = new HashMap<>(8);

    /**
     * 扩展案例id
     */
    private String extCaseStrValue;

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public String getExtCaseStrValue() {
        return extCaseStrValue;
    }

    public void setExtCaseStrValue(String extCaseStrValue) {
        this.extCaseStrValue = extCaseStrValue;
    }
}
