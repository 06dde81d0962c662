/*
 * Business exception of this module that takes only a message and passes it to KDBizException.
 */
package kd.hdtc.hrbm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * hrbm 业务异常
 */
public class HRBMBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public HRBMBizException(String message) {
        super(message);
    }
}
