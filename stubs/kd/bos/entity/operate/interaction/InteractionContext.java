// Stand-in for the host platform's operation results: a question an operation puts to the user.
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
