// Stand-in for hrdbs' business exception.
package kd.hdtc.hrdbs.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class HRDBSBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public HRDBSBizException(String message) {
        super(message);
    }

    public HRDBSBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
