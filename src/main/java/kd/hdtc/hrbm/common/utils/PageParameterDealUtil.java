/*
 * Assigns the given key as the form's page id, so every show passing the same key targets one page
 * id.
 */
package kd.hdtc.hrbm.common.utils;

import kd.bos.form.FormShowParameter;

/**
 * 页面参数处理工具
 */
public class PageParameterDealUtil {

    private PageParameterDealUtil() {
    }

    /**
     * 以页面标识设置页面id，同一场景的页面复用同一页面
     *
     * @param pageKey       页面标识
     * @param showParameter 展示参数
     */
    public static void buildPageIdBySceneId(String pageKey, FormShowParameter showParameter) {
        showParameter.setPageId(pageKey);
    }
}
