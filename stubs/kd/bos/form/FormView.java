// Stand-in for the host platform's form page: an IFormView over a data model that keeps what the
// program does to the page (forms shown, confirm boxes, notifications, fields refreshed, locks) so
// the host or a test can read it back. Controls are those the host adds.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private static final AtomicLong PAGES = new AtomicLong();

    private final IDataModel model;

    private final String pageId = "page" + PAGES.incrementAndGet();

    private final PageCache pageCache = new PageCache();

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<Confirm> confirms = new ArrayList<>();

    private final List<String> errorNotifications = new ArrayList<>();

    private final List<String> tipNotifications = new ArrayList<>();

    private final List<String> updatedViews = new ArrayList<>();

    private final Map<String, Boolean> enables = new HashMap<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    /** A page editing the bill. */
    public FormView(DynamicObject bill) {
        this(new DataModel(bill));
    }

    /** Puts a control on the page (host); returns it. */
    public <T extends Control> T addControl(T control) {
        controls.put(control.getKey().toLowerCase(), control);
        return control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        // Only the page cache can come back here; any other service type gives null. The host
        // platform's view also serves other services, such as its client proxy.
        return serviceType.isInstance(pageCache) ? serviceType.cast(pageCache) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    @Override
    public void updateView(String key) {
        // The key is only recorded for reading back; nothing is sent to a client, unlike the host
        // platform, which refreshes the field on the page.
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "[" + rowIndex + "]");
    }

    @Override
    public void setEnable(Boolean enabled, int rowIndex, String... keys) {
        for (String key : keys) {
            // Only the lock state is recorded under "key[row]"; no cell is actually locked as it
            // would be on the host platform's page.
            enables.put(key.toLowerCase() + "[" + rowIndex + "]", enabled);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The parameter is only recorded; no form opens and its close callback is never called. On
        // the host platform the form is shown, and the callback fires when it closes.
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener) {
        // The box is only recorded; no answer ever comes back to the listener. On the host
        // platform the user's choice is sent to the callback.
        confirms.add(new Confirm(message, options, callBackListener));
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    /** The forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The confirm boxes shown, in order. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    /** The refreshed fields, in order: "key", or "key[row]" for a field on an entry row. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** Whether a field on an entry row was last unlocked (true) or locked (false); null when never set. */
    public Boolean getEnable(String key, int rowIndex) {
        return enables.get(key.toLowerCase() + "[" + rowIndex + "]");
    }

    /** A confirm box: its message, buttons and the listener of the answer. */
    public static class Confirm {

        private final String message;

        private final MessageBoxOptions options;

        private final ConfirmCallBackListener callBackListener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBackListener) {
            this.message = message;
            this.options = options;
            this.callBackListener = callBackListener;
        }

        public String getMessage() {
            return message;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmCallBackListener getCallBackListener() {
            return callBackListener;
        }
    }
}
