/*
 * Turns a data-fix scene record into page-opening parameters: a list of the scene's linked entity,
 * a task list filtered to the scene, or the batch-modify dialog. Scene configuration is read
 * through DFSceneInfoEntityService. The optional JSON in param_cfg can override the list form and
 * the app id; otherwise the app is taken from the linked entity's metadata. Task and dialog pages
 * get a page key built from the caller's parentId, a fixed form key and the scene id, so each
 * scene opens its own page under a parent.
 */
package kd.hdtc.hrbm.business.domain.datafix.impl;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDFSceneDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrbm.common.utils.PageParameterDealUtil;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 场景领域服务实现
 *
 */
public class DFSceneDomainServiceImpl implements IDFSceneDomainService {

    private static final Log LOG = LogFactory.getLog(DFSceneDomainServiceImpl.class);
    /**
     * 场景Service
     */
    private final DFSceneInfoEntityService dFSceneEntityService = ServiceFactory.getService(DFSceneInfoEntityService.class);


    /**
     * Returns null when the scene is not found or has no linked entity. The list shows
     * linkentity.number records in a new main tab. The same app id goes into appId, ServiceAppId
     * and checkRightAppId, and the scene's id and number travel as custom params for the opened
     * list.
     */
    @Override
    public ListShowParameter getListShowParameterBySceneId(long sceneId) {
        // 1. 查询场景配置
        DynamicObject sceneDy = dFSceneEntityService.getInfoById(sceneId);
        if (sceneDy == null) {
            LOG.error("getListShowParameterBySceneId query scene data is null  sceneId:{}", sceneId);
            return null;
        }
        // 2. 获取关联实体
        String billFormId = sceneDy.getString("linkentity.number");
        if (StringUtils.isEmpty(billFormId)) {
            LOG.error("getListShowParameterBySceneId current scene linkentity is null  sceneId:{}", sceneId);
            return null;
        }
        // param_cfg is optional JSON such as {"formId":"x","appId":"y"}. Absent or empty keys
        // leave formId and appId null, so neither the form nor the app is overridden.
        String paramCfg = sceneDy.getString("param_cfg");
        String formId = null;
        String appId = null;
        if (StringUtils.isNotEmpty(paramCfg)) {
            //3. 获取参数列表
            Map<String, String> paramConfigMap = JsonUtils.castType(paramCfg, HashMap.class);
            //3.1 获取form
            String currentFormId = paramConfigMap.get("formId");
            if (StringUtils.isNotEmpty(currentFormId)) {
                formId = currentFormId;
            }
            //3.2 获取appId
            String currentAppId = paramConfigMap.get("appId");
            if (StringUtils.isNotEmpty(currentAppId)) {
                appId = currentAppId;
            }
        }
        // 4. 如果没有指定appId，获取主实体对应的应用id
        if (StringUtils.isEmpty(appId)) {
            // Without a configured app, the app of the linked entity's main entity type is used,
            // so appId is never empty when it reaches the custom params.
            appId = MetadataUtils.getMainEntityType(billFormId).getAppId();
        }
        // 5. 设置参数
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        // Without a configured formId, ListShowParameter keeps its default form.
        if (StringUtils.isNotEmpty(formId)) {
            showParameter.setFormId(formId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("appId", appId);
        showParameter.setCustomParam("ServiceAppId", appId);
        // 去掉list页面权限校验
        showParameter.setHasRight(false);
        showParameter.setCustomParam("checkRightAppId", appId);
        // 自定义参数
        showParameter.setCustomParam("sceneId", sceneId);
        showParameter.setCustomParam("sceneNumber", sceneDy.getString("number"));
        return showParameter;
    }

    /**
     * Runs the same steps with the same results as getListShowParameterBySceneId: lookup, linked
     * entity check, param_cfg overrides, app fallback and parameter assembly. The null returns
     * also log under that method's name.
     */
    @Override
    public ListShowParameter getAndDealFormInfoBySceneId(long sceneId) {
        // 1. 查询场景配置
        DynamicObject sceneDy = dFSceneEntityService.getInfoById(sceneId);
        if (sceneDy == null) {
            LOG.error("getListShowParameterBySceneId query scene data is null  sceneId:{}", sceneId);
            return null;
        }
        // 2. 获取关联实体
        String billFormId = sceneDy.getString("linkentity.number");
        if (StringUtils.isEmpty(billFormId)) {
            LOG.error("getListShowParameterBySceneId current scene linkentity is null  sceneId:{}", sceneId);
            return null;
        }
        String paramCfg = sceneDy.getString("param_cfg");
        String formId = null;
        String appId = null;
        if (StringUtils.isNotEmpty(paramCfg)) {
            //3. 获取参数列表
            Map<String, String> paramConfigMap = JsonUtils.castType(paramCfg, HashMap.class);
            //3.1 获取form
            String currentFormId = paramConfigMap.get("formId");
            if (StringUtils.isNotEmpty(currentFormId)) {
                formId = currentFormId;
            }
            //3.2 获取appId
            String currentAppId = paramConfigMap.get("appId");
            if (StringUtils.isNotEmpty(currentAppId)) {
                appId = currentAppId;
            }
        }
        // 4. 如果没有指定appId，获取主实体对应的应用id
        if (StringUtils.isEmpty(appId)) {
            appId = MetadataUtils.getMainEntityType(billFormId).getAppId();
        }
        // 5. 设置参数
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        if (StringUtils.isNotEmpty(formId)) {
            showParameter.setFormId(formId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("appId", appId);
        showParameter.setCustomParam("ServiceAppId", appId);
        // 去掉list页面权限校验
        showParameter.setHasRight(false);
        showParameter.setCustomParam("checkRightAppId", appId);
        // 自定义参数
        showParameter.setCustomParam("sceneId", sceneId);
        showParameter.setCustomParam("sceneNumber", sceneDy.getString("number"));
        return showParameter;
    }


    /**
     * Starts from getTaskListShowParameter and builds the page key as parentId +
     * "hrbm_dftask_batch", plus the scene id when it is not 0; parentId "p1" with scene 42 gives
     * "p1hrbm_dftask_batch42". The key is applied through
     * PageParameterDealUtil.buildPageIdBySceneId. parentId must not be null, since StringBuilder
     * rejects it.
     */
    @Override
    public ListShowParameter getTaskListShowParameterByScene(String parentId, long sceneId, String sceneName) {
        //1. 获取默认参数
        ListShowParameter showParameter = getTaskListShowParameter();
        //2. 设置pageId
        StringBuilder pageKey = new StringBuilder(parentId).append("hrbm_dftask_batch");
        //3. 设置查询条件
        if (sceneId != 0) {
            // A non-zero scene both narrows the list to tasks whose scene equals it and gives the
            // page its own key. Scene 0 lists every task under one shared key.
            pageKey.append(sceneId);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter sceneFilter = new QFilter("scene", "=", sceneId);
            listFilterParameter.setQFilters(ImmutableList.of(sceneFilter));
            showParameter.setListFilterParameter(listFilterParameter);
        }
        if (StringUtils.isNotEmpty(sceneName)) {
            // The caption comes from a localized template with one positional slot that receives
            // the scene name. An empty name keeps the default caption.
            showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("数据修复任务-%1$s", "DFSceneDomainServiceImpl_0", "hdtc-hrbm-business"), sceneName));
        }
        //4. 设置pageKey
        PageParameterDealUtil.buildPageIdBySceneId(pageKey.toString(), showParameter);
        return showParameter;
    }

    /**
     * Opens hrbm_dfbatchmodify as a modal. The key is parentId + "hrbm_dftask", with the scene id
     * appended when it is not 0. No filter is set here; the scene only affects the key and the
     * caption.
     */
    @Override
    public FormShowParameter getBatchDfPageShowParameterByScene(String parentId, long sceneId, String sceneName) {
        //1. 获取默认参数
        FormShowParameter showParameter = getBatchDfPageShowParameter();
        //2. 设置pageId
        StringBuilder pageKey = new StringBuilder(parentId).append("hrbm_dftask");
        if (sceneId != 0) {
            pageKey.append(sceneId);
        }
        if (StringUtils.isNotEmpty(sceneName)) {
            showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("批量数据修复-%1$s", "DFSceneDomainServiceImpl_1", "hdtc-hrbm-business"), sceneName));
        }
        //3. 设置pageKey
        PageParameterDealUtil.buildPageIdBySceneId(pageKey.toString(), showParameter);
        return showParameter;
    }

    /**
     * 获取场景信息
     */
    @Override
    public DynamicObject getInfoById(long sceneId) {
        // Delegates directly; null when no scene has this id.
        return dFSceneEntityService.getInfoById(sceneId);
    }

    /**
     * 获取默认的ListShowParameter
     */
    @Override
    public ListShowParameter getTaskListShowParameter() {
        // Base list for batch tasks: hrbm_dftask_batch shown through bos_list in app hrbm, in a
        // new main tab. Callers add filters and captions on top.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hrbm_dftask_batch");
        showParameter.setFormId("bos_list");
        showParameter.setAppId("hrbm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * 获取默认的FormShowParameter
     */
    private FormShowParameter getBatchDfPageShowParameter() {
        // Base dialog for batch modification in app hrbm, shown modally. Only
        // getBatchDfPageShowParameterByScene uses it.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrbm_dfbatchmodify");
        showParameter.setAppId("hrbm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
