/*
 * Reads every soebs_rosterentitycnf record, with no filter, into a map from business entity number
 * to roster relation entity number.
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.sihc.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IRosterCnfEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class RosterCnfEntityServiceImpl extends AbstractBaseEntityService implements IRosterCnfEntityService {

    public RosterCnfEntityServiceImpl() {
        super("soebs_rosterentitycnf");
    }

    @Override
    public Map<String, String> queryAllRosterConfig() {
        // The LinkedHashMap keeps the records in query order.
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject conf : query("confentity,confmappingentity", new QFilter[0])) {
            // When two records share a confentity, the later one overwrites the earlier, so each
            // business entity maps to one relation entity.
            map.put(conf.getString("confentity"), conf.getString("confmappingentity"));
        }
        return map;
    }
}
