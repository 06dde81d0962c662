/*
 * Declares lookups keyed by BM ids: a single existence check, id-to-string maps for id lists, and
 * a logic-entity id for a domain id.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import java.util.List;
import java.util.Map;

/**
 * 数据修复BM领域服务-接口
 */
public interface IDFBMSceneDomainService {

    Boolean isExistsByBM(Long bm);
    
    Map<Long, String> getExistsByBMIdList(List<Long> bmIdList);
    Map<Long, String> getDFDataByBMIdList(List<Long> bmIdList);

    Long getIdLogicEntityId(Long bizModelId);
}
