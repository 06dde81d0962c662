/*
 * Data access for the cadre report configurations (hrbm_modcadrereport): per business model, the
 * properties added to the cadre file report (entryentity) and to the snapshot report
 * (entryentity_snap).
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.sihc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IModifyCadreReportEntityService extends IBaseEntityService {

    /**
     * 根据id查询干部报表配置
     *
     * @param id 配置id（数值或其文本）
     * @return 配置（全部字段），不存在则 null
     */
    DynamicObject getModifyCadreReportById(Object id);
}
