/*
 * Pairs each message text with its resource key so get can return it localized.
 */
package kd.hdtc.hrbm.common.msgEnum;

import kd.bos.dataentity.resource.ResManager;

/**
 * 共享任务池提示信息
 */
public enum SharedTaskPoolEnum {

    /**
     * 单据ID：共享任务主实体与来源单据关联的属性名称
     */
    BILL_ID("单据ID", "SharedTaskPoolEnum_0"),
    /**
     * 生成权限关系失败
     */
    RELATEION_FAIL("生成权限关系失败。", "SharedTaskPoolEnum_1");

    private final String text;

    private final String key;

    SharedTaskPoolEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    /**
     * Resolves the localized text by key in the hdtc-hrbm-business resources, with the Chinese
     * text given as the default.
     */
    public String get() {
        return ResManager.loadKDString(text, key, "hdtc-hrbm-business");
    }
}
