// Stand-in for the host's CheckBoxField design element.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
}
