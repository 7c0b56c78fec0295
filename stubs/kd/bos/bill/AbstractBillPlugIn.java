// Stand-in for the host platform's bill form plug-in base: a form plug-in of a bill's edit page.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
