package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

/**
 * Contract for a data-fix executor: apply the fix, or revert it.
 */
public interface IDataFixExecBo {

  /**
   * 执行数据订正
   */
  void exec();

  /**
   * 执行回滚
   */
  void rollback();
}
