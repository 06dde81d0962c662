// Stand-in for the host's LongProp field property.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    public LongProp() {
        this.propertyType = Long.class;
    }
}
