// Stand-in for the host platform's form metadata cache: every form of this program edits the entity
// of its own id, and belongs to the app its id starts with ("ocpos_saleorder" -> app "ocpos").
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        int underscore = formId.indexOf('_');
        return new FormConfig(formId, underscore > 0 ? formId.substring(0, underscore) : formId);
    }
}
