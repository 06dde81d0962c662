/*
 * Parses the parameter JSON into a DataFixParam and picks the executor from its handleWay: "ORM"
 * gives BatchExecBo, and any other value gives RelationModifyBo.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import com.alibaba.fastjson.JSONObject;

import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 数据订正生产业务bo工厂
 *
 */
public class DataFixExecBoFactory {

  public static final IDataFixExecBo getDataFixExecBo(String paramStr) {
    DataFixParam dataFixParam = JSONObject.parseObject(paramStr, DataFixParam.class);
    if (StringUtils.equals("ORM", dataFixParam.getHandleWay())) {
      return new BatchExecBo(paramStr, dataFixParam);
    } else {
      return new RelationModifyBo(paramStr, dataFixParam);
    }
  }
}
