/*
 * Supplies the base number generator with exactly one rule, keyed TAB.
 */
package kd.hdtc.hrbm.business.domain.task.tools.impl;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * 批量维护页签表单编码：hrpi 模型实体对应的 hspm 编码加 _tab，如 hrpi_education -> hspm_education_tab
 */
public class MassMaintenanceNumberGenerateDomainServiceImpl extends NumberGenerateDomainServiceImpl {

    /**
     * 页签编码名
     */
    public static final String TAB = "tab";

    @Override
    protected Map<String, Function<String, String>> getMulFunc() {
        // Lower-casing first lets the replace match any casing, for example HRPI_Education becomes
        // hrpi_education, then hspm_education_tab.
        return Collections.singletonMap(TAB, number -> number.toLowerCase().replace("hrpi", "hspm") + "_tab");
    }
}
