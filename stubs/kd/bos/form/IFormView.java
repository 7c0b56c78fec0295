// Stand-in for the host platform's form view: a form page with its data model, page cache and
// controls, which shows other forms, confirm boxes and notifications and refreshes fields.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    /** The entity the page edits. */
    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    /** A service of the page by type (the page cache), or null. */
    <T> T getService(Class<T> serviceType);

    /** The control of a key on the page, or null when the page shows none. */
    <T extends Control> T getControl(String key);

    /** Shows the field's (or entry's) current value again. */
    void updateView(String key);

    /** Shows the field's value on an entry row again. */
    void updateView(String key, int rowIndex);

    /** Locks (false) or unlocks (true) fields on an entry row. */
    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener);

    void showErrorNotification(String message);

    void showTipNotification(String message);
}
