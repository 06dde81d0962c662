// Stand-in for the host's TextProp field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        this.propertyType = String.class;
    }
}
