/*
 * Generates the PC layout metadata for the embedded entity and publishes the new layout number for
 * later steps. doOperate takes the entity number from the "EmbedEntityNumber" value in the
 * TaskRunContext and derives a layout number ending in "_rf". It fills the base parameters of a
 * MetadataGenParam and sends it to the dynamic metadata service. On success it records the number,
 * id and version in the operate result. It also stores the number under "mPCLayoutNumber", which
 * ErManFileEmbedOperateServiceImpl reads when it builds its embed container.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

public class ErManPCLayoutMetadataServiceImpl extends AbstractOperateService {

    /**
     * Looked up once per instance; doOperate uses it for the generate call.
     */
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    /**
     * 后缀
     */
    private static final String SUFFIX_REFORM = "rf";

    /**
     * bizUnitId
     */
    private static final String BIZ_UNIT_ID = "4KT60NE9=XRG";

    /**
     * Cache filled lazily by getSourceParam from the run parameter JSON.
     */
    private MetadataGenParam sourceParam;

    @Override
    public void init(OperateBo operateBo) {
        super.init(operateBo);
    }

    @Override
    public OperateResultBo operate(Map<String, Object> runParamMap) {
        return super.operate(runParamMap);
    }

    @Override
    protected void doOperate() {
        //1.组装PC布局参数
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);

        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");

        // An earlier step must have put this context value; if it is null, the endsWith call
        // throws.
        String entityNumber = TaskRunContext.get().getContextValue("EmbedEntityNumber");
        String targetEntityNumber = entityNumber;

        //去除末尾的new
        if (entityNumber.endsWith("new")){
            // Removes exactly three characters when the number ends in "new", so "hspm_xnew" gives
            // "hspm_x", and the layout number becomes "hspm_x_rf".
            targetEntityNumber = entityNumber.substring(0, entityNumber.length() - 3);
        }

        baseParam.setMetadataNumber(targetEntityNumber + "_" + SUFFIX_REFORM);
        // 配置表单名称
        String metaEntityName = EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue();
        baseParam.setMetadataName(metaEntityName);
        //配置父ID
        baseParam.setParentId(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity));
        baseParam.setRefEntityNumber("");
        // 配置业务单元
        baseParam.setBizUnitId(BIZ_UNIT_ID);
        baseParam.setType(MetadataGenTypeEnum.PC_LAYOUT_METADATA);
        baseParam.setModelType("BaseFormModel");
        baseParam.setAppId("hspm");
        baseParam.setEntityId(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity));

        //2.生成PC布局
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);

        //3.组装信息
        if (!result.isSuccess()) {
            //元数据组装PC布局失败
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        //放入返回值
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
        // The embed step reads this key to find the form it embeds, so this value must be set
        // before that step runs.
        TaskRunContext.get().addContextValue(Collections.singletonMap("mPCLayoutNumber", result.getEntityNumber()));
    }

    /**
     * Deserializes the run parameters on first use only; later calls return the cached source
     * data.
     */
    protected final MetadataGenParam getSourceParam() {
        if (sourceParam == null) {
            RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class);
            sourceParam = bo.getSourceData();
        }
        return sourceParam;
    }

    @Override
    public OperateResultBo rollback(String runParamStr) {
        // Delegates entirely to the base rollback, with no extra handling for the generated PC
        // layout.
        return super.rollback(runParamStr);
    }

    @Override
    public Map<String, Object> getRunParamMap() {
        return super.getRunParamMap();
    }

    @Override
    public String getRunParamStrByKey(String key) {
        return super.getRunParamStrByKey(key);
    }

    @Override
    public String getRunParamStr() {
        return super.getRunParamStr();
    }

    @Override
    public OperateResultBo getOperateResultBo() {
        return super.getOperateResultBo();
    }

    @Override
    public OperateBo getOperateBo() {
        return super.getOperateBo();
    }
}
