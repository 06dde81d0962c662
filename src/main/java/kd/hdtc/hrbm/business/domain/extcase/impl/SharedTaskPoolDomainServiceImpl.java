/*
 * Keeps shared task pool records in step with the query-list pool ("task_querylistpool"), and
 * builds from them the inputs for generating the processing and finished query schemes. The two
 * buildGenParam methods assemble a QueryGenParam in a fixed order: main entity, query list, sub
 * entity from the source bill, then the field list, which reads the entities already set, and
 * finally operations and permission items from design metadata. syncCustomTaskPool copies a shared
 * pool into the query-list pool. syncTaskQueryListPool goes the other way, pages through the
 * query-list pool and converts rows that belong to HR apps into new shared pool records.
 * generatepermRel appends permission-relation rows for the pool's two query-config entities.
 */
package kd.hdtc.hrbm.business.domain.extcase.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.extcase.SharedTaskPoolDomainService;
import kd.hdtc.hrbm.business.domain.extcase.entity.SharedTaskPoolEntityService;
import kd.hdtc.hrbm.common.constant.SharedTaskPoolConstants;
import kd.hdtc.hrbm.common.exception.HRBMBizException;
import kd.hdtc.hrbm.common.msgEnum.SharedTaskPoolEnum;
import kd.hdtc.hrdbs.business.application.external.IBizAppDomainService;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IMetadataEntityService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.context.DesignMetadataParser;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.pojo.query.QueryEntity;
import kd.hdtc.hrdbs.common.pojo.query.QueryField;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.pojo.query.QueryList;
import kd.hdtc.hrdbs.common.pojo.query.RelationCondition;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 共享任务池service impl.
 */
public class SharedTaskPoolDomainServiceImpl implements SharedTaskPoolDomainService {

    private static final Log LOG = LogFactory.getLog(SharedTaskPoolDomainServiceImpl.class);

    /**
     * Fixed function-node id passed as the unit of every generated query scheme, for both
     * processing and finished.
     */
    private static final String MENU_ID = "413WWOJAHM45";
    private static final String OPERATIONS = "Operations";
    private static final String PERMISSION_ITEMS = "PermissionItems";
    /**
     * Permission-item code used both to find the existing relation record and as the item written
     * on every new relation row.
     */
    private static final String QUERY_PERM_CODE = "QXX0001";
    /**
     * Fields loaded from "hrcs_permrelat", including the entry rows that generatepermRel appends
     * to and then saves.
     */
    private static final String QUERY_FIELDS = "id,entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.entitynum,entryentity.app,entryentity.permitemid,entryentity.permitem,entryentity.issyspreset";

    /**
     * ORM serviceHelper.
     */
    SharedTaskPoolEntityService sharedTaskPoolEntityService = ServiceFactory.getService(SharedTaskPoolEntityService.class);

    /**
     * extend serviceHelper.
     */
    IMetadataEntityService metadataEntityService = kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IMetadataEntityService.class);

    /**
     * Query-list pool records; they share primary keys with shared pool records, because both sync
     * directions copy the id across.
     */
    private final IBaseEntityService queryTaskPoolEntityService = CommonEntityServiceFactory.getEntityService("task_querylistpool");
    private final IBaseEntityService bosFormMetaEntityService = CommonEntityServiceFactory.getEntityService("bos_formmeta");
    private final IBaseEntityService bosEntityObjectEntityService = CommonEntityServiceFactory.getEntityService("bos_entityobject");
    private final IBaseEntityService permrelatEntityService = CommonEntityServiceFactory.getEntityService("hrcs_permrelat");
    private final IBaseEntityService appEntityService = CommonEntityServiceFactory.getEntityService("bos_devportal_bizapp");

    IBizAppDomainService bizAppDomainService = kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBizAppDomainService.class);

    /**
     * Fields returned by queryTaskPoolById; entry entities and config numbers are not among them.
     */
    private static final String SELECT_FIELD = "id,name,number,enable,sourcebill,description,processquerylistname,"
            + "processquerylist,finishquerylistname,finishquerylist,isv";

    @Override
    public DynamicObject queryTaskPoolById(Object pkId) {
        return sharedTaskPoolEntityService.queryOne(SELECT_FIELD, pkId);
    }

    /**
     * Gathers the four scheme/list numbers of every pool, enabled or not, so a caller can see
     * which numbers are already taken.
     */
    @Override
    public List<String> getAllShareTaskNumbers() {
        // 查询所有已存在的共享处理任务, 包括已禁用的。
        final DynamicObject[] result = sharedTaskPoolEntityService.query("processqueryconf,finishqueryconf,processquerylist,finishquerylist", null);
        if (ObjectUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        // Each pool adds exactly four entries, so capacity is four per record, and numbers
        // repeated across pools stay duplicated.
        List<String> numberList = Lists.newArrayListWithCapacity(result.length * 4);
        Arrays.stream(result).forEach(task -> {
            numberList.add(task.getString("processqueryconf"));
            numberList.add(task.getString("processquerylist"));
            numberList.add(task.getString("finishqueryconf"));
            numberList.add(task.getString("finishquerylist"));
        });
        // 移除一个空字符串项
        numberList.remove("");
        return numberList;
    }

    /**
     * Parses a JSON object of string to string; a null or empty input gives an empty map rather
     * than a parse error.
     */
    @Override
    public Map<String, String> jsonStr2Map(String fieldStr) {
        if (HRStringUtils.isEmpty(fieldStr)) {
            return new HashMap<>();
        }
        // LinkedHashMap keeps the keys in the order they appear in the JSON text.
        return JSONObject.parseObject(fieldStr,
                new TypeReference<LinkedHashMap<String, String>>() {
                });
    }

    /**
     * buildGenParamForFinish.
     *
     * @param taskPool taskPool
     * @return queryGenParam
     */
    @Override
    public QueryGenParam buildGenParamForFinish(final DynamicObject taskPool) {
        // Field rows of the finished scheme; the process variant reads "processentryentity"
        // instead, and the two methods otherwise differ only in the field keys and metadata number
        // they use.
        final DynamicObjectCollection finishEntryEntity = taskPool.getDynamicObjectCollection("finishentryentity");

        final QueryGenParam queryGenParam = new QueryGenParam();
        // 应用标识
        String appId = BizAppServiceHelp.getAppIdByAppNumber("hstc");
        queryGenParam.setAppId(appId);
        // 查询方案标识
        queryGenParam.setNumber(taskPool.getString("finishqueryconf"));
        // 查询方案名称
        queryGenParam.setName(taskPool.getLocaleString("finishqueryconfname").getLocaleValue());
        // 主实体
        queryGenParam.setMainEntity(buildMainEntity(taskPool.getDynamicObject("mainqueryh").getString("number")));
        // 查询方案
        queryGenParam.setQueryList(buildQueryListForFinish(taskPool));
        // 同步单据的功能节点 "413WWOJAHM45"
        queryGenParam.setUnit(MENU_ID);
        // 动态单的关联实体信息
        queryGenParam.setSubQueryEntityList(buildSubQueryEntityList(taskPool));
        // 查询方案字段
        queryGenParam.setQueryFieldList(buildQueryFieldList(queryGenParam, finishEntryEntity, "finish"));
        // 构建bos新版页面功能行权限
        final List<Map<String, Object>> editParamList = buildOps(metadataEntityService.getDesignMetadata("hstc_sscbasedatafinish"));
        queryGenParam.setEntityOperationList(editParamList.get(0).get(OPERATIONS));
        queryGenParam.setPermissionItemsList(editParamList.get(0).get(PERMISSION_ITEMS));
        return queryGenParam;
    }

    /**
     * buildGenParamForProcess.
     *
     * @param taskPool taskPool
     * @return queryGenParam
     */
    @Override
    public QueryGenParam buildGenParamForProcess(final DynamicObject taskPool) {
        final DynamicObjectCollection processEntryEntity = taskPool.getDynamicObjectCollection("processentryentity");

        final QueryGenParam queryGenParam = new QueryGenParam();
        // 应用标识
        String appId = BizAppServiceHelp.getAppIdByAppNumber("hstc");
        queryGenParam.setAppId(appId);
        // 查询方案标识
        queryGenParam.setNumber(taskPool.getString("processqueryconf"));
        // 查询方案名称
        queryGenParam.setName(taskPool.getLocaleString("processqueryconfname").getLocaleValue());
        // 主实体
        queryGenParam.setMainEntity(buildMainEntity(taskPool.getDynamicObject("mainquery").getString("number")));
        // 查询方案
        queryGenParam.setQueryList(buildQueryListForProcess(taskPool));
        // 同步单据的功能节点 "413WWOJAHM45"
        queryGenParam.setUnit(MENU_ID);
        // 动态单的关联实体信息
        queryGenParam.setSubQueryEntityList(buildSubQueryEntityList(taskPool));
        // 查询方案字段
        queryGenParam.setQueryFieldList(buildQueryFieldList(queryGenParam, processEntryEntity, "process"));
        // 构建bos新版页面功能行权限
        final List<Map<String, Object>> editParamList = buildOps(metadataEntityService.getDesignMetadata("hstc_sscbasedataprocess"));
        queryGenParam.setEntityOperationList(editParamList.get(0).get(OPERATIONS));
        queryGenParam.setPermissionItemsList(editParamList.get(0).get(PERMISSION_ITEMS));
        return queryGenParam;
    }


    /**
     * Pushes one shared pool into the query-list pool under the same id: an existing record gets
     * only its name refreshed, otherwise a full record is built. Returns false instead of throwing
     * when the source bill is missing or the save fails.
     */
    @Override
    public boolean syncCustomTaskPool(final DynamicObject taskPool) {
        long pkId = taskPool.getLong("id");
        final DynamicObject hrTaskPool = queryTaskPoolEntityService.queryOne("id,name", pkId);
        // 已存在
        if (!ObjectUtils.isEmpty(hrTaskPool)) {
            // On update only the name is synced; number, status, main queries and linked lists of
            // an existing record are left as they are.
            hrTaskPool.set("name", taskPool.getLocaleString("name"));
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    "task_querylistpool", new DynamicObject[]{hrTaskPool}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                LOG.info("syncCustomTaskPool update,error info:{}", operationResult.getMessage());
                return false;
            }
            return true;
        }
        // 不存在则新建
        final DynamicObject newTaskPool = queryTaskPoolEntityService.generateEmptyDynamicObject();
        newTaskPool.set("id", pkId);
        newTaskPool.set("number", taskPool.getString("number"));
        newTaskPool.set("name", taskPool.getLocaleString("name"));
        newTaskPool.set("status", taskPool.getString("status"));
        newTaskPool.set("enable", taskPool.getString("enable"));
        newTaskPool.set("mainquery", taskPool.getDynamicObject("mainquery"));
        newTaskPool.set("mainqueryh", taskPool.getDynamicObject("mainqueryh"));
        newTaskPool.set("realbillnumber", taskPool.getString("realbillnumber"));
        String processQueryListNumber = taskPool.getString("processquerylist");
        String finishQueryListNumber = taskPool.getString("finishquerylist");
        DynamicObject sourceBill = taskPool.getDynamicObject("sourcebill");
        // The new record is never saved without a source bill, because the bill link is resolved
        // from it below.
        if (ObjectUtils.isEmpty(sourceBill)) {
            LOG.info("syncCustomTaskPool,the sourceBill is empty");
            return false;
        }
        // Guava ImmutableList.of rejects null elements, so both list numbers must be non-null to
        // reach the query.
        List<String> queryNumberList = ImmutableList.of(processQueryListNumber, finishQueryListNumber,
                sourceBill.getString("id"));
        DynamicObject[] querListArr = bosFormMetaEntityService.query("id,number", new QFilter("number", "in", queryNumberList).toArray());
        // Each returned form is sorted by number: a match on the processing list number fills
        // "querylist", then a match on the finished number fills "querylisth", and any other form,
        // here the one matched by the bill id, fills "bill". If both list numbers are equal, only
        // "querylist" is filled.
        Arrays.stream(querListArr).forEach(query -> {
            String number = query.getString("number");
            if (HRStringUtils.equals(processQueryListNumber, number)) {
                newTaskPool.set("querylist", query);
            } else if (HRStringUtils.equals(finishQueryListNumber, number)) {
                newTaskPool.set("querylisth", query);
            } else {
                newTaskPool.set("bill", query);
            }
        });
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "task_querylistpool", new DynamicObject[]{newTaskPool}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            LOG.info("syncCustomTaskPool save,error info:{}", operationResult.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void deleteTaskPoolById(Object id) {
        sharedTaskPoolEntityService.delete(id);
    }

    @Override
    public List<DynamicObject> getTaskPoolByIds(Set<Long> idSet) {
        final DynamicObject[] result = sharedTaskPoolEntityService.query("id,enable", new QFilter("id", "in", idSet).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        return ConvertUtils.toList(result);
    }

    /**
     * Appends two rows, one for the processing and one for the finished query-config entity, to
     * the first permission-relation record bound to the task entities under QUERY_PERM_CODE, then
     * saves it. Throws HRBMBizException if validation fails, but returns quietly when no relation
     * record exists.
     */
    @Override
    public void generatepermRel(DynamicObject taskPool) {
        // 查询task_task/task_taskhistory实体对应的权限项关系
        QFilter entityQFilter = new QFilter("entitytype", "in", SharedTaskPoolConstants.ENTITY_TAG_LIST);
        QFilter permQFilter = new QFilter("mainpermitem", "=", QUERY_PERM_CODE);
        // Maps each task entity to the config number that gets a row; as a HashMap it gives no
        // fixed order for the two rows.
        Map<String, String> mainEntiyMappingMap = Maps.newHashMapWithExpectedSize(16);
        mainEntiyMappingMap.put("task_task", taskPool.getString("processqueryconf"));
        mainEntiyMappingMap.put("task_taskhistory", taskPool.getString("finishqueryconf"));
        DynamicObject[] permArr = permrelatEntityService.query(QUERY_FIELDS, entityQFilter.and(permQFilter).toArray());
        DynamicObject permDy = null;
        if (ObjectUtils.isEmpty(permArr)) {
            LOG.info("can not find task_task perm");
            return;
        } else {
            permDy = permArr[0];
        }
        // Only permArr[0] gets new rows, yet the whole array is saved below, so any extra records
        // are saved unchanged.
        if (permArr.length > 1) {
            LOG.warn("find {} size perm, handle first perm item", permArr.length);
        }
        for (Map.Entry<String, String> entry : mainEntiyMappingMap.entrySet()) {
            // 实体编码
            String queryConfNumber = entry.getValue();
            if (ObjectUtils.isEmpty(permArr)) {
                return;
            }
            // save row
            DynamicObjectCollection entryEntityCollection = permDy.getDynamicObjectCollection("entryentity");
            // The config number is resolved to a form id so that its runtime metadata can yield
            // the owning biz app for the row's "app" field.
            String queryConfId = MetadataDao.getIdByNumber(queryConfNumber, MetaCategory.Form);
            DynamicObject newRow = entryEntityCollection.addNew();
            newRow.set("entitytypeid", bosEntityObjectEntityService.queryOne("id", queryConfNumber));
            newRow.set("app", appEntityService.queryOne("id", MetadataDao.readRuntimeMeta(queryConfId, MetaCategory.Form).getBizappId()));
            newRow.set("permitemid", QUERY_PERM_CODE);
            newRow.set("issyspreset", false);
            // Each pass rewrites "permitem" on every row of the collection, old rows included, so
            // after the loop all rows carry QUERY_PERM_CODE.
            entryEntityCollection.stream().forEach(it -> it.set("permitem", QUERY_PERM_CODE));
        }
        // Success is judged from the validation result of the save, not from
        // operationResult.isSuccess().
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hrcs_permrelat", permArr, OperateOption.create());
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        boolean success = validateResult.isSuccess();
        if (!success) {
            LOG.warn("generate perm error, {}", validateResult);
            throw new HRBMBizException(SharedTaskPoolEnum.RELATEION_FAIL.get());
        }
    }

    /**
     * buildQueryFieldList.
     *
     * @param queryGenParam  queryGenParam
     * @param entryEntity    entryEntity
     * @param fieldSuffix    fieldSuffix
     * @return fieldList
     */
    private List<QueryField> buildQueryFieldList(QueryGenParam queryGenParam, DynamicObjectCollection entryEntity, String fieldSuffix) {
        List<QueryField> fieldList = Lists.newArrayList();
        final AtomicInteger fastSearchCount = new AtomicInteger();
        QueryEntity mainEntity = queryGenParam.getMainEntity();
        String mainEntityNumber = mainEntity.getNumber();
        // Only the first sub entity is matched; buildSubQueryEntityList always returns a list of
        // exactly one.
        QueryEntity sonEntity = queryGenParam.getSubQueryEntityList().get(0);
        String sonEntityNumber = sonEntity.getNumber();
        entryEntity.forEach(row -> {
            String entityNumber = row.getString("entitynumber" + fieldSuffix);
            if (HRStringUtils.equals(entityNumber, mainEntityNumber)) {
                QueryField queryField = structQueryField(row, mainEntity, fieldSuffix);
                String setList = row.getString("setlistfield" + fieldSuffix);
                if (StringUtils.isNotBlank(setList) && HRStringUtils.equals("true", setList)) {
                    fieldList.add(queryField);
                }
                // Fast-search rows of the main entity are counted even when setlist is not "true"
                // and the field is left out of the list.
                if (queryField.isFastFilter()) {
                    fastSearchCount.getAndIncrement();
                }
            } else if (HRStringUtils.equals(entityNumber, sonEntityNumber)) {
                QueryField queryField = structQueryField(row, sonEntity, fieldSuffix);
                fieldList.add(queryField);
                if (queryField.isFastFilter()) {
                    fastSearchCount.getAndIncrement();
                }
            }
        });
        // 业务规则: 最多10个快速搜索
        if (fastSearchCount.get() > 10) {
            throw new IllegalArgumentException(ResManager.loadKDString("最多设置10个快速搜索条件。", "SharedTaskPoolEnum_35", "hdtc-hrbm-business"));
        }
        return fieldList;
    }

    /**
     * Reads the row's suffixed columns and builds one field bound to the given entity; header and
     * schema filters are always on.
     */
    private QueryField structQueryField(DynamicObject row, QueryEntity queryEntity, String fieldSuffix) {
        String fieldNumber = row.getString("fieldnumber" + fieldSuffix);
        String fieldName = row.getString("fieldname" + fieldSuffix);
        String sharedTaskListName = row.getString("sharedtasklistname" + fieldSuffix);
        boolean filter = row.getBoolean("filter" + fieldSuffix);
        boolean hide = row.getBoolean("hide" + fieldSuffix);
        boolean fastSearch = row.getBoolean("fastsearch" + fieldSuffix);
        QueryField queryField = new QueryField();
        // A non-empty shared task list name takes precedence over the field's own name as the
        // column caption.
        queryField.setFieldName(HRStringUtils.isEmpty(sharedTaskListName) ? fieldName : sharedTaskListName);
        // Keeps the text after the first dot: "bill.amount" becomes "amount", and a number with no
        // dot is kept whole, because indexOf gives -1 and the substring then starts at 0.
        queryField.setFieldNumber(fieldNumber.substring(fieldNumber.indexOf(".") + 1));
        queryField.setNormalQueryFilter(filter);
        queryField.setVisible(!hide);
        queryField.setTableHeaderFilter(true);
        queryField.setSchemaFilter(true);
        // Fast search also turns the column into a hyperlink; without it both flags stay at the
        // QueryField defaults.
        if (fastSearch) {
            queryField.setFastFilter(true);
            queryField.setHyperLink(true);
        }
        queryField.setQueryEntity(queryEntity);
        return queryField;
    }

    /**
     * Parses design metadata into per-entity maps whose OPERATIONS and PERMISSION_ITEMS entries
     * the buildGenParam methods read.
     */
    private List<Map<String, Object>> buildOps(final Map<String, Object> sourceMetaData) {
        final DesignMetadataParser sourceDesignMetadataParser = new DesignMetadataParser(sourceMetaData);
        return sourceDesignMetadataParser.getEntityMetadata();
    }

    /**
     * Builds the single sub entity from the pool's source bill, with alias equal to the bill
     * number, so field numbers can be prefixed by it.
     */
    private List<QueryEntity> buildSubQueryEntityList(DynamicObject taskPool) {

        final DynamicObject sourceBill = taskPool.getDynamicObject("sourcebill");
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.setNumber(sourceBill.getString("number"));
        queryEntity.setName(sourceBill.getLocaleString("name").getLocaleValue());
        queryEntity.setAlias(sourceBill.getString("number"));
        queryEntity.setRelationConditionList(buildConditionList(sourceBill));
        return Lists.newArrayList(queryEntity);

    }

    /**
     * Joins the main entity's "billlongid" to the source bill's id. For a bill numbered "hr_bill"
     * named "Bill", the sub property is "hr_bill.id" and its display name "Bill.Fid(hr_bill.id)".
     */
    private List<RelationCondition> buildConditionList(DynamicObject sourceBill) {
        RelationCondition relationCondition = new RelationCondition();
        relationCondition.setMainEntityProp("billlongid");
        relationCondition.setMainEntityPropName(SharedTaskPoolEnum.BILL_ID.get());
        String sonBillNumber = new StringBuilder(sourceBill.getString("number")).append(".").append("id").toString();
        relationCondition.setSubEntityProp(sonBillNumber);
        String sonBillName = new StringBuilder(sourceBill.getLocaleString("name").getLocaleValue()).append(".").append("Fid")
                .append('(').append(sonBillNumber).append(')').toString();
        relationCondition.setSubEntityPropName(sonBillName);
        return Lists.newArrayList(relationCondition);
    }

    /**
     * The processing list is tied to a fixed related list number; the finished variant below uses
     * its own fixed number.
     */
    private QueryList buildQueryListForProcess(DynamicObject taskPool) {
        QueryList queryList = new QueryList();
        queryList.setGenerateSeq(true);
        queryList.setListName(taskPool.getLocaleString("processquerylistname").getLocaleValue());
        queryList.setListNumber(taskPool.getString("processquerylist"));
        queryList.setRelQueryListNumber("hstc_sscbdprocess_ql");
        return queryList;
    }

    private QueryList buildQueryListForFinish(DynamicObject taskPool) {
        QueryList queryList = new QueryList();
        queryList.setGenerateSeq(true);
        queryList.setListName(taskPool.getLocaleString("finishquerylistname").getLocaleValue());
        queryList.setListNumber(taskPool.getString("finishquerylist"));
        queryList.setRelQueryListNumber("hstc_sscbdfinish_ql");
        return queryList;
    }

    /**
     * Throws if no runtime entity exists for the number; name and alias both take the entity's key
     * name.
     */
    private QueryEntity buildMainEntity(String mainEntityNumber) {
        final QueryEntity queryEntity = new QueryEntity();
        final MainEntityType mainEntityType = MetadataUtils.getMainEntityType(mainEntityNumber);
        queryEntity.setNumber(mainEntityType.getName());
        queryEntity.setName(mainEntityType.getDisplayName().getLocaleValue());
        queryEntity.setAlias(mainEntityType.getName());
        return queryEntity;
    }

    /**
     * Imports query-list pools that have no shared pool yet, matched by number, and that belong to
     * an HR app. Each is saved on its own, so one failure does not stop the rest. The map reports
     * totalCount, successCount, errorCount and, once anything is synced, errorMap.
     */
    @Override
    public Map<String, Object> syncTaskQueryListPool() {
        Map<String, Object> resultMap = this.initSyncResultMap();
        // 1、载入全量数据
        int totalCount = this.queryTaskPoolEntityService.count(null);
        if (totalCount <= 0) {
            return resultMap;
        }
        // Numbers of all existing shared pools; a query-list pool with one of these numbers is
        // skipped, whatever its id.
        final DynamicObject[] sharedTaskPoolResult = this.sharedTaskPoolEntityService.query("number", null);
        Set<String> allNumberList = Stream.of(sharedTaskPoolResult).map(x -> x.getString("number")).collect(Collectors.toSet());
        Set<String> allHRAppIds = HRAppServiceHelper.getAllHRAppIds();
        List<DynamicObject> syncList = new ArrayList<>();
        int pageIndex = 0;
        int pageSize = 1000;
        // Runs totalCount / pageSize + 1 pages: 2500 rows give 3 pages and 2000 rows also give 3,
        // the last being empty, which findSyncDyn returns on at once.
        for (int i = 0; i < totalCount / pageSize + 1; i++) {
            DynamicObject[] dyList = this.queryTaskPoolEntityService.queryPageCollection(
                    "id,name,number,status,enable,mainquery,mainqueryh,bill,realbillnumber,querylisth,querylist,creator",
                    null, pageIndex, pageSize);
            findSyncDyn(syncList, dyList, allHRAppIds, allNumberList);
            pageIndex++;
        }

        if (syncList.size() <= 0) {
            return resultMap;
        }
        // Integer counters are unboxed and reboxed on ++, which is fine inside this single loop.
        Integer successCount = 0;
        Integer errorCount = 0;
        Map<String, String> errorMap = new HashMap<>();

        // 批量处理同步
        for (DynamicObject dynamicObject : syncList) {
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            try {
                this.sharedTaskPoolEntityService.save(dynamicObject);
                LOG.info("同步到共享任务池成功,number:{}", number);
                successCount++;
            } catch (Exception e) {
                // Failures are logged and collected keyed by name plus number, so the batch
                // continues.
                LOG.error("同步到共享任务池失败,number:{},message:{}", number, e.getStackTrace());
                errorMap.put(name + number, e.getMessage());
                errorCount++;
            }
        }
        // totalCount reports the candidates tried, not the size of the query-list pool counted
        // above.
        resultMap.put("totalCount", syncList.size());
        resultMap.put("successCount", successCount);
        resultMap.put("errorCount", errorCount);
        resultMap.put("errorMap", errorMap);
        return resultMap;
    }

    /**
     * Zeroed counters returned as-is when nothing needs syncing; errorMap is added only after a
     * sync runs.
     */
    private Map<String, Object> initSyncResultMap() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("totalCount", 0);
        resultMap.put("successCount", 0);
        resultMap.put("errorCount", 0);
        return resultMap;
    }

    /**
     * Filters one page into syncList. It drops rows with no bill, rows whose number already exists
     * as a shared pool, and rows whose bill has no resolvable app. The remaining rows are looked
     * up by app, and only those whose app id is in allHRAppIds are converted and added.
     */
    private void findSyncDyn(List<DynamicObject> syncList, DynamicObject[] dyList, Set<String> allHRAppIds, Set<String> allExistNumberSet) {
        if (dyList == null || dyList.length <= 0) {
            return;
        }
        final Map<String, List<DynamicObject>> appIdMap = Maps.newHashMapWithExpectedSize(dyList.length);
        Stream.of(dyList).forEach(dy -> {
            // Rows without a bill are skipped before the lookup because the app is derived from
            // the bill's entity.
            if (dy.getDynamicObject("bill") == null) {
                return;
            }
            if (allExistNumberSet.contains(dy.getString("number"))) {
                return;
            }
            String appId = getAppIdBySourceBill(dy.getDynamicObject("bill").getString("number"));
            if (StringUtils.isBlank(appId)) {
                return;
            }
            appIdMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(dy);
        });

        // 获取appId信息
        Map<String, DynamicObject> appInfoMap = bizAppDomainService.queryBizAppByBizAppNumberList(appIdMap.keySet());
        appInfoMap.forEach((appId, appInfo) -> {
            if (!allHRAppIds.contains(appInfo.get("id"))) {
                return;
            }
            appIdMap.get(appId).forEach(dy -> syncList.add(convertToSharePool(dy)));
        });
    }

    /**
     * Returns null instead of throwing when the bill's runtime entity cannot be loaded, so one bad
     * bill skips its row only.
     */
    private String getAppIdBySourceBill(String sourceBill) {
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = MetadataUtils.getMainEntityType(sourceBill);
        } catch (Exception e) {
            LOG.info(" bill: {}  cannot find mainEntityType", sourceBill, e.getMessage());
        }
        if (mainEntityType == null) {
            return null;
        }
        return mainEntityType.getAppId();
    }

    /**
     * convertToSharePool.
     *
     * @param queryListPool queryListPool
     * @return shareTaskPool
     */
    private DynamicObject convertToSharePool(final DynamicObject queryListPool) {
        final DynamicObject shareTaskPool = sharedTaskPoolEntityService.generateEmptyDynamicObject();
        shareTaskPool.set("id", queryListPool.get("id"));
        shareTaskPool.set("number", queryListPool.getString("number"));
        shareTaskPool.set("name", queryListPool.getLocaleString("name"));
        shareTaskPool.set("status", queryListPool.getString("status"));
        shareTaskPool.set("enable", queryListPool.getString("enable"));
        shareTaskPool.set("creator", queryListPool.get("creator"));
        // 查询主表
        shareTaskPool.set("mainquery", queryListPool.getDynamicObject("mainquery"));
        shareTaskPool.set("mainqueryh", queryListPool.getDynamicObject("mainqueryh"));
        // 单据
        DynamicObject bill = this.bosEntityObjectEntityService.queryOne("id,name,number",
                new QFilter("number", "=", queryListPool.getDynamicObject("bill").getString("number")).toArray());
        shareTaskPool.set("sourcebill", bill);
        // 已完成查询方案
        if (queryListPool.getDynamicObject("querylisth") != null) {
            String queryListhNumber = queryListPool.getDynamicObject("querylisth").getString("number");
            shareTaskPool.set("finishquerylist", queryListhNumber);
            shareTaskPool.set("finishquerylistname", queryListPool.getDynamicObject("querylisth").get("name"));
            // 查询配置动态单处理
            dealQueryConfigField(shareTaskPool, queryListhNumber, false);
        }
        // 处理中查询方案
        if (queryListPool.getDynamicObject("querylist") != null) {
            String queryListNumber = queryListPool.getDynamicObject("querylist").getString("number");
            shareTaskPool.set("processquerylist", queryListNumber);
            shareTaskPool.set("processquerylistname", queryListPool.getDynamicObject("querylist").get("name"));
            // 查询配置动态单处理
            dealQueryConfigField(shareTaskPool, queryListNumber, true);
        }
        shareTaskPool.set("realbillnumber", queryListPool.getString("realbillnumber"));
        return shareTaskPool;
    }

    /**
     * Fills the config number and name for one side from the list form's runtime metadata, and
     * sets isv. If the list number has no form id, it logs and leaves all of these unset.
     */
    private void dealQueryConfigField(DynamicObject shareTaskPool, String queryListNumber, boolean isProcess) {
        String id = MetadataDao.getIdByNumber(queryListNumber, MetaCategory.Form);
        if (HRStringUtils.isEmpty(id)) {
            LOG.info("Metadata:{} is not exist.", queryListNumber);
            return;
        }
        final FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String isv = formMeta.getIsv();
        shareTaskPool.set("isv", isv);
        // 获取查询配置实体
        String queryConfEntityNumber = MetadataDao.getNumberById(formMeta.getEntityId());
        DynamicObject queryConDyn = this.bosFormMetaEntityService.queryOne("id,name,number",
                new QFilter("number", "=", queryConfEntityNumber).toArray());
        // isProcess picks the processing fields; false writes the finished ones.
        if (isProcess) {
            shareTaskPool.set("processqueryconf", queryConfEntityNumber);
            shareTaskPool.set("processqueryconfname", queryConDyn.get("name"));
        } else {
            shareTaskPool.set("finishqueryconf", queryConfEntityNumber);
            shareTaskPool.set("finishqueryconfname", queryConDyn.get("name"));
        }
    }
}
