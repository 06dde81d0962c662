/*
 * Imports the cloud export file (FILE_CLOUD) into hrbm_cloud under BIZ_MODEL_TYPE_CLOUD,
 * overriding all three key hooks with number.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 云导入（按编码匹配已有数据，保留库中id）
 */
public class CloudImportHandler extends AbstractBizModelImportHandler {

    public CloudImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_CLOUD;
    }

    @Override
    protected String entityCode() {
        return "hrbm_cloud";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_CLOUD;
    }

    /**
     * Each row must carry a number, existing rows are looked up by number, and a row counts as
     * already present when its number matches, so ids in the file do not decide the match.
     */
    @Override
    protected String businessKey() {
        return "number";
    }

    @Override
    protected String uniqueKey() {
        return "number";
    }

    @Override
    protected String uniqueFilterKey() {
        return "number";
    }
}
