// Stand-in for hbp's data-fix request bean: the rows, fields, scene and batch that a batch data fix is asked to handle.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DataFixMServiceBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sceneId;
    private List<DynamicObject> billObjList;
    private Set<String> updateColSet;
    private String batchNumber;

    public DataFixMServiceBo() {
    }

    public DataFixMServiceBo(Long sceneId, List<DynamicObject> billObjList, Set<String> updateColSet, String batchNumber) {
        this.sceneId = sceneId;
        this.billObjList = billObjList;
        this.updateColSet = updateColSet;
        this.batchNumber = batchNumber;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public List<DynamicObject> getBillObjList() {
        return billObjList;
    }

    public void setBillObjList(List<DynamicObject> billObjList) {
        this.billObjList = billObjList;
    }

    public Set<String> getUpdateColSet() {
        return updateColSet;
    }

    public void setUpdateColSet(Set<String> updateColSet) {
        this.updateColSet = updateColSet;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }
}
