// Stand-in for the host's DateTimeProp field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this.propertyType = java.util.Date.class;
    }
}
