/*
 * Keeps entity cards in step with logic entities. A card is identified by its logic entity and the
 * entity number it shows; saving again rebuilds its rows from the logic entity's current,
 * non-deleted properties in index order. A relation card is identified by its parent and child
 * logic entities and always points at the child's latest card. An empty entity number saves
 * nothing, because there is no entity to show.
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class EntityCardDomainServiceImpl implements IEntityCardDomainService {

    private static final Log LOG = LogFactory.getLog(EntityCardDomainServiceImpl.class);

    /**
     * Loads entryentity so its rows can be cleared and rebuilt. It also loads creator and
     * createtime so an existing card keeps them when saved back.
     */
    private static final String CARD_FIELDS = "logicentity,metadatanum,creator,createtime,entryentity";

    private static final String REL_CARD_FIELDS = "logicentity,rellogicentity,entitycard,metadatanum";

    private final IBaseEntityService cardEntityService = CommonEntityServiceFactory.getEntityService("hrbm_entitycardentry");

    private final IBaseEntityService relCardEntityService = CommonEntityServiceFactory.getEntityService("hrbm_entityrelcard");

    private final IBaseEntityService logicEntityService = CommonEntityServiceFactory.getEntityService("hrbm_logicentity");

    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);

    @Override
    public void saveEntityCardAndRelEntityCard(long logicEntityId, String metaNumber) {
        // Only pid is read; a logic entity that is not found gives parent 0, so only its own card
        // is saved and no relation card.
        DynamicObject logicEntity = logicEntityService.queryOne("pid", new QFilter("id", "=", logicEntityId).toArray());
        long parentId = logicEntity == null ? 0L : logicEntity.getLong("pid_id");
        saveEntityCardAndRelEntityCard(logicEntityId, parentId, metaNumber);
    }

    @Override
    public void saveEntityCardAndRelEntityCard(long logicEntityId, long parentLogicEntityId, String metaNumber) {
        // Id 0 or an empty number returns before any query, so neither a card nor a relation card
        // is written.
        if (logicEntityId == 0L || StringUtils.isEmpty(metaNumber)) {
            LOG.info("EntityCardDomainServiceImpl.saveEntityCardAndRelEntityCard is end, because logicEntityId or metaNumber is empty");
            return;
        }
        DynamicObject card = saveEntityCard(logicEntityId, metaNumber);
        // Parent 0 marks a root logic entity; a parent equal to the entity itself is skipped too,
        // so no relation card links an entity to itself.
        if (parentLogicEntityId != 0L && parentLogicEntityId != logicEntityId) {
            saveRelEntityCard(parentLogicEntityId, logicEntityId, card, metaNumber);
        }
    }

    private DynamicObject saveEntityCard(long logicEntityId, String metaNumber) {
        // Logic entity plus entity number identify a card, so one logic entity may have cards for
        // several entity numbers.
        QFilter filter = new QFilter("logicentity", "=", logicEntityId).and("metadatanum", "=", metaNumber);
        DynamicObject card = cardEntityService.queryOne(CARD_FIELDS, filter.toArray());
        // Creator and create time are set only for a new card; an existing card keeps its original
        // values.
        if (card == null) {
            card = cardEntityService.generateEmptyDynamicObject();
            card.set("logicentity_id", logicEntityId);
            card.set("metadatanum", metaNumber);
            card.set("creator_id", RequestContext.get().getCurrUserId());
            card.set("createtime", new Date());
        }
        DynamicObjectCollection rows = card.getDynamicObjectCollection("entryentity");
        // Clearing first makes the rows an exact copy of the current properties: with properties
        // at index 10, 20 and 30, a card that held four rows ends with three, and a property
        // deleted since the last save drops out.
        rows.clear();
        List<DynamicObject> props = propDomainService.getPropInfobyLogicEntityId(logicEntityId);
        for (DynamicObject prop : props) {
            DynamicObject row = rows.addNew();
            row.set("prop", prop);
            row.set("propkey", prop.getString("propkey"));
            row.set("index", prop.getInt("index"));
        }
        // The card is saved before the relation card is written, because the relation card stores
        // this card's primary key.
        cardEntityService.save(card);
        return card;
    }

    private void saveRelEntityCard(long parentLogicEntityId, long logicEntityId, DynamicObject card, String metaNumber) {
        QFilter filter = new QFilter("logicentity", "=", parentLogicEntityId).and("rellogicentity", "=", logicEntityId);
        DynamicObject relCard = relCardEntityService.queryOne(REL_CARD_FIELDS, filter.toArray());
        // Parent and child ids are set only on creation, since they are the key the query above
        // matched.
        if (relCard == null) {
            relCard = relCardEntityService.generateEmptyDynamicObject();
            relCard.set("logicentity_id", parentLogicEntityId);
            relCard.set("rellogicentity_id", logicEntityId);
        }
        // Card reference and entity number are overwritten on every save, so an existing relation
        // card follows the child's most recent card.
        relCard.set("entitycard_id", card.getPkValue());
        relCard.set("metadatanum", metaNumber);
        relCardEntityService.save(relCard);
    }

    @Override
    public void deleteByLogicEntityIds(Set<Long> logicEntityIds) {
        // A null or empty set returns without deleting anything.
        if (CollectionUtils.isEmpty(logicEntityIds)) {
            return;
        }
        // Matches relation cards where any given entity is the parent or the child, so links in
        // both directions are removed.
        QFilter relFilter = new QFilter("logicentity", "in", logicEntityIds).or(new QFilter("rellogicentity", "in", logicEntityIds));
        relCardEntityService.delete(relFilter.toArray());
        // Cards are deleted after the relation cards that point at them.
        cardEntityService.delete(new QFilter("logicentity", "in", logicEntityIds).toArray());
    }
}
