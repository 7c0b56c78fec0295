/*
 * Gives static entry points to promotion data and a promotion picker. The data lookups pass
 * straight through to one shared PromotionProcessor. showF7Page opens a modal list, filtered by
 * the common status filter, and routes the user's selection back to the given plugin under the
 * caller's callback tag.
 */
package kd.occ.ocpos.business.promotion;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;

public class PromotionHelper {

    /**
     * A single instance is shared by every caller of the static methods.
     */
    private static final PromotionProcessor processer = new PromotionProcessor();

    public static DynamicObjectCollection getAllPromotionList() {
        return processer.getAllPromotionList();
    }

    public static DynamicObject getContentById(String Id) {
        return processer.getContentById(Id);
    }

    public static void showF7Page(IFormView iFormView, AbstractFormPlugin formPlugin, String datasourceFormid, String callbacktag) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormid, ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        // The callback tag lets the plugin tell this picker's close event apart from other forms
        // it opens.
        listParam.setCloseCallBack(new CloseCallBack(formPlugin, callbacktag));
        iFormView.showForm(listParam);
    }
}
