package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

/**
 * 业务模型导入处理器：导入一个导出文件
 */
public interface IBizModelImportHandler {

    /**
     * 把本处理器的文件设为链的当前文件，再把文件数据交给 handleModelData
     *
     * @param chain 导入处理链
     * @return false 时链停止
     */
    boolean handle(BizModelImportHandlerChain chain);
}
