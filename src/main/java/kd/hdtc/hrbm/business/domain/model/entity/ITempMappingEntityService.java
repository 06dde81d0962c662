/*
 * Data access for template-mapping records (hrbm_tempmapping): a template reference and its JSON
 * mapping rule. All reads come from the base entity service.
 */
package kd.hdtc.hrbm.business.domain.model.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface ITempMappingEntityService extends IBaseEntityService {
}
