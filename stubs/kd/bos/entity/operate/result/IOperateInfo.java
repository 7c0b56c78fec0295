// Stand-in for the host platform's operation results: one error or validation message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getTitle();

    String getMessage();
}
