/*
 * Adapts the tax calculation of AbstractTaxAlgorithm to a form's data model, so its reads and
 * writes go to the bill header or to rows of the entryentity entry. A form plug-in builds it from
 * its view, which fixes the model and initialises precision, and then passes each property change
 * to calByChange. calByChange decides whether the changed field belongs to the entry or the
 * header. It runs the inherited row or header calculation with the model in init mode and
 * refreshes the affected grid rows when something was calculated. Row values written through
 * setValue are checked against MAX_BIGDECIMAL_VALUE first.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * @Description 基于表单模型的税额算法
 */
public class TaxAlgorithmForForm extends AbstractTaxAlgorithm {

    protected static Log log = LogFactory.getLog(TaxAlgorithmForForm.class);
    protected IFormView view;
    protected IDataModel model;

    /**
     * 根据字段变更调用税额算法，并刷新界面
     * @param e
     */
    public void calByChange(PropertyChangedArgs e) {

        // An entry field recalculates only the rows in the change set. A header field recalculates
        // the bill once per changed value and then refreshes every entry row. Entry fields are
        // tested first, so a name present in both places is treated as an entry field.
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        if (isExistField(model, "entryentity", fieldName)) {
            for (int i = 0; i < valueSet.length; i++) {
                int rowIndex = valueSet[i].getRowIndex();
                // Values set by the calculation are written between beginInit and endInit. The
                // grid is then refreshed explicitly, and only when calByEntryChange reports that
                // it calculated something.
                model.beginInit();
                boolean hasCal = calByEntryChange(fieldName, rowIndex);
                model.endInit();
                if (hasCal) {
                    TaxAlgorithmForForm.updateViewRow(view, rowIndex, "entryentity");
                }
            }
        } else if (isExistField(model, fieldName)) {
            for (int i = 0; i < valueSet.length; i++) {
                model.beginInit();
                boolean hasCal = calByChange(fieldName);
                model.endInit();
                if (hasCal) {
                    int entrySize = getEntrySize();
                    for (int j = 0; j < entrySize; j++) {
                        TaxAlgorithmForForm.updateViewRow(view, j, "entryentity");
                    }
                }
            }
        }

    }

    /**
     * 初始化视图、模型及精度
     *
     * @param view
     */
    public TaxAlgorithmForForm(IFormView view) {
        // The model is taken from the view once, before initPrecision runs.
        this.view = view;
        this.model = view.getModel();
        initPrecision();
    }

    @Override
    public void setValue(String colKey, Object newValue) {
        // Header values go through model.setValue, unlike row values below.
        this.model.setValue(colKey, newValue);
    }

    @Override
    public void setValue(String colKey, Object newValue, int rowIndex) {
        // 数值超过最大值时，给出提示
        if (newValue instanceof BigDecimal) {
            // KDBizException is thrown before any write when the value exceeds
            // MAX_BIGDECIMAL_VALUE, so an over-limit row value is never stored.
            showBigDecimalErrorTip(model, (BigDecimal) newValue, colKey);
        }

        DynamicObjectCollection entrys = this.model.getEntryEntity("entryentity");
        // Row values are set on the entry object directly rather than through model.setValue;
        // calByChange refreshes the grid afterwards through updateViewRow.
        entrys.get(rowIndex).set(colKey, newValue);

    }

    @Override
    public Object getValue(String colKey) {
        return this.model.getValue(colKey);
    }

    @Override
    public Object getValue(String colKey, int rowIndex) {
        DynamicObjectCollection entrys = this.model.getEntryEntity("entryentity");
        return entrys.get(rowIndex).get(colKey);
    }

    /**
     * 返回分录行数
     *
     * @return
     */
    @Override
    protected int getEntrySize() {
        // calByChange uses this row count to refresh every row after a header field change.
        DynamicObjectCollection billEntry = this.model.getEntryEntity("entryentity");
        return billEntry.size();
    }

    /**
     * 单据实体中是否存在该字段
     *
     * @param bill
     * @param fieldName
     * @return
     */
    public static boolean isExistField(IDataModel bill, String fieldName) {
        boolean isExist = false;
        // findProperty returns null for a name that is not a property of the bill type, which
        // gives false.
        IDataEntityProperty dataEntiryProperty = bill.getDataEntityType().findProperty(fieldName);
        if (dataEntiryProperty != null) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * 分录中是否存在该字段
     *
     * @param bill
     * @param entryName
     * @param fieldName
     * @return
     */
    public static boolean isExistField(IDataModel bill, String entryName, String fieldName) {

        // Scans the named entry's fields for an exact key match. entryName must be an entity of
        // the bill, otherwise entityType is null when getFields is called.
        Map<String, EntityType> type = bill.getDataEntityType().getAllEntities();
        EntityType entityType = type.get(entryName);
        Map<String, IDataEntityProperty> map = entityType.getFields();
        boolean isExist = false;
        for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
            if (fieldName.equals(field.getKey())) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * 通过计算对整行引发变化字段数据
     * 批量刷新
     *
     * @param view
     * @param index
     * @param entryField
     */
    public static void updateViewRow(IFormView view, int index, String entryField) {

        IDataModel model = view.getModel();
        Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
        EntityType entityType = type.get(entryField);
        Map<String, IDataEntityProperty> map = entityType.getFields();
        // Every field of the entry is visited, whether or not the calculation changed it.
        // updateViewCell skips the fields that have no control on the form.
        for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
            String key = field.getKey();
            TaxAlgorithmForForm.updateViewCell(view, index, entryField, key);// 更新按行指定字段
        }
    }

    /**
     * 通过计算对整行引发变化字段更新
     *
     * @param view
     * @param index
     * @param entryField
     */
    private static void updateViewCell(IFormView view, int index, String entryField, String key) {
        IDataModel model = view.getModel();
        // 当前实体中存在此字段，更新界面，否则 此更新在界面上放空不处理，仅赋值实体，即隐藏字段，计算值放入，但不需更新
        if (TaxAlgorithmForForm.isExistField(model, entryField, key)) {
            if (!CommonUtils.isNull(view.getControl(key))) {// 页面存在控件，则更新到页面
                view.updateView(key, index);
            }
        }
    }

    /**
     * 针对更新字段 值超过最大值 抛出异常提示
     *
     * @param model
     * @param qtyAll
     * @param fieldKey
     */
    public static void showBigDecimalErrorTip(IDataModel model, BigDecimal qtyAll, String fieldKey) {
        // The field's display name is read in the current request language only to build the
        // message, so fieldKey must be a property of the model. A value equal to
        // MAX_BIGDECIMAL_VALUE passes; only a strictly greater value throws.
        String langName = RequestContext.get().getLang().name();
        IDataEntityProperty property = model.getProperty(fieldKey);
        String fieldName = property.getDisplayName().get(langName);
        if (qtyAll.compareTo(MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(fieldName
                    + "超过系统预制最大值[9999999999999]，请检查录入相关数据！");
        }
    }

}
