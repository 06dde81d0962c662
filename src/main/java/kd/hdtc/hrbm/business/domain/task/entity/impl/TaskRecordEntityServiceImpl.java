/*
 * Entity service bound to hrbm_taskrecord: one method loads a record with its full field list by
 * id, and another saves a record in a transaction of its own.
 */
package kd.hdtc.hrbm.business.domain.task.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.task.entity.ITaskRecordEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 扩展案例任务记录实体服务
 */
public class TaskRecordEntityServiceImpl extends AbstractBaseEntityService implements ITaskRecordEntityService {

    private static final String ALL_FIELDS = "number,extcasemanage,execparam,execctx,taskstatus,errormsg,errormsg_tag,starttime,endtime";

    public TaskRecordEntityServiceImpl() {
        super("hrbm_taskrecord");
    }

    @Override
    public DynamicObject queryTaskRecord(long taskId) {
        return queryOne(ALL_FIELDS, new QFilter("id", "=", taskId).toArray());
    }

    @Override
    public void saveContextInTrans(DynamicObject taskRecord) {
        // TX.requiresNew opens a separate transaction, so this save commits or rolls back apart
        // from the caller's. A failed save is marked for rollback and rethrown, and close in
        // finally ends the transaction either way.
        TXHandle tx = TX.requiresNew();
        try {
            save(taskRecord);
        } catch (RuntimeException exception) {
            tx.markRollback();
            throw exception;
        } finally {
            tx.close();
        }
    }
}
