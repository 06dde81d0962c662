/*
 * Data access for the cadre roster entity configuration (soebs_rosterentitycnf): which roster
 * relation entity (confmappingentity) serves a business entity (confentity).
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.sihc;

import java.util.Map;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IRosterCnfEntityService extends IBaseEntityService {

    /**
     * 查询全部花名册实体配置
     *
     * @return 业务实体编码 -> 花名册关系实体编码
     */
    Map<String, String> queryAllRosterConfig();
}
