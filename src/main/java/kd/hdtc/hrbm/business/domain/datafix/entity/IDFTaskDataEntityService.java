/*
 * Task data record access with only the base service operations.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFTaskDataEntityService extends IBaseEntityService {
}
