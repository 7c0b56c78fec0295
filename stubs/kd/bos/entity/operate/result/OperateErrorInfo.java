// Stand-in for the host platform's operation results: an error of one bill.
package kd.bos.entity.operate.result;

/**
 * Holds one bill's id, title (empty by default) and message; toString joins title and message.
 */
public class OperateErrorInfo implements IOperateInfo {

    private String title = "";

    private String message;

    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return title + message;
    }
}
