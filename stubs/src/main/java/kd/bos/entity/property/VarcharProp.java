// Stand-in for the host's varchar field property.
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    public VarcharProp() {
        this.propertyType = String.class;
    }
}
