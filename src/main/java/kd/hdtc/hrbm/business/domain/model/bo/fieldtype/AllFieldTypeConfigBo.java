/*
 * Field type configuration that overrides getOtherSet of LimitFieldTypeConfigBo to return a fixed
 * set of 21 field type names. The set includes the attachment, picture, org, user and history
 * basedata types.
 */
package kd.hdtc.hrbm.business.domain.model.bo.fieldtype;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * @desc: 所有字段配置
 */
public class AllFieldTypeConfigBo extends LimitFieldTypeConfigBo {

    /**
     * Guava's ImmutableSet cannot be modified, so every instance and every caller shares the same
     * unchanging set.
     */
    private static Set<String> FIELD_TYPE_SET = ImmutableSet.<String>builder()
            .add("MulBasedataField")
            .add("BasedataPropField")
            .add("AmountField")
            .add("PictureField")
            .add("AttachmentPanelAp")
            .add("MulComboField")
            .add("LargeTextField")
            .add("AttachmentField")
            .add("OrgField")
            .add("CurrencyField")
            .add("CityField")
            .add("EmailField")
            .add("TelephoneField")
            .add("UserField")
            .add("TimeField")
            .add("AdminDivisionField")
            .add("TextAreaField")
            .add("I18nNameField")
            .add("AssistantField")
            .add("HisModelBasedataField")
            .add("MulHisModelBasedataField")
            .build();

    /**
     * Returns the same shared set on every call, not a copy.
     */
    @Override
    protected Set<String> getOtherSet() {
        return FIELD_TYPE_SET;
    }
}
