// Stand-in for the host's organisation field design element.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
