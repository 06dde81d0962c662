// Stand-in for hrdbs' domain metadata helpers: runtime types from the stand-in metadata cache, history-entity check from the parent template.
package kd.hdtc.hrdbs.business.domain.metadata.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrdbs.business.domain.metadata.impl.bo.MetadataBo;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class MetadataUtils {
    private MetadataUtils() {
    }

    /** Metadata summaries of the existing forms among the numbers, keyed by form id. */
    public static Map<String, MetadataBo> getMetadataBoByNumberMap(Collection<String> numbers) {
        Map<String, MetadataBo> result = new LinkedHashMap<>();
        for (String number : numbers) {
            String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
            if (id != null) {
                MetadataBo bo = new MetadataBo();
                bo.setId(id);
                bo.setNumber(number);
                bo.setName(EntityMetadataCache.getDataEntityType(number).getDisplayName());
                result.put(id, bo);
            }
        }
        return result;
    }

    /** The header field numbers of an entity and its entries' fields as entry.field (no id). */
    public static List<String> getQueryFieldNumberList(String entityNumber) {
        List<String> result = new ArrayList<>();
        for (IDataEntityProperty p : getMainEntityType(entityNumber).getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    if (!(f instanceof DynamicCollectionProperty) && !"id".equals(f.getName())) {
                        result.add(p.getName() + "." + f.getName());
                    }
                }
            } else if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                result.add(p.getName());
            }
        }
        return result;
    }

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Whether the entity inherits a history template (anything but COMMON_TPL); fails when it has no metadata. */
    public static boolean hisEntity(String entityNumber) {
        String tpl = HisModelController.getInstance().entityInhRelation(entityNumber);
        return !EnumEntityTpl.COMMON_TPL.getNumber().equals(tpl);
    }
}
