// Stand-in for the host's field design element: table column and must-input flag.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {
    private String fieldName;
    private boolean mustInput;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
