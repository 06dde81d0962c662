// Stand-in for the host's LargeTextProp field property.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        this.propertyType = String.class;
    }
}
