/*
 * Base of the logic entity page helpers that change the page's data model for one extension
 * case. It keeps the page's source parameter for the subclass, whose handle does the work.
 */
package kd.hdtc.hrbm.business.domain.model.bo.biz;

import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;

/**
 * @desc: 逻辑实体页面数据包处理
 */
public abstract class AbstractHandleDataModelBizCaseBo {

    /**
     * 页面来源参数
     */
    protected final LogicEntityPageSourceParam logicEntityPageSourceParam;

    protected AbstractHandleDataModelBizCaseBo(LogicEntityPageSourceParam logicEntityPageSourceParam) {
        this.logicEntityPageSourceParam = logicEntityPageSourceParam;
    }

    /**
     * 处理页面数据包
     */
    public abstract void handle();
}
