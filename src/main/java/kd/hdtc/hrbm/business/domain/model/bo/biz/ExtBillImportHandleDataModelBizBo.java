/*
 * Prepares the property rows of the logic entity page when an extension bill is imported. The bill
 * number comes from the page's custom parameters. ExtTemplateUtils processes the entryentity rows
 * against a list of property indexes and a blacklist of columns. Every row is then stamped with
 * ecusstatus "1". Rows whose property key names a field declared directly on the bill's header are
 * also marked as not extended. The two steps must run in this order so that the stamping also
 * covers whatever ExtTemplateUtils leaves in the collection.
 */
package kd.hdtc.hrbm.business.domain.model.bo.biz;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.util.ExtTemplateUtils;
import kd.hdtc.hrbm.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 扩展单据引入处理数据包
 */
public class ExtBillImportHandleDataModelBizBo extends AbstractHandleDataModelBizCaseBo {

    /**
     * The blacklist comes from this service and is passed to ExtTemplateUtils as the columns to
     * exclude.
     */
    private final IBaseConfigDomainService iBaseConfigDomainService = ServiceFactory.createInstance(IBaseConfigDomainService.class);
    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);

    public ExtBillImportHandleDataModelBizBo(LogicEntityPageSourceParam logicEntityPageSourceParam) {
        super(logicEntityPageSourceParam);
    }

    @Override
    public void handle() {
        // String.valueOf turns a missing parameter into the text "null", so the lookups below
        // receive that string rather than a null.
        String extBill = String.valueOf(logicEntityPageSourceParam.getCustomParamMap().get("selectedExtBillNumber"));
        DynamicObjectCollection entryEntity = logicEntityPageSourceParam.getDataModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 处理扩展元数据实体字段
        LinkedList<Integer> propIndexList = propDomainService.getPropIndexList(null, MetadataUtils.getMainEntityType(extBill).getProperties().size());
        Set<String> excludeColumns = iBaseConfigDomainService.getPropBlackList();
        // This runs before handleEntryPropFields, which walks every row of entryEntity, so any
        // rows it leaves in the collection also get stamped.
        ExtTemplateUtils.handleExtTemplateField(true, excludeColumns, extBill, entryEntity, propIndexList);
        // 处理实体字段
        handleEntryPropFields(entryEntity, extBill);
    }

    /**
     * Sets ecusstatus to "1" on every row. Sets extend to false only on rows whose epropkey is the
     * key of a non-inherited header field; all other rows keep their current extend value.
     */
    private void handleEntryPropFields(DynamicObjectCollection entryEntity, String extBill) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(extBill);
        // Resolves the metadata id from the main entity's name, then reads the runtime entity
        // metadata. Its items carry the inherit flag and parent ids that the filters below use.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Entity),
                MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        // Collects the ids of the entry entities. A field is then excluded if it is one of them or
        // if its parent is one of them, which leaves only header fields.
        Set<String> entryEntityIdSet = entityMetadata.getItems()
                .stream()
                .filter(item -> item instanceof EntryEntity)
                .map(item -> item.getId())
                .collect(Collectors.toSet());
        // 非继承且不属于分录的字段
        Set<String> nonInheritKeySet = items.stream()
                .filter(item -> !item.isInherit() && !(item instanceof EntryEntity) && item instanceof Field
                        && !HRStringUtils.isEmpty(((Field) item).getFieldName())
                        && !entryEntityIdSet.contains(item.getId())
                        && !entryEntityIdSet.contains(item.getParentId()))
                .map(item -> item.getKey())
                .collect(Collectors.toSet());
        // Example: a header field with key "x" that is not inherited and has a field name gets
        // extend false. A field inside an entry entity, or an inherited one, still gets ecusstatus
        // "1" but keeps its extend value.
        entryEntity.forEach(entry -> {
            entry.set("ecusstatus", "1");
            if (nonInheritKeySet.contains(entry.getString("epropkey"))) {
                entry.set("extend", false);
            }
        });
    }
}
