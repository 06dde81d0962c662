/*
 * Imports business model data from JSON export files in a fixed dependency order and records the
 * outcome on an execution record. Each file is first sorted by name into one handler bucket.
 * doExecute then runs the buckets from cloud through app, bizobj, logic entities, relations, cards
 * and properties to property relations, stopping at the first failure. Handlers receive the chain
 * and call handleModelData for the current file. That call parses the file, upserts its rows
 * through a given entity service and updates the file's detail entry on the execution record.
 * Failures are added to the shared fail-record list, which only the caller can persist.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataExecRecordEntityService;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataFailRecordEntityService;
import kd.hdtc.hrbm.common.constant.dataupgrade.DataUpgradeConstants;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.business.handle.MapHandleEntity;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.OperationResultUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections4.MapUtils;

public class BizModelImportHandlerChain implements DataUpgradeConstants {
    private static Log LOGGER = LogFactory.getLog(BizModelImportHandlerChain.class);
    private static final String UNDERLINE = "_";
    /**
     * The file currently being imported. Every method that reads file names depends on it being
     * set through setFile first.
     */
    private File file;
    /**
     * The execution record whose entryentity rows hold one detail entry per file name. New entries
     * are appended to it in place.
     */
    private DynamicObject executeRecord;
    /**
     * Shared, caller-owned list that gets fail records appended to it, so it must accept add.
     */
    private List<DynamicObject> execFailRecords;
    private List<IBizModelImportHandler> cloudHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> appHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> bizHandlers = new ArrayList<>();
    /**
     * Logic entity files are split into three stages by their "4_1_", "4_2_" and "4_3_" name
     * markers, and the stages run in that order.
     */
    private List<IBizModelImportHandler> l4_1_logicEntityHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> l4_2_logicEntityHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> l4_3_logicEntityHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> logicEntityRelHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> entityCardEntryHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> entityRelCardHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> propHandlers = new ArrayList<>();
    private List<IBizModelImportHandler> propRelHandlers = new ArrayList<>();
    private static IDataExecRecordEntityService recordEntityService =
            ServiceFactory.getService(IDataExecRecordEntityService.class);
    private static IDataFailRecordEntityService failRecordService =
            ServiceFactory.getService(IDataFailRecordEntityService.class);

    public BizModelImportHandlerChain(DynamicObject executeRecord, List<DynamicObject> execFailRecords) {
        this.executeRecord = executeRecord;
        this.execFailRecords = execFailRecords;
    }

    /**
     * 构造处理器
     *
     * @param file 文件
     */
    public void buildHandler(File file) {
        // The else-if order matters because "HDTC_hrbm_logicentity" is a prefix of
        // "HDTC_hrbm_logicentityrel", and "HDTC_hrbm_prop" of "HDTC_hrbm_proprel". The longer
        // names must be tested first or relation files would land in the wrong bucket. Names
        // matching nothing are ignored.
        if (file.getName().contains(FILE_CLOUD)) {
            cloudHandlers.add(new CloudImportHandler(file));
        } else if (file.getName().contains(FILE_APP)) {
            appHandlers.add(new AppImportHandler(file));
        } else if (file.getName().contains(FILE_BIZOBJ)) {
            bizHandlers.add(new BizObjImportHandler(file));
        } else if (file.getName().contains(FILE_LOGIC_ENTITY_REL)) {
            logicEntityRelHandlers.add(new LogicEntityRelImportHandler(file));
        } else if (file.getName().contains(FILE_LOGIC_ENTITY)) {
            // A logic entity file without any of the three stage markers gets no handler and is
            // never imported.
            if (file.getName().contains("4_1_")) {
                l4_1_logicEntityHandlers.add(new LogicEntityImportHandler(file));
            } else if (file.getName().contains("4_2_")) {
                l4_2_logicEntityHandlers.add(new LogicEntityImportHandler(file));
            } else if (file.getName().contains("4_3_")) {
                l4_3_logicEntityHandlers.add(new LogicEntityImportHandler(file));
            }
        } else if (file.getName().contains(FILE_ENTITY_CARD_ENTRY)) {
            entityCardEntryHandlers.add(new EntityCardEntryImportHandler(file));
        } else if (file.getName().contains(FILE_ENTITY_REL_CARD)) {
            entityRelCardHandlers.add(new EntityRelCardImportHandler(file));
        } else if (file.getName().contains(FILE_PROP_REL)) {
            propRelHandlers.add(new PropRelImportHandler(file));
        } else if (file.getName().contains(FILE_PROP)) {
            propHandlers.add(new PropImportHandler(file));
        }
    }

    /**
     * Buckets run in dependency order: cloud, app, bizobj, logic entity stages 4_1 to 4_3, logic
     * entity relations, entity card entries, entity relation cards, properties, then property
     * relations. The first false result skips every later bucket, and empty buckets are passed
     * over.
     */
    public boolean doExecute() {
        boolean executeResult = true;
        if (executeResult && CollectionUtils.isNotEmpty(cloudHandlers)) {
            executeResult = execute(cloudHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(appHandlers)) {
            executeResult = execute(appHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(bizHandlers)) {
            executeResult = execute(bizHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(l4_1_logicEntityHandlers)) {
            executeResult = execute(l4_1_logicEntityHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(l4_2_logicEntityHandlers)) {
            executeResult = execute(l4_2_logicEntityHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(l4_3_logicEntityHandlers)) {
            executeResult = execute(l4_3_logicEntityHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(logicEntityRelHandlers)) {
            executeResult = execute(logicEntityRelHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(entityCardEntryHandlers)) {
            executeResult = execute(entityCardEntryHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(entityRelCardHandlers)) {
            executeResult = execute(entityRelCardHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(propHandlers)) {
            executeResult = execute(propHandlers);
        }
        if (executeResult && CollectionUtils.isNotEmpty(propRelHandlers)) {
            executeResult = execute(propRelHandlers);
        }
        return executeResult;
    }

    private boolean execute(List<IBizModelImportHandler> bizModelImportHandlers) {
        for (IBizModelImportHandler handler : bizModelImportHandlers) {
            // Fails fast, so handlers after a failing one in the same bucket are not run.
            if (!handler.handle(this)) {
                return false;
            }
        }
        return true;
    }

    public boolean handleModelData(Map<String, Object> param, IBaseEntityService baseEntityService) {
        String modelFileName = MapUtils.getString(param, PARAM_MODEL_FILE_NAME);
        String entityCode = MapUtils.getString(param, PARAM_ENTITY_CODE);
        String bizModelType = MapUtils.getString(param, PARAM_BIZ_MODEL_TYPE);
        String businessKey = MapUtils.getString(param, PARAM_BUSINESS_KEY);
        String uniqueKey = MapUtils.getString(param, PARAM_UNIQUE_KEY);
        String uniqueFilterKey = MapUtils.getString(param, PARAM_UNIQUE_FILTER_KEY);
        // Returning true means the file is not the one this model handles, so the chain goes on.
        if (!file.getName().contains(modelFileName)) {
            return true;
        }
        // 处理文件名校验
        List<String> fileNameList = Arrays.asList(file.getName()
                .replace(".json", "").split(UNDERLINE));
        List<String> modelFileNameList = Arrays.asList(modelFileName.split(UNDERLINE));
        if (!fileNameList.containsAll(modelFileNameList)) {
            return true;
        }
        DynamicObject recordEntry = getExecRecordEntry(bizModelType, entityCode);
        // A detail status of "1" is set only after this file parsed and its data saved. Such a
        // file counts as done and is not reimported on a rerun.
        if (DETAIL_STATUS_SUCCESS.equals(recordEntry.getString("detailstatus"))) {
            return true;
        }
        List<Map<String, Object>> dataMapList;
        try {
            dataMapList = parseJsonFile();
            // Status "1" is provisional here, because a processing failure below overwrites it
            // with "2".
            recordEntry.set("detailstatus", DETAIL_STATUS_SUCCESS);
        } catch (Exception exp) {
            recordEntry.set("detailstatus", DETAIL_STATUS_FAIL);
            execFailRecords.add(assembleExecFailRecord(recordEntry.getLong("id"), exp.getMessage()));
            LOGGER.error(exp);
            return false;
        }
        // An empty file, or one whose lines hold only empty arrays, is a failure rather than a
        // no-op.
        if (CollectionUtils.isEmpty(dataMapList)) {
            recordEntry.set("detailstatus", DETAIL_STATUS_FAIL);
            execFailRecords.add(assembleExecFailRecord(recordEntry.getLong("id"),
                    file.getName() + " is empty!"));
            LOGGER.error("{} is empty!", file.getName());
            return false;
        }
        try {
            processData(dataMapList, entityCode, businessKey, uniqueKey, uniqueFilterKey, baseEntityService);
            // Counts are all-or-nothing: a successful save records every row as a success, and any
            // exception records every row as failed.
            recordEntry.set("successnum", dataMapList.size());
        } catch (Exception exp) {
            recordEntry.set("detailstatus", DETAIL_STATUS_FAIL);
            recordEntry.set("failnum", dataMapList.size());
            String expMsg = exp.getMessage();
            if (StringUtils.isBlank(expMsg)) {
                // A blank exception message is replaced so the fail record always carries some
                // text.
                expMsg = "NullPointException";
            }
            execFailRecords.add(assembleExecFailRecord(recordEntry.getLong("id"), expMsg));
            LOGGER.error(exp);
            return false;
        }
        return true;
    }

    /**
     * The file-name index is rebuilt on every call. On duplicate file names the first entry wins.
     * A file with no entry gets a new one created and attached to the record.
     */
    public DynamicObject getExecRecordEntry(String bizModelType, String metaDataNumber) {
        DynamicObjectCollection entryEntities = executeRecord.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> entryMap = entryEntities.stream()
                .collect(Collectors.toMap(dy -> dy.getString("filename"), dy -> dy, (k1, k2) -> k1));
        DynamicObject entry = entryMap.get(file.getName());
        if (null == entry) {
            entry = assembleExecRecordEntry(bizModelType, metaDataNumber);
        }
        return entry;
    }

    public DynamicObject assembleExecRecordEntry(String bizModelType, String metaDataNumber) {
        DynamicObject entry = recordEntityService.generateEmptyEntryDynamicObject("entryentity");
        // The detail id is assigned now so fail records can reference it before anything is saved.
        entry.set("id", DB.genLongId("t_hrbm_datarecorddetail"));
        entry.set("bizmodeltype", bizModelType);
        entry.set("metadatanumber", metaDataNumber);
        // New entries start with status "3" until handleModelData sets "1" or "2".
        entry.set("detailstatus", DETAIL_STATUS_WAIT);
        entry.set("filename", file.getName());
        executeRecord.getDynamicObjectCollection("entryentity").add(entry);
        return entry;
    }

    public DynamicObject assembleExecFailRecord(Long detailId, String errorMsg) {
        DynamicObject failRecord = failRecordService.generateEmptyDynamicObject();
        failRecord.set("execrecorddetail", detailId);
        failRecord.set("failresult", errorMsg);
        return failRecord;
    }

    /**
     * Reads every line first, then treats each line as a JSON array of objects and concatenates
     * them in order. A read or parse error is rethrown as HDTCBizException carrying the original
     * message, which handleModelData turns into a fail record.
     */
    public List<Map<String, Object>> parseJsonFile() {
        List<Map<String, Object>> dataMapList = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
            throw new HDTCBizException(exp.getMessage());
        }
        lines.forEach(
            line -> {
                try {
                    dataMapList.addAll(JsonUtils.cast(line, List.class, Map.class));
                } catch (IOException exp) {
                    LOGGER.error(exp);
                    throw new HDTCBizException(exp.getMessage());
                }
            }
        );
        return dataMapList;
    }

    public void processData(List<Map<String, Object>> dataMapList, String entityCode,
                            String businessKey, String uniqueKey, String uniqueFilterKey,
                            IBaseEntityService baseEntityService) {
        // Converts the maps into DynamicObjects with MapHandleEntity. It then collects uniqueKey
        // values for one batched lookup and splits the rows into updates and inserts by their
        // uniqueFilterKey value. Existing rows receive the imported values, and each group is
        // saved in a single call.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
        // 聚合DynamicObject数据
        MapHandleEntity mapOpHandleEntity = new MapHandleEntity(entityCode, businessKey, dataEntityType);
        List<DynamicObject> baseDataDynList = mapOpHandleEntity.handleData(dataMapList);
        // 拼装通过id或编码或主键唯一标识的key和value
        Map<Object, DynamicObject> idAndDyMap = Maps.newHashMapWithExpectedSize(dataMapList.size());
        List<Object> idList = Lists.newArrayListWithExpectedSize(baseDataDynList.size());
        // 收集查询用的id和按uniqueFilterKey组装的唯一标识
        baseDataDynList.forEach(dy -> {
            // When uniqueKey is a reference field, the referenced object's id is used as the
            // filter value; otherwise the raw value is used.
            Object uniqueValue = dy.get(uniqueKey);
            if (uniqueValue instanceof DynamicObject) {
                idList.add(((DynamicObject)uniqueValue).getLong("id"));
            } else {
                idList.add(uniqueValue);
            }
            // Incoming rows with the same unique value collapse to the last one in this map,
            // although idList keeps every value.
            idAndDyMap.put(getUniqueFilterValue(uniqueFilterKey, dy), dy);
        });
        List<String> fieldNumberList = MetadataUtils.getQueryFieldNumberList(entityCode);
        // 已存在需更新的数据
        List<DynamicObject> needUpdateList = Lists.newArrayListWithExpectedSize(idAndDyMap.size());
        // 不存在的数据
        List<DynamicObject> needAddList = Lists.newArrayListWithExpectedSize(idAndDyMap.size());
        Map<Object, DynamicObject> idAndDyMapFromDb = queryDataByIdList(entityCode,
                String.join(",", fieldNumberList), uniqueKey, uniqueFilterKey, idList);
        idAndDyMap.forEach((id, dy) -> {
            DynamicObject dyFromDb = idAndDyMapFromDb.get(id);
            if (dyFromDb != null) {
                // uniqueKey为主键时整体复制，否则复制时保留数据库中的id
                if ("id".equals(uniqueKey)) {
                    DynamicObjectUtils.copy(dy, dyFromDb);
                } else {
                    HRDynamicObjectUtils.copy(dy, dyFromDb, ImmutableSet.of("id"));
                }
                needUpdateList.add(dyFromDb);
            } else {
                needAddList.add(dy);
            }
        });
        // Updates and inserts are saved in two separate calls, updates first.
        baseEntityService.save(needUpdateList.toArray(new DynamicObject[]{}));
        baseEntityService.save(needAddList.toArray(new DynamicObject[]{}));
    }

    // 用于解决唯一标识存在多个字段的情况
    private Object getUniqueFilterValue(String uniqueFilterKey, DynamicObject data) {
        // Composite keys join each field value with "." and use the referenced id for reference
        // fields. For example, "number&org" with number "A01" and org id 100 gives "A01.100". Both
        // the imported rows and the database rows go through this method, so their keys agree.
        if (uniqueFilterKey.contains("&")) {
            String[] uniqueKeys = uniqueFilterKey.split("&");
            List<String> uniqueValueList = Lists.newArrayListWithExpectedSize(uniqueKeys.length);
            for(String uniqueKey : uniqueKeys) {
                if (data.get(uniqueKey) instanceof DynamicObject) {
                    uniqueValueList.add(((DynamicObject)data.get(uniqueKey)).getString("id"));
                } else {
                    uniqueValueList.add(data.getString(uniqueKey));
                }
            }
            return String.join(".", uniqueValueList);
        }
        return data.get(uniqueFilterKey);
    }

    public Map<String, String> executeOperate(String operationKey, String entityNumber,
                                              List<DynamicObject> params) {
        // 按已有权限执行操作
        OperateOption option = OperateOption.create();
        // This option variable is passed with every call made through this method.
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        Map<String, String> opResultMap = new HashMap<>(16);
        OperationResult operationResult;
        try {
            operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber,
                    params.toArray(new DynamicObject[]{}), option);
        } catch (Exception ex) {
            // An exception is reported like a failed result without row errors: its message under "".
            opResultMap.put("", String.valueOf(ex.getMessage()));
            return opResultMap;
        }
        return OperationResultUtils.paraseOpResult(operationResult);
    }

    /**
     * 根据id集合查询对应实体数据
     *
     * @param entityNumber 实体编码
     * @param selectProperties 要查询的列名
     * @param uniqueKey 过滤所用的字段（主键或编码）
     * @param uniqueFilterKey 对应实体数据的唯一标识字段
     * @param idList id集合
     * @return id，实体数据
     */
    public Map<Object, DynamicObject> queryDataByIdList(String entityNumber, String selectProperties,
                                                        String uniqueKey, String uniqueFilterKey,
                                                        Collection<Object> idList) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter idFilter = new QFilter(uniqueKey, "in", idList);
        DynamicObject[] dys = hrBaseServiceHelper.query(selectProperties,
                new QFilter[]{idFilter});
        // Rows are keyed the same way as the imported data, and on duplicate keys the first row
        // returned wins.
        return Arrays.stream(dys).collect(Collectors.toMap(dy -> getUniqueFilterValue(uniqueFilterKey, dy),
                dd -> dd, (k1, k2) -> k1));
    }

    /**
     * Must be called before handleModelData and the record helpers, which all read this file's
     * name.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public DynamicObject getExecuteRecord() {
        return executeRecord;
    }

    public List<DynamicObject> getExecFailRecords() {
        return execFailRecords;
    }
}
