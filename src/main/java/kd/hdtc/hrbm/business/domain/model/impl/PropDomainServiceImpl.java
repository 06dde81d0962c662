/*
 * Reads and saves the properties of logic entities in hrbm_prop. Every finder reads all header
 * fields, so the rows can be changed and saved back. Property lists are ordered by index.
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * Every finder except getPropIndexList goes through getPropsByEntityIdAndQFilter, which always
 * filters on the logic entity first and adds at most one extra filter, so they share its empty-id
 * and ordering rules.
 */
public class PropDomainServiceImpl implements IPropDomainService {

    /**
     * Step between the indexes of property rows.
     */
    public static final int PROP_INDEX_STEP = 10;

    /**
     * Sorting by id after index keeps the order fixed for rows that share an index.
     */
    private static final String ORDER_BY_INDEX = "index asc, id asc";

    /**
     * Package-private, so other classes in this package can query hrbm_prop with the same field
     * list.
     */
    static final String ALL_FIELDS = "number,name,logicentity,propkey,fieldtype,fieldconfig,fieldextattrname,mustinput,"
            + "index,proptype,cusstatus,deleted,isv,extend,primary,table,tablefield,coreprop,multilang,enable";

    private final IBaseEntityService propEntityService = CommonEntityServiceFactory.getEntityService("hrbm_prop");

    @Override
    public List<DynamicObject> getPropByEntityIdAndExtends(Long logicEntityId) {
        // No extra filter, so rows flagged deleted come back too, the same rows as
        // getAllPropInfoByLogicEntityId returns.
        return getPropsByEntityIdAndQFilter(logicEntityId, null, ORDER_BY_INDEX);
    }

    @Override
    public List<DynamicObject> getPropInfobyLogicEntityId(long logicEntityId) {
        // Drops rows whose deleted flag equals true; the rest keep index order.
        return getPropsByEntityIdAndQFilter(logicEntityId, new QFilter("deleted", "!=", Boolean.TRUE), ORDER_BY_INDEX);
    }

    @Override
    public List<DynamicObject> getAllPropInfoByLogicEntityId(long logicEntityId) {
        return getPropsByEntityIdAndQFilter(logicEntityId, null, ORDER_BY_INDEX);
    }

    @Override
    public List<DynamicObject> getPropsByEntityIdAndQFilter(Long logicEntityId, QFilter qFilter, String orderBy) {
        // A null or zero id returns a new empty list without querying, so callers can still add to
        // the result.
        if (logicEntityId == null || logicEntityId == 0L) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("logicentity", "=", logicEntityId));
        if (qFilter != null) {
            filters.add(qFilter);
        }
        // A null or empty order falls back to index order with id breaking ties.
        String order = StringUtils.isEmpty(orderBy) ? ORDER_BY_INDEX : orderBy;
        DynamicObject[] props = propEntityService.query(ALL_FIELDS, filters.toArray(new QFilter[0]), order);
        // Copied into an ArrayList because Arrays.asList alone gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(props));
    }

    @Override
    public List<DynamicObject> getPropByEntityIdAndIsv(long logicEntityId, String isv) {
        return getPropsByEntityIdAndQFilter(logicEntityId, new QFilter("isv", "=", isv), ORDER_BY_INDEX);
    }

    @Override
    public void batchSaveProp(List<DynamicObject> propList) {
        // Null or empty input returns without calling the entity service.
        if (CollectionUtils.isEmpty(propList)) {
            return;
        }
        propEntityService.save(propList);
    }

    @Override
    public LinkedList<Integer> getPropIndexList(Long logicEntityId, int count) {
        int maxIndex = 0;
        if (logicEntityId != null && logicEntityId != 0L) {
            // Sorted by index descending, so last[0], when present, holds the highest index of the
            // entity.
            DynamicObject[] last = propEntityService.query("index",
                    new QFilter("logicentity", "=", logicEntityId).toArray(), "index desc", 1);
            if (last.length > 0) {
                maxIndex = last[0].getInt("index");
            }
        }
        // The first index is the next multiple of the step after the highest one, e.g. 23 gives 30.
        int next = (maxIndex / PROP_INDEX_STEP) * PROP_INDEX_STEP + PROP_INDEX_STEP;
        LinkedList<Integer> indexList = new LinkedList<>();
        // A count of zero or less gives an empty list. An entity with no rows, or a null or zero
        // id, starts at 10. A highest index of 30 with count 3 gives 40, 50, 60.
        for (int i = 0; i < count; i++) {
            indexList.add(next);
            next += PROP_INDEX_STEP;
        }
        return indexList;
    }
}
