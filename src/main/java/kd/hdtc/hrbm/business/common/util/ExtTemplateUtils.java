/*
 * Reads the runtime entity metadata behind a template form and appends one row per eligible
 * header-level field into an extension-property collection. Each row records the field's name,
 * field-type code, key, required flag, parsed configuration and the current ISV id. When
 * supportContainWhite is true, the main entity produces a primary-key row through
 * structPrimaryKeyEntry instead of being dropped. Keys in excludeColumns get proptype "20" and
 * their own running index (10, 20, 30…). All other fields get proptype "10" and take, in order,
 * the next index from the caller's list.
 */
package kd.hdtc.hrbm.business.common.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.hdtc.hrbm.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrbm.business.common.metadatafield.parse.MetaDataFieldParserFactory;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 扩展模版工具类
 **/
public class ExtTemplateUtils {

    /**
     * 处理扩展模版字段数据
     *
     * @param templateId            模版id
     * @param excludeColumns        排除字段集合
     * @param supportContainWhite   是否支持包含白名单
     * @param propEntry             扩展字段集合
     * @param propIndexList         非排除字段依次使用的序号
     */
    public static void handleExtTemplateField(boolean supportContainWhite, Set<String> excludeColumns, String templateId,
                                               DynamicObjectCollection propEntry, LinkedList<Integer> propIndexList) {
        // The template id is first resolved to its main entity type, whose name is the number used
        // to read the runtime entity metadata. getItems then returns every element, entries and
        // their child fields included, as one flat list.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(templateId);
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        // 获取当前所有的分录实体ID集合
        Set<String> entryEntityIdSet = items.stream()
            .filter(item -> item instanceof EntryEntity)
            .map(EntityItem::getId)
            .collect(Collectors.toSet());
        //处理模板字段内容
        int[] start = {10};
        // start is a one-element array so the lambda can advance the counter; excluded keys
        // receive 10, 20, 30 in the order the items appear.
        items.forEach(item -> {
            // In white-list mode an excluded key is dropped here entirely, so the proptype "20"
            // branch below is reached only when supportContainWhite is false.
            if (excludeColumns.contains(item.getKey()) && supportContainWhite) {
                return;
            }
            // In white-list mode the main entity yields the primary-key row; otherwise the check
            // further down skips it.
            if (item instanceof MainEntity && supportContainWhite) {
                structPrimaryKeyEntry(propEntry, item, items, mainEntityType);
                return;
            }
            // Entry entities and any item whose parent id is in the entry id set are skipped, so
            // only header-level fields become rows.
            if (item instanceof EntryEntity || entryEntityIdSet.contains(item.getParentId())) {
                return;
            }
            if (item instanceof MainEntity) {
                return;
            }
            // A multi-basedata field counts only if it has a table name; any other field needs a
            // column name, except basedata property fields, which are kept without one.
            if (item instanceof MulBasedataField) {
                if (HRStringUtils.isEmpty(((MulBasedataField) item).getTableName())) {
                    return;
                }
            } else if (HRStringUtils.isEmpty(((Field) item).getFieldName()) && !(item instanceof BasedataPropField)) {
                return;
            }
            // addNew appends the row to propEntry at once, so an item that passes the filters
            // always yields a row, even when no parser is found.
            DynamicObject propDyc = propEntry.addNew();
            propDyc.set("ename", item.getName());

            // The type code is looked up by the item's concrete class name; if the class is not in
            // the map, no parser is found and fieldconfig and fieldextattrname stay unset.
            String fieldType = MetaDataFieldParserFactory.META_FIELD_MAP.get(item.getClass().getName());
            propDyc.set("fieldtype", fieldType);
            propDyc.set("epropkey", item.getKey());
            propDyc.set("must", ((Field) item).isMustInput());
            //初始化扩展数据默认字段状态为未建模
            propDyc.set("ecusstatus", "0");
            IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
            if (metaDataFieldParser != null) {
                String alias;
                // Org fields are cast to BasedataField so the parser's overload for that type is
                // used.
                if (item instanceof OrgField) {
                    alias = metaDataFieldParser.fieldConfigContent((BasedataField) item, items);
                } else {
                    alias = metaDataFieldParser.fieldConfigContent(item, items);
                }
                propDyc.set("fieldconfig", alias);
                // The configuration text returned by fieldConfigContent is parsed a second time to
                // obtain the extension attribute name.
                propDyc.set("fieldextattrname", metaDataFieldParser.parseAlias(alias));
            }
            //扩展的isv
            propDyc.set("eisv", ISVService.getISVInfo().getId());
            propDyc.set("extend", Boolean.TRUE);
            // Example with supportContainWhite false and excludeColumns {a, b}: fields a, x, b get
            // eindex 10, the first polled value, and 20. Once propIndexList is empty, poll returns
            // null and eindex is set to null.
            if (excludeColumns.contains(item.getKey())) {
                propDyc.set("proptype", "20");
                propDyc.set("eindex", start[0]);
                start[0] += 10;
            } else {
                propDyc.set("proptype", "10");
                propDyc.set("eindex", propIndexList.poll());
            }
        });
    }

    /**
     * 保存主键ID到扩展属性
     *
     * @param propEntry      扩展字段集合
     * @param item           主实体
     * @param items          实体元素集合
     * @param mainEntityType 主实体类型
     */
    private static void structPrimaryKeyEntry(DynamicObjectCollection propEntry, EntityItem<?> item, List<EntityItem<?>> items,
                                              MainEntityType mainEntityType) {
        // The first PKFieldProp among the main entity's properties is taken as the key; if there
        // is none, no row is added.
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        Optional<IDataEntityProperty> primaryKeyProp = properties.stream().filter(prop -> (prop instanceof PKFieldProp)).findFirst();
        if (!primaryKeyProp.isPresent()) {
            return;
        }
        IDataEntityProperty primaryKey = primaryKeyProp.get();
        String fieldType;
        // Only long and varchar keys are mapped, to the BigIntField and TextField type codes; any
        // other key type adds no row.
        if (primaryKey instanceof LongProp) {
            fieldType = MetaDataFieldParserFactory.META_FIELD_MAP.get("kd.bos.metadata.entity.commonfield.BigIntField");
        } else if (primaryKey instanceof VarcharProp) {
            fieldType = MetaDataFieldParserFactory.META_FIELD_MAP.get("kd.bos.metadata.entity.commonfield.TextField");
        } else {
            return;
        }
        DynamicObject propDyc = propEntry.addNew();
        propDyc.set("must", Boolean.TRUE);
        propDyc.set("fieldtype", fieldType);
        propDyc.set("ename", "ID");
        propDyc.set("epropkey", primaryKey.getName());
        // The key row is always named "ID", placed at index 1, and marked required and primary,
        // while epropkey holds the property's real name.
        propDyc.set("eindex", 1);
        //初始化扩展数据默认字段状态为未建模
        propDyc.set("ecusstatus", "0");
        propDyc.set("proptype", "10");
        IMetaDataFieldParser metaDataFieldParser = MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType);
        if (metaDataFieldParser != null) {
            // The parser receives the main entity item itself, not a field, to build the
            // configuration text.
            String alias = metaDataFieldParser.fieldConfigContent(item, items);
            propDyc.set("fieldconfig", alias);
            propDyc.set("fieldextattrname", metaDataFieldParser.parseAlias(alias));
        }
        //扩展的isv
        propDyc.set("eisv", ISVService.getISVInfo().getId());
        propDyc.set("extend", Boolean.TRUE);
        propDyc.set("primary", Boolean.TRUE);
    }

}
