package kd.hdtc.hrbm.common.constant.swc;

/**
 * 薪酬关联扩展属性规则常量（hrbm_swcrelextprop）
 */
public interface SWCRelExtPropRuleConstants extends SWCBaseConstants {

    /**
     * 应用案例“核算人员”的扩展案例id（ExtCaseEnum.HSAS_EMPLOYEE_EXT_FIELD）
     */
    Long CALPERSON_CASEID = 1015L;
}
