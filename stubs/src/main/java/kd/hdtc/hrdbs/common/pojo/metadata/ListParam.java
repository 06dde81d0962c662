// Stand-in for hrdbs's list settings of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

import java.util.ArrayList;
import java.util.List;

public class ListParam {
    private String listFormId;
    private List<ButtonParam> listButtonParamList = new ArrayList<>();
    private List<ListOperationColItemParam> listOperationColItemParamList = new ArrayList<>();
    private List<FormPluginParam> listPluginParamList = new ArrayList<>();
    private List<String> needShowBtnList = new ArrayList<>();

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public List<ButtonParam> getListButtonParamList() {
        return listButtonParamList;
    }

    public void setListButtonParamList(List<ButtonParam> listButtonParamList) {
        this.listButtonParamList = listButtonParamList == null ? new ArrayList<>() : listButtonParamList;
    }

    public List<ListOperationColItemParam> getListOperationColItemParamList() {
        return listOperationColItemParamList;
    }

    public void setListOperationColItemParamList(List<ListOperationColItemParam> listOperationColItemParamList) {
        this.listOperationColItemParamList = listOperationColItemParamList == null ? new ArrayList<>() : listOperationColItemParamList;
    }

    public List<FormPluginParam> getListPluginParamList() {
        return listPluginParamList;
    }

    public void setListPluginParamList(List<FormPluginParam> listPluginParamList) {
        this.listPluginParamList = listPluginParamList == null ? new ArrayList<>() : listPluginParamList;
    }

    public List<String> getNeedShowBtnList() {
        return needShowBtnList;
    }

    public void setNeedShowBtnList(List<String> needShowBtnList) {
        this.needShowBtnList = needShowBtnList == null ? new ArrayList<>() : needShowBtnList;
    }
}
