/*
 * Reads validator definitions in hrbm_dfvalidator for one scene. Through ALL_FIELDS, each
 * validator's entry rows with description and rule are loaded as well.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFValidatorEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;

/**
 * description: 校验器查询服务层
 *
 */
public class DFValidatorEntityServiceImpl extends AbstractBaseEntityService implements IDFValidatorEntityService {

    public DFValidatorEntityServiceImpl() {
        super("hrbm_dfvalidator");
    }

    private static final String ALL_FIELDS =
            "number, name, bloodrelation, validator,enable,dfsceneinfo,validatortype,validatorentryentity,validatorentryentity.entrydescription,validatorentryentity.validatorrule";

    @Override
    public DynamicObject[] getAllEnableBySceneId(long sceneId) {
        // The scene is matched through the dfsceneinfo.id path and combined with Q_ENABLE using
        // and. Only validators that match the enable condition come back.
        QFilter qFilter =
                new QFilter("dfsceneinfo.id", QCP.equals, sceneId)
                        .and(QFilterConstants.Q_ENABLE);
        return query(ALL_FIELDS, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] getAllEnableByDfsceneInfo(String sceneId) {
        // Takes the scene id as a string, matches it on dfsceneinfo.id and combines Q_ENABLE using
        // and, so only enabled validators come back.
        QFilter qFilter = new QFilter("dfsceneinfo.id", QCP.equals,
                sceneId).and(QFilterConstants.Q_ENABLE);
        return query(ALL_FIELDS, new QFilter[]{qFilter});
    }
}
