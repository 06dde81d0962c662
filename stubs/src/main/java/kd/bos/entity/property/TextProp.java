// Stand-in for the host's TextProp field property.
package kd.bos.entity.property;

public class TextProp extends VarcharProp {
    public TextProp() {
        this.propertyType = String.class;
    }
}
