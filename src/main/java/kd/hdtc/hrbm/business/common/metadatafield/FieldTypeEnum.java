/*
 * The field types a property row of a logic entity can carry in its fieldtype column. Each
 * constant's type is the text stored on the row and handed on as the FieldParam type of the
 * generated field, so it must equal the design element's type name (an entry field takes the same
 * text with the "entry" suffix, see EntryFieldTypeUtil). getByType maps a stored text back to its
 * constant; unknown or blank text gives null.
 */
package kd.hdtc.hrbm.business.common.metadatafield;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * @desc: 字段类型枚举
 */
public enum FieldTypeEnum {

    TEXTFIELD("TextField"),
    MULILANGTEXTFIELD("MuliLangTextField"),
    LARGETEXTFIELD("LargeTextField"),
    TEXTAREAFIELD("TextAreaField"),
    I18NNAMEFIELD("I18nNameField"),
    EMAILFIELD("EmailField"),
    TELEPHONEFIELD("TelephoneField"),
    BIGINTFIELD("BigIntField"),
    INTEGERFIELD("IntegerField"),
    DECIMALFIELD("DecimalField"),
    AMOUNTFIELD("AmountField"),
    DATETIMEFIELD("DateTimeField"),
    TIMEFIELD("TimeField"),
    CHECKBOXFIELD("CheckBoxField"),
    COMBOFIELD("ComboField"),
    MULCOMBOFIELD("MulComboField"),
    BASEDATAFIELD("BasedataField"),
    MULBASEDATAFIELD("MulBasedataField"),
    BASEDATAPROPFIELD("BasedataPropField"),
    ASSISTANTFIELD("AssistantField"),
    HISMODELBASEDATAFIELD("HisModelBasedataField"),
    MULHISMODELBASEDATAFIELD("MulHisModelBasedataField"),
    ORGFIELD("OrgField"),
    USERFIELD("UserField"),
    MULPERSONFIELD("MulPersonField"),
    CURRENCYFIELD("CurrencyField"),
    CITYFIELD("CityField"),
    ADMINDIVISIONFIELD("AdminDivisionField"),
    PICTUREFIELD("PictureField"),
    ATTACHMENTFIELD("AttachmentField");

    private static final Map<String, FieldTypeEnum> TYPE_MAP = Arrays.stream(values())
            .collect(Collectors.toMap(FieldTypeEnum::getType, Function.identity()));

    /**
     * 字段类型编码
     */
    private final String type;

    FieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据字段类型编码获取枚举
     *
     * @param type 字段类型编码
     * @return 枚举，未知或为空时返回null
     */
    public static FieldTypeEnum getByType(String type) {
        return type == null ? null : TYPE_MAP.get(type);
    }
}
