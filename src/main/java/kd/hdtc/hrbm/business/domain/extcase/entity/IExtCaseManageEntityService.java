/*
 * Data access for extension-case management records (hrbm_extcasemanage): the case run for one
 * logic entity (bizmodel), its case rule JSON and its done status (cusstatus).
 */
package kd.hdtc.hrbm.business.domain.extcase.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IExtCaseManageEntityService extends IBaseEntityService {

    /**
     * 根据id查询案例管理数据
     *
     * @param id 案例管理id
     * @return 案例管理数据（全部表头字段），不存在则 null
     */
    DynamicObject queryExtCaseManageById(long id);
}
