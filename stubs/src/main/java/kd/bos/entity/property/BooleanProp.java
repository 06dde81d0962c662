// Stand-in for the host's BooleanProp field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        this.propertyType = Boolean.class;
    }
}
