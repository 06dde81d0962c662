// Stand-in for the host's IntegerProp field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this.propertyType = Integer.class;
    }
}
