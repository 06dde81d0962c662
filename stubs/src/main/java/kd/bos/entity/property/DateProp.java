// Stand-in for the host's DateProp field property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
        this.propertyType = java.util.Date.class;
    }
}
