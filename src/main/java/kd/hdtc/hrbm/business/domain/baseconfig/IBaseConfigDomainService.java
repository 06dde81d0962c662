/*
 * Base configuration of the business-modelling pages, read from the developer configuration.
 */
package kd.hdtc.hrbm.business.domain.baseconfig;

import java.util.Set;

public interface IBaseConfigDomainService {

    /**
     * 属性黑名单：引入扩展单据字段时排除的字段标识
     *
     * @return 字段标识集合，未配置时为空集合（可修改）
     */
    Set<String> getPropBlackList();
}
