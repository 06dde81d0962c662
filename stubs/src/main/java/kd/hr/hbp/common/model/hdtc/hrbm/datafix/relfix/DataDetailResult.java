// Stand-in for hbp's relation-fix bean: one record a remote fix changed, with its old and new value.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.io.Serializable;

public class DataDetailResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object id;
    private Object oldValue;
    private Object newValue;

    public DataDetailResult() {
    }

    public DataDetailResult(Object id, Object oldValue, Object newValue) {
        this.id = id;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
