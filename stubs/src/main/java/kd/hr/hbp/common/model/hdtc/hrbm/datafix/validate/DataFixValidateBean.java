// Stand-in for hbp's data-fix validation input bean: the records a validator checks.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataFixValidateBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DynamicObject> fixDynamicObjectList;

    public DataFixValidateBean() {
    }

    public DataFixValidateBean(List<DynamicObject> fixDynamicObjectList) {
        this.fixDynamicObjectList = fixDynamicObjectList;
    }

    public List<DynamicObject> getFixDynamicObjectList() {
        return fixDynamicObjectList;
    }

    public void setFixDynamicObjectList(List<DynamicObject> fixDynamicObjectList) {
        this.fixDynamicObjectList = fixDynamicObjectList;
    }
}
