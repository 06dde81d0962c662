package kd.hdtc.hrbm.business.domain.baseconfig;

/**
 * @desc: 开发者配置领域服务接口
 **/
public interface IHPFSDevConfigDomainService {

    /**
     * 根据开关key获取value
     * 
     * @param key
     * @return
     */
    String getValueByKey(String key);
}
