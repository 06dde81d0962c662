// Stand-in for the host's DateTimeField design element.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<DateTimeField> {
}
