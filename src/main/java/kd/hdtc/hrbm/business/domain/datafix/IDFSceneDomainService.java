/*
 * Declares the scene service that turns a scene id into show parameters for the data-fix pages.
 * These cover the scene's list, the task list narrowed by batch, scene and task status, and the
 * batch-failure form tied to a cached uuid and an action. It also loads a scene bill by id and
 * supplies a task list parameter that takes no arguments.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/**
 * 数据修复场景领域服务-接口
 */
public interface IDFSceneDomainService {

    ListShowParameter getListShowParameterBySceneId(long id);

    /**
     * 根据场景id获取listshow参数并封装-数据修复
     *
     * @param id 表单id
     * @return listshow参数
     */
    ListShowParameter getAndDealFormInfoBySceneId(long id);

    /**
     * 根据场景id获取任务展示的listShow参数
     *
     * @param batchNumber 批次号
     * @param sceneId     场景id
     * @param taskStatus  任务状态
     * @return listShow参数
     */
    ListShowParameter getTaskListShowParameterByScene(String batchNumber, long sceneId, String taskStatus);

    /**
     * 根据场景id获取批量失败展示的formShow参数
     *
     * @param uuid        分布式临时缓存的 uuid
     * @param sceneId     场景id
     * @param actionExec  执行动作
     * @return formShow参数
     */
    FormShowParameter getBatchDfPageShowParameterByScene(String uuid, long sceneId, String actionExec);

    /**
     * 根据场景的id查询对应的场景单据
     *
     * @param id 场景的id
     * @return 场景单据
     */
    DynamicObject getInfoById(long id);

    /**
     * 获取任务的 listShowParameter
     * @return 任务的 listShowParameter
     */
    ListShowParameter getTaskListShowParameter();
}
