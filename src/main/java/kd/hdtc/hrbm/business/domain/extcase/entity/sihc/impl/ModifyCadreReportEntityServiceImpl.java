/*
 * Loads one hrbm_modcadrereport configuration by id. It returns null for a null id or when no
 * record matches.
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.sihc.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IModifyCadreReportEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class ModifyCadreReportEntityServiceImpl extends AbstractBaseEntityService implements IModifyCadreReportEntityService {

    public ModifyCadreReportEntityServiceImpl() {
        super("hrbm_modcadrereport");
    }

    @Override
    public DynamicObject getModifyCadreReportById(Object id) {
        if (id == null) {
            return null;
        }
        // The id's text goes through Long.parseLong, so a Long or numeric string works, while
        // other text throws NumberFormatException.
        DynamicObject[] found = loadDynamicObjectArray(new QFilter("id", "=", Long.parseLong(id.toString())).toArray());
        return found.length == 0 ? null : found[0];
    }
}
