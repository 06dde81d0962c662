/*
 * Runs a data fix through a remote micro-service instead of writing records locally. The entity
 * number and field, joined as entity.field, select a relation config whose micserviceconfig JSON
 * supplies cloudId, appId and service. The raw parameter JSON is sent to that service's invoke
 * method, or to its rollback method when reverting. The per-record old and new values it returns
 * become log details, which are saved in a new transaction. When the config string is empty,
 * nothing is called and nothing is logged.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixLogDetailBo;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFLogDetailEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;

/**
 * 关联修改Bo
 */
public class RelationModifyBo extends AbstractDataFixExecBo {

  private static final Log LOG = LogFactory.getLog(RelationModifyBo.class);
  private final IDFBloodRelationEntityService dfBloodRelationEntityService = ServiceFactory.getService(
      IDFBloodRelationEntityService.class);

  private final IDFLogDetailEntityService logDetailEntityService =
      ServiceFactory.getService(IDFLogDetailEntityService.class);

  /**
   * These three fields are filled by parseConfig and are read only after it returns true, which
   * the guards in doExec and doRollback ensure.
   */
  private String cloudId;
  private String appId;
  private String service;
  private String method = "invoke";
  private String rollbackMethod = "rollback";
  private List<DataFixLogDetailBo> logDetailBoList = Lists.newArrayList();

  public RelationModifyBo(String paramStr, DataFixParam dataFixParam) {
    super(paramStr, dataFixParam);
  }

  @Override
  protected void doExec() {
    // For example, entity abc and field name give the key "abc.name".
    StringBuilder relEntityNumber = new StringBuilder(getDataFixParam().getEntityNumber()).append(
        ".").append(getDataFixParam().getField());
    if (parseConfig(relEntityNumber.toString())) {
      // The returned object is cast to DataFixRelationResult, so any other return type throws
      // ClassCastException.
      DataFixRelationResult dataFixRelationResult = (DataFixRelationResult) MSServiceHelper.invokeBizService(cloudId, appId,
          service, method, new Object[]{getParamStr()});
      handleResult(dataFixRelationResult);
    }
  }

  @Override
  protected void doRollback() {
    StringBuilder relEntityNumber = new StringBuilder(getDataFixParam().getEntityNumber()).append(
        ".").append(getDataFixParam().getField());
    if (parseConfig(relEntityNumber.toString())) {
      DataFixRelationResult dataFixRelationResult = (DataFixRelationResult) MSServiceHelper.invokeBizService(cloudId, appId,
          service, rollbackMethod, new Object[]{getParamStr()});
      handleResult(dataFixRelationResult);
    }
  }

  private void handleResult(DataFixRelationResult dataFixRelationResult) {
    // One log entry is made per detail of every data result. Entity and field come from the remote
    // result rather than from the request, so each entity the service touched is logged under its
    // own name.
    for (DataResult dataResult : dataFixRelationResult.getDataResultList()) {
      for (DataDetailResult dataDetailResult : dataResult.getDataDetailResultList()) {
        logDetailBoList.add(getDataFixLogDetailBo(dataResult, dataDetailResult));
      }
    }

    // logDetailBoList is never cleared, so every entry collected on this instance is saved again
    // on each call.
    List<DynamicObject> logDetailBoDyList =
        logDetailBoList.stream().map(it -> it.toDynamicObject()).collect(Collectors.toList());

    // The log save runs in its own new transaction. On failure it is marked for rollback and the
    // exception is rethrown.
    TXHandle tx = TX.requiresNew();
    try {
      logDetailEntityService.save(logDetailBoDyList.toArray(new DynamicObject[0]));
    } catch (Exception ex) {
      tx.markRollback();
      throw ex;
    } finally {
      tx.close();
    }
  }

  private DataFixLogDetailBo getDataFixLogDetailBo(DataResult dataResult, DataDetailResult dataDetailResult) {
    // The batch number is passed as is here, whereas DFExcDataValueBo converts it with
    // ConvertUtils.toString.
    return new DataFixLogDetailBo.Builder()
        .setBatchNumber(getDataFixParam().getBatchNumber())
        .setEntityNumber(dataResult.getEntityNumber())
        .setSceneId(getDataFixParam().getSceneId())
        .setFieldKey(dataResult.getField())
        .setDataId(ConvertUtils.toString(dataDetailResult.getId()))
        .setOriginalValue(dataDetailResult.getOldValue())
        .setValue(dataDetailResult.getNewValue())
        .setTaskId(getDataFixParam().getTaskId())
        .build();
  }

  /**
   * 解析实例配置，获取cloudId、APPId、service.
   *
   * @param relEntityNumber 实体编码.字段
   */
  private boolean parseConfig(String relEntityNumber) {
    // Returns false without touching the fields when the config string is empty. Otherwise it
    // copies the three keys, and any key missing from the JSON leaves its field null.
    DynamicObject fixRelationDy = dfBloodRelationEntityService.queryByNumber(relEntityNumber);
    String micConfig = fixRelationDy.getString("micserviceconfig");
    if (StringUtils.isEmpty(micConfig)) {
      LOG.warn("can not parse, micConfig = {}", micConfig);
      return false;
    }
    Map<String, String> micConfigMap = JsonUtils.castType(micConfig, Map.class);
    this.cloudId = micConfigMap.get("cloudId");
    this.appId = micConfigMap.get("appId");
    this.service = micConfigMap.get("service");
    return true;
  }
}
