/*
 * Data access contract that fetches the temporary file record stored for a given file batch
 * number.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFFileTmpEntityService extends IBaseEntityService {

    DynamicObject getByBatchNumber(String fileBatchNumber);

}
