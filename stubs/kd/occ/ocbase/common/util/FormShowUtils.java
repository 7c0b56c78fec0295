// Replacement for the suite's ocbase FormShowUtils: builds the show parameters of forms and pick lists.
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** The caller shows the returned parameter through its view. */
public class FormShowUtils {

    /** A form with a caption, open style, status and custom parameters. */
    public static FormShowParameter openNewForm(String caption, String formId, ShowType showType,
                                                OperationStatus status, Map<String, Object> customParams) {
        return fill(new FormShowParameter(), caption, formId, showType, status, customParams);
    }

    /** The form of a base data entity, to open on a new record unless the caller names one (setPkId). */
    public static BaseShowParameter openNewBaseData(String caption, String formId, ShowType showType,
                                                    OperationStatus status, Map<String, Object> customParams) {
        return fill(new BaseShowParameter(), caption, formId, showType, status, customParams);
    }

    /**
     * A list to pick records of the entity billFormId from, limited by the filters, with single or
     * multiple selection. lookUp marks it as a pick list, which every list of the stand-in is.
     */
    public static ListShowParameter openChooseList(String caption, String billFormId, ShowType showType,
                                                   List<QFilter> filters, boolean multiSelect, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCaption(caption);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (filters != null) {
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    private static <T extends FormShowParameter> T fill(T parameter, String caption, String formId, ShowType showType,
                                                        OperationStatus status, Map<String, Object> customParams) {
        parameter.setCaption(caption);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return parameter;
    }
}
