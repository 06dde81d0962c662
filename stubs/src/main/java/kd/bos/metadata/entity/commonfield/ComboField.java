// Stand-in for the host's ComboField design element.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<ComboField> {
}
