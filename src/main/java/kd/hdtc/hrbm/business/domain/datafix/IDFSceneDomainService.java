/*
 * Declares the scene service that turns a scene id into show parameters for the data-fix pages.
 * These cover the scene's list, the task list of a scene under a parent page, and the
 * batch-modify form of a scene under a parent page. It also loads a scene bill by id and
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
     * @param parentId    父页面id（页面标识前缀）
     * @param sceneId     场景id
     * @param sceneName   场景名称（标题）
     * @return listShow参数
     */
    ListShowParameter getTaskListShowParameterByScene(String parentId, long sceneId, String sceneName);

    /**
     * 根据场景id获取批量修复展示的formShow参数
     *
     * @param parentId    父页面id（页面标识前缀）
     * @param sceneId     场景id
     * @param sceneName   场景名称（标题）
     * @return formShow参数
     */
    FormShowParameter getBatchDfPageShowParameterByScene(String parentId, long sceneId, String sceneName);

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
