// Stand-in for the host's MuliLangTextField design element.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<MuliLangTextField> {
}
