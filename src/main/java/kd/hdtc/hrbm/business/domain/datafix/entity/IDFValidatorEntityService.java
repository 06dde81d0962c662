/*
 * Data access contract that returns the enabled validator records of a scene, found by its scene
 * id given as a number or as a string.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFValidatorEntityService extends IBaseEntityService {

    DynamicObject[] getAllEnableBySceneId(long sceneId);

    DynamicObject[] getAllEnableByDfsceneInfo(String sceneId);

}
