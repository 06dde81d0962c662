/*
 * Reads the property blacklist from the developer configuration (hpfs_devconfig) under the key
 * hrbm_prop_blacklist: property keys separated by commas, blanks ignored. A missing or empty value
 * gives an empty set.
 */
package kd.hdtc.hrbm.business.domain.baseconfig.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrbm.business.domain.baseconfig.IHPFSDevConfigDomainService;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class BaseConfigDomainServiceImpl implements IBaseConfigDomainService {

    /**
     * Developer configuration key of the property blacklist.
     */
    public static final String PROP_BLACKLIST_KEY = "hrbm_prop_blacklist";

    private final IHPFSDevConfigDomainService devConfigDomainService =
            ServiceFactory.getService(IHPFSDevConfigDomainService.class);

    @Override
    public Set<String> getPropBlackList() {
        Set<String> blackList = new LinkedHashSet<>(16);
        String value = devConfigDomainService.getValueByKey(PROP_BLACKLIST_KEY);
        if (StringUtils.isEmpty(value)) {
            return blackList;
        }
        for (String key : value.split(",")) {
            String trimmed = key.trim();
            if (!trimmed.isEmpty()) {
                blackList.add(trimmed);
            }
        }
        return blackList;
    }
}
