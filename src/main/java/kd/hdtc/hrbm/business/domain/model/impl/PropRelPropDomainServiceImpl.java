/*
 * Reads property relations from hrbm_proprel by the logic entity of their source property and by
 * relation type. Relations whose source property is flagged deleted are kept, so callers can undo
 * what those relations set up.
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.model.IPropRelPropDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public class PropRelPropDomainServiceImpl implements IPropRelPropDomainService {

    private static final String ALL_FIELDS = "sourceprop,targetprop,reltype";

    private final IBaseEntityService propRelEntityService = CommonEntityServiceFactory.getEntityService("hrbm_proprel");

    @Override
    public List<DynamicObject> getProRelByEntityIdAndRelTypeInclueDelete(long logicEntityId, String relType) {
        QFilter filter = new QFilter("sourceprop.logicentity", "=", logicEntityId);
        filter.and(new QFilter("reltype", "=", relType));
        DynamicObject[] rels = propRelEntityService.query(ALL_FIELDS, filter.toArray(), "id asc");
        return new ArrayList<>(Arrays.asList(rels));
    }
}
