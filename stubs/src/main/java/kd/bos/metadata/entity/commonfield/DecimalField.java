// Stand-in for the host's DecimalField design element.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<DecimalField> {
}
