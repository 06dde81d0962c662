/*
 * Label of the logic entity page's import-from-other-entity action. FromOtherEntityNameFactory
 * builds one per extension case, mostly as a lambda; the label is loaded when it is asked for.
 */
package kd.hdtc.hrbm.business.domain.model.bo;

/**
 * @desc: 从其他实体引入的名称
 */
@FunctionalInterface
public interface IFromOtherEntityNameBo {

    /**
     * 获取引入名称
     *
     * @return 名称，无引入时为空字符串
     */
    String getName();
}
