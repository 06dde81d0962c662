// Stand-in for the host's LargeTextField design element.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<LargeTextField> {
}
