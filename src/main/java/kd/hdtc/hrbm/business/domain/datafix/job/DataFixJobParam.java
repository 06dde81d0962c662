/*
 * Keys of the job parameter map written by callers and read by the executor.
 */
package kd.hdtc.hrbm.business.domain.datafix.job;

/**
 * 修复服务接参
 */
public interface DataFixJobParam {

    String BATCH_NUMBER = "batch_number";
    String TASK_ID_LIST = "task_id_list";
    String TASK_TYPE = "task_type";
}
