/*
 * Applies a data fix by writing field values directly through the ORM. DFExcDataValueBo loads the
 * target records and sets either the new or the old value on them. The records are saved in their
 * own new transaction, and the log details they produced are then saved in a second, independent
 * new transaction. The data save therefore commits before logging starts, so a failure while
 * logging does not undo the data change.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixLogDetailBo;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFLogDetailEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

/**
 * orm修改
 *
 */
class BatchExecBo extends AbstractDataFixExecBo {

  private static final IBaseCommonDomainService baseCommonDomainService =
      ServiceFactory.getService(IBaseCommonDomainService.class);

  private final IDFLogDetailEntityService logDetailEntityService =
      kd.hdtc.hrbm.business.common.ServiceFactory.getService(IDFLogDetailEntityService.class);

  public BatchExecBo(String paramStr, DataFixParam dataFixParam) {
    super(paramStr, dataFixParam);
  }

  /**
   * This list is never cleared, so each saveLog call saves every entry collected so far on this
   * instance.
   */
  private List<DataFixLogDetailBo> dataFixLogDetailBoList = Lists.newArrayList();

  @Override
  protected void doExec() {

    // requiresNew opens a transaction independent of any caller's transaction. On failure it is
    // marked for rollback and the exception is rethrown, and the finally block closes it in every
    // case.
    TXHandle required = TX.requiresNew();
    try {
      DFExcDataValueBo dFExcDataValueBo = new DFExcDataValueBo(getDataFixParam());
      dFExcDataValueBo.doPackage(false);
      baseCommonDomainService.save(dFExcDataValueBo.getBaseDataDyList());
      dataFixLogDetailBoList.addAll(dFExcDataValueBo.getDataFixLogDetailBoList());
    } catch (Exception exception) {
      required.markRollback();
      throw exception;
    } finally {
      required.close();
    }
    saveLog();
  }

  @Override
  protected void doRollback() {
    TXHandle required = TX.requiresNew();
    try {
      DFExcDataValueBo dFExcDataValueBo = new DFExcDataValueBo(getDataFixParam());
      // Passing true makes DFExcDataValueBo write the old values back, while the log entries still
      // record the old and new values in their original roles.
      dFExcDataValueBo.doPackage(true);
      baseCommonDomainService.save(dFExcDataValueBo.getBaseDataDyList());
      dataFixLogDetailBoList.addAll(dFExcDataValueBo.getDataFixLogDetailBoList());
    } catch (Exception exception) {
      required.markRollback();
      throw exception;
    } finally {
      required.close();
    }
    saveLog();
  }

  private void saveLog() {
    TXHandle required = TX.requiresNew();
    try {
      List<DynamicObject> dataFixLogDetailDyList =
          dataFixLogDetailBoList.stream().map(it -> it.toDynamicObject()).collect(Collectors.toList());
      // An empty list still reaches save, as an empty array.
      logDetailEntityService.save(dataFixLogDetailDyList.toArray(new DynamicObject[0]));
    } catch (Exception exception) {
      required.markRollback();
      throw exception;
    } finally {
      required.close();
    }
  }
}
