/*
 * Extension cases the logic entity page tells apart. strId is the id of the case as the page
 * hands it over in LogicEntityPageSourceParam.getExtCaseStrValue; the factories of field-type
 * configuration and import labels are keyed by it, so every strId must be unique.
 */
package kd.hdtc.hrbm.common.enums;

/**
 * @desc: 扩展案例枚举
 */
public enum ExtCaseEnum {

    /**
     * 扩展字段
     */
    EXT_FIELD("1001"),
    /**
     * 人员单据扩展字段
     */
    PERSON_BILL_EXT_FIELD("1002"),
    /**
     * 人员单据新增分录
     */
    PERSON_BILL_ADD_ENTRY("1003"),
    /**
     * 人员单据新增扩展
     */
    PERSON_BILL_ADD_EXT("1004"),
    /**
     * 调动单扩展字段
     */
    TRANSFERBLL_EXT_FIELD("1005"),
    /**
     * 兼职申请单扩展字段
     */
    PARTTIMEAPPLYBILL_EXT_FIELD("1006"),
    /**
     * 转正单扩展字段
     */
    REGBASEBILL_EXT_FIELD("1007"),
    /**
     * 人员附属信息扩展字段
     */
    PERSON_ATTACH_EXT_FIELD("1008"),
    /**
     * 人员附属信息扩展实体
     */
    PERSON_ATTACH_EXT_ENTITY("1009"),
    /**
     * 候选人扩展字段
     */
    CANDIDATE_EXT_FIELD("1010"),
    /**
     * 候选人扩展实体
     */
    CANDIDATE_EXT_ENTITY("1011"),
    /**
     * 行政组织详情扩展字段
     */
    ADMINORG_DETAIL_EXT_FIELD("1012"),
    /**
     * 岗位扩展字段
     */
    POSITIONHR_EXT_FIELD("1013"),
    /**
     * 组织单据扩展字段
     */
    ORG_BILL_EXT_FIELD("1014"),
    /**
     * 薪酬核算人员扩展字段
     */
    HSAS_EMPLOYEE_EXT_FIELD("1015"),
    /**
     * 业务单据引入扩展
     */
    BIZ_BILL_IMPORT_EXT("1016"),
    /**
     * 合同申请扩展字段
     */
    CONTRACT_APPLY_FILED("1017");

    /**
     * 扩展案例id
     */
    private final String strId;

    ExtCaseEnum(String strId) {
        this.strId = strId;
    }

    public String getStrId() {
        return strId;
    }
}
