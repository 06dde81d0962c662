package kd.hdtc.hrbm.common.utils.datafix;

import kd.bos.dlock.DLock;

/**
 * 数据修复任务分布式锁工具：以批次号为锁键
 */
public class DataFixTaskDLockUtils {

    private static final String LOCK_KEY_PREFIX = "hrbm/datafix/task/";

    private DataFixTaskDLockUtils() {
    }

    /**
     * 按批次号加锁，同一批次的执行与回滚互斥
     *
     * @param batchNumber 批次号
     * @param lockName    锁描述
     * @return 已持有的锁
     */
    public static DLock lockByTask(String batchNumber, String lockName) {
        DLock dLock = DLock.create(LOCK_KEY_PREFIX + batchNumber, lockName);
        dLock.lock();
        return dLock;
    }

    /**
     * 释放锁
     *
     * @param dLock 锁
     */
    public static void unlock(DLock dLock) {
        if (dLock != null) {
            dLock.unlock();
        }
    }
}
