/*
 * Platform stand-in: the outcome of an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final boolean success;
    private final String message;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
        if (!success) {
            errors.add(new OperateErrorInfo(message));
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
