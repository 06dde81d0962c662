// Stand-in for the host's ComboProp field property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        this.propertyType = String.class;
    }
}
