/*
 * Base for data-fix validators. Each subclass is built around one shared DataFixValidateBean and
 * implements exec to return a DataFixValidateResult, using validateBizData as the common check
 * that there are records to validate.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.validator;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

public abstract class AbstractDataFixValidatorBo {
    private static final Log LOG = LogFactory.getLog(AbstractDataFixValidatorBo.class);
    protected DataFixValidateBean dataFixValidateBean;

    public AbstractDataFixValidatorBo(DataFixValidateBean dataFixValidateBean) {
        this.dataFixValidateBean = dataFixValidateBean;
    }

    public abstract DataFixValidateResult exec();

    /**
     * Logs a warning and returns false when the bean is null or holds no fix records, so that
     * callers skip validation.
     */
    protected boolean validateBizData() {
        if (dataFixValidateBean == null
            || CollectionUtils.isEmpty(dataFixValidateBean.getFixDynamicObjectList())) {
            LOG.warn("validateBizData biz data is null");
            return false;
        }
        return true;
    }
}
