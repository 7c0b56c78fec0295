// Stand-in for the host platform's F7 event: raised before a base data field opens its list (method
// "click") or searches what was typed ("getLookUpList"); a handler may shape the list's parameter or
// cancel.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter formShowParameter;

    private final String sourceMethod;

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
