// Stand-in for the host's per-record operation message.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
