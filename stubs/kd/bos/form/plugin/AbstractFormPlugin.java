// Stand-in for the host platform's form plug-in base: a plug-in bound to the form view it serves.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    /** Binds the plug-in to its view (done by the host). */
    public void setView(IFormView view) {
        this.view = view;
    }
}
