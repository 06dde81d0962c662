/*
 * Validates a batch of submitted rows for a data-fix scene, then creates fix tasks only for the
 * fields that really changed, and reports failures. batchDataFix drives the flow in a fixed order:
 * commonValidate, bizValidate, the optional beforeSaveFunc, re-reading the stored rows, then
 * batchUpdateEntityBySupportColSet and a final check for failed tasks. A single OperationResult
 * carries the success pks, error entries and the message through every stage. After each stage an
 * empty success list ends the call. For each fixable field, getDiffDataByCol and compareData pair
 * stored and submitted rows that differ. batchUpdate then hands each pair list to the domain
 * service.
 */
package kd.hdtc.hrbm.business.application.service.datafix.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.ParamPackageDataBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.validator.DataFixValidatorFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFValidatorEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixOriginParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.ErrorDataFixValidateResult;

/**
 * Holds no per-call state besides the service references below, which are resolved once per
 * instance through the factory. Each batchDataFix call builds its own OperationResult.
 */
public class DataFixApplicationServiceImpl implements IDataFixApplicationService {

    private static final Log LOG = LogFactory.getLog(DataFixApplicationServiceImpl.class);
    /**
     * Domain service that receives task distribution requests (taskPreDistribute) and returns the
     * failed tasks of a batch number.
     */
    private IDataFixDomainService dataFixDomainService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDataFixDomainService.class);
    private final DFSceneInfoEntityService dFsceneInfoEntityService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(DFSceneInfoEntityService.class);
    /**
     * Reads the relation rows that say which fields of an entity can be fixed. commonValidate and
     * batchUpdateEntityBySupportColSet query it with the same filter.
     */
    private final IDFBloodRelationEntityService bloodRelationEntityService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDFBloodRelationEntityService.class);

    private IDFTaskEntityService taskEntityService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDFTaskEntityService.class);

    /**
     * Batch task store, queried in commonValidate for other batches of the same scene whose task
     * status blocks a new run.
     */
    private IDFBatchTaskEntityService taskBatchEntityService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDFBatchTaskEntityService.class);
    /**
     * Supplies the validators enabled for a scene, which bizValidate runs.
     */
    private IDFValidatorEntityService dFValidatorEntityService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDFValidatorEntityService.class);

    private static final IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);

    @Override
    public Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo, Function<OperationResult, OperationResult> beforeSaveFunc) {
        Long sceneId = dataFixMServiceBo.getSceneId();
        List<DynamicObject> dynList = dataFixMServiceBo.getBillObjList();
        Set<String> updateColSet = dataFixMServiceBo.getUpdateColSet();
        String batchNumber = dataFixMServiceBo.getBatchNumber();
        // customData is the only return value and always holds this same OperationResult under
        // "operationResult", so callers read the outcome from it even after an early return.
        Map<String, Object> customData = new HashMap<>();
        OperationResult operationResult = new OperationResult();
        customData.put("operationResult", operationResult);
        // No rows or no selected fields returns the fresh result as is, with no message and the
        // success flag not set to false.
        if (CollectionUtils.isEmpty(dynList) || CollectionUtils.isEmpty(updateColSet)) {
            LOG.info("saveDataFixList dynList or updateColSet is null");
            return customData;
        }
        // A zero or negative scene id is treated the same as a null one.
        if (sceneId == null || sceneId <= 0L) {
            LOG.info("saveDataFixList sceneId is null");
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.setMessage(ResManager.loadKDString("修复场景不能为空", "DataFixApplicationServiceImpl_4", "hdtc-hrbm-business",
                    new Object[] {}));
            return customData;
        }

        DynamicObject sceneDy = dFsceneInfoEntityService.queryById(sceneId);
        List<Object> pkList = dynList.stream().map(data -> data.getPkValue()).collect(Collectors.toList());
        // Every submitted pk starts as a success. Later stages may empty this list, and an empty
        // list after a stage ends the call with whatever message that stage set.
        operationResult.setSuccessPkIds(pkList);
        // 通用验证
        commonValidate(sceneDy, updateColSet, dynList, batchNumber, operationResult);
        if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            return customData;
        }

        // 业务验证
        bizValidate(sceneDy, updateColSet, dynList, operationResult);
        if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            return customData;
        }
        // 保存前的处理逻辑
        if (beforeSaveFunc != null) {
            // The function's return value is ignored, so only changes it makes to the passed
            // result take effect.
            beforeSaveFunc.apply(operationResult);
        }

        // The column list for re-reading stored rows comes from the first submitted row's entity
        // type, so every row in dynList must share that type.
        Set<String> queryDataColSet = dynList.get(0)
            .getDataEntityType()
            .getProperties()
            .stream()
            .map(data -> data.getName())
            .collect(Collectors.toSet());
        // Only rows whose id is still a success pk go on. For example, submitted ids 1, 2, 3 with
        // success pks [1, 3] leave rows 1 and 3.
        Set<Object> needDealPkSet = operationResult.getSuccessPkIds().stream().collect(Collectors.toSet());
        List<DynamicObject> needDealData = dynList.stream().filter(data -> needDealPkSet.contains(data.get("id"))).collect(Collectors.toList());
        ParamPackageDataBo.joinCurrentHisVersionData(needDealData, updateColSet);
        // The scene's entity number picks both the entity service used to re-read rows and the
        // relation rows that drive task generation.
        String entityNumber = sceneDy.getString("entity.number");
        QFilter queryFilter =
            new QFilter("id", "in", needDealData.stream().map(data -> data.get("id")).collect(Collectors.toSet()));
        // Stored rows are re-read through the entity's generic service, so the comparison below
        // uses persisted values rather than the submitted copies.
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        DynamicObject[] oldDataArr =
            entityService.query(Joiner.on(",").join(queryDataColSet), new QFilter[] {queryFilter});

        // 根据用户选择的修改字段生成数据修复任务
        batchUpdateEntityBySupportColSet(entityNumber, updateColSet, oldDataArr, needDealData.toArray(new DynamicObject[] {}), batchNumber,
            operationResult);
        // After task generation, an empty success list marks the whole call as failed.
        if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            operationResult.setSuccess(Boolean.FALSE);
            return customData;
        }

        // Each failed task of this batch is reported by its root task's number, or by its own
        // number when it has no root. The set drops duplicates when several failed tasks share a
        // root.
        DynamicObject[] failTask = dataFixDomainService.getFailTaskArrByBatchNumber(batchNumber);
        if (HDTCArrayUtils.isNotEmpty(failTask)) {
            Set<String> failRootTask = Arrays.stream(failTask).map(taskDyn -> {
                DynamicObject root = taskDyn.getDynamicObject("root");
                if (root == null) {
                    return taskDyn.getString("number");
                }
                return root.getString("number");
            }).collect(Collectors.toSet());
            String taskStr = Joiner.on(",").join(failRootTask);
            // Any failed task empties the whole success list, so pks whose own tasks succeeded are
            // also reported as not successful.
            operationResult.getSuccessPkIds().clear();
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.setMessage(String.format(Locale.ROOT,
                ResManager.loadKDString("任务（%1$s）执行存在失败，请检查", "DataFixApplicationServiceImpl_6", "hdtc-hrbm-business",
                    new Object[] {}),
                taskStr));
        }
        return customData;
    }

    @Override
    public void batchUpdate(DataFixOriginParam dataFixOriginParam) {
        // batchUpdateEntityBySupportColSet calls this once for each changed fixable field.
        dataFixDomainService.taskPreDistribute(dataFixOriginParam);
    }

    @Override
    public void commonValidate(DynamicObject sceneDy, Set<String> updateColSet, List<DynamicObject> dynList, String batchNumber,
        OperationResult operationResult) {
        if (operationResult == null) {
            operationResult = new OperationResult();
        }
        // Each failing check sets success to false, clears the success pks, sets one message and
        // returns, so only the first failing check is reported.
        if (sceneDy == null) {
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.getSuccessPkIds().clear();
            operationResult.setMessage(ResManager.loadKDString("修复场景不能为空", "DataFixApplicationServiceImpl_3", "hdtc-hrbm-business",
                new Object[] {}));
            return;
        }
        if (CollectionUtils.isEmpty(dynList)) {
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.getSuccessPkIds().clear();
            operationResult.setMessage(ResManager.loadKDString("修复的数据不能为空", "DataFixApplicationServiceImpl_0", "hdtc-hrbm-business",
                new Object[] {}));
            return;
        }

        String entityNumber = sceneDy.getString("entity.number");

        // 去更新关系表中查询支持修复的字段是否存在，如果不存在，直接返回字段不支持修复的提示
        String bloodRelationEntityNumber = new StringBuilder("entity").append(".")
            .append("number")
            .toString();
        // Matches relation rows of the scene's entity for the selected fields. The path built
        // above, "entity.number", is the related entity's number.
        QFilter qfilter = new QFilter(bloodRelationEntityNumber, "=", entityNumber);
        qfilter.and("fieldkey", "in", updateColSet);
        // 只取 root 为空或为 0 的记录
        QFilter rootFilter = new QFilter("root", "=", null)
            .or("root", "=", Integer.valueOf(0));
        // Keeps only top-level relation rows, whose root is null or 0.
        qfilter.and(rootFilter);
        DynamicObject[] supportColDynArr = bloodRelationEntityService.queryByQFilter(new QFilter[] {qfilter});
        // The batch is rejected only when none of the selected fields has such a row. A selection
        // where only some fields are supported passes this check.
        if (HDTCArrayUtils.isEmpty(supportColDynArr)) {
            LOG.info("batchUpdateEntityBySupportColSet query supportColDynArr col is null entityNumber:{},updateColSet:{}", entityNumber,
                updateColSet);
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.getSuccessPkIds().clear();
            operationResult.setMessage(ResManager.loadKDString("导入修改的字段都不支持数据修复", "DataFixApplicationServiceImpl_1", "hdtc-hrbm-business",
                new Object[] {}));
            return;
        }

        // 本单据场景下是否存在一个有异常的任务，有就提示用户“存在“进行中“或者“服务异常”的任务
        QFilter taskQueryQFilter = new QFilter("scene.id", "=",
            sceneDy.getLong("id"));
        // Another batch of the same scene whose task status is outside N, C, RN and RC blocks this
        // one. The current batch number is excluded, so a batch never blocks itself.
        taskQueryQFilter.and("taskstatus", "not in", ImmutableSet.of("N", "C", "RN", "RC"));
        taskQueryQFilter.and("batchnumber", "!=", batchNumber);

        DynamicObject[] batchTaskArr = taskBatchEntityService.queryByQFilter(new QFilter[] {taskQueryQFilter});
        if (HDTCArrayUtils.isNotEmpty(batchTaskArr)) {
            // Only the first blocking batch's number goes into the message.
            DynamicObject task = batchTaskArr[0];
            LOG.info("batchUpdateEntityBySupportColSet has exception task entityNumber:{},batchNumber:{}", entityNumber,
                task.getString("batchnumber"));
            operationResult.setSuccess(Boolean.FALSE);
            operationResult.getSuccessPkIds().clear();
            String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("存在“进行中““服务异常“的任务，批次号为：%1$s",
                    "DataFixApplicationServiceImpl_2", "hdtc-hrbm-business",
                    new Object[] {}),
                task.getString("batchnumber"));
            operationResult.setMessage(msg);
            return;
        }
    }

    @Override
    public void bizValidate(DynamicObject sceneDy, Set<String> updateColSet, List<DynamicObject> dynList, OperationResult operationResult) {
        sceneDy.getString("entity.number");
        // Validators are looked up by the scene id. With none enabled, validation passes without
        // touching the result.
        DynamicObject[] validators = dFValidatorEntityService.getAllEnableBySceneId(sceneDy.getLong("id"));
        if (HDTCArrayUtils.isEmpty(validators)) {
            LOG.info("bizValidate has no enable validator");
            return;
        }
        // One bean holding all submitted rows is shared by every validator, so each validator sees
        // the full list, not only rows still in the success list.
        DataFixValidateBean dataFixValidateBean = new DataFixValidateBean();
        dataFixValidateBean.setFixDynamicObjectList(dynList);
        Arrays.stream(validators).forEach(validator -> {
            DataFixValidateResult dataFixValidateResult = DataFixValidatorFactory.getDataFixValidatorBo(validator, dataFixValidateBean).exec();
            // A null result from a validator counts as a pass.
            if (dataFixValidateResult == null) {
                return;
            }
            this.joinBizValidateResult(dynList, dataFixValidateResult, operationResult);
        });
    }

    /**
     * Turns one validator result into error entries. A failed result gives every row its single
     * message. A successful result that carries per-pk error info gives one entry per message of
     * each listed pk.
     */
    private void joinBizValidateResult(List<DynamicObject> dynList, DataFixValidateResult dataFixValidateResult,
        OperationResult operationResult) {
        // Pks are read with getLong("id"). When the validator fails as a whole, every row gets an
        // entry: 3 rows and one message give 3 errors.
        List<Long> validateDataPkList = dynList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (!dataFixValidateResult.isSuccess()) {
            String errorMsg = dataFixValidateResult.getErrorMsg();
            validateDataPkList.stream().forEach(pk -> {
                OperateErrorInfo operateInfo = new OperateErrorInfo("ErrorOpFailInfos", ErrorLevel.Error, pk);
                operateInfo.setMessage(errorMsg);
                operationResult.addErrorInfo(operateInfo);
            });
        } else if (CollectionUtils.isNotEmpty(dataFixValidateResult.getErrorInfo())) {
            // Keys of the error map are used as the pk of each error entry exactly as they stand.
            Map<Object, ErrorDataFixValidateResult> errorInfoMap = dataFixValidateResult.getErrorInfo();
            errorInfoMap.forEach((pk, validateResult) -> {
                List<String> messageList = validateResult.getMessageList();
                messageList.stream().forEach(message -> {
                    OperateErrorInfo operateInfo = new OperateErrorInfo("ErrorOpFailInfos", ErrorLevel.Error, pk);
                    operateInfo.setMessage(message);
                    operationResult.addErrorInfo(operateInfo);
                });
            });
        }
    }

    /**
     * 批量修改支持字段
     *
     * @param entityNumber 实体编码
     * @param updateColSet 更新的字段列表
     * @param oldDyArr 更新的老数据
     * @param fixDataDyArr 更新的新数据
     * @param batchNumber 批次号
     * @param operationResult 操作结果
     * @return 批次号
     */
    private String batchUpdateEntityBySupportColSet(String entityNumber, Set<String> updateColSet, DynamicObject[] oldDyArr,
        DynamicObject[] fixDataDyArr, String batchNumber, OperationResult operationResult) {
        // Returns null, adding no task and no error entry, when the entity number or the field set
        // is empty, or when no top-level relation row matches.
        LOG.info("batchUpdateEntityBySupportColSet entityNumber:{},updateColSet:{}", entityNumber, updateColSet);
        if (StringUtils.isEmpty(entityNumber) || CollectionUtils.isEmpty(updateColSet)) {
            return null;
        }
        // 去更新关系表中查询支持修复的字段为一级的数据
        String bloodRelationEntityNumber = new StringBuilder("entity").append(".")
            .append("number")
            .toString();
        // Same top-level relation filter as in commonValidate. Each returned row pairs a relation
        // number with one field key, and tasks are built per such row.
        QFilter qfilter = new QFilter(bloodRelationEntityNumber, "=", entityNumber);
        qfilter.and("fieldkey", "in", updateColSet);
        // 只取 root 为空或为 0 的记录
        QFilter rootFilter = new QFilter("root", "=", null)
            .or("root", "=", Integer.valueOf(0));
        qfilter.and(rootFilter);
        DynamicObject[] supportColDynArr = bloodRelationEntityService.queryByQFilter(new QFilter[] {qfilter});
        if (HDTCArrayUtils.isEmpty(supportColDynArr)) {
            LOG.info("batchUpdateEntityBySupportColSet query supportColDynArr col is null entityNumber:{},updateColSet:{}", entityNumber,
                updateColSet);
            return null;
        }
        // Starts as the given batch number and is what the method returns. It lives in an
        // AtomicReference only so the lambda below may assign it.
        AtomicReference<String> currentBatchNumber = new AtomicReference<>(batchNumber);
        // Collects, as strings, the ids of rows that changed in at least one fixable field across
        // all relation rows.
        Set<String> allChangeId = new HashSet<>(16);
        Arrays.stream(supportColDynArr).forEach(supportColDyn -> {
            String bloodNumber = supportColDyn.getString("number");
            String fieldKey = supportColDyn.getString("fieldkey");
            List<DynamicObject> oldList = new ArrayList<>(10);
            List<DynamicObject> fixList = new ArrayList<>(10);
            // getDiffDataByCol fills oldList and fixList together with only the rows that differ
            // in fieldKey, so the stored and new versions of a row sit at the same index.
            Set<String> changeIdSet = getDiffDataByCol(fieldKey, oldDyArr, fixDataDyArr, oldList, fixList);
            if (CollectionUtils.isEmpty(changeIdSet)) {
                LOG.info("batchUpdateEntityBySupportColSet current field no change fieldKey:{},batchNumber:{}", fieldKey,
                    batchNumber);
                return;
            }
            allChangeId.addAll(changeIdSet);
            // One DataFixOriginParam is built per changed field. It is keyed by the relation row's
            // number and carries this batch number.
            DataFixOriginParam dataFixOriginParam = new DataFixOriginParam(bloodNumber, oldList.toArray(new DynamicObject[] {}),
                fixList.toArray(new DynamicObject[] {}));
            dataFixOriginParam.setBatchNumber(batchNumber);

            // Each field is handed to the domain service right away, so fields handled before a
            // later exception have already been distributed.
            batchUpdate(dataFixOriginParam);
            DataFixTaskBo currentMainTaskBo = null;
            if (StringUtils.isEmpty(currentBatchNumber.get()) && currentMainTaskBo != null
                && currentMainTaskBo.getTaskDynamicObject() != null) {
                currentBatchNumber.set(currentMainTaskBo.getTaskDynamicObject().getString("batchnumber"));
            }
        });

        // Iterates a copy of the success pks, so changes that addErrorInfo may make to that list
        // cannot disturb the loop.
        List<Object> successPkIdList = operationResult.getSuccessPkIds().stream().collect(Collectors.toList());
        successPkIdList.forEach(successPkId -> {
            // Pks are compared as strings with ids from getString("id"). For example, success pk
            // 1001L becomes "1001" and matches a changed row, while a row that changed in no field
            // gets a "no change, no task" error.
            if (!allChangeId.contains(String.valueOf(successPkId))) {
                OperateErrorInfo operateInfo = new OperateErrorInfo("ErrorOpFailInfos", ErrorLevel.Error, successPkId);
                String msg = ResManager.loadKDString("数据没有变动，不生成任务", "DataFixApplicationServiceImpl_7", "hdtc-hrbm-business",
                    new Object[] {});
                operateInfo.setMessage(msg);
                operationResult.addErrorInfo(operateInfo);
            }
        });
        return currentBatchNumber.get();
    }

    private Set<String> getDiffDataByCol(String fieldKey, DynamicObject[] oldDyArr, DynamicObject[] fixDataDyArr,
        List<DynamicObject> oldList, List<DynamicObject> fixList) {
        Set<String> idSet = new HashSet<>(16);
        // Maps stored rows by string id, keeping the first row when an id repeats.
        Map<String, DynamicObject> oldMap =
            Arrays.stream(oldDyArr).collect(Collectors.toMap(data -> data.getString("id"), data -> data, (v1, v2) -> v1));

        // With no submitted rows, an empty set is returned and both lists stay empty.
        if (HDTCArrayUtils.isEmpty(fixDataDyArr)) {
            return idSet;
        }
        // The property is read once from the first submitted row's type and reused for every row;
        // its type decides how compareData compares values.
        IDataEntityProperty dataEntityProperty = fixDataDyArr[0].getDataEntityType().getProperties().get(fieldKey);
        Arrays.stream(fixDataDyArr).forEach(fixDataDyn -> {
            String id = fixDataDyn.getString("id");
            DynamicObject oldDataDyn = oldMap.get(id);
            // A submitted row with no stored counterpart is logged and skipped, so it never counts
            // as changed.
            if (oldDataDyn == null) {
                LOG.info("getDiffDataByCol old is null dataentity:{},dataid:{}", fixDataDyn.getDataEntityType().getName(), id);
                return;
            }
            // A row counts as changed when compareData returns false. It is then appended to both
            // lists and its id to the returned set.
            if (!this.compareData(fixDataDyn, oldDataDyn, dataEntityProperty, fieldKey)) {
                oldList.add(oldDataDyn);
                fixList.add(fixDataDyn);
                idSet.add(id);
            }
        });
        return idSet;
    }

    /**
     * Returns true when fieldKey holds the same value in both rows, using a comparison chosen by
     * property type. Types not matched below fall back to comparing getString values.
     */
    private boolean compareData(DynamicObject fixDataDyn, DynamicObject oldDataDyn, IDataEntityProperty dataEntityProperty, String fieldKey) {
        if (dataEntityProperty instanceof LargeTextProp) {
            // Large text is read through DynamicObjectUtils.getBigText on both rows rather than
            // through getString.
            return StringUtils.equals(DynamicObjectUtils.getBigText(fixDataDyn, fieldKey), DynamicObjectUtils.getBigText(oldDataDyn, fieldKey));
        } else if (dataEntityProperty instanceof BasedataProp) {
            // Single base data compares only the referenced ids through "field.id", so two
            // references with the same id are equal even if other loaded values differ.
            String trueFieldKey = new StringBuilder().append(fieldKey).append(".").append("id").toString();
            return StringUtils.equals(fixDataDyn.getString(trueFieldKey), oldDataDyn.getString(trueFieldKey));
        } else if (dataEntityProperty instanceof MulBasedataProp) {
            DynamicObjectCollection fixCollection = fixDataDyn.getDynamicObjectCollection(fieldKey);
            DynamicObjectCollection oldCollection = oldDataDyn.getDynamicObjectCollection(fieldKey);
            // Different counts mean changed. Otherwise the fbasedataid_id values are compared as
            // sets: new [A, B] and old [B, A] are equal, while new [A, B] against old [A, C] fails
            // containsAll.
            if (fixCollection.size() - oldCollection.size() != 0) {
                return false;
            }
            Set<String> fixBaseDataSet =
                fixCollection.stream().map(data -> data.getString("fbasedataid_id")).collect(Collectors.toSet());
            Set<String> oldBaseDataSet =
                oldCollection.stream().map(data -> data.getString("fbasedataid_id")).collect(Collectors.toSet());
            return fixBaseDataSet.containsAll(oldBaseDataSet);
        } else if (dataEntityProperty instanceof MuliLangTextProp) {
            // Only the locales present in the new value are checked against the old one. New
            // {zh_CN: x} against old {zh_CN: x, en_US: y} counts as the same.
            OrmLocaleValue fixDataDynLocaleString = (OrmLocaleValue) fixDataDyn.getLocaleString(fieldKey);
            OrmLocaleValue oldDataDynLocaleString = (OrmLocaleValue) oldDataDyn.getLocaleString(fieldKey);
            boolean same = true;
            for (Map.Entry<String, String> entryInfo : fixDataDynLocaleString.entrySet()) {
                oldDataDynLocaleString.get(entryInfo.getKey());
                if (!StringUtils.equals(oldDataDynLocaleString.get(entryInfo.getKey()), entryInfo.getValue())) {
                    same = false;
                    break;
                }
            }
            return same;
        }
        // Any other property type is compared by its string form.
        return StringUtils.equals(fixDataDyn.getString(fieldKey), oldDataDyn.getString(fieldKey));
    }
}
