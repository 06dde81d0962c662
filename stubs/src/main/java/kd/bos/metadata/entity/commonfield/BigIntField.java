// Stand-in for the host's BigIntField design element.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<BigIntField> {
}
