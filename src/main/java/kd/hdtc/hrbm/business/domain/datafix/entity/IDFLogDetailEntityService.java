/*
 * Log detail record access with only the base service operations.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFLogDetailEntityService extends IBaseEntityService {
}
