// Stand-in for the host's validation results of an operation: the errors the operation recorded.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<IOperateInfo> errors;

    public ValidateResultCollection(List<IOperateInfo> errors) {
        this.errors = new ArrayList<>(errors);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
