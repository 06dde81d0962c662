// Stand-in for the host's MuliLangTextProp field property.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        this.propertyType = kd.bos.dataentity.entity.OrmLocaleValue.class;
    }
}
