// Stand-in for the host platform's operation results: which bills an operation succeeded on, and
// what failed and why.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {

    private boolean success = true;

    private String message;

    private int billCount;

    private boolean showMessage = true;

    private final List<Object> successPkIds = new ArrayList<>();

    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        // Only the error infos are returned, because this stub keeps no validation results. The
        // host platform's result lists those validation messages here as well.
        return new ArrayList<>(allErrorInfo);
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }
}
