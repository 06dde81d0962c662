/*
 * Base for data-fix executors that keeps the raw parameter JSON together with its parsed
 * DataFixParam. exec and rollback pass straight to the subclass hooks doExec and doRollback with
 * nothing added, so each subclass handles its own transactions and logging.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;

/**
 * 抽象的数据订正操作bo.
 */
public abstract class AbstractDataFixExecBo implements IDataFixExecBo {

  private static final Log LOG = LogFactory.getLog(AbstractDataFixExecBo.class);

  /**
   * Raw JSON is kept as received so that subclasses can forward it unchanged.
   */
  private final String paramStr;
  private DataFixParam dataFixParam;

  public AbstractDataFixExecBo(String paramStr, DataFixParam dataFixParam) {
    this.paramStr = paramStr;
    this.dataFixParam = dataFixParam;
  }

  protected DataFixParam getDataFixParam() {
    return dataFixParam;
  }

  protected String getParamStr() {
    return paramStr;
  }

  @Override
  public void exec() {
    doExec();
  }

  @Override
  public void rollback() {
    doRollback();
  }

  /**
   * 执行操作.
   */
  protected abstract void doExec();

  /**
   * 执行回滚.
   */
  protected abstract void doRollback();
}
