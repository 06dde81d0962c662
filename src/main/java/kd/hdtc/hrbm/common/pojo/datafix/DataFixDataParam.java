/*
 * Serializable holder for one record of a data fix: its id and its value before and after the fix,
 * all typed Object so any id or field type fits.
 */
package kd.hdtc.hrbm.common.pojo.datafix;

import java.io.Serializable;

/**
 * 数据修复数据参数：一条业务数据的id与修复前后的值
 */
public class DataFixDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;

    private Object oldValue;

    private Object newValue;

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
