/*
 * Returns the configuration value stored under a business key in the developer config entity. It
 * gives an empty string when the key is empty or when no row matches.
 */
package kd.hdtc.hrbm.business.domain.baseconfig.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.baseconfig.IHPFSDevConfigDomainService;
import kd.hdtc.hrbm.business.domain.baseconfig.entity.IHPFSDevConfigEntityService;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @desc: 开发者配置领域服务实现
 **/
public class HPFSDevConfigDomainServiceImpl implements IHPFSDevConfigDomainService {

    private static final String BUSINESSKEY = "businesskey";
    private static final String BUSINESSVALUE = "businessvalue";

    private final IHPFSDevConfigEntityService devConfigEntityService = ServiceFactory.getService(IHPFSDevConfigEntityService.class);

    /**
     * 根据key获取value
     *
     * @param key
     * @return
     */
    @Override
    public String getValueByKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }

        // Only the businessvalue column is selected, with a single filter of businesskey equal to
        // the given key.
        DynamicObject result = devConfigEntityService.queryOne(BUSINESSVALUE, new QFilter(BUSINESSKEY, "=", key).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return "";
        }

        return result.getString(BUSINESSVALUE);
    }
}
