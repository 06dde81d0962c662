// Stand-in for the host's primary-key-capable field property (long and varchar keys).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
}
