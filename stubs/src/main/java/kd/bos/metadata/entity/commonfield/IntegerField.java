// Stand-in for the host's IntegerField design element.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<IntegerField> {
}
