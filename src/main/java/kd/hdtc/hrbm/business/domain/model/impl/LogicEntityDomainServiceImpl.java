/*
 * Operations on logic entities (hrbm_logicentity) offered to the logic-entity pages and the
 * case-rule handles. Finders read every header field and the property rows of the page entry, so
 * a record can be changed and saved back whole; references come with their own header fields.
 * Numbers of new logic entities are built as prefix + zero-padded sequence, where the prefix is
 * the current ISV, the app of the template and an underscore between parts, e.g. "isv_hom_0003".
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrbm.business.domain.model.entity.ITempMappingEntityService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class LogicEntityDomainServiceImpl implements ILogicEntityDomainService {

    private static final Log LOG = LogFactory.getLog(LogicEntityDomainServiceImpl.class);

    /**
     * Every header field plus the property rows of the page entry.
     */
    private static final String ALL_FIELDS = "number,name,maintitle,pid,bizobj,template,extmetanum,bizunit,isv,index,"
            + "mulline,menulocal,pubmenulocal,cusstatus,enable,creator,createtime,modifier,modifytime,entryentity";

    private static final String DEFAULT_NUM_LEN = "4";

    private final IBaseEntityService logicEntityService = CommonEntityServiceFactory.getEntityService("hrbm_logicentity");

    private final IBaseEntityService bizObjEntityService = CommonEntityServiceFactory.getEntityService("hrbm_bizobj");

    private final ITempMappingEntityService tempMappingEntityService = ServiceFactory.getService(ITempMappingEntityService.class);

    private final ILogicEntityRelEntityService logicEntityRelEntityService =
            ServiceFactory.getService(ILogicEntityRelEntityService.class);

    @Override
    public List<QFilter> getAddEntityMetadataF7QFilter(Long bizObjId) {
        // Entities already modelled under the business object (their own number, the extended
        // number and the related metadata) are left out of the entity picker.
        QFilter[] filters = bizObjId == null ? null : new QFilter("bizobj", "=", bizObjId).toArray();
        DynamicObject[] logicEntities = logicEntityService.query("number,extmetanum", filters);
        Set<String> usedNumbers = new LinkedHashSet<>(16);
        List<Long> logicEntityIds = new ArrayList<>(logicEntities.length);
        for (DynamicObject logicEntity : logicEntities) {
            logicEntityIds.add(logicEntity.getLong("id"));
            addIfNotEmpty(usedNumbers, logicEntity.getString("number"));
            addIfNotEmpty(usedNumbers, logicEntity.getString("extmetanum"));
        }
        if (!logicEntityIds.isEmpty()) {
            DynamicObject[] rels = logicEntityRelEntityService.query("metadatanum",
                    new QFilter("logicentity", "in", logicEntityIds).toArray());
            for (DynamicObject rel : rels) {
                addIfNotEmpty(usedNumbers, rel.getString("metadatanum"));
            }
        }
        List<QFilter> result = new ArrayList<>(1);
        if (!usedNumbers.isEmpty()) {
            result.add(new QFilter("number", "not in", usedNumbers));
        }
        return result;
    }

    @Override
    public DynamicObject structLogicEntityAndRel(String name, String number, MainEntityType mainEntityType, String bizObjId) {
        // Built, not saved. The relation to an existing entity is carried by extmetanum, and such a
        // logic entity counts as modelled (cusstatus "1"); the relation row itself is written when
        // the case of the logic entity runs.
        DynamicObject logicEntity = logicEntityService.generateEmptyDynamicObject();
        logicEntity.set("number", number);
        logicEntity.set("name", name);
        logicEntity.set("maintitle", name);
        Long bizObj = toLong(bizObjId);
        if (bizObj != null) {
            logicEntity.set("bizobj_id", bizObj);
        }
        logicEntity.set("index", getLogicEntityIndex(bizObj));
        logicEntity.set("isv", IsvUtils.getCurrentISV());
        logicEntity.set("enable", "1");
        if (mainEntityType != null) {
            logicEntity.set("extmetanum", mainEntityType.getName());
            logicEntity.set("cusstatus", "1");
        } else {
            logicEntity.set("cusstatus", "0");
        }
        logicEntity.set("creator_id", RequestContext.get().getCurrUserId());
        logicEntity.set("createtime", new Date());
        return logicEntity;
    }

    @Override
    public DynamicObject[] getLogicEntityByBizObjId(Set<Long> bizObjIds) {
        if (CollectionUtils.isEmpty(bizObjIds)) {
            return new DynamicObject[0];
        }
        return logicEntityService.query(ALL_FIELDS, new QFilter("bizobj", "in", bizObjIds).toArray(), "index asc, id asc");
    }

    @Override
    public DynamicObject[] getRootLogicEntityByBizObjId(long bizObjId) {
        QFilter filter = new QFilter("bizobj", "=", bizObjId).and(new QFilter("pid", "=", 0L));
        return logicEntityService.query(ALL_FIELDS, filter.toArray(), "index asc, id asc");
    }

    @Override
    public List<DynamicObject> getLogicEntityByBizObjIdSet(Set<Long> bizObjIds) {
        return new ArrayList<>(Arrays.asList(getLogicEntityByBizObjId(bizObjIds)));
    }

    @Override
    public DynamicObject getLogicEntityInfoById(Object tempId) {
        Long id = toLong(tempId);
        if (id == null || id == 0L) {
            return null;
        }
        return logicEntityService.queryOne(ALL_FIELDS, new QFilter("id", "=", id).toArray());
    }

    @Override
    public DynamicObject[] getLogicEntityInfoByIdList(List<Long> tmplIdList) {
        if (CollectionUtils.isEmpty(tmplIdList)) {
            return new DynamicObject[0];
        }
        return logicEntityService.query(ALL_FIELDS, new QFilter("id", "in", tmplIdList).toArray());
    }

    @Override
    public DynamicObject getValidLogicEntityInfoById(Object tempId) {
        Long id = toLong(tempId);
        if (id == null || id == 0L) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", id).and(new QFilter("enable", "=", "1"));
        return logicEntityService.queryOne(ALL_FIELDS, filter.toArray());
    }

    /**
     * The sub logic entities (children) of a logic entity under a business object; a null logic
     * entity gives the root ones, and a null business object does not restrict.
     */
    @Override
    public DynamicObject[] getLogicEntityBySubLogicEntity(Long bizObjId, Long logicEntityId) {
        QFilter filter = new QFilter("pid", "=", logicEntityId == null ? 0L : logicEntityId);
        if (bizObjId != null) {
            filter.and(new QFilter("bizobj", "=", bizObjId));
        }
        return logicEntityService.query(ALL_FIELDS, filter.toArray(), "index asc, id asc");
    }

    @Override
    public DynamicObject[] getLogicEntityInfoByNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return new DynamicObject[0];
        }
        return logicEntityService.query(ALL_FIELDS, new QFilter("number", "=", number).toArray());
    }

    @Override
    public void saveLogicEntity(DynamicObject logicEntity) {
        if (logicEntity == null) {
            return;
        }
        Object pk = logicEntity.getPkValue();
        boolean isNew = pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L);
        if (isNew) {
            if (logicEntity.containsProperty("creator") && logicEntity.getLong("creator_id") == 0L) {
                logicEntity.set("creator_id", RequestContext.get().getCurrUserId());
            }
            if (logicEntity.containsProperty("createtime") && logicEntity.getDate("createtime") == null) {
                logicEntity.set("createtime", new Date());
            }
        } else {
            if (logicEntity.containsProperty("modifier")) {
                logicEntity.set("modifier_id", RequestContext.get().getCurrUserId());
            }
            if (logicEntity.containsProperty("modifytime")) {
                logicEntity.set("modifytime", new Date());
            }
        }
        logicEntityService.save(logicEntity);
    }

    /**
     * The sequence given is used when that number is still free; otherwise, or without a
     * sequence, the next free one after the highest in use is applied for.
     */
    @Override
    public String getLogicEntityNumber(Long templateId, String name, Long number) {
        String tableNum = getNumberPrefix(templateId);
        if (number != null && number > 0L) {
            String candidate = tableNum + leftPad(String.valueOf(number), Integer.parseInt(DEFAULT_NUM_LEN));
            if (checkNumberIsEnable(candidate, tableNum)) {
                return candidate;
            }
            LOG.info("logic entity number {} of {} is taken, applying for the next one", candidate, name);
        }
        return applyMaxIndex(tableNum, DEFAULT_NUM_LEN, "");
    }

    @Override
    public Integer getLogicEntityIndex(Long bizObjId) {
        QFilter[] filters = bizObjId == null ? null : new QFilter("bizobj", "=", bizObjId).toArray();
        DynamicObject[] last = logicEntityService.query("index", filters, "index desc", 1);
        int maxIndex = last.length == 0 ? 0 : last[0].getInt("index");
        return maxIndex + 1;
    }

    /**
     * Custom columns whose key is not yet in the header are appended to it, in their own order;
     * columns already in the header keep their name.
     */
    @Override
    public void handleCustomColumn(ExportHeaderWriterFormat finalHeaderSubWriter7VO,
                                   Map<String, String> headMap,
                                   Map<String, String> customColumnMap) {
        if (headMap == null || CollectionUtils.isEmpty(customColumnMap)) {
            return;
        }
        for (Map.Entry<String, String> column : customColumnMap.entrySet()) {
            headMap.putIfAbsent(column.getKey(), column.getValue());
        }
    }

    @Override
    public boolean existsLogicEntityByPidAndName(Long pid, String name, Long bizobjId, Long id) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        QFilter filter = new QFilter("name", "=", name).and(new QFilter("pid", "=", pid == null ? 0L : pid));
        if (bizobjId != null) {
            filter.and(new QFilter("bizobj", "=", bizobjId));
        }
        if (id != null && id != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        return logicEntityService.isExists(filter);
    }

    /**
     * The number of the business object's app, or an empty string when the business object or
     * its app is missing.
     */
    @Override
    public String getLogicEntityAppId(Long bizObjId, String name, Long number) {
        if (bizObjId == null || bizObjId == 0L) {
            return "";
        }
        DynamicObject bizObj = bizObjEntityService.queryOne("app", new QFilter("id", "=", bizObjId).toArray());
        if (bizObj == null || bizObj.getDynamicObject("app") == null) {
            return "";
        }
        String appNumber = bizObj.getDynamicObject("app").getString("number");
        return appNumber == null ? "" : appNumber;
    }

    @Override
    public String applyMaxIndex(String tableNum, String numLen, String extNum) {
        String prefix = (tableNum == null ? "" : tableNum) + (extNum == null ? "" : extNum);
        int len = StringUtils.isEmpty(numLen) ? Integer.parseInt(DEFAULT_NUM_LEN) : Integer.parseInt(numLen.trim());
        long max = 0L;
        DynamicObject[] used = logicEntityService.query("number", new QFilter("number", "like", prefix + "%").toArray());
        for (DynamicObject logicEntity : used) {
            String rest = logicEntity.getString("number").substring(prefix.length());
            if (!rest.isEmpty() && rest.chars().allMatch(Character::isDigit)) {
                max = Math.max(max, Long.parseLong(rest));
            }
        }
        String next = prefix + leftPad(String.valueOf(max + 1), len);
        // A number taken by existing metadata is skipped as well.
        while (!checkNumberIsEnable(next, prefix)) {
            max++;
            next = prefix + leftPad(String.valueOf(max + 1), len);
        }
        return next;
    }

    @Override
    public boolean checkNumberIsEnable(String number, String tableNum) {
        if (StringUtils.isEmpty(number)) {
            return false;
        }
        if (StringUtils.isNotEmpty(tableNum) && !number.startsWith(tableNum)) {
            return false;
        }
        if (logicEntityService.isExists(new QFilter("number", "=", number))) {
            return false;
        }
        return !MetadataUtils.isExist(number);
    }

    @Override
    public DynamicObject[] getLogicEntityByTemplateId(List<Long> platTableIds) {
        if (CollectionUtils.isEmpty(platTableIds)) {
            return new DynamicObject[0];
        }
        return logicEntityService.query(ALL_FIELDS, new QFilter("template", "in", platTableIds).toArray());
    }

    /**
     * Logic entities whose business object belongs to one of the given apps, given by the app id
     * getLogicEntityAppId reports (the app number) or by hrbm_app id.
     */
    @Override
    public DynamicObject[] getLogicEntityByAppId(List<Object> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("bizobj.app.number", "in", appIds).or(new QFilter("bizobj.app", "in", appIds));
        return logicEntityService.query(ALL_FIELDS, filter.toArray());
    }

    /**
     * ISV, then the app of the template's entity when it is known, each followed by "_".
     */
    private String getNumberPrefix(Long templateId) {
        StringBuilder prefix = new StringBuilder(IsvUtils.getCurrentISV()).append('_');
        if (templateId == null || templateId == 0L) {
            return prefix.toString();
        }
        DynamicObject tempMapping = tempMappingEntityService.queryOne("template", new QFilter("id", "=", templateId).toArray());
        DynamicObject template = tempMapping == null ? null : tempMapping.getDynamicObject("template");
        String templateNumber = template == null ? null : template.getString("number");
        if (StringUtils.isNotEmpty(templateNumber) && MetadataUtils.isExist(templateNumber)) {
            String appId = MetadataUtils.getMainEntityType(templateNumber).getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                prefix.append(appId).append('_');
            }
        }
        return prefix.toString();
    }

    private static String leftPad(String value, int len) {
        StringBuilder padded = new StringBuilder(len);
        for (int i = value.length(); i < len; i++) {
            padded.append('0');
        }
        return padded.append(value).toString();
    }

    private static void addIfNotEmpty(Collection<String> target, String value) {
        if (StringUtils.isNotEmpty(value)) {
            target.add(value);
        }
    }

    /**
     * Ids come as numbers, numeric text (e.g. from run parameters) or a record; anything else is
     * no id.
     */
    private static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof DynamicObject) {
            return toLong(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = String.valueOf(id).trim();
        if (text.isEmpty() || !text.matches("-?\\d+")) {
            return null;
        }
        return Long.valueOf(text);
    }
}
