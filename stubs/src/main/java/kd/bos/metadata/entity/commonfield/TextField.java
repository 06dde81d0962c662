// Stand-in for the host's TextField design element.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
}
